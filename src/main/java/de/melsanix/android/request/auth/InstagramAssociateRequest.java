/*
 * Builds the browser URL for linking an Instagram account. The one-time login URL from the server
 * wraps the associate path, and that path in turn carries the settings page to return to.
 */
package de.melsanix.android.request.auth;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Response;

public class InstagramAssociateRequest extends OneTimeLoginRequest {

    private static final String LEMONADE_STRAVA_ASSOCIATE = "/auth/associate/instagram/";
    protected String REDIRECT_URL = "/app/settings/instagram";
    
    public InstagramAssociateRequest(Context context, Response.ErrorListener errorListener) {
        super(context, errorListener);
    }
    
    @Override
    protected String buildUrl(String url, String redirectUrl) {
        // Example: redirectUrl "/app/settings/instagram" gives
        // "/auth/associate/instagram/?next=%2Fapp%2Fsettings%2Finstagram", and that whole string
        // is then encoded again as the outer next parameter.
        Uri.Builder instagramLoginBuilder = Uri.parse(LEMONADE_STRAVA_ASSOCIATE).buildUpon();
        instagramLoginBuilder.appendQueryParameter("next", redirectUrl);
        String instagramLoginUrl = instagramLoginBuilder.build().toString();
        
        Uri.Builder urlBuilder = Uri.parse(HOST).buildUpon();
        // path replaces any path HOST carries with the server-supplied url.
        urlBuilder.path(url);
        urlBuilder.appendQueryParameter("next", instagramLoginUrl);
        return urlBuilder.build().toString();
    }

    @Override
    protected String buildRedirectUrl() {
        Uri.Builder instagramLoginBuilder = Uri.parse(REDIRECT_URL).buildUpon();
        return instagramLoginBuilder.toString();
    }

}
