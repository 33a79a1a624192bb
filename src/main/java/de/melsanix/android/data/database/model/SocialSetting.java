/*
 * Stores one row per social service, holding its account id, username, privacy flag and connection
 * state, linked to the settings row. Rows are looked up by service name alone and are created with
 * default values when absent. During a settings update they are overwritten from the social JSON.
 */
package de.melsanix.android.data.database.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import de.melsanix.android.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "social_setting")
public class SocialSetting extends BaseModel {

    private static final String defaultString = "";
    private static final boolean defaultBoolean = true;

    @Column(name = "service")
    public String service;

    @Column(name = "social_id")
    public String socialId = defaultString;

    @Column(name = "username")
    public String username = defaultString;

    @Column(name = "social_private")
    public boolean socialPrivate = defaultBoolean;

    @Column(name = "is_connected")
    public boolean isConnected = false;

    @Column(name = "setting", onDelete = Column.ForeignKeyAction.CASCADE)
    public Setting setting;

    /**
     * Filters on service only, not on the owning setting row.
     */
    public static SocialSetting getSocialSettingByService(String service) {
        return new Select().from(SocialSetting.class).where("service=?", service).executeSingle();
    }

    public static SocialSetting getOrCreateSocialSettingByService(String service) {
        SocialSetting socialSetting = SocialSetting.getSocialSettingByService(service);
        if(socialSetting==null) {
            socialSetting = new SocialSetting();
            socialSetting.service = service;
            socialSetting.save();
        }
        return socialSetting;
    }

    public static void updateSocialSetting(Setting setting, String service, JSONObject socialData) throws JSONException {
        SocialSetting socialSetting = SocialSetting.getOrCreateSocialSettingByService(service);
        socialSetting.setting = setting;
        // A service missing from the JSON resets the row to defaults instead of keeping old
        // values, which marks it as not connected below.
        if (JSONUtil.checkKey(socialData, service)) {
            JSONObject serviceData = JSONUtil.getJSONObject(socialData, service, false);
            socialSetting.socialId = JSONUtil.getString(serviceData, "uid", false, defaultString);
            socialSetting.username = JSONUtil.getString(serviceData, "username", false, defaultString);
            socialSetting.socialPrivate = JSONUtil.getBoolean(serviceData, "private", false, defaultBoolean);
        } else {
            socialSetting.socialId = defaultString;
            socialSetting.username = defaultString;
            socialSetting.socialPrivate = defaultBoolean;
        }
        // The connected flag is derived from the data. An empty uid with username "abc" still
        // counts as connected, while both empty does not.
        socialSetting.isConnected = (!socialSetting.socialId.isEmpty() || !socialSetting.username.isEmpty());
        socialSetting.save();
    }

    /**
     * This is also true when both strings are empty but the flag was set through setConnected. The
     * next updateSocialSetting recomputes the flag from the strings.
     */
    public boolean isConnected() {
        return isConnected || !socialId.isEmpty() || !username.isEmpty();
    }

    public void setConnected(boolean isConnected) {
        this.isConnected = isConnected;
        this.save();
    }
}
