/*
 * Keeps one process-wide AccessToken in a static field, loads it lazily from shared preferences on
 * first use, and writes it back whenever a server response supplies a new token. Login, signup and
 * refresh requests feed it through setAccessToken; logout empties it through clearAccessToken.
 */
package de.melsanix.android.request.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import de.melsanix.android.util.PreferenceUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessTokenManager {
    private static AccessToken accessToken;

    public static void setAccessToken(Context context, JSONObject token) throws JSONException {
        Log.d("access token set", context.getPackageName());
        // Makes sure the static field holds the restored instance, which is then updated in place.
        getAccessToken(context);
        if (token.has("token")) {
            accessToken.setToken(token.getString("token"));
        } else if (token.has("access_token")){
            accessToken.setToken(token.getString("access_token"));
        }
        // These three keys are required. If one is missing, JSONException is thrown after the
        // token may already have changed in memory, and store is skipped.
        accessToken.setTokenType(token.getString("token_type"));
        accessToken.setExpiresIn(token.getInt("expires_in"));
        accessToken.setRefreshToken(token.getString("refresh_token"));

        // save access token in preference
        SharedPreferences sharedPreferences = PreferenceUtility.getSharedPreference();
        accessToken.store(sharedPreferences);
    }

    private static AccessToken restoreAccessToken(Context context) {
        Log.d("access token restore", context.getPackageName());
        SharedPreferences sharedPreferences = PreferenceUtility.getSharedPreference();
        accessToken = new AccessToken();
        accessToken.restore(sharedPreferences);
        return accessToken;
    }

    public static AccessToken getAccessToken(Context context) {
        if (accessToken == null) {
            accessToken = restoreAccessToken(context);
        }

        return accessToken;
    }
    
    public static void clearAccessToken(Context context) {
        SharedPreferences sharedPreferences = PreferenceUtility.getSharedPreference();
        // If no instance was loaded in this process, preferences are left as they are.
        if (accessToken != null) {
            accessToken.clear(sharedPreferences);
            accessToken = null;
        }
    }

}
