package de.melsanix.android.activity;

import android.content.Intent;
import android.os.Bundle;

import de.melsanix.android.R;
import de.melsanix.android.fragment.setting.HomeSettingsFragment;

/**
 * Hosts the settings screens in R.id.container, starting with HomeSettingsFragment. It is also
 * the return target (/app/settings) of the Twitter and Yahoo! JAPAN connect flows.
 */
public class SettingsActivity extends LemonadeActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		showActionBarIcon(false);

		// A connect flow's return link marks the service connected before the settings are shown.
		updateSettings(getIntent().getData());

		if (savedInstanceState == null) {
			replaceFragment(R.id.container, new HomeSettingsFragment(), "homeSettings", false);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		updateSettings(intent.getData());

		// The settings screen already shown reloads them: the server has connected the service.
		HomeSettingsFragment fragment = (HomeSettingsFragment) getSupportFragmentManager().findFragmentByTag("homeSettings");
		if (fragment != null && fragment.getView() != null) {
			fragment.getSettings();
		}
	}
}
