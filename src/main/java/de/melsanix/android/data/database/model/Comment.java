/*
 * Stores the comments of a report, each linked to its report and to its author, and upserts them
 * from server JSON. updateComments runs updateComment for every array element inside one shared
 * transaction. updateComment finds or creates the row by server comment id, upserts the author
 * through User.updateUser, copies the text and date, and saves. clearComments and clearAll delete
 * rows for one report or for all reports.
 */
package de.melsanix.android.data.database.model;

import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import de.melsanix.android.util.JSONUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "comment")
public class Comment extends BaseModel {
    private static final String TAG = Comment.class.getSimpleName();

    /**
     * Not declared unique, so uniqueness depends on every insert going through getOrCreateComment.
     */
    @Column(name = "comment_id")
    public int commentId;
    @Column(name = "comment")
    public String comment;
    /**
     * Deleting the report or the user row removes their comments too.
     */
    @Column(name = "report", onDelete = Column.ForeignKeyAction.CASCADE)
    public Report report;
    @Column(name = "user", onDelete = Column.ForeignKeyAction.CASCADE)
    public User user;
    @Column(name = "created_at")
    public Date createdAt;

    public static Comment getCommentByCommentId(int commentId) {
        return new Select().from(Comment.class).where("comment_id=?", commentId).executeSingle();
    }

    /**
     * Saves the new row right away, so a row holding only the id exists even if the later update
     * in updateComment fails.
     */
    public static Comment getOrCreateComment(int commentId) {
        Comment comment = getCommentByCommentId(commentId);
        if (comment == null) {
            comment = new Comment();
            comment.commentId = commentId;
            comment.save();
        }
        return comment;
    }

    public static List<Comment> clearComments(Report report) {
        return new Delete().from(Comment.class).where("report=?", report.getId()).execute();
    }

    /**
     * All elements share one transaction. A JSONException inside one element is logged and that
     * element is skipped. A ParseException, or a failure in getJSONObject, propagates and, when
     * this method opened the transaction, rolls back every element.
     */
    public static List<Comment> updateComments(Report report, JSONArray jsonArray) throws JSONException, ParseException {
        List<Comment> comments = new ArrayList<Comment>();
        List<Comment> tempComments = new ArrayList<Comment>();

        boolean inTransaction = ActiveAndroid.inTransaction();
        if (!inTransaction) {
            ActiveAndroid.beginTransaction();
        }
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                try {
                    Comment comment = updateComment(report, jsonObject);
                    if (comment != null) {
                        tempComments.add(comment);
                    }
                } catch (JSONException je) {
                    Log.d(TAG, "JSONException for comment : " + jsonObject + ". Message : " + je.getMessage());
                }
            }

            if (!inTransaction) {
                ActiveAndroid.setTransactionSuccessful();
            }

            // Reached only after the loop finishes, so the list is empty whenever an exception
            // escapes.
            comments.addAll(tempComments);

        } finally {
            if (!inTransaction) {
                ActiveAndroid.endTransaction();
            }
        }

        return comments;
    }

    public static Comment updateComment(Report report, JSONObject jsonObject) throws JSONException, ParseException {
        // A null element gives null, and updateComments leaves it out of the result.
        if (jsonObject == null) {
            return null;
        }

        Comment comment = null;

        int commentId = JSONUtil.getInt(jsonObject, "id", true, -1);
        // Runs before this method's own transaction starts, so a newly created row is committed
        // separately unless a caller's transaction is open.
        comment = getOrCreateComment(commentId);

        boolean inTransaction = ActiveAndroid.inTransaction();
        if (!inTransaction) {
            ActiveAndroid.beginTransaction();
        }
        try {
            comment.report = report;

            JSONObject userJsonObject = JSONUtil.getJSONObject(jsonObject, "user", true);
            int userId = JSONUtil.getInt(userJsonObject, "id", true, -1);
            // The author is upserted from the nested "user" object, whose id is the user's id, not
            // the comment's.
            comment.user = User.updateUser(userId, userJsonObject);

            // The current value is passed as the fallback, so an existing text is handed back if
            // the key is not used.
            comment.comment = JSONUtil.getString(jsonObject, "comment", false, comment.comment);

            comment.createdAt = JSONUtil.getDateTime(jsonObject, "created_at", false, comment.createdAt);

            comment.save();

            if (!inTransaction) {
                ActiveAndroid.setTransactionSuccessful();
            }

        } finally {
            if (!inTransaction) {
                ActiveAndroid.endTransaction();
            }
        }

        return comment;
    }

    /**
     * Removes every comment of every report.
     */
    public static void clearAll() {
        new Delete().from(Comment.class).execute();
    }
}
