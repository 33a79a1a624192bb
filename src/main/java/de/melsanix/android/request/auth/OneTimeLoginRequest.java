/*
 * Asks the server for a one-time login URL and opens it in a browser through an ACTION_VIEW
 * intent, instead of handing the reply to a listener. Subclasses decide the final URL:
 * deliverResponse calls buildRedirectUrl first, passes its result together with the server's "url"
 * to buildUrl, and launches whatever buildUrl returns.
 */
package de.melsanix.android.request.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.melsanix.android.request.JsonObjectBaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OneTimeLoginRequest extends JsonObjectBaseRequest {
    private static final String TAG = OneTimeLoginRequest.class.getSimpleName();

    private static final String LEMONADE_ONETIME_LOGIN = "/v4/auth/onetime_login_uri";

    /**
     * Constructor
     */
    public OneTimeLoginRequest(Context context, Response.ErrorListener errorListener) {
        // No listener is passed because deliverResponse below replaces listener delivery entirely.
        super(context, Request.Method.POST, null, null, errorListener);
        setShouldCache(false);
    }

    @Override
    public String getUrl() {

        Uri.Builder builder = getHostApiUrlBuilder();
        builder.path(LEMONADE_ONETIME_LOGIN);

        return builder.build().toString();
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        try {
            // Any status other than "success" goes to deliverError. A missing "status" or
            // "url" goes to deliverError.
            if (response.getString("status").equals("success")) {
                String url = response.getString("url");
                Log.d(TAG, "url = " + url);
                 String loginUrl =buildUrl(url, buildRedirectUrl());

                Log.d(TAG, "loginUrl = " + loginUrl);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(loginUrl));
                Log.d(TAG, intent.toString());
                this.context.startActivity(intent);
            } else {
                // A status such as "error" becomes a VolleyError carrying the text "status =
                // error".
                deliverError(new VolleyError("status = " + response.getString("status")));
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            // Missing or non-string fields end up on the same error path as a non-success status.
            deliverError(new VolleyError(e.getMessage()));
        }
    }

    /**
     * Receives the server "url" and the redirect from buildRedirectUrl, and returns the full
     * address to open.
     */
    protected abstract String buildUrl(String url, String redirectUrl);

    protected abstract String buildRedirectUrl();

}
