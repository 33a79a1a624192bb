/*
 * Stores server notifications in a local ActiveAndroid table keyed by notification_id, and merges
 * JSON batches from the server into it. updateNotifications looks up or creates a row for each
 * entry through getOrCreateNotificationById, copies each field and saves it, all inside one
 * transaction. markAllRead likewise flips the unread rows inside a single transaction. Reads
 * return either a single row by id or every row, with the highest notification_id first.
 */
package de.melsanix.android.data.database.model;

import android.text.format.DateUtils;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import de.melsanix.android.util.JSONUtil;

import java.text.ParseException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "notification")
public class Notification extends BaseNotification {
    private static final String TAG = Notification.class.getSimpleName();

    /**
     * Server-side id, not the ActiveAndroid row id. Lookups and ordering use this column, which is
     * indexed for them.
     */
    @Column(name = "notification_id", index = true)
    public int notificationId;

    @Column(name = "notification_type")
    public String notificationType = "";

    @Column(name = "request_id")
    public int requestId = -1;

    @Column(name = "picture_name")
    public String pictureName = "";

    @Column(name = "picture_id")
    public String pictureId = "";

    @Column(name = "is_read")
    public boolean isRead = false;

    public Notification() {
        super();
    }

    public static Notification getNotificationById(int notificationId) {
        return new Select().from(Notification.class).where("notification_id=?", notificationId).executeSingle();
    }

    /**
     * A new row is saved at once with only its id set, so it exists before any other field is
     * filled. If several rows share the id, executeSingle returns just one of them.
     */
    public static Notification getOrCreateNotificationById(int notificationId) {
        Notification notification = getNotificationById(notificationId);
        if(notification == null) {
            notification = new Notification();
            notification.notificationId = notificationId;
            notification.save();
        }

        return notification;
    }

    public static List<Notification> clearNotifications() {
        return new Delete().from(Notification.class).execute();
    }

    /**
     * Sorted by the server id, highest first, not by createdAt.
     */
    public static List<Notification> getAllNotifications() {
        return new Select().from(Notification.class).orderBy("notification_id DESC").execute();
    }

    public static void markAllRead() {
        // The saves share one transaction. If a save throws, setTransactionSuccessful is skipped
        // and endTransaction in the finally block rolls back every change.
        ActiveAndroid.beginTransaction();
        try {
            List<Notification> notifications = new Select().from(Notification.class).where("is_read=?", false).execute();
            for (Notification notification : notifications) {
                notification.isRead = true;
                notification.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        }
        finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static void updateNotifications(JSONArray notificationsJSON) throws JSONException, ParseException {
        if(notificationsJSON != null) {
            ActiveAndroid.beginTransaction();
            try {
                for (int i = 0; i < notificationsJSON.length(); i++) {
                    // getJSONObject(i) sits outside the inner try, so a non-object entry or a
                    // ParseException leaves the loop and rolls back the whole batch. A
                    // JSONException inside the inner try drops only that one entry.
                    JSONObject notificationJSON = notificationsJSON.getJSONObject(i);
                    try {
                        int notificationId = JSONUtil.getInt(notificationJSON, "id", true, 0);
                        // A missing row is created and saved here, before its fields are read, so
                        // an entry whose later field throws still leaves a row holding only its
                        // id.
                        Notification notification = Notification.getOrCreateNotificationById(notificationId);
                        notification.notificationType = JSONUtil.getString(notificationJSON, "notification_type", false, notification.notificationType);
                        notification.requestId = JSONUtil.getInt(notificationJSON, "request_id", false, notification.requestId);
                        notification.url = JSONUtil.getString(notificationJSON, "url", false, notification.url);
                        notification.message = JSONUtil.getString(notificationJSON, "message", false, notification.message);
                        notification.pictureName = JSONUtil.getString(notificationJSON, "picture_name", false, notification.pictureName);
                        notification.pictureId = JSONUtil.getString(notificationJSON, "picture_id", false, notification.pictureId);
                        notification.createdAt = JSONUtil.getDateTime(notificationJSON, "created_at", false, notification.createdAt);
                        notification.isRead = JSONUtil.getBoolean(notificationJSON, "is_read", false, notification.isRead);
                        notification.save();
                    } catch (JSONException je) {
                        Log.d(TAG, "JSONException for notification : " + notificationJSON + ". Message : " + je.getMessage());
                    }
                }
                ActiveAndroid.setTransactionSuccessful();
            }
            finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    public String getTimePassed() {
        // The text is relative to the current time, e.g. a createdAt three minutes old gives a
        // phrase like "3 minutes ago". createdAt is inherited from BaseNotification.
        CharSequence passed = DateUtils.getRelativeTimeSpanString(createdAt.getTime());
        return passed.toString();
    }

    public static void clearAll() {
        // Runs the same delete as clearNotifications but discards its result.
        new Delete().from(Notification.class).execute();
    }

}
