/*
 * Shows a user's activities and profile as two tabs in the base class's fragment tab host, and
 * both fragments get this intent's extras. When opened through the redirect scheme, onCreate first
 * applies settings from the URI and copies its user_id query parameter into the extras. Later
 * intents only update settings; they don't rebuild the tabs or replace the intent.
 */
package de.melsanix.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import de.melsanix.android.R;
import de.melsanix.android.fragment.me.MeActivityListFragment;
import de.melsanix.android.fragment.me.MeProfileFragment;
import de.melsanix.android.util.ConstUtility;
import de.melsanix.android.util.IntentUtility;
import de.melsanix.android.util.NumberUtility;
import de.melsanix.android.view.CommonTabView;

public class MeActivity extends BaseTabActivity {
    private static final String TAG = MeActivity.class.getSimpleName();

    private int userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me);

        initTabHost();
        // Hidden until setupView adds the tabs and shows it again.
        tabWidget.setVisibility(View.GONE);
        Uri data = getIntent().getData();

        if (data != null && ConstUtility.REDIRECT_SCHEME.equals(data.getScheme())) {
            updateSettings(data);
            updateIntent(data);
        }

        // -1 when the extra is absent; after a redirect it holds the parsed query value.
        userId = getIntent().getIntExtra("user_id", -1);
        setupView();
    }


    @Override
    public String getReturnIntentString() {
        return IntentUtility.getIntentString(ConstUtility.REDIRECT_URL_ACTIVITIES, getIntent().getExtras());
    }

    public void setupView() {
        fragmentTabHost.setCurrentTab(0);
        // Clearing first means a repeated setupView rebuilds exactly the two tabs instead of
        // adding duplicates.
        fragmentTabHost.clearAllTabs();

        tabWidget.setVisibility(View.VISIBLE);
        TabHost.TabSpec tabSpecStatisticsActivities = fragmentTabHost.newTabSpec("Activities");
        tabSpecStatisticsActivities.setIndicator(new CommonTabView(getApplicationContext(), getString(R.string.me_tab_activities)));
        fragmentTabHost.addTab(tabSpecStatisticsActivities, MeActivityListFragment.class, getIntent().getExtras());
        TabHost.TabSpec tabSpecStatisticsProfile = fragmentTabHost.newTabSpec("Profile");
        tabSpecStatisticsProfile.setIndicator(new CommonTabView(getApplicationContext(),getString(R.string.me_tab_profile)));
        fragmentTabHost.addTab(tabSpecStatisticsProfile, MeProfileFragment.class, getIntent().getExtras());

    }

    private void updateIntent(Uri data) {
        // -1 is passed as parseInteger's fallback; e.g. ?user_id=42 stores 42 under the extra
        // user_id.
        int userId = NumberUtility.parseInteger(data.getQueryParameter("user_id"), -1);
        Intent intent = getIntent();
        intent.putExtra("user_id", userId);
        setIntent(intent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only settings are applied from the new URI; getIntent still returns the original intent.
        updateSettings(intent.getData());
    }

}
