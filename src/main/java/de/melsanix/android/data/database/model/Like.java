/*
 * Records that a user liked a report, one row per report and user pair, and exposes that user's
 * profile through UserInterface. updateLikes runs updateLike for every element of a JSON array
 * inside one shared transaction. updateLike treats each element as a user record: it upserts the
 * user, then finds or creates the like for that pair. Every UserInterface method reads straight
 * from the linked user.
 */
package de.melsanix.android.data.database.model;

import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import de.melsanix.android.data.database.UserInterface;
import de.melsanix.android.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "like")
public class Like extends BaseModel implements UserInterface {
    private static final String TAG = Like.class.getSimpleName();

    /**
     * Deleting the user or the report row deletes the like.
     */
    @Column(name = "user", onDelete = Column.ForeignKeyAction.CASCADE)
    public User user;
    @Column(name = "report", onDelete = Column.ForeignKeyAction.CASCADE)
    public Report report;

    /**
     * Both report and user must already be saved, since their row ids form the lookup key.
     */
    public static Like getLike(Report report, User user) {
        return new Select().from(Like.class).where("report=?", report.getId()).and("user=?", user.getId()).executeSingle();
    }

    /**
     * Looking up before inserting keeps one row per report and user pair on this path, and the new
     * row is saved at once.
     */
    public static Like getOrCreateLike(Report report, User user) {
        Like like = getLike(report, user);
        if (like == null) {
            like = new Like();
            like.report = report;
            like.user = user;
            like.save();
        }
        return like;
    }

    public static List<Like> clearLikes(Report report) {
        return new Delete().from(Like.class).where("report=?", report.getId()).execute();
    }

    /**
     * Unlike the Lap updater, this method has no null check on jsonArray. A JSONException inside
     * one element skips that element only, while a failure in getJSONObject propagates and rolls
     * back if this method opened the transaction.
     */
    public static List<Like> updateLikes(Report report, JSONArray jsonArray) throws JSONException {
        List<Like> likes = new ArrayList<Like>();
        List<Like> tempLikes = new ArrayList<Like>();

        boolean inTransaction = ActiveAndroid.inTransaction();
        if (!inTransaction) {
            ActiveAndroid.beginTransaction();
        }
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                try {
                    Like like = updateLike(report, jsonObject);
                    if (like != null) {
                        tempLikes.add(like);
                    }
                } catch (JSONException je) {
                    Log.d(TAG, "JSONException for like : " + jsonObject + ". Message : " + je.getMessage());
                }
            }

            if (!inTransaction) {
                ActiveAndroid.setTransactionSuccessful();
            }

            // Filled only after the loop completes, so an escaping exception leaves no partial
            // result.
            likes.addAll(tempLikes);

        } finally {
            if (!inTransaction) {
                ActiveAndroid.endTransaction();
            }
        }

        return likes;
    }

    public static Like updateLike(Report report, JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }

        Like like = null;

        // The element itself is the user's JSON, so "id" is a user id, not a like id.
        int userId = JSONUtil.getInt(jsonObject, "id", true, -1);
        // The user is upserted before the like lookup because getLike needs that user's row id.
        User user = User.updateUser(userId, jsonObject);
        like = getOrCreateLike(report, user);

        boolean inTransaction = ActiveAndroid.inTransaction();
        if (!inTransaction) {
            ActiveAndroid.beginTransaction();
        }
        try {
            like.report = report;

            like.user = user;

            like.save();

            if (!inTransaction) {
                ActiveAndroid.setTransactionSuccessful();
            }

        } finally {
            if (!inTransaction) {
                ActiveAndroid.endTransaction();
            }
        }

        return like;
    }

    /**
     * This and every following UserInterface method dereference user, so a like without a linked
     * user throws a NullPointerException.
     */
    @Override
    public int getUserId() {
        return this.user.userId;
    }

    @Override
    public int getSentRequestId() {
        return this.user.sentRequestId;
    }

    @Override
    public String getPortraitPictureId() {
        return this.user.portraitPictureId;
    }

    @Override
    public String getName() {
        return this.user.name;
    }

    @Override
    public boolean isFollowee() {
        return this.user.isFollowee();
    }

    @Override
    public boolean isMyself() {
        return this.user.isMyself();
    }

    @Override
    public boolean isBlocking() {
        return this.user.isBlocking();
    }

    @Override
    public boolean isBlocked() {
        return this.user.isBlocked();
    }

    @Override
    public boolean hasSentRequest() {
        return this.user.hasSentRequest();
    }

    @Override
    public boolean isProtected() {
        return this.user.isProtected();
    }

    /**
     * Removes every like of every report.
     */
    public static void clearAll() {
        new Delete().from(Like.class).execute();
    }
}
