package de.melsanix.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import de.melsanix.android.LemonadeApplication;

/**
 * Provides app preferences table utility like getting shared preference and
 * getting preference edit object.
 *
 */
public class PreferenceUtility {

    /**
     * Stored values are found only under the exact same string, so changing any of these constants
     * stops previously saved values from being read.
     */
    public static final String REPORT_FORM_STATISTICS_KEY = "report_form_statistics";
    public static final String REPORT_FORM_LEMONADE_WORLD_KEY = "report_form_lemonade_world";
    public static final String REPORT_FORM_LEMONADE_FRIENDS_KEY = "report_form_lemonade_friends";
    public static final String REPORT_FORM_MAP_KEY = "report_form_map";
    public static final String REPORT_FORM_PERFORMANCE_DATA_KEY = "report_form_performance_data";

    public static final String CAMERA_SHOW_GEOTAG_DIALOG_KEY = "camera_show_geotag_dialog_key";

    public static final String TUTORIAL_CHALLENGE_MENU_COMPLETE_KEY = "tutorial_challenge_menu_complete";

    public static final String ACCESS_TOKEN_KEY = "accessToken";
    public static final String ACCESS_TOKEN_CODE_KEY = "code";
    public static final String ACCESS_TOKEN_EXPIRES_IN_KEY = "expiresIn";
    public static final String ACCESS_TOKEN_REFRESH_TOKEN_KEY = "refreshToken";
    public static final String ACCESS_TOKEN_SCOPE_KEY = "scope";


    /**
     * This method returns the shared preference for the application
     * @return the application's shared preferences
     */
    public static SharedPreferences getSharedPreference(){
        // The file is named after the package, so every caller shares one preferences file.
        // MODE_PRIVATE keeps it readable only by this app.
        Context ctx = LemonadeApplication.getAppContext();
        return ctx.getSharedPreferences(ctx.getPackageName(),
                Context.MODE_PRIVATE);
    }

    /**
     * This method returns the Shared preference editor to allow Edit preference settings
     */
    public static SharedPreferences.Editor getEditor(){
        // Each call returns a fresh editor. Its changes take effect only after commit() or apply()
        // on that same editor.
        return getSharedPreference().edit();
    }
}
