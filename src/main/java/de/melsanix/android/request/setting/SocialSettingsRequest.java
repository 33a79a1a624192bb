/*
 * Targets one social service's settings. The service name becomes the last URL segment, and the
 * reply is parsed as in SettingsRequest, updating the shared Setting in place and delivering it to
 * the listener. Caching is off. The two setters put plain string values straight into mParams
 * instead of JSON objects.
 */
package de.melsanix.android.request.setting;

import android.content.Context;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import de.melsanix.android.data.database.model.Setting;
import de.melsanix.android.request.BaseRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialSettingsRequest extends BaseRequest<Setting> {

	private static final String TAG = SettingsRequest.class.getSimpleName();

	private static final String LEMONADE_SETTINGS = "/v4/setting/social";
    private String service;

    public SocialSettingsRequest(Context pContext, String service, int method, Response.Listener<Setting> responseListener, Response.ErrorListener errorListener) {
		super(pContext, method, null, responseListener, errorListener);
        this.service = service;

		setShouldCache(false);
	}

	@Override
	public String getUrl() {
		Uri.Builder builder = getHostApiUrlBuilder();
		builder.path(LEMONADE_SETTINGS);
        // appendPath encodes service as a single segment, so a service named "x" gives
        // host/v4/setting/social/x.
        builder.appendPath(service);

		return builder.build().toString();
	}

    @Override
    protected Response<Setting> parseNetworkResponse(NetworkResponse response) {
        Response<Setting> retVal = null;
        Setting setting = Setting.getSetting();

        try {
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

    public void setPrivateParams(boolean privateSocial) {
        // The boolean is sent as the text "true" or "false", not as a JSON value.
        mParams.put("private", "" + privateSocial);
    }

    public void setTokenParams(String token) {
        // The token is stored unchanged under backend_access_token.
        mParams.put("backend_access_token", token);
    }
}
