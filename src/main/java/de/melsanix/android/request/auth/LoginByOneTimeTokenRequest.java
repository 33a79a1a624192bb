/*
 * Trades a one-time token for an access token plus the user's settings. setParams signs the form;
 * parsing saves the token through AccessTokenManager, then updates Setting, and the listener
 * receives that Setting.
 */
package de.melsanix.android.request.auth;

import android.content.Context;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import de.melsanix.android.data.database.model.Setting;
import de.melsanix.android.request.BaseRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginByOneTimeTokenRequest extends BaseRequest<Setting> {

    protected static final String LEMONADE_LOGIN_BY_ACCESS_TOKEN = "/v4/auth/login_by_onetime_token";

    public LoginByOneTimeTokenRequest(Context context, Response.Listener<Setting> listener, Response.ErrorListener errorListener) {
        super(context, Request.Method.POST, null, listener, errorListener);
        setShouldCache(false);
    }

    @Override
    protected Response<Setting> parseNetworkResponse(NetworkResponse response) {
        Setting setting = Setting.getSetting();
        Response<Setting> result;
        try {
            // An unsupported charset or malformed JSON here, or a missing object below, turns into
            // a ParseError.
            JSONObject jsonObject = getJSONObject(response);
            
            // The token is saved before "setting" is read. A reply with a valid "access_token" but
            // no "setting" leaves the token stored, yet the error listener is called.
            AccessTokenManager.setAccessToken(this.context, jsonObject.getJSONObject("access_token"));
            setting.updateSetting(jsonObject.getJSONObject("setting"));
            
            // Caching stays off through setShouldCache(false), even though cache headers are
            // parsed.
            result = Response.success(setting, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }

        return result;
    }

    @Override
    public String getUrl() {
        Uri.Builder builder = getHostApiUrlBuilder();
        builder.path(LEMONADE_LOGIN_BY_ACCESS_TOKEN);
        return builder.build().toString();
    }

    public void setParams(String token) {
        this.mParams.put("onetime_token", token);
        this.mParams.put("client_id", BaseRequest.CLIENT_ID);
        // getSignature sees onetime_token and client_id, so the signature is put after both.
        this.mParams.put("signature", getSignature(mParams));
    }

}
