/*
 * Home menu screen: three buttons open the me, feed and events screens, an action bar badge shows
 * the unread notification count, and a view pager offers what to track. Each resume refetches
 * notifications and then picks a mode. If the recording service is running, the pager shows only
 * the current recording's menu, and a runnable posted on the handler redraws the elapsed time
 * every second from startTime, which the track data listener keeps in step. Otherwise it requests
 * the user's events and rebuilds the pager with free run, free bike and active joined events.
 * onPause undoes the runnable and listener that onResume set up.
 */
package de.melsanix.android.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.viewpagerindicator.LinePageIndicator;

import de.melsanix.android.R;
import de.melsanix.android.activity.EventsActivity;
import de.melsanix.android.activity.FeedActivity;
import de.melsanix.android.activity.MeActivity;
import de.melsanix.android.activity.NotificationActivity;
import de.melsanix.android.activity.SettingsActivity;
import de.melsanix.android.data.ITrackDataUpdateListener;
import de.melsanix.android.data.TrackDataUpdater;
import de.melsanix.android.data.database.model.Notification;
import de.melsanix.android.data.database.model.SportsEvent;
import de.melsanix.android.data.database.model.SportsType;
import de.melsanix.android.data.database.model.Track;
import de.melsanix.android.data.memory.TrackerMenu;
import de.melsanix.android.logic.tutorial.AbstractTutorial;
import de.melsanix.android.logic.tutorial.ChallengeMenuTutorial;
import de.melsanix.android.mytracks.util.PreferencesUtils;
import de.melsanix.android.mytracks.util.StringUtils;
import de.melsanix.android.mytracks.util.TrackRecordingServiceConnectionUtils;
import de.melsanix.android.request.event.EventMyListRequest;
import de.melsanix.android.request.notification.NotificationListRequest;
import de.melsanix.android.service.TrackRecordingServiceConnection;
import de.melsanix.android.util.CompatibleUtility;
import de.melsanix.android.util.GAnalyticsUtility;
import de.melsanix.android.util.StringUtility;
import de.melsanix.android.view.CountBadge;
import de.melsanix.android.view.FixableViewPager;
import de.melsanix.android.view.adapter.TrackerSelectionPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class MenuFragment extends BaseFragment implements AbstractTutorial.TutorialListener {

	private static final String TAG = MenuFragment.class.getSimpleName();

	@InjectView(R.id.menu_me_button)
	Button menuMeButton;

	@InjectView(R.id.menu_feed_button)
	Button menuFeedButton;

	@InjectView(R.id.menu_events_button)
	Button menuEventsButton;

	/**
	 * The adapter of this pager is replaced, never reused, on every updateTrackerMenus call.
	 */
	@InjectView(R.id.tracker_start)
	FixableViewPager trackerSelectionViewPager;

	@InjectView(R.id.tracker_start_indicator)
	LinePageIndicator linePageIndicator;

	RelativeLayout notificationLayout;

	private Menu menu;

	/**
	 * Created once in onCreate; an unfinished tutorial is reset in onDestroy, a completed one is
	 * left alone.
	 */
	private ChallengeMenuTutorial challengeMenuTutorial;

	/**
	 * Created in onCreate on the calling thread's looper, so onResume and onPause depend on
	 * onCreate having run first.
	 */
	private Handler handler;

	private TimeUpdateRunnable timeUpdateRunnable;

	/**
	 * Starts as the fragment's construction time and is replaced by the recorded track's start
	 * time once the track data listener reports a track; the shown elapsed time is now minus this
	 * value.
	 */
	private long startTime = System.currentTimeMillis();

	public static MenuFragment newInstance() {
		return new MenuFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		// set custom layout
		if (ViewConfiguration.get(activity.getApplicationContext()).hasPermanentMenuKey()) {
			showActionBarIcon(false);
		}
		setCustomActionBar(R.layout.custom_action_bar_logo);
		setHasOptionsMenu(true);

		handler = new Handler();

		// tutorial
		if (challengeMenuTutorial == null) {
			challengeMenuTutorial = new ChallengeMenuTutorial(activity);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		return inflater.inflate(R.layout.fragment_menu, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d(TAG, "onViewCreated");

		menuMeButton.setOnClickListener(menuMeClickListener);
		menuFeedButton.setOnClickListener(menuFeedClickListener);
		menuEventsButton.setOnClickListener(menuEventsClickListener);

		// Builds the pager in idle mode first; onResume may rebuild it in running mode right
		// after.
		updateTrackerMenus(false);

		// The badge lives in the action bar's custom view set up in onCreate, so it may be absent
		// when there is no action bar.
		CountBadge countBadge = getCountBadge();
		if (countBadge != null) {
			countBadge.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GAnalyticsUtility.trackEvent(getActivity(), R.array.E030104);
					goToNotifications();
				}
			});
		}
	}

	/**
	 * Returns null when the activity has no action bar; when one exists, its custom view is
	 * dereferenced directly, so setCustomActionBar must have run.
	 */
	private CountBadge getCountBadge() {
		CountBadge countBadge = null;
		ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null) {
			countBadge = (CountBadge) actionBar.getCustomView().findViewById(R.id.notification_count_badge);
		}
		return countBadge;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(TAG, "onAttach");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(TAG, "onDetach");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

		// Notifications are fetched on every resume, so the badge count is recomputed after
		// returning from any other screen.
		getNotifications();

		if (TrackRecordingServiceConnectionUtils.isRecordingServiceRunning(getActivity().getApplicationContext())) {
			this.updateTrackerMenus(true);

			timeUpdateRunnable = new TimeUpdateRunnable();
			// post runs the first tick right away; the runnable then schedules each following tick
			// itself.
			handler.post(timeUpdateRunnable);
			TrackDataUpdater.getInstance().registerListener(trackDataUpdateListener);
		} else {
			// Only in idle mode are events requested; in running mode the pager keeps its single
			// current-recording page.
			getEventMyList();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");

		// Stops the self-rescheduling loop; without this the runnable would keep posting ticks
		// while the fragment is paused.
		handler.removeCallbacks(timeUpdateRunnable);
		TrackDataUpdater.getInstance().unregisterListener(trackDataUpdateListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (challengeMenuTutorial != null && !challengeMenuTutorial.isTutorialComplete()) {
			challengeMenuTutorial.resetTutorial();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Clears any items already present so inflating the home menu does not add them a second
		// time.
		menu.clear();
		inflater.inflate(R.menu.home, menu);
		this.menu = menu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_settings:
				Intent intent = new Intent(activity, SettingsActivity.class);
				startActivity(intent);
				GAnalyticsUtility.trackEvent(getActivity(), R.array.E030203);
				return true;

			case R.id.action_notifications:
				goToNotifications();
				GAnalyticsUtility.trackEvent(getActivity(), R.array.E030201);
				return true;

			case R.id.action_terms_of_use:
				Uri uri = Uri.parse(getString(R.string.url_term_of_use));
				Intent intentTermsOfUse = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intentTermsOfUse);
				GAnalyticsUtility.trackEvent(getActivity(), R.array.E030202);
				return true;

			case R.id.action_logout:
				// While a recording runs, a connection is bound and used to stop the recording
				// before logout, so no recording is left running for the logged-out user.
				if (TrackRecordingServiceConnectionUtils.isRecordingServiceRunning(getActivity())) {
					// initialize connection to recording service
					TrackRecordingServiceConnection trackRecordingServiceConnection =
							new TrackRecordingServiceConnection(getActivity().getApplicationContext(), null);
					trackRecordingServiceConnection.bindIfStarted();
					TrackRecordingServiceConnectionUtils.stopRecording(getActivity().getApplicationContext(),
							trackRecordingServiceConnection);
				}
				this.logout();
				GAnalyticsUtility.trackEvent(getActivity(), R.array.E030204);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void goToNotifications() {
		Intent intent = new Intent(activity, NotificationActivity.class);
		startActivity(intent);
	}

	private void getNotifications() {
		NotificationListRequest notificationRequest = new NotificationListRequest(activity,
				new Response.Listener<List<Notification>>() {
					@Override
					public void onResponse(List<Notification> response) {
						Log.d(TAG, "Notifications list: " + response);
						// The callback can arrive after the activity is gone, so the badge is only
						// touched while it still exists.
						if (!CompatibleUtility.isActivityDestroyed(getActivity())) {
							updateNotificationView(response);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

					}
				});
		doRequest(notificationRequest, true, false, networkErrorListener);
	}

	/**
	 * Counts notifications whose isRead flag is false, e.g. five notifications with two unread set
	 * the badge to 2; an empty list sets it to 0.
	 */
	private void updateNotificationView(List<Notification> list) {
		int countUnread = 0;
		for (Notification notification : list) {
			if (!notification.isRead) {
				countUnread++;
			}
		}

		CountBadge countBadge = getCountBadge();
		if (countBadge != null) {
			countBadge.setCount(countUnread);
		}
	}

	private void getEventMyList() {
		EventMyListRequest eventMyListRequest = new EventMyListRequest(activity,
				new Response.Listener<List<SportsEvent>>() {
					@Override
					public void onResponse(List<SportsEvent> response) {
						if (!CompatibleUtility.isActivityDestroyed(getActivity())) {
							// The pager is rebuilt only for a non-empty reply, and the rebuild
							// reads joined events through SportsEvent rather than this response
							// list; a null or empty reply leaves the pager unchanged.
							if (response != null && response.size() != 0) {
								updateTrackerMenus(false);
							}
						}
					}
				}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (!CompatibleUtility.isActivityDestroyed(getActivity())) {
                        // Ignore error
					}
				}
			});
		doRequest(eventMyListRequest, true, true, networkErrorListener);
	}

	private void updateTrackerMenus(boolean isTrackerRunningMode) {

		// The pager stays disabled while its adapter is swapped and its position restored, and is
		// enabled again at the end.
		trackerSelectionViewPager.setEnabled(false);

		TrackerSelectionPagerAdapter pagerAdapter = (TrackerSelectionPagerAdapter) trackerSelectionViewPager
				.getAdapter();
		if (pagerAdapter != null) {
			// The old adapter's fragments are removed before a new adapter takes over the same
			// child fragment manager.
			pagerAdapter.removeAllFragments();
		}

		if (isTrackerRunningMode) {
			// Running mode shows exactly one page, so the indicator is set to position 0.
			pagerAdapter = new TrackerSelectionPagerAdapter(getChildFragmentManager(), getCurrentTrackerMenu());
			trackerSelectionViewPager.setAdapter(pagerAdapter);
			linePageIndicator.setViewPager(trackerSelectionViewPager);
			linePageIndicator.setCurrentItem(0);

        } else {

			// The page shown before the rebuild is remembered so the new adapter can open at the
			// same index.
			int lastPosition = trackerSelectionViewPager.getCurrentItem();

			List<TrackerMenu> trackerMenus = getTrackerMenus();

			// always create a new pager adapter
			pagerAdapter = new TrackerSelectionPagerAdapter(getChildFragmentManager(), trackerMenus);
			trackerSelectionViewPager.setAdapter(pagerAdapter);
			linePageIndicator.setViewPager(trackerSelectionViewPager);

			TrackerMenu challengeMenu = getFirstChallengeMenu(trackerMenus);
			// A pending challenge tutorial takes precedence over restoring the old position.
			if (challengeMenu != null && !challengeMenuTutorial.isTutorialComplete()) {
				// With free run, free bike and one active challenge event, the challenge is at
				// index 2, so the pager scrolls to page 2 and the tutorial starts there.
				startChallengeTutorial(trackerMenus.indexOf(challengeMenu));
			} else {
				// The adapter, the pager and the indicator are each given the same index so they
				// agree on the current page.
				pagerAdapter.setCurrentPosition(lastPosition);
				trackerSelectionViewPager.setCurrentItem(lastPosition);
				linePageIndicator.setCurrentItem(lastPosition);
			}
		}

		// we enable the view again, after all reloading stuff
		trackerSelectionViewPager.setEnabled(true);
	}

	/**
	 * Builds a single-item list for the running recording. It uses the event stored under the
	 * event id preference, whose default is -1. If no event is found, it falls back to the stored
	 * sports type, defaulting to run, labelled with that type's name followed by a colon.
	 */
	private List<TrackerMenu> getCurrentTrackerMenu() {
		List<TrackerMenu> trackerMenus = new ArrayList<TrackerMenu>();

		int eventId = PreferencesUtils.getInt(getActivity().getApplicationContext(), R.string.event_key_event_id, -1);
		SportsEvent sportsEvent = SportsEvent.getSportsEventById(eventId);
		if (sportsEvent == null) {
			// no stored event, fall back to the stored sports type
			int sportsTypeId = PreferencesUtils.getInt(getActivity().getApplicationContext(),
					R.string.tracker_key_sports_type, SportsType.SPORTS_TYPE_RUN);
			SportsType sportsType = SportsType.getBySportsTypeId(sportsTypeId);
			trackerMenus.add(new TrackerMenu(StringUtility.getSportsTypeString(sportsType) + ":", sportsType));

		} else {
			trackerMenus.add(new TrackerMenu(sportsEvent));
		}

		return trackerMenus;
	}

	/**
	 * Free run and free bike always come first, followed by each joined event that is active; with
	 * no joined events the pager has exactly two pages.
	 */
	private List<TrackerMenu> getTrackerMenus() {
		List<TrackerMenu> trackerMenus = new ArrayList<TrackerMenu>();
		trackerMenus.add(TrackerMenu.FreeRunTrackerMenu);
		trackerMenus.add(TrackerMenu.FreeBikeTrackerMenu);

		List<SportsEvent> sportsEvents = SportsEvent.getJoinedSportsEvent();
		if (sportsEvents != null && !sportsEvents.isEmpty()) {
			for (SportsEvent sportsEvent : sportsEvents) {
				if (sportsEvent.isActive()) {
					TrackerMenu trackerMenu = new TrackerMenu(sportsEvent);
					trackerMenus.add(trackerMenu);

				}
			}
		}
		return trackerMenus;
	}

	/**
	 * Returns the first menu whose event type is CHALLENGE, or null when there is none, so the
	 * tutorial targets only the earliest challenge page.
	 */
	private TrackerMenu getFirstChallengeMenu(List<TrackerMenu> trackerMenus) {
		TrackerMenu result = null;
		for (TrackerMenu menu : trackerMenus) {
			if (menu.matchesEventType(SportsEvent.EventType.CHALLENGE)) {
				result = menu;
				break;
			}
		}
		return result;
	}

	// disables view pager swipe when force challenge tutorial is in the middle
	@Override
	public void onTutorialStart() {
		trackerSelectionViewPager.setSwipeEnabled(false);
	}

	@Override
	public void onTutorialFinish() {
		// Swiping is re-enabled once the tutorial ends, undoing onTutorialStart.
		trackerSelectionViewPager.setSwipeEnabled(true);
	}

	/**
	 * Scrolls with animation to the challenge page, then registers this fragment as listener
	 * before starting so the tutorial can report start and finish back here.
	 */
	private void startChallengeTutorial(int position) {
		trackerSelectionViewPager.setCurrentItem(position, true);
		challengeMenuTutorial.setListener(MenuFragment.this);
		challengeMenuTutorial.startTutorial();
	}


	// ----------------------------------------------------------------------------
	// OnClickListener
	// ----------------------------------------------------------------------------

	public View.OnClickListener menuMeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(activity, MeActivity.class);
			startActivity(intent);
			GAnalyticsUtility.trackEvent(getActivity(), R.array.E030102);
		}
	};

	public View.OnClickListener menuFeedClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(activity, FeedActivity.class);
			intent.putExtra("user_id", 2);
			startActivity(intent);
			GAnalyticsUtility.trackEvent(getActivity(), R.array.E030101);
		}
	};

	public View.OnClickListener menuEventsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(activity, EventsActivity.class);
			startActivity(intent);
			GAnalyticsUtility.trackEvent(getActivity(), R.array.E030103);
		}
	};


	// ----------------------------------------------------------------------------
	// Listener
	// ----------------------------------------------------------------------------

	private ITrackDataUpdateListener trackDataUpdateListener = new ITrackDataUpdateListener() {
		@Override
		public void onTrackDataUpdated(Track track){
			// A null track is ignored and startTime keeps its previous value.
			if (track != null) {
				startTime = track.startTime.getTime();
			}
		}
	};

	// Shows the elapsed recording time, refreshed every second.
	private class TimeUpdateRunnable implements Runnable {
		@Override
		public void run() {
			// Views are looked up lazily: on the first tick each view is only found and cached, so
			// the time appears from the second tick on, one second after the first post.
			long now = System.currentTimeMillis();

			// Update time field.
			if (viewHolder.timeView == null) {
				viewHolder.timeView = (TextView) getActivity().findViewById(R.id.menu_start_bottom_time_text);
			} else {
				viewHolder.timeView.setVisibility(View.VISIBLE);
				// Elapsed milliseconds are now minus startTime, e.g. a track started 65000 ms ago
				// passes 65000 to the formatter.
				viewHolder.timeView.setText(
						StringUtils.formatElapsedTimeUnpaddedHour(now - startTime));
			}

			// Hide bottom text.
			if (viewHolder.bottomView == null) {
				// The bottom text is hidden from the second tick on, leaving only the time line
				// visible.
				viewHolder.bottomView = (TextView) getActivity().findViewById(R.id.menu_start_bottom_text);
			} else {
				viewHolder.bottomView.setVisibility(View.GONE);
			}

			// Reschedules itself every 1000 ms until onPause removes it from the handler.
			handler.postDelayed(this, 1000);
		}

		// Lookup cache.
		class ViewHolder {
			TextView timeView;
			TextView bottomView;
		}
		/**
		 * Each runnable has its own cache; onResume creates a new runnable every time, so the view
		 * lookup repeats after each resume.
		 */
		private ViewHolder viewHolder = new ViewHolder();
	}
}
