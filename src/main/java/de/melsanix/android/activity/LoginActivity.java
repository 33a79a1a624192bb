/*
 * Hosts the login fragment and finishes sign-in from a one-time token carried in the launch URI.
 * onCreate uses the fragment restored under the tag loginFragment or builds one, adding it only on
 * a fresh start; onNewIntent swaps in the new intent and adds a fragment if none is attached. Each
 * onResume passes a non-empty onetime_token query parameter to the fragment, logs an analytics
 * event for the matching redirect, and clears the URI so the token is used once.
 */
package de.melsanix.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import de.melsanix.android.R;
import de.melsanix.android.fragment.LoginFragment;
import de.melsanix.android.util.ConstUtility;
import de.melsanix.android.util.GAnalyticsUtility;

public class LoginActivity extends LemonadeActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();
    LoginFragment loginFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_login);

        if (savedInstanceState != null) {
            // After recreation the manager has already restored the fragment, so it is looked up
            // by tag instead of adding a second copy.
            loginFragment = (LoginFragment)getSupportFragmentManager().findFragmentByTag("loginFragment");
        }
        if (loginFragment == null) {
            loginFragment = new LoginFragment();
        }

        if (savedInstanceState == null) {
            showLoginFragment();
        }
    }

    public void showLoginFragment() {
        replaceFragment(R.id.container, loginFragment,"loginFragment", false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");
        // setIntent makes the onResume that follows read this intent, not the original one.
        setIntent(intent);
        loginFragment = (LoginFragment)getSupportFragmentManager().findFragmentByTag("loginFragment");
        if (loginFragment == null) {
            // login activity started by another application.
            loginFragment = new LoginFragment();
            showLoginFragment();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.d(TAG, "onResume");
        loginByOnetimeToken(getIntent());
    }

    public void loginByOnetimeToken(Intent intent){
        Log.d(TAG, "loginByOnetimeToken intent: " + intent);
        if(intent != null && intent.getData() != null){
            String oneTimeToken = intent.getData().getQueryParameter("onetime_token");
            if(oneTimeToken != null && !oneTimeToken.equals("")){
                loginFragment.authOnetimeToken(oneTimeToken);
                trackEvent(intent);
                // Clearing the data stops a later onResume from sending the same token again.
                intent.setData(null);
            }
        }
    }

    // google analytics
    private void trackEvent(Intent intent) {
        if (intent != null && intent.getData() != null) {
            Uri data = intent.getData();
            String lastSegment = data.getLastPathSegment();
            if (lastSegment != null) {
                // Only last path segments are compared, so any URI whose final segment equals the
                // login redirect constant's final segment matches.
                String yahoojpLoginUrl = Uri.parse(ConstUtility.REDIRECT_URL_LOGIN_YAHOOJP).getLastPathSegment();
                if (lastSegment.equals(yahoojpLoginUrl)) {
                    GAnalyticsUtility.trackEvent(getApplicationContext(), R.array.E010201);
                }
            }
        }
    }
}
