/*
 * Supplies OneTimeLoginRequest's two URL hooks for linking a Yahoo JAPAN account. The redirect
 * target is always the fixed settings URL from ConstUtility, with no source marker added.
 */
package de.melsanix.android.request.auth;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Response;

import de.melsanix.android.util.ConstUtility;

public class YahooJpOidcAssociateRequest extends OneTimeLoginRequest {
    private static final String LEMONADE_YAHOOJP_ASSOCIATE = "/auth/associate/yahoojp/";

    public YahooJpOidcAssociateRequest(Context context,
                             Response.ErrorListener errorListener) {
        super(context, errorListener);
    }

    @Override
    protected String buildUrl(String url, String redirectUrl) {
        // The caller's redirect sits inside the associate path's "next" value. The whole path is
        // then encoded again as the host URL's "next" value.
        Uri.Builder yahooLoginBuilder = Uri.parse(LEMONADE_YAHOOJP_ASSOCIATE)
                .buildUpon();
        yahooLoginBuilder.appendQueryParameter("next", redirectUrl);
        String yahooLoginUri = yahooLoginBuilder.build().toString();

        Uri.Builder urlBuilder = Uri.parse(HOST).buildUpon();
        urlBuilder.path(url);
        urlBuilder.appendQueryParameter("next", yahooLoginUri);
        return urlBuilder.build().toString();
    }

    @Override
    protected String buildRedirectUrl() {
        // The constructor takes no redirect, so this always yields the settings URL unchanged.
        Uri.Builder yahooUriBuilder = Uri.parse(
                ConstUtility.REDIRECT_URL_SETTINGS).buildUpon();
        return yahooUriBuilder.toString();
    }
}
