/*
 * Shows a user's followers and followees in two tabs whose labels contain the counts. The user is
 * looked up from the "user_id" extra, and the activity finishes when no user is found. The tab
 * strip stays hidden until setupView has built the tabs.
 */
package de.melsanix.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.User;
import de.melsanix.android.fragment.me.FollowerListFragment;
import de.melsanix.android.fragment.me.FollowingListFragment;
import de.melsanix.android.view.CommonTabView;

public class FollowersActivity extends BaseTabActivity implements BaseTabActivity.UpdateTabsListener {

	private static final String TAG = FollowersActivity.class.getSimpleName();

	private User user;

	private int userId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_followers);
		initTabHost();

		// Hidden so an empty strip never shows. If the user is missing, the activity finishes with
		// the strip still hidden.
		tabWidget.setVisibility(View.GONE);

		// Defaults to -1 when the extra is missing.
		userId = getIntent().getIntExtra("user_id", -1);
		user = User.getUserByUserId(userId);

		if (user != null) {
			setupView();
		} else {
			finish();
		}
	}

	public void setupActionBar() {
		if (user != null) {
			// Your own profile gets the fixed long title, and any other user gets their name.
			if (user.isMyself()) {
				setCustomActionBarTitle(R.layout.custom_action_bar_text, R.id.text_action_bar_textview, R.string.me_title_long);
			} else {
				setCustomActionBarTitle(R.layout.custom_action_bar_text, R.id.text_action_bar_textview, user.name);
			}
		}
		showActionBarIcon(false);
	}

	public void setupView() {
		setupActionBar();

		fragmentTabHost.setCurrentTab(0);
		// Removes existing tabs, so calling setupView again does not stack duplicate tabs.
		fragmentTabHost.clearAllTabs();
		tabWidget.setVisibility(View.VISIBLE);

		TabHost.TabSpec tabSpecStatisticsActivities = fragmentTabHost.newTabSpec("Followers");
		// The "0" fallback only applies when user is null, but setupView is called only when a
		// user was found.
		tabSpecStatisticsActivities.setIndicator(new CommonTabView(this, getString(R.string.user_relation_tab_followers,
				user != null ? user.followersCount : "0")));
		fragmentTabHost.addTab(tabSpecStatisticsActivities, FollowerListFragment.class, getIntent().getExtras());

		TabHost.TabSpec tabSpecStatisticsProfile = fragmentTabHost.newTabSpec("Following");
		tabSpecStatisticsProfile.setIndicator(new CommonTabView(getApplicationContext(), getString(R.string.user_relation_tab_followings,
				user != null ? user.followeesCount : "0")));
		fragmentTabHost.addTab(tabSpecStatisticsProfile, FollowingListFragment.class, getIntent().getExtras());
	}

	@Override
	public boolean updateTabs() {
		// Needs setupView to have created both tabs first. Otherwise the tab views at 0 and 1 do
		// not exist. The counts come from the user loaded in onCreate and are not fetched again.
		TextView txtFollowers = (TextView) tabWidget.getChildTabViewAt(0).findViewById(R.id.common_tab_textview);
		txtFollowers.setText(getString(R.string.user_relation_tab_followers,
				user != null ? user.followersCount : "0"));
		TextView txtFollowings = (TextView) tabWidget.getChildTabViewAt(1).findViewById(R.id.common_tab_textview);
		txtFollowings.setText(getString(R.string.user_relation_tab_followings,
				user != null ? user.followeesCount : "0"));

		return true;
	}
}
