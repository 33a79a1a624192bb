/*
 * Opens the Yahoo JAPAN login page outside the app instead of sending a Volley request. doRequest
 * builds a host URL whose "next" value is the fixed Yahoo login redirect from ConstUtility. It
 * then fires an ACTION_VIEW intent for that URL through the stored context.
 */
package de.melsanix.android.request.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import de.melsanix.android.request.BaseRequest;
import de.melsanix.android.util.ConstUtility;

public class YahooJpOidcLoginRequest{
    // path
    private static final String LEMONADE_YAHOOJP_LOGIN = "/auth/login/yahoojp/";

    private Context context;

    private static final String TAG = YahooJpOidcLoginRequest.class.getSimpleName();

    public YahooJpOidcLoginRequest(Context context){
        this.context = context;
    }

    public void doRequest() {
        String loginUrl = buildUrl(ConstUtility.REDIRECT_URL_LOGIN_YAHOOJP);
        Log.d(TAG, "loginUrl = " + loginUrl);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(loginUrl));
        Log.d(TAG, intent.toString());
        // The stored context must be able to start an activity; this call starts one directly,
        // with no result callback.
        context.startActivity(intent);
    }

    /**
     * Only HOST's scheme and authority are kept; its path is replaced.
     */
    protected String buildUrl(String redirectUrl) {
        Uri.Builder yahooLoginBuilder = Uri.parse(BaseRequest.HOST).buildUpon();
        yahooLoginBuilder.path(LEMONADE_YAHOOJP_LOGIN);
        yahooLoginBuilder.appendQueryParameter("next", redirectUrl);
        return yahooLoginBuilder.build().toString();
    }
}
