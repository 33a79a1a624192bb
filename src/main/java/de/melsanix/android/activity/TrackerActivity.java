package de.melsanix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.SportsEvent;
import de.melsanix.android.data.database.model.SportsType;
import de.melsanix.android.data.database.model.Waypoint;
import de.melsanix.android.fragment.CameraFragment;
import de.melsanix.android.fragment.dialog.LocationAlertDialog;
import de.melsanix.android.fragment.event.EventTimelineFragment;
import de.melsanix.android.fragment.event.EventTrackerMapFragment;
import de.melsanix.android.fragment.tracker.TrackerFragment;
import de.melsanix.android.mytracks.io.file.TrackFileFormat;
import de.melsanix.android.mytracks.util.PreferencesUtils;
import de.melsanix.android.mytracks.util.TrackRecordingServiceConnectionUtils;
import de.melsanix.android.service.ITrackRecordingService;
import de.melsanix.android.service.TrackRecordingServiceConnection;
import de.melsanix.android.service.WaypointCreationRequest;
import de.melsanix.android.util.ConstUtility;
import de.melsanix.android.util.StringUtility;
import de.melsanix.android.view.CommonTabView;

/**
 * The running screen. The sports type and the event come from the preferences that IntentUtility
 * stored (tracker_key_sports_type, event_key_event_id). Tabs: the dashboard and the camera, and for
 * an event its live map and timeline. The recording service is started and bound while the screen
 * is started; a new track begins when the bound service is not recording yet. Finishing ends the
 * track and opens TrackerResultsActivity.
 */
public class TrackerActivity extends AbstractTrackerActivity implements
		TrackerFragment.OnTrackerControllInteractionListener, LocationAlertDialog.LocationAlertDialogListener {

	private static final String TAG = TrackerActivity.class.getSimpleName();

	private static final String FRAGMENT_TAG_LOCATION_ALERT = "locationAlert";

	private TrackRecordingServiceConnection trackRecordingServiceConnection;

	/**
	 * Runs on every change of the bound service. A recording already running, for example after a
	 * recovery, is kept.
	 */
	private final Runnable bindChangedCallback = new Runnable() {
		@Override
		public void run() {
			callService(service -> Log.d(TAG, "recording track " + service.startNewTrack()));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SportsType sportsType = SportsType.getBySportsTypeId(
				PreferencesUtils.getInt(this, R.string.tracker_key_sports_type, SportsType.SPORTS_TYPE_RUN));
		SportsEvent sportsEvent = SportsEvent.getSportsEventById(
				PreferencesUtils.getInt(this, R.string.event_key_event_id, -1));

		setCustomActionBarTitle(R.layout.custom_action_bar_text, R.id.text_action_bar_textview,
				sportsEvent != null ? sportsEvent.name : StringUtility.getSportsTypeString(sportsType));
		setContentView(R.layout.activity_tracker);
		initTabHost();

		boolean bike = sportsType != null && sportsType.sportsTypeId == SportsType.SPORTS_TYPE_BIKE;
		addTab("TRACKER", bike ? R.drawable.bike_white : R.drawable.run_white, TrackerFragment.class);
		addTab("CAMERA", android.R.drawable.ic_menu_camera, CameraFragment.class);
		// Both event pages read the event id from the preference.
		if (sportsEvent != null) {
			addTab("MAP", android.R.drawable.ic_dialog_map, EventTrackerMapFragment.class);
			addTab("TIMELINE", android.R.drawable.ic_menu_agenda, EventTimelineFragment.class);
		}

		trackRecordingServiceConnection = new TrackRecordingServiceConnection(this, bindChangedCallback);
	}

	private void addTab(String tag, int iconResId, Class<?> fragmentClass) {
		fragmentTabHost.addTab(fragmentTabHost.newTabSpec(tag)
				.setIndicator(new CommonTabView(getApplicationContext(), iconResId)), fragmentClass, null);
	}

	@Override
	public void onStart() {
		super.onStart();
		trackRecordingServiceConnection.startAndBind();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without GPS nothing is recorded, so the user is offered the location settings.
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_LOCATION_ALERT) == null) {
			LocationAlertDialog.newInstance().show(getSupportFragmentManager(), FRAGMENT_TAG_LOCATION_ALERT);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The service keeps recording while this screen is not shown.
		trackRecordingServiceConnection.unbind();
	}

	@Override
	public void onLapClick() {
		callService(service -> service.insertWaypoint(new WaypointCreationRequest(Waypoint.WaypointType.STATISTICS, null)));
	}

	@Override
	public void onPauseClick() {
		callService(service -> service.pauseCurrentTrack());
	}

	@Override
	public void onResumeClick() {
		callService(service -> service.resumeCurrentTrack());
	}

	private interface ServiceCall {
		void call(ITrackRecordingService service) throws RemoteException;
	}

	/**
	 * Does nothing while the service is not bound.
	 */
	private void callService(ServiceCall call) {
		ITrackRecordingService service = trackRecordingServiceConnection.getServiceIfBound();
		if (service != null) {
			try {
				call.call(service);
			} catch (RemoteException e) {
				Log.e(TAG, "Unable to reach the recording service.", e);
			}
		}
	}

	/**
	 * The track and event ids are read before the recording state is cleared.
	 */
	@Override
	public void onFinishClick() {
		long trackId = PreferencesUtils.getLong(this, R.string.recording_track_id_key);
		int sportsEventId = PreferencesUtils.getInt(this, R.string.event_key_event_id, -1);

		TrackRecordingServiceConnectionUtils.stopRecording(this, trackRecordingServiceConnection);

		Intent intent = new Intent(this, TrackerResultsActivity.class);
		intent.putExtra(ConstUtility.EXTRA_TRACK_IDS, new long[] { trackId });
		intent.putExtra(ConstUtility.EXTRA_TRACK_FILE_FORMAT, (Parcelable) TrackFileFormat.TCX);
		intent.putExtra(ConstUtility.EXTRA_TRACK_SPORTS_EVENT_ID, sportsEventId);
		startActivity(intent);
		finish();
	}

	@Override
	public void onGPSPositiveButton() {
		startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	@Override
	public void onGPSNegativeButton() {
		// Recording goes on and picks up locations once GPS is on.
	}
}
