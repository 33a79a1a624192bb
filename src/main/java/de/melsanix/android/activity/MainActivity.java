/*
 * Shows a splash fragment, then, 500 ms after each resume, routes to login when no authenticated
 * access token is stored, or to home otherwise, and finishes itself either way. The token is read
 * at resume, before the delay. onPause drops the pending runnable, so leaving early starts neither
 * screen.
 */
package de.melsanix.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import de.melsanix.android.R;
import de.melsanix.android.fragment.SplashFragment;
import de.melsanix.android.request.auth.AccessToken;
import de.melsanix.android.request.auth.AccessTokenManager;

public class MainActivity extends LemonadeActivity {
    private static final String TAG =  MainActivity.class.getSimpleName();
    /**
     * Bound to the main thread's looper, where the routing runnable runs.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new SplashFragment())
                    .commit();
        }
    }

    @Override
    protected int getApptheme() {
        return R.style.NoTitleAppTheme;
    }

    @Override
    public void onResume() {
        super.onResume();

        final AccessToken accessToken = AccessTokenManager.getAccessToken(this);

        handler.postDelayed(new Runnable() {
            public void run() {
                Log.d(TAG, "access token :" + accessToken);
                if (accessToken == null || !accessToken.isAuthenticated()) {
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    // NEW_TASK with CLEAR_TASK empties the task, so Back from login cannot return
                    // to earlier screens.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    /* After 500ms */
                    final Activity mainActivity = MainActivity.this;
                    Intent intent = new Intent(mainActivity, HomeActivity.class);
                    // SINGLE_TOP with CLEAR_TOP reuses an existing HomeActivity in the task
                    // instead of stacking another.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(intent);
                    finish();
                }
            }
        }, 500);
    }

    @Override
    public void onPause() {
        // A null token removes every callback and message on this handler, not only the routing
        // runnable.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }
}
