/*
 * Posts a logout and, when the reply parses as JSON, wipes the stored access token before the
 * listener receives the reply object.
 */
package de.melsanix.android.request.auth;

import android.content.Context;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import de.melsanix.android.request.JsonObjectBaseRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutRequest extends JsonObjectBaseRequest {

    private static final String LEMONADE_LOGOUT = "/v4/auth/logout";

    public LogoutRequest(Context context, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(context, Request.Method.POST, null, listener, errorListener);
        setShouldCache(false);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

        Response<JSONObject> result;
        try {
            // Clearing comes after this parse, so a body that is not valid JSON gives a ParseError
            // and the token stays in place.
            JSONObject jsonObject = getJSONObject(response);
            
            // This runs while Volley parses, before delivery, so the token is already gone when
            // the listener runs. Nothing is cleared in preferences unless AccessTokenManager had
            // loaded an instance in this process.
            AccessTokenManager.clearAccessToken(this.context);
            
            result = Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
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
        builder.path(LEMONADE_LOGOUT);
        return builder.build().toString();
    }

}
