/*
 * Sends a Volley request to the settings endpoint and applies the reply to the shared Setting
 * object. Callers choose the HTTP method in the constructor and then call one or more setters.
 * Each setter packs a group of fields into a JSON string and stores it in mParams under one
 * top-level key. The parsed reply updates the instance returned by Setting.getSetting() in place,
 * and the listener receives that same instance.
 */
package de.melsanix.android.request.setting;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import de.melsanix.android.data.database.model.Setting;
import de.melsanix.android.request.BaseRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsRequest extends BaseRequest<Setting> {

	private static final String TAG = SettingsRequest.class.getSimpleName();

	private static final String LEMONADE_SETTINGS = "/v4/setting/";

	/**
	 * Caching is turned off, so a settings read or change is never answered from a stored Volley
	 * response.
	 */
	public SettingsRequest(Context pContext, int method, Response.Listener<Setting> responseListener, Response.ErrorListener errorListener) {
		super(pContext, method, null, responseListener, errorListener);

		setShouldCache(false);
	}

	@Override
	public String getUrl() {
		// Uri.Builder.path replaces any path already on the host builder, so the result is the
		// host plus /v4/setting/ with no query added here.
		Uri.Builder builder = getHostApiUrlBuilder();
		builder.path(LEMONADE_SETTINGS);

		return builder.build().toString();
	}

    @Override
    protected Response<Setting> parseNetworkResponse(NetworkResponse response) {
        Response<Setting> retVal = null;
        // The shared Setting is fetched before parsing, so it is changed in place, and the success
        // response carries that same instance rather than a new object.
        Setting setting = Setting.getSetting();

        try {
            // The body is read as JSON and its "setting" object goes to updateSetting. A reply
            // without that key, or with a non-object value there, throws JSONException and becomes
            // a ParseError, as does a body that cannot be decoded.
            JSONObject jsonResp = getJSONObject(response);

            setting.updateSetting(jsonResp.getJSONObject("setting"));
            retVal = Response.success(setting, HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            retVal = Response.error(new ParseError(e));
        } catch (JSONException je) {
            retVal = Response.error(new ParseError(je));
        }

        return retVal;
    }

	/**
	 * Stores {"email": ..., "current_password": ...} as one JSON string under the key "email". If
	 * a put throws, the error is only logged and mParams is left untouched, the same pattern every
	 * setter below follows.
	 */
	public void setEmailParams(String email, String pw) {
        JSONObject params = new JSONObject();
		try {
            params.put("email", email);
            params.put("current_password", pw);

            mParams.put("email", params.toString());

		} catch (JSONException e) {
			Log.d(TAG, "Json put error in SettingsRequest. Error: " + e);
		}
	}

	/**
	 * Pairs the current and the new password in one JSON string under the key "password".
	 */
	public void setPasswordParams(String oldPW, String newPW) {
        JSONObject params = new JSONObject();
		try {
            params.put("current_password", oldPW);
            params.put("password", newPW);

            mParams.put("password", params.toString());

		} catch (JSONException e) {
			Log.d(TAG, "Json put error in SettingsRequest. Error: " + e);
		}
	}

	/**
	 * setUnitsParam, setProtectedParam and setAccountParams all write the key "account". For
	 * example, setUnitsParam("metric") stores {"measure":"metric"}, and a later call to one of the
	 * others writes that same key with its own object.
	 */
	public void setUnitsParam(String units) {
        JSONObject params = new JSONObject();
		try {
            params.put("measure", units);

			mParams.put("account", params.toString());

		} catch (JSONException e) {
			Log.d(TAG, "Json put error in SettingsRequest. Error: " + e);
		}
	}

    public void setProtectedParam(boolean value) {
        JSONObject params = new JSONObject();
        try {
            params.put("is_protected", value);

            mParams.put("account", params.toString());

        } catch (JSONException e) {
            Log.d(TAG, "Json put error in SettingsRequest. Error: " + e);
        }
    }

	/**
	 * Sends both account fields in one object. For example, ("metric", true) gives
	 * {"measure":"metric","is_protected":true}.
	 */
	public void setAccountParams(String units, boolean privated) {
        JSONObject params = new JSONObject();
		try {
            params.put("measure", units);
            params.put("is_protected", privated);

            mParams.put("account", params.toString());

		} catch (JSONException e) {
			Log.d(TAG, "Json put error in SettingsRequest. Error: " + e);
		}
	}

	/**
	 * JSONObject.put with a null value removes the key, so a null name, title or text is left out
	 * of the profile object instead of being sent as null.
	 */
	public void setProfileParams(String name, String title, String text) {
        JSONObject params = new JSONObject();
		try {
            params.put("name", name);
            params.put("cover_title", title);
            params.put("about_me", text);

            mParams.put("profile", params.toString());

		} catch (JSONException e) {
			Log.d(TAG, "Json put error in SettingsRequest. Error: " + e);
		}
	}

	/**
	 * Each notification kind has a normal flag and a push flag, and all six booleans go into one
	 * object under "notification".
	 */
	public void setNotificationParams(boolean followed, boolean followed_push, boolean comment_add, boolean comment_push, boolean like_like, boolean like_push) {
        JSONObject params = new JSONObject();
		try {
            params.put("notify_followed", followed);
            params.put("notify_followed_push", followed_push);

            params.put("notify_comment_add", comment_add);
            params.put("notify_comment_add_push", comment_push);

            params.put("notify_like_liked", like_like);
            params.put("notify_like_liked_push", like_push);

            mParams.put("notification", params.toString());

		} catch (JSONException e) {
			Log.d(TAG, "Json put error in SettingsRequest. Error: " + e);
		}
	}
}
