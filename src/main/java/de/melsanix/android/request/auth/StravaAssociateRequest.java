/*
 * Builds the browser URL for linking a Strava account. The server's one-time login URL wraps the
 * associate path, which in turn carries the settings page to return to.
 */
package de.melsanix.android.request.auth;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Response;

public class StravaAssociateRequest extends OneTimeLoginRequest {

    private static final String LEMONADE_STRAVA_ASSOCIATE = "/auth/associate/strava/";
    protected String REDIRECT_URL = "/app/settings/strava";
    
    public StravaAssociateRequest(Context context, Response.ErrorListener errorListener) {
        super(context, errorListener);
    }
    
    @Override
    protected String buildUrl(String url, String redirectUrl) {
        // Example: redirectUrl "/app/settings/strava" yields
        // "/auth/associate/strava/?next=%2Fapp%2Fsettings%2Fstrava", and that is encoded again as
        // the outer next parameter.
        Uri.Builder stravaLoginBuilder = Uri.parse(LEMONADE_STRAVA_ASSOCIATE).buildUpon();
        stravaLoginBuilder.appendQueryParameter("next", redirectUrl);
        String stravaLoginUrl = stravaLoginBuilder.build().toString();
        
        Uri.Builder urlBuilder = Uri.parse(HOST).buildUpon();
        // path overwrites any path HOST carries with the server's url.
        urlBuilder.path(url);
        urlBuilder.appendQueryParameter("next", stravaLoginUrl);
        return urlBuilder.build().toString();
    }

    @Override
    protected String buildRedirectUrl() {
        Uri.Builder stravaLoginBuilder = Uri.parse(REDIRECT_URL).buildUpon();
        return stravaLoginBuilder.toString();
    }

}
