/*
 * Shows one event in tabs. The info and timeline tabs are always shown, and a reports tab is added
 * only once the event's end date has passed. When the activity opens from a link with the redirect
 * scheme, the link's event_id query parameter is copied into the intent extras before any tab is
 * built. This way every fragment receives the id through getExtras.
 */
package de.melsanix.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.TabHost;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.SportsEvent;
import de.melsanix.android.fragment.event.EventDetailFragment;
import de.melsanix.android.fragment.event.EventReportListFragment;
import de.melsanix.android.fragment.event.EventTimelineFragment;
import de.melsanix.android.util.ConstUtility;
import de.melsanix.android.util.DateUtility;
import de.melsanix.android.util.IntentUtility;
import de.melsanix.android.util.NumberUtility;
import de.melsanix.android.view.CommonTabView;

public class EventDetailActivity extends BaseTabActivity implements BaseTabActivity.UpdateTabsListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_detail);

		initTabHost();
		setCustomActionBarTitle(R.layout.custom_action_bar_text, R.id.text_action_bar_textview,
				R.string.events_title);
		showActionBarIcon(false);

		Uri uri = getIntent().getData();
		// updateIntent must run before setupInitialTabs, because the tabs take the intent extras
		// as their arguments.
		if (uri != null && uri.getScheme().equals(ConstUtility.REDIRECT_SCHEME)) {
			updateSettings(uri);
			updateIntent(uri);
		}

		setupInitialTabs();
		boolean couldUpdate = updateTabs();
		if (!couldUpdate) {
			Log.d(TAG, "Could not update reports tabs in onCreate");
		}
	}

	@Override
	public String getReturnIntentString() {
		// Builds the return target from the event redirect URL plus the current extras.
		return IntentUtility.getIntentString(ConstUtility.REDIRECT_URL_EVENT, getIntent().getExtras());
	}

	public void setupInitialTabs() {
		TabHost.TabSpec tabSpecAllEvents = fragmentTabHost.newTabSpec("INFORMATION");
		tabSpecAllEvents.setIndicator(new CommonTabView(getApplicationContext(), getString(R.string.event_detail_tab_info)));
		fragmentTabHost.addTab(tabSpecAllEvents, EventDetailFragment.class, this.getIntent().getExtras());

		TabHost.TabSpec tabSpecMyEvents = fragmentTabHost.newTabSpec("UPDATES");
		tabSpecMyEvents.setIndicator(new CommonTabView(getApplicationContext(), getString(R.string.event_detail_tab_timeline)));
		fragmentTabHost.addTab(tabSpecMyEvents, EventTimelineFragment.class, this.getIntent().getExtras());
	}

	@Override
	public boolean updateTabs() {
		Bundle bundle = getIntent().getExtras();

		if (bundle != null && bundle.containsKey("event_id")) {
			int sportsEventId = bundle.getInt("event_id");
			SportsEvent sportsEvent = SportsEvent.getSportsEventById(sportsEventId);
			if (sportsEvent != null && DateUtility.isPast(sportsEvent.getEndDate())) {
				TabHost.TabSpec tabSpecMyEvents = fragmentTabHost.newTabSpec("REPORTS");
				tabSpecMyEvents.setIndicator(new CommonTabView(getApplicationContext(), getString(R.string.event_detail_tab_reports)));
				fragmentTabHost.addTab(tabSpecMyEvents, EventReportListFragment.class, this.getIntent().getExtras());

				return true;
			}
		}
		return false;
	}

	private void updateIntent(Uri uri) {
		String eventIdStr = uri.getQueryParameter("event_id");
		// Stores -1 when the parameter is absent or not a number.
		int eventId = NumberUtility.parseInteger(eventIdStr, -1);
		Intent intent = getIntent();
		intent.putExtra("event_id", eventId);
		setIntent(intent);
	}

	@Override
	public void onNewIntent(Intent intent) {
		updateSettings(intent.getData());
	}
}
