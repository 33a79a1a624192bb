/*
 * Persists the user's account settings as a single ActiveAndroid row and refreshes it from a JSON
 * object. getSetting finds or creates that row. updateSetting copies account fields onto it and
 * updates the linked User. It then refreshes a NotificationSetting for each notification type and
 * a SocialSetting for each service, and each of those points back at this row.
 * notificationSettings and socialSettings read those children back through their setting column.
 */
package de.melsanix.android.data.database.model;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import de.melsanix.android.LemonadeApplication;
import de.melsanix.android.R;
import de.melsanix.android.mytracks.util.PreferencesUtils;
import de.melsanix.android.util.ConstUtility;
import de.melsanix.android.util.JSONUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings are kept as one row, which getSetting addresses as the row with the lowest id.
 */
@Table(name = "setting")
public class Setting extends BaseModel {

    private static final String TAG = Setting.class.getSimpleName();

    @Column(name = "usable_password")
    public boolean usablePassword;

    @Column(name = "is_protected")
    public boolean isProtected;

    @Column(name = "measure")
    public String measure;

    @Column(name = "email")
    public String email;

    @Column(name = "role")
    public String role;

    @Column(name = "user", onDelete = Column.ForeignKeyAction.SET_NULL)
    public User user;

    /**
     * Returns the row with the lowest id and creates it when missing. The new row is returned
     * directly after saving, so it does not depend on the id the insert receives.
     */
    public static Setting getSetting() {
        // Ordering by id ascending makes executeSingle pick the oldest row when several exist, so
        // callers keep getting the same one.
        Setting setting = new Select().from(Setting.class).orderBy("id ASC").executeSingle();

        // create new settings object if none exist
        if(setting==null) {
            Setting newSetting = new Setting();
            newSetting.save();
            setting = newSetting;
        }

       return setting;
    }

    /**
     * Children are found through their setting column, so only rows whose setting references this
     * row are returned.
     */
    public List<NotificationSetting> notificationSettings() {
        return getMany(NotificationSetting.class, "setting");
    }

    public List<SocialSetting> socialSettings() {
        return getMany(SocialSetting.class, "setting");
    }

    /**
     * A null argument does nothing. Each field read passes its current value as the fallback, so
     * keys absent from the JSON leave fields unchanged.
     */
    public void updateSetting(JSONObject settingsData) throws JSONException {
        if (settingsData != null) {
            // Opens a transaction only when none is running, so an outer transaction opened by a
            // caller stays in charge of committing or rolling back.
            boolean isInTransaction = ActiveAndroid.inTransaction();
            if (!isInTransaction) {
                ActiveAndroid.beginTransaction();
            }
            try {
                JSONObject accountData = JSONUtil.getJSONObject(settingsData, "account", true);
                JSONObject profileData = JSONUtil.getJSONObject(settingsData, "profile", true);
                JSONObject notificationData = JSONUtil.getJSONObject(settingsData, "notification", true);
                JSONObject socialData = JSONUtil.getJSONObject(settingsData, "social", true);

                this.role = JSONUtil.getString(settingsData,"role", false, this.role);
                this.email = JSONUtil.getString(accountData, "email", false, this.email);
                this.usablePassword = JSONUtil.getBoolean(accountData, "usable_password", false, this.usablePassword);
                this.isProtected = JSONUtil.getBoolean(accountData, "is_protected", false, this.isProtected);
                this.measure = JSONUtil.getString(accountData, "measure", false, this.measure);
                // Mirrors the unit into shared preferences under the stats units key, keeping that
                // preference in step with this row.
                PreferencesUtils.setString(LemonadeApplication.getAppContext(), R.string.stats_units_key, this.measure);

                // An id missing from the JSON falls back to 0 before it is handed to
                // User.updateUser together with the profile object.
                int userId = JSONUtil.getInt(settingsData, "id", true, 0);
                this.user = User.updateUser(userId, profileData);
                if (this.user != null) {
                    // Marks the linked user as the account owner itself before saving it. This
                    // step is skipped when updateSetting gets null back from User.updateUser.
                    this.user.friendStatus = "myself";
                    this.user.save();
                }

                // update all notification settings
                for (String type : ConstUtility.NOTIFICATION_TYPE_LIST) {
                    NotificationSetting.updateNotificationSetting(this, type, notificationData);
                }

                // update all social settings
                for (String service : ConstUtility.SERVICE_LIST) {
                    SocialSetting.updateSocialSetting(this, service, socialData);
                }

                // The row is saved after the children, which already hold a reference to this
                // object. Success is flagged only by the call that opened the transaction. An
                // exception anywhere above leaves it unflagged, so endTransaction rolls the work
                // back.
                this.save();
                if (!isInTransaction) {
                    ActiveAndroid.setTransactionSuccessful();
                }
            } finally {
                if (!isInTransaction) {
                    ActiveAndroid.endTransaction();
                }
            }
        }
    }

    public boolean isMetric() {
        return measure.equals("km");
    }

    /**
     * Deletes every settings row, so the next getSetting call creates a fresh one.
     */
    public static void clear() {
        new Delete().from(Setting.class).execute();
    }
}
