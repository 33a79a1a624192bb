/*
 * Posts an email address with the client id and a signature to the reminder endpoint. There is no
 * parse override here, so the reply is handled by JsonObjectBaseRequest.
 */
package de.melsanix.android.request.auth;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;

import de.melsanix.android.request.JsonObjectBaseRequest;

import org.json.JSONObject;

public class PasswordReminderRequest extends JsonObjectBaseRequest {

    protected static final String LEMONADE_REMINDER = "/v4/auth/reminder";

    public PasswordReminderRequest(Context context, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(context, Request.Method.POST, null, listener, errorListener);
        setShouldCache(false);
    }

    @Override
    public String getUrl() {
        Uri.Builder builder = getHostApiUrlBuilder();
        builder.path(LEMONADE_REMINDER);
        return builder.build().toString();
    }

    public void setParams(String email) {
        this.mParams.put("email", email);
        this.mParams.put("client_id", CLIENT_ID);
        // The signature is computed once email and client_id are in the map; setParams must run
        // before the request is queued.
        this.mParams.put("signature", getSignature(mParams));
    }

}
