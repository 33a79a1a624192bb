/*
 * Feed screen with two icon tabs, friends and world, and both receive the intent extras as their
 * arguments. A link with the "lemonade" scheme first updates settings. A later intent delivered to
 * this activity updates settings again but does not rebuild the tabs.
 */
package de.melsanix.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import de.melsanix.android.R;
import de.melsanix.android.fragment.feed.FeedFriendsListFragment;
import de.melsanix.android.fragment.feed.FeedWorldListFragment;
import de.melsanix.android.util.ConstUtility;
import de.melsanix.android.util.IntentUtility;
import de.melsanix.android.view.CommonTabView;

public class FeedActivity extends BaseTabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_feed);

		initTabHost();

		setCustomActionBarTitle(R.layout.custom_action_bar_text, R.id.text_action_bar_textview,
				R.string.feed_title);
		showActionBarIcon(false);

		Uri uri = getIntent().getData();
		// Matches the literal scheme string. It does not use the redirect-scheme constant.
		if (uri != null && uri.getScheme().equals("lemonade")) {
			updateSettings(uri);
		}

		fragmentTabHost.addTab(fragmentTabHost
						.newTabSpec("feed_friends")
						.setIndicator(new CommonTabView(getApplicationContext(), R.drawable.feed_tab_friends)),
				FeedFriendsListFragment.class, this.getIntent().getExtras());

		fragmentTabHost.addTab(fragmentTabHost
						.newTabSpec("feed_world")
						.setIndicator(new CommonTabView(getApplicationContext(), R.drawable.feed_tab_world)),
				FeedWorldListFragment.class, this.getIntent().getExtras());

	}

	@Override
	public String getReturnIntentString() {
		// Builds the return target from the feed redirect URL plus the current extras.
		return IntentUtility.getIntentString(ConstUtility.REDIRECT_URL_FEED, this.getIntent().getExtras());
	}

	@Override
	public void onNewIntent(Intent intent) {
		updateSettings(intent.getData());
	}

}
