/*
 * Notification built from a push payload and stored as a row with its target user id. The JSON
 * constructor fills message, a URL-encoded url, the user id and the current time. isUnique checks
 * for an identical url and message stored within the last 30 seconds. setupNotificationBuilder
 * picks a notification group from the intent that prepareToNextTransition prepared, so it must be
 * called after that method.
 */
package de.melsanix.android.data.database.model;

import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import de.melsanix.android.util.JSONUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "cloud_notification")
public class CloudNotification extends BaseNotification {
    private static final String TAG = CloudNotification.class.getSimpleName();

    @Column(name = "user")
    public long userId = -1;

    public CloudNotification() {
        super();
    }

    public static boolean isUnique(CloudNotification cloudNotification) {
        Log.d(TAG, "CloudNotification.isUnique");

        // Example: if now is 1,000,000 ms, the threshold is 970,000 and only rows created at or
        // after it count as duplicates.
        long offset = 30000; // 30 sec;
        long uniquenessTimeRange = new Date().getTime() - offset;
        // Compares against the stored, still-encoded url, so the candidate must come from the same
        // constructor encoding to match.
        List<CloudNotification> cloudNotificationList = new Select().from(CloudNotification.class).where("url = ?", cloudNotification.url)
                                                                    .and("message = ?", cloudNotification.message)
                                                                    .and("created_at >= ?", String.valueOf(uniquenessTimeRange))
                                                                    .execute();
        // Unique means no matching row in the window. The candidate itself must not be saved yet,
        // or it would match itself.
        return (cloudNotificationList == null || cloudNotificationList.size() <= 0);
    }

    public CloudNotification(JSONObject payload) throws JSONException, UnsupportedEncodingException {
        super();
        JSONObject alert = JSONUtil.getJSONObject(JSONUtil.getJSONObject(payload, "aps", true), "alert", true);
        // A payload without a body keeps message at its current value, which is null here.
        message = JSONUtil.getString(alert, "body", true, message);

        JSONObject lmnd = JSONUtil.getJSONObject(payload, "lmnd", true);
        // Encoded before storage, and prepareToNextTransition decodes it again before matching the
        // patterns.
        url = URLEncoder.encode(lmnd.getString("url"), "UTF-8");
        // user_id arrives as a string, is parsed as an int and is widened to the long field.
        userId = Integer.valueOf(lmnd.getString("user_id"));
        createdAt = new Date();
    }

    public void setupNotificationBuilder(NotificationCompat.Builder builder, Intent intent) {
        // Profile is tested before report, but prepareToNextTransition sets only one of the two
        // extras per intent.
        if (hasNextProfile(intent)) {
            builder.setGroup("profile");
        } else if (hasNextReport(intent)) {
            builder.setGroup("report");
        } else {
            builder.setGroup("other");
        }
        builder.setGroupSummary(true);
    }
}
