/*
 * Base class for the app's Volley requests. It adds the bearer token, user agent, version and
 * language headers, and keeps lists of success and error listeners in place of Volley's single
 * callback. It also turns an authentication failure into a token refresh or a jump to the login
 * screen. Subclasses supply getUrl and parseNetworkResponse and store their form values in
 * mParams. init must run before any URL is built, since the host and client values are static
 * fields filled from resources.
 */
package de.melsanix.android.request;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import de.melsanix.android.LemonadeApplication;
import de.melsanix.android.R;
import de.melsanix.android.activity.LoginActivity;
import de.melsanix.android.request.auth.AccessToken;
import de.melsanix.android.request.auth.AccessTokenManager;
import de.melsanix.android.request.auth.AuthRefreshRequest;
import de.melsanix.android.util.HashUtility;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.NotImplementedException;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest<T> extends Request<T> {

    private static final String TAG = BaseRequest.class.getSimpleName();
    public static final String ACCESS_TOKEN_TAG = "access_token";
    public static final String CLIENT_ID_TAG = "client_id";
    public static final String CLIENT_SECRET_TAG = "client_secret";
    public static final String SCOPE_TAG = "scope";

    /**
     * These static values stay null until init runs.
     */
    public static String CLIENT_ID;

    public static String CLIENT_SECRET;

    public static String HOST;

    public static String HOST_API;

    // Debugging
    private static AtomicInteger loggingId = new AtomicInteger(0);
    /**
     * The constructor appends a process-wide counter to this tag, so the third request created
     * logs as "LOG3".
     */
    private String loggingIdTag = "LOG";

    /**
     * When set, an AuthFailureError triggers a token refresh (or the login screen)
     * instead of being passed to the error listeners.
     */
    protected boolean autoRefreshToken = true;
    
    /**
     * These lists let callers attach more callbacks after construction; null entries may be stored
     * and are skipped on delivery.
     */
    private List<Response.Listener<T>> successListeners = new ArrayList<Response.Listener<T>>();
    private List<Response.ErrorListener> errorListeners = new ArrayList<Response.ErrorListener>();

    protected Context context;
    /**
     * Subclass setters fill this map, and getParams returns it as is, so Volley encodes it into
     * the body of POST requests.
     */
    protected Map<String, String> mParams = new HashMap<String, String>();

    protected RequestQueue queue;

    public static void init(Context context) {
        CLIENT_ID = context.getResources().getString(R.string.client_id);
        CLIENT_SECRET = context.getResources().getString(R.string.client_secret);
        HOST = context.getResources().getString(R.string.host_endpoint);
        HOST_API = context.getResources().getString(R.string.host_api_endpoint);
    }

    public BaseRequest(Context context, int method, String url,
            Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // Volley's Request stores this url argument; subclasses that pass null supply the real
        // address through getUrl.
        super(method, url, errorListener);

        this.context = context;
        this.successListeners.add(listener);

        // This policy gives a ten-second timeout and two retries, unless cancel later swaps it.
        setRetryPolicy(new BaseRetryPolicy());

        // The application object must be a LemonadeApplication or this cast throws; the queue is
        // later used to send the refresh request.
        queue = ((LemonadeApplication) context.getApplicationContext())
                .getQueue();
        // Debugging
        loggingIdTag += String.valueOf(loggingId.addAndGet(1));
    }

    public JSONObject getJSONObject(NetworkResponse response)
            throws UnsupportedEncodingException, JSONException {
        Log.d(TAG, loggingIdTag + " getJSONObject " + System.currentTimeMillis());
        // The charset comes from the reply's Content-Type header.
        String jsonString = new String(response.data,
                HttpHeaderParser.parseCharset(response.headers));

        JSONObject jsonObject = new JSONObject(jsonString);
        Log.d(TAG, jsonObject.toString());

        return jsonObject;
    }

    @Override
    public Map<String,String> getHeaders(){
        Map<String, String> header = new HashMap<String, String>();
        // Without a stored token no Authorization header is added, and the request goes out
        // unauthenticated.
        AccessToken accessToken = AccessTokenManager.getAccessToken(context);
        if(accessToken != null){
            header.put("Authorization", "Bearer " + accessToken.getToken());
        }

        String userAgent = System.getProperty("http.agent");
        try{
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if(pInfo != null){
                // The agent becomes the system agent plus " Lemonade/<versionName>", and the same
                // versionName is sent in X-LEMONADE-VERSION.
                userAgent += " Lemonade/" + pInfo.versionName;
                header.put("X-LEMONADE-VERSION", pInfo.versionName);
            }
        }catch(PackageManager.NameNotFoundException e){
            Log.d(TAG, "Package not found for getting User-Agent and X-LEMONADE-VERSION versionName : " + e);
        }

        if(!userAgent.equalsIgnoreCase("")){
            header.put("User-Agent", userAgent);
        }

        Locale defaultLocale = Locale.getDefault();
        if(defaultLocale != null){
            // Only the language code is sent, such as "de" for a German locale, without the
            // country part.
            header.put("Accept-Language", defaultLocale.getLanguage());
        }

        return header;
    }

    @Override
    public Map<String, String> getParams() {
        return mParams;
    }

    public void addSuccessListener(Response.Listener<T> successResponse) {
        this.successListeners.add(successResponse);
    }

    public void addErrorListener(Response.ErrorListener errorResponse) {
        this.errorListeners.add(errorResponse);
    }

    public void removeSuccessListener(Response.Listener<T> successResponse) {
        this.successListeners.remove(successResponse);
    }

    public void removeErrorListener(Response.ErrorListener errorResponse) {
        this.errorListeners.remove(errorResponse);
    }

    @Override
    protected void deliverResponse(T response) {

        if (isCanceled()) {
            Log.d(TAG, "requets cancelled " + this + " response = " + response);
            Thread.interrupted();
        }

        Log.d(TAG, loggingIdTag + " deliverResponse " + System.currentTimeMillis() + " " + getUrl());
        // A copy: the upload queue's listener removes itself while the listeners are called.
        for (Response.Listener<T> listener : new ArrayList<Response.Listener<T>>(successListeners)) {
            // Null entries are skipped, since the constructor adds its listener even when it is
            // null.
            if (listener != null) {
                listener.onResponse(response);
            }
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        if (isCanceled()) {
            Thread.interrupted();
        }

        Log.d(TAG, loggingIdTag + " deliverError " + System.currentTimeMillis() + " " + getUrl() + " " + error.getLocalizedMessage());
        // With auto refresh on, an authentication failure never reaches any error listener. A
        // stored refresh token starts a refresh; otherwise the login screen opens.
        if (autoRefreshToken
                && error instanceof AuthFailureError) {
            AccessToken accessToken = AccessTokenManager
                    .getAccessToken(context);
            
            String refreshToken = null;
            if(accessToken != null){
                refreshToken = accessToken.getRefreshToken();
            }

            if (refreshToken != null) {
                Log.d(TAG, "Refresh access token");
                refreshToken(refreshToken);
            } else {
                Log.d(TAG, "Show login screen : " + error);
                goToLogin();
            }
        } else {
            // The added listeners run first, on a copy so that they may remove themselves.
            // Volley's own deliverError then calls the listener given to the constructor.
            for (Response.ErrorListener errorListener : new ArrayList<Response.ErrorListener>(this.errorListeners)) {
                if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                }
            }
            super.deliverError(error);
        }
    }

    @Override
    public abstract String getUrl();

    protected static Uri.Builder getHostUrlBuilder(){
        return Uri.parse(HOST).buildUpon();
    }

    protected static Uri.Builder getHostApiUrlBuilder(){
        return Uri.parse(HOST_API).buildUpon();
    }

    protected String getSignature(Map<String, String> params) {
        Log.d(TAG, loggingIdTag + " getSignature " + System.currentTimeMillis() + " " + getUrl());
        // Example: with params b=2 and a=1, the hashed text is the secret followed by "&a=1&b=2".
        // Keys sort in case-sensitive String order, and a null value is written as "null".
        String content = CLIENT_SECRET;

        // sort parameters
        SortedSet<String> keys = new TreeSet<String>(params.keySet());

        // append them to the content
        for (String key : keys) {
            content += String.format("&%s=%s", key, params.get(key));
        }
        // calculate and return the SHA-1 hash

        return HashUtility.getHash(content, "SHA-1");
    }

    /**
     * Subclasses override this to move ahead of or behind other requests in Volley's queue;
     * DeviceTokenPostRequest returns LOW.
     */
    public Priority getPriority() {
        Log.d(TAG, loggingIdTag + " getPriority " + System.currentTimeMillis() + " " + getUrl());
        return Priority.NORMAL;
    }

    private void refreshToken(String refresh_token) {
        Log.d(TAG, loggingIdTag + " refreshToken " + System.currentTimeMillis() + " " + getUrl());
        // This request is handed to the refresh request, which goes on the same shared queue; no
        // listener of this request is called here.
        AuthRefreshRequest request = new AuthRefreshRequest(context, this,
                null, null);
        request.setParams(refresh_token);
        queue.add(request);
    }

    public void setAutoRefreshToken(boolean autoRefreshToken) {
        Log.d(TAG, loggingIdTag + " setAutoRefreshToken " + System.currentTimeMillis() + " " + getUrl());
        this.autoRefreshToken = autoRefreshToken;
    }

    protected void goToLogin() {
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK lets a non-activity context start the screen. Together with CLEAR_TASK it
        // empties the task, so the login screen is the only activity left.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Every instance, whatever its subclass, returns "BaseRequest" here, since TAG is this class's
     * private field; cancelling by this tag therefore reaches all of them.
     */
    public Object getTag(){
        return TAG;
    }

    /**
     * These are defaults for subclasses: serialize throws unless overridden, there is no target
     * model, every request is valid and ready, and update does nothing.
     */
    public JSONObject serialize() {
        throw new NotImplementedException("BaseRequest serialize called and child class did not implement it.");
    }

    public T getTargetModel() {
        return null;
    }

    public boolean isValid() {
        return true;
    }

    public boolean isReady() {
        return true;
    }

    public void update() {
    }

    @Override
    public void cancel() {
        // After cancelling, any later attempt uses ForceCancelRetryPolicy, which has a 100 ms
        // timeout and no retries, in place of ten seconds and two retries.
        super.cancel();
        setRetryPolicy(new ForceCancelRetryPolicy());
    }
}
