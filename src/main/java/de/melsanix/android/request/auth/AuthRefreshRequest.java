/*
 * Posts the stored refresh token to the token endpoint and, once the new token is stored, puts a
 * held-back original request back on the queue. The constructor takes over the original request:
 * it turns off that request's auto-refresh and swaps its retry policy for a
 * ForceCancelRetryPolicy, keeping the old policy so deliverResponse can restore it before the
 * resend. Parsing stores the token, delivery resends the original, and an error either sends the
 * user to login or is handed to the original request's deliverError.
 */
package de.melsanix.android.request.auth;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import de.melsanix.android.request.BaseRequest;
import de.melsanix.android.request.ForceCancelRetryPolicy;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthRefreshRequest extends BaseRequest<JSONObject> {
    private static final String TAG = AuthRefreshRequest.class.getSimpleName();

    private static final String LEMONADE_REFRESH = "/auth/oauth2/token";
    
    /**
     * The original request's own policy, held here while the replacement is installed and put back
     * in deliverResponse.
     */
    private RetryPolicy originalRetryPolicy;
    private BaseRequest originalRequest;

    /**
     * Constructor
     * 
     * @param context
     * @param originalRequest request to resend once the token has been refreshed
     * @param listener
     * @param errorListener
     */
    public AuthRefreshRequest(Context context, BaseRequest originalRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(context, Request.Method.POST, null, listener, errorListener);
        setShouldCache(false);
        
        this.originalRequest = originalRequest;
        this.originalRequest.setAutoRefreshToken(false);
        this.originalRetryPolicy = this.originalRequest.getRetryPolicy();
        this.originalRequest.setRetryPolicy(new ForceCancelRetryPolicy());
        this.autoRefreshToken = false;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

        Response<JSONObject> result;
        try {
            // The charset comes from the Content-Type header, and Volley falls back to its default
            // when the header names none.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            JSONObject jsonObject = new JSONObject(jsonString);
            Log.d(TAG, "AuthRefreshRequest response received");

            // Runs during parsing, before delivery, so the token is stored on the thread Volley
            // parses on. A missing field gives ParseError. deliverError then fails the original
            // request instead of resending it.
            AccessTokenManager.setAccessToken(this.context, jsonObject);
            result = Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }

        return result;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        Log.d(TAG, "Redo request  : " + originalRequest);
        
        // Auto-refresh stays off for the resend. This override never calls the listener given to
        // the constructor.
        this.originalRequest.setAutoRefreshToken(false);
        this.originalRequest.setRetryPolicy(this.originalRetryPolicy);
        // The original goes back through normal queue dispatch, now under its own retry policy
        // again.
        this.queue.add(this.originalRequest);
    }
    
    @Override
    public void deliverError(VolleyError error) {
        Log.d(TAG, "AccessToken refersh error  : " + error);

        // Only AuthFailureError sends the user to login. Other errors are passed on to the
        // original request, and the errorListener is not called.
        if (error != null && error instanceof AuthFailureError) {
            goToLogin();       
        } else {
            this.originalRequest.deliverError(error);
        }
    }

    @Override
    public String getUrl() {
        Uri.Builder builder = getHostUrlBuilder();
        builder.path(LEMONADE_REFRESH);
        return builder.build().toString();
    }

    public void setParams(String refreshToken) {
        // getSignature is called only after client_id, client_secret, refresh_token and grant_type
        // are in the map, so signature is put last.
        this.mParams.put("client_id", BaseRequest.CLIENT_ID);
        this.mParams.put("client_secret", BaseRequest.CLIENT_SECRET);
        this.mParams.put("refresh_token", refreshToken);
        this.mParams.put("grant_type", "refresh_token");
        this.mParams.put("signature", getSignature(mParams));
    }

    @Override
    public Priority getPriority() {
        // IMMEDIATE is Volley's highest priority, so the queue dispatches this refresh ahead of
        // waiting requests with lower priority.
        return Priority.IMMEDIATE;
    }

}
