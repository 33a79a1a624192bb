/*
 * Shows a start screen for a workout tracker and launches either a plain tracker or an event
 * tracker. onCreate reads the fragment arguments into three fields: the sports type (run by
 * default), an optional menu text and an optional event. onViewCreated reads those fields to fill
 * the title and description texts and to wire the start button, so onCreate must have run first.
 * On click, a set event routes to startEventTracker, which starts the tracker only while the event
 * is live and otherwise shows EventNotLiveDialogFragment.
 */
package de.melsanix.android.fragment.tracker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.SportsEvent;
import de.melsanix.android.data.database.model.SportsType;
import de.melsanix.android.fragment.dialog.LemonadeDialogFragment;
import de.melsanix.android.util.DateUtility;
import de.melsanix.android.util.GAnalyticsUtility;
import de.melsanix.android.util.IntentUtility;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class TrackerSelectionFragment extends RoboFragment {

	final private static String TAG = TrackerSelectionFragment.class.getSimpleName();

	/**
	 * Decided in onCreate in three steps: run by default, then the track_sports_type argument,
	 * then the event's own type if an event is given; handed to the tracker on click.
	 */
	private SportsType sportsType;
	/**
	 * Set only when the arguments carry an event_id; a non-null value switches the view into event
	 * mode and the click into startEventTracker.
	 */
	private SportsEvent sportsEvent;
	/**
	 * Taken from the track_menu_text argument; shown only when non-empty.
	 */
	private String menuText;

	@InjectView(R.id.menu_start_title_text)
	TextView trackerTitleTextView;

	@InjectView(R.id.menu_start_top_text)
	TextView trackerStartTopTextView;
	@InjectView(R.id.menu_start_bottom_text)
	TextView trackerStartBottomTextView;
	/**
	 * Clicking it starts a tracker; in event mode reduceStartButtonSize resizes it.
	 */
	@InjectView(R.id.menu_start_tracker_button)
	LinearLayout trackerStartButton;

	@InjectView(R.id.menu_start_description_top_text)
	TextView trackerDescriptionTopTextView;
	@InjectView(R.id.menu_start_description_bottom_text)
	TextView trackerDescriptionBottomTextView;

	public static TrackerSelectionFragment newInstance() {
		return new TrackerSelectionFragment();
	}

	/**
	 * onCreate reads three keys from these arguments: track_sports_type, track_menu_text and
	 * event_id; for the int keys, -1 means absent.
	 */
	public static TrackerSelectionFragment newInstance(Bundle arguments) {
		final TrackerSelectionFragment trackerMenuFragment = new TrackerSelectionFragment();
		trackerMenuFragment.setArguments(arguments);
		return trackerMenuFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle bundle = getArguments();
		// The default is set before the bundle is read, so a null bundle or a missing type id
		// still leaves a run tracker.
		sportsType = SportsType.getBySportsTypeId(SportsType.SPORTS_TYPE_RUN);

		// Get some arguments and decide what kind of tracker it is
		if (bundle != null) {
			// A missing key yields -1, which keeps the run default; any other value replaces it.
			int sportsTypeId = bundle.getInt("track_sports_type", -1);
			if (sportsTypeId != -1) {
				sportsType = SportsType.getBySportsTypeId(sportsTypeId);
			}
			menuText = bundle.getString("track_menu_text", null);
			int sportsEventId = bundle.getInt("event_id", -1);
			
			if (sportsEventId != -1) {
				Log.d(TAG, "Tracker SELECTOR is Event Menu");
				sportsEvent = SportsEvent.getSportsEventById(sportsEventId);
				
				// Get the correct sportsType for the tracker from the sportevent
				if (sportsEvent != null && sportsEvent.sportsType != null && sportsType != sportsEvent.sportsType) {
					// The event's type overrides the track_sports_type argument, so an event
					// tracker always uses the type stored on its event when that type is non-null.
					sportsType = sportsEvent.sportsType;
				}
			}
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tracker_selection, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The top text stays in its layout visibility unless a non-empty menu text was passed.
		if (menuText != null && menuText.length() > 0) {
			trackerStartTopTextView.setVisibility(View.VISIBLE);
			trackerStartTopTextView.setText(menuText);
		}
		
		// Set name and description data on an event start
		if (sportsEvent != null && sportsEvent.name != null && sportsEvent.name.length() > 0) {
			trackerTitleTextView.setVisibility(View.VISIBLE);
			trackerTitleTextView.setText(sportsEvent.name);

			// Challenges show their start-to-end span; every other event type shows the days left
			// until its end date.
			if (sportsEvent.matchesEventType(SportsEvent.EventType.CHALLENGE)) {
				String eventDurationString = DateUtility.getDateDuration(sportsEvent.getStartDate(), sportsEvent.getEndDate());
				trackerDescriptionTopTextView.setText(eventDurationString);
			} else {
				// The cast truncates the day count; a value of 0 or less shows the 'today' string
				// instead of a count.
				int daysLeft = (int) DateUtility.getDaysBetween(sportsEvent.getEndDate());
				if (daysLeft > 0) {
					// daysLeft is passed twice: once to pick the plural form and once as the
					// format argument, e.g. 3 fills the number 3 into the matching plural string.
					String daysLeftString = getResources().getQuantityString(R.plurals.tracker_menu_event_button_days_left, daysLeft, daysLeft);
					trackerDescriptionTopTextView.setText(daysLeftString);
				} else {
					trackerDescriptionTopTextView.setText(R.string.tracker_menu_event_button_today);
				}
			}
			
			// Only event mode resizes the button; without a named event it keeps its layout size.
			reduceStartButtonSize();
		}

		trackerStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked at click time on the field set in onCreate.
				if (sportsEvent != null) {
					startEventTracker();
				} else {
					// start the tracker
					IntentUtility.startTracker(getActivity(), sportsType);

					// Track
					switch (sportsType.sportsTypeId) {
					// Only run and bike starts are recorded; any other type starts the tracker
					// without calling trackEvent.
					case SportsType.SPORTS_TYPE_RUN:
						GAnalyticsUtility.trackEvent(getActivity(), R.array.E030301);
						break;
					case SportsType.SPORTS_TYPE_BIKE:
						GAnalyticsUtility.trackEvent(getActivity(), R.array.E030302);
						break;

					default:
						break;
					}

				}
			}
		});
	}

	/**
	 * Changes the size of the start button to match event design
	 */
	public void reduceStartButtonSize() {
		// Width and height both become large_button_diameter, so the button turns square;
		// getDimension gives a float pixel size that the cast truncates. The views must already be
		// injected, so call this only after onViewCreated has started.
		ViewGroup.LayoutParams params = trackerStartButton.getLayoutParams();
		params.width = (int) getResources().getDimension(R.dimen.large_button_diameter);
		params.height = (int) getResources().getDimension(R.dimen.large_button_diameter);
		trackerStartButton.setLayoutParams(params);
	}

	/**
	 * Starts the EventTracker for the current selected event
	 */
	private void startEventTracker() {

		// can we start the tracker
		if (sportsEvent.isLive()) {
			// sportsType here is the event's type whenever the event had one, as set in onCreate.
			IntentUtility.startEventTracker(getActivity(), sportsType, sportsEvent.sportsEventId);

			// We track the starting of a event tracker
			GAnalyticsUtility.trackEvent(getActivity(), R.array.E030303, Long.valueOf(sportsEvent.sportsEventId));

		} else {
			// no, open dialog with message what to do
			LemonadeDialogFragment dialog = new EventNotLiveDialogFragment();
			// Shown with no tag through the host activity's support fragment manager.
			dialog.show(getActivity().getSupportFragmentManager(), null);
		}
	}

	/**
	 * Tells that the event has not started yet. A named class, so that the fragment manager can
	 * create it again when the screen is rebuilt.
	 */
	public static class EventNotLiveDialogFragment extends LemonadeDialogFragment {

		/**
		 * initializes the dialog since the event has not started yet.
		 */
		@Override
		protected Dialog onCreateDialog(Bundle savedInstanceState, AlertDialog.Builder builder) {
			// The view returned for NO_CONTENT becomes the dialog's content before the message and
			// button are set on it.
			final ViewGroup rootView = this.getRootView(NO_CONTENT);
			builder.setView(rootView);

			setMessage(R.string.tracker_menu_before_event);

			setNeutralButton(R.string.dialog_ok, new View.OnClickListener() {

				/**
				 * dismisses the dialog.
				 */
				@Override
				public void onClick(View v) {
					// The only action is closing the dialog; nothing is started.
					getDialog().dismiss();
				}
			}, true);
			return builder.create();
		}
	}
}
