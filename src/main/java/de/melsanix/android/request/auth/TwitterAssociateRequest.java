/*
 * Supplies OneTimeLoginRequest's two URL hooks for linking a Twitter account. buildUrl nests a
 * Twitter associate path inside a host URL. The associate path carries the caller's redirect as
 * its "next" value, and that whole path becomes the host URL's own "next" value. buildRedirectUrl
 * tags the constructor's redirect URL with a redirect-source value of "twitter".
 */
package de.melsanix.android.request.auth;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Response;

import de.melsanix.android.util.ConstUtility;

public class TwitterAssociateRequest extends OneTimeLoginRequest {
    private static final String LEMONADE_TWITTER_ASSOCIATE = "/auth/associate/twitter/";
    private String redirectUrl;

    public TwitterAssociateRequest(Context context, String redirectUrl,
                             Response.ErrorListener errorListener) {
        super(context, errorListener);
        this.redirectUrl = redirectUrl;
    }

    @Override
    protected String buildUrl(String url, String redirectUrl) {
        // appendQueryParameter encodes its value, so a redirect that is embedded here and then
        // appended again at the outer level ends up encoded twice.
        Uri.Builder twitterLoginBuilder = Uri.parse(LEMONADE_TWITTER_ASSOCIATE)
                .buildUpon();
        twitterLoginBuilder.appendQueryParameter("next", redirectUrl);
        String twitterLoginUri = twitterLoginBuilder.build().toString();

        Uri.Builder urlBuilder = Uri.parse(HOST).buildUpon();
        // path() replaces whatever path HOST carried; only HOST's scheme and authority survive.
        urlBuilder.path(url);
        urlBuilder.appendQueryParameter("next", twitterLoginUri);
        return urlBuilder.build().toString();
    }

    @Override
    protected String buildRedirectUrl() {
        Uri.Builder twitterLoginBuilder = Uri.parse(redirectUrl).buildUpon();
        twitterLoginBuilder.appendQueryParameter(ConstUtility.REDIRECT_SOURCE,
                "twitter");
        return twitterLoginBuilder.toString();
    }

}
