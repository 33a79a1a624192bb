/*
 * Stores one row per remote user, keyed by the unique userId, including the current account: the
 * row whose friend_status is "myself". updateUsers and updateUser merge server JSON into these
 * rows, creating them on first sight, and share one transaction when nested. The relationship
 * checks derive follower, followee and pending-request state from friendStatus and the two request
 * ids, where -1 counts as no request.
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "user")
public class User extends BaseModel implements UserInterface, Serializable {

    private static final String TAG = User.class.getSimpleName();

    @Column(index = true, name = "user_id", unique = true)
    public int userId;

    @Column(name = "name")
    public String name = "";

    @Column(name = "portrait_picture_id")
    public String portraitPictureId = "";

    @Column(name = "friend_status")
    public String friendStatus = "";

    @Column(name = "sent_request_id")
    public int sentRequestId = -1;

    @Column(name = "received_request_id")
    public int receivedRequestId = -1;

    @Column(name = "is_blocked")
    public boolean isBlocked;

    @Column(name = "is_blocking")
    public boolean isBlocking;

    @Column(name = "is_protected")
    public boolean isProtected;

    @Column(name = "cover_picture_id")
    public String coverPictureId = "";

    @Column(name = "cover_title")
    public String coverTitle = "";

    @Column(name = "about_me")
    public String aboutMe = "";

    @Column(name = "followees_count")
    public int followeesCount = 0;

    @Column(name = "followers_count")
    public int followersCount = 0;

    /**
     * Returns the reports whose user column points at this row.
     */
    public List<Report> reports() {
        return getMany(Report.class, "user");
    }

    /**
     * Returns null when no row has this id; the unique index allows at most one match.
     */
    public static User getUserByUserId(int userId) {
        User user = new Select().from(User.class).where("user_id=?", userId).executeSingle();
        return user;
    }

    /**
     * Creates and saves a bare row with only the id set, so later lookups find it even if the
     * caller's JSON merge then fails.
     */
    public static User getOrCreateUser(int userId) {
        User user = getUserByUserId(userId);
        if (user == null) {
            user = new User();
            user.userId = userId;
            user.save();
        }
        return user;
    }

    /**
     * If several rows match, executeSingle returns only one of them; the result is null when none
     * match.
     */
    public static User getMe() {
        User me = new Select().from(User.class).where("friend_status=?", "myself").executeSingle();
        return me;
    }

    /**
     * Runs the whole batch in one transaction unless the caller already holds one; updateUser then
     * joins it instead of opening its own. A JSONException for one entry is logged and that entry
     * skipped. A non-object entry, however, throws from getJSONObject outside the inner try, which
     * aborts the batch and rolls it back when this method owns the transaction. Entries for which
     * updateUser returns null are left out of the result.
     */
    public static List<User> updateUsers(JSONArray jsonUsers) throws JSONException {
        List<User> result = new ArrayList<User>();
        List<User> users = new ArrayList<User>();
        boolean lInTransaction = ActiveAndroid.inTransaction();

        if (!lInTransaction) {
            ActiveAndroid.beginTransaction();
        }
        // Declared outside the loop so the catch can log it. If reading the id itself fails, the
        // log shows the previous entry's id, or -1 for the first entry.
        int userId = -1;
        try {
            for (int i = 0; i < jsonUsers.length(); i++) {
                JSONObject jsonUser = jsonUsers.getJSONObject(i);
                try {
                    userId = JSONUtil.getInt(jsonUser, "id", true, -1);
                    User user = User.updateUser(userId, jsonUser);
                    if (user != null) {
                        users.add(user);
                    }
                } catch (JSONException je) {
                    Log.d(TAG, "JSONException for user : " + userId + ". Message : " + je.getMessage());
                }
            }
            if (!lInTransaction) {
                ActiveAndroid.setTransactionSuccessful();
            }
            result.addAll(users);
        } finally {
            if (!lInTransaction) {
                ActiveAndroid.endTransaction();
            }
        }

        return result;
    }

    public static User updateUser(int userId, JSONObject jsonUser) throws JSONException {
        User user = null;
        // Returns null without touching the database when the JSON is null or the id is 1.
        if (jsonUser != null && userId != 1) {
            user = User.getOrCreateUser(userId);

            boolean lInTransaction = ActiveAndroid.inTransaction();

            if (!lInTransaction) {
                ActiveAndroid.beginTransaction();
            }

            try {
                user.userId = userId;
                user.name = JSONUtil.getString(jsonUser, "name", false, user.name);
                user.portraitPictureId = JSONUtil.getString(jsonUser, "portrait_picture_id", false, user.portraitPictureId);
                user.friendStatus = JSONUtil.getString(jsonUser, "friend_status", false, user.friendStatus);
                // Unlike the other fields, the two request ids get -1 as their default instead of
                // the stored value.
                user.sentRequestId = JSONUtil.getInt(jsonUser, "sent_request_id", false, -1);
                user.receivedRequestId = JSONUtil.getInt(jsonUser, "received_request_id", false, -1);
                user.isBlocked = JSONUtil.getBoolean(jsonUser, "is_blocked", false, user.isBlocked);
                user.isBlocking = JSONUtil.getBoolean(jsonUser, "is_blocking", false, user.isBlocking);
                user.isProtected = JSONUtil.getBoolean(jsonUser, "is_protected", false, user.isProtected);
                user.coverPictureId = JSONUtil.getString(jsonUser, "cover_picture_id", false, user.coverPictureId);
                user.coverTitle = JSONUtil.getString(jsonUser, "cover_title", false, user.coverTitle);
                user.aboutMe = JSONUtil.getString(jsonUser, "about_me", false, user.aboutMe);
                user.followeesCount = JSONUtil.getInt(jsonUser, "followees_count", false, user.followeesCount);
                user.followersCount = JSONUtil.getInt(jsonUser, "followers_count", false, user.followersCount);

                user.save();

                if (!lInTransaction) {
                    ActiveAndroid.setTransactionSuccessful();
                }
            } finally {
                if (!lInTransaction) {
                    ActiveAndroid.endTransaction();
                }
            }
        }

        return user;
    }

    /**
     * Deletes every user row, the "myself" row included.
     */
    public static void clearAll() {
        new Delete().from(User.class).execute();
    }

    @Override
    public boolean isFollowee() {
        // A "friend" status counts as both followee and follower.
        return friendStatus.equals("friend") || friendStatus.equals("followee");
    }

    public boolean isFollower() {
        return friendStatus.equals("friend") || friendStatus.equals("follower");
    }

    public boolean isFriend() {
        return friendStatus.equals("friend");
    }

    /**
     * A request only counts as pending while the other user is not already a follower. For
     * example, status "followee" with receivedRequestId 42 gives true, while status "friend" with
     * 42 gives false.
     */
    public boolean hasReceivedRequest() {
        return !isFollower() && receivedRequestId != -1;
    }

    /**
     * Mirrors hasReceivedRequest for requests this account sent.
     */
    @Override
    public boolean hasSentRequest() {
        return !isFollowee() && sentRequestId != -1;
    }

    @Override
    public boolean isBlocking() {
        return isBlocking;
    }

    @Override
    public boolean isProtected() {
        return isProtected;
    }

    @Override
    public boolean isBlocked() {
        return isBlocked;
    }

    @Override
    public boolean isMyself() {
        return friendStatus.equals("myself");
    }

    @Override
    public int getUserId() {
        return userId;
    }

    @Override
    public int getSentRequestId() {
        return sentRequestId;
    }

    @Override
    public String getPortraitPictureId() {
        return portraitPictureId;
    }

    @Override
    public String getName() {
        return name;
    }
}
