/*
 * Keeps one email flag and one push flag for each notification type, linked to a Setting row.
 * updateNotificationSetting finds or creates the row by type, points it at the given Setting,
 * reads both flags from the JSON object and saves.
 */
package de.melsanix.android.data.database.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import de.melsanix.android.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "notification_setting")
public class NotificationSetting extends BaseModel {

    /**
     * Rows are deleted along with the Setting row they reference.
     */
    @Column(name = "setting", onDelete = Column.ForeignKeyAction.CASCADE)
    public Setting setting;

    @Column(name = "type", index = true)
    public String type;

    @Column(name = "send_email")
    public boolean sendEmail;

    @Column(name = "send_push")
    public boolean sendPush;

    public NotificationSetting() {
        super();
    }

    public static NotificationSetting getNotificationSettingByType(String type) {
        // Matches on type only, not on setting, so each type maps to one row whichever Setting
        // last updated it.
        return new Select().from(NotificationSetting.class).where("type=?", type).executeSingle();
    }

    public static NotificationSetting getOrCreateNotificationSettingByType(String type) {
        NotificationSetting notificationSetting = NotificationSetting.getNotificationSettingByType(type);
        if(notificationSetting == null) {
            notificationSetting = new NotificationSetting();
            notificationSetting.type = type;
            notificationSetting.save();
        }

        return notificationSetting;
    }

    public static void updateNotificationSetting(Setting setting, String type, JSONObject json) throws JSONException {
        NotificationSetting notificationSetting = NotificationSetting.getOrCreateNotificationSettingByType(type);
        notificationSetting.setting = setting;
        // Both flags come from the same object. For example, type "comment" reads key "comment"
        // for email and "comment_push" for push.
        notificationSetting.sendEmail = JSONUtil.getBoolean(json, type, false, notificationSetting.sendEmail);
        notificationSetting.sendPush = JSONUtil.getBoolean(json, type + "_push", false, notificationSetting.sendPush);
        notificationSetting.save();
    }
}
