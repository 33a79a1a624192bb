/*
 * Builds the browser URL for linking a Runkeeper account. The server's one-time login URL wraps
 * the associate path, and that path carries the settings page as its own next parameter.
 */
package de.melsanix.android.request.auth;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Response;

public class RunkeeperAssociateRequest extends OneTimeLoginRequest {

    private static final String LEMONADE_STRAVA_ASSOCIATE = "/auth/associate/runkeeper/";
    protected String REDIRECT_URL = "/app/settings/runkeeper";
    
    public RunkeeperAssociateRequest(Context context, Response.ErrorListener errorListener) {
        super(context, errorListener);
    }
    
    @Override
    protected String buildUrl(String url, String redirectUrl) {
        // Example: redirectUrl "/app/settings/runkeeper" becomes
        // "/auth/associate/runkeeper/?next=%2Fapp%2Fsettings%2Frunkeeper", which is encoded once
        // more as the outer next value.
        Uri.Builder runkeeperLoginBuilder = Uri.parse(LEMONADE_STRAVA_ASSOCIATE).buildUpon();
        runkeeperLoginBuilder.appendQueryParameter("next", redirectUrl);
        String runkeeperLoginUrl = runkeeperLoginBuilder.build().toString();
        
        Uri.Builder urlBuilder = Uri.parse(HOST).buildUpon();
        // The server-supplied url replaces any path already in HOST.
        urlBuilder.path(url);
        urlBuilder.appendQueryParameter("next", runkeeperLoginUrl);
        return urlBuilder.build().toString();
    }

    @Override
    protected String buildRedirectUrl() {
        Uri.Builder runkeeperLoginBuilder = Uri.parse(REDIRECT_URL).buildUpon();
        return runkeeperLoginBuilder.toString();
    }

}
