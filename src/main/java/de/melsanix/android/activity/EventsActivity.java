/*
 * Shows two tabs backed by the same EventsFragment class. The first gets no arguments, and the
 * second gets event_my_list set to true, so the fragment can tell which list to show.
 */
package de.melsanix.android.activity;

import android.os.Bundle;
import android.widget.TabHost;

import de.melsanix.android.R;
import de.melsanix.android.fragment.event.EventsFragment;
import de.melsanix.android.view.CommonTabView;

public class EventsActivity extends BaseTabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_events);

		initTabHost();

		TabHost.TabSpec tabSpecAllEvents = fragmentTabHost.newTabSpec("ALL EVENTS");
		tabSpecAllEvents.setIndicator(new CommonTabView(getApplicationContext(), getString(R.string.event_tab_all)));
		// Null arguments mean the fragment finds no event_my_list key.
		fragmentTabHost.addTab(tabSpecAllEvents, EventsFragment.class, null);

		TabHost.TabSpec tabSpecMyEvents = fragmentTabHost.newTabSpec("MY EVENTS");
		tabSpecMyEvents.setIndicator(new CommonTabView(getApplicationContext(), getString(R.string.event_tab_my)));
		Bundle argument = new Bundle();
		argument.putBoolean("event_my_list", true);
		fragmentTabHost.addTab(tabSpecMyEvents, EventsFragment.class, argument);

		setCustomActionBarTitle(R.layout.custom_action_bar_text, R.id.text_action_bar_textview,
				R.string.events_title);
		showActionBarIcon(false);
	}
}
