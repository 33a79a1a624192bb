/*
 * Feeds GPS fixes through the LocationManager shadow and reads back the dashboard texts, the
 * stored Track and Waypoint rows and the recording preferences. run and fix share start and step:
 * step is the route index of the next fix and only run advances it, while start is taken at the
 * first fix so each fix is stamped start plus 30 s per step. startFromPager taps the start button
 * of the pager page for a sports type and returns the tracker screen. started drains the queue of
 * started services, upload waits for RequestManagerService's callback, and recognize pushes a
 * detected activity through the recording service's pending intent.
 */
package de.melsanix.android.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TabHost;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.maps.GoogleMap;

import de.melsanix.android.AppTestCase;
import de.melsanix.android.R;
import de.melsanix.android.activity.HomeActivity;
import de.melsanix.android.activity.MeActivity;
import de.melsanix.android.activity.ReportFormActivity;
import de.melsanix.android.activity.TrackerActivity;
import de.melsanix.android.activity.TrackerResultsActivity;
import de.melsanix.android.data.TrackDataUpdater;
import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.data.database.model.Track;
import de.melsanix.android.data.database.model.Waypoint;
import de.melsanix.android.fragment.tracker.TrackerPerformanceFragment;
import de.melsanix.android.fragment.tracker.TrackerSelectionFragment;
import de.melsanix.android.mytracks.util.PreferencesUtils;
import de.melsanix.android.service.ActivityRecognitionIntentService;
import de.melsanix.android.service.RequestManagerService;
import de.melsanix.android.service.TrackRecordingService;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Recording from Home's tracker pager with the real TrackRecordingService, fed by a route through the
 * LocationManager shadow: the dashboard, recovery, the results and upload, and activity recognition.
 */
public class TrackerTest extends AppTestCase {
	/**
	 * The application whose shadow records started and stopped services and provides the
	 * LocationManager.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Wall-clock time of the first fix; 0 means no fix has been sent yet.
	 */
	private long start;
	/**
	 * Route index of the next fix; only run advances it, so a lone fix() repeats the current
	 * position.
	 */
	private int step;

	/** The runner goes on east along the equator: 100 m every 30 s, five minutes a kilometre. */
	private void run(int fixes) {
		// step++ follows each fix, so run(5) from step 0 sends steps 0 to 4, which span 400 m.
		for (int i = 0; i < fixes; i++, step++) {
			fix();
		}
		idle(1000);
	}

	private void fix() {
		LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// idle(30000) comes before each fix, the same 30 s that separates the fix times.
		idle(30000);
		start = start == 0 ? System.currentTimeMillis() : start;
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// At 111319.49 m per degree of longitude on the equator, each step moves 100 m east, so
		// step 10 lies 1000 m from step 0 at longitude 103.
		fix.setLongitude(103 + step * 100 / 111319.49);
		fix.setAltitude(10);
		// Fix times are start plus 30 s per step, which gives 300 s per kilometre (05:00) and a
		// speed of 12 km/h.
		fix.setTime(start + step * 30000L);
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(gps).simulateLocation(fix);
	}

	/** Whether the app has started the service since the last look. */
	private boolean started(Class<?> service) {
		// Every queued start is drained; found turns true once any one of them names the service,
		// and the queue is left empty for the next call.
		boolean found = false;
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			found |= intent.getComponent().getClassName().equals(service.getName());
		}
		return found;
	}

	private TrackerActivity startFromPager(HomeActivity home, int sportsType) {
		// The start pages are children of the fragment tagged menuFragment in Home.
		Fragment menu = home.getSupportFragmentManager().findFragmentByTag("menuFragment");
		for (Fragment page : menu.getChildFragmentManager().getFragments()) {
			// A page is chosen by its track_sports_type argument, 12 for the runs and 5 for the
			// ride in these tests; with no matching page nothing is tapped.
			if (page instanceof TrackerSelectionFragment && page.getArguments().getInt("track_sports_type") == sportsType) {
				page.getView().findViewById(R.id.menu_start_tracker_button).performClick();
			}
		}
		recorderUp();
		return next(TrackerActivity.class);
	}

	@Test
	public void freeRunShowsTimeDistanceAndPaceTakesALapPausesAndResumes() {
		TrackerActivity tracker = startFromPager(signIn(), 12);
		// Opening the tracker has started the recording service.
		assertTrue(started(TrackRecordingService.class));
		run(5);
		click(tracker, R.id.tracker_right_button);
		// The pause and resume handlers are called directly, and the stored paused flag is checked
		// next.
		tracker.onPauseClick();
		assertTrue(PreferencesUtils.getBoolean(app, R.string.recording_track_paused_key, false));
		// Standing still while paused: the fix is not recorded.
		fix();
		tracker.onResumeClick();
		// run(6) carries on from step 5, the same spot as the paused fix, up to step 10.
		run(6);
		// Steps 0 to 10 make 1000 m, which shows as 1.00 km at 05:00 per km.
		assertEquals("1.00", text(tracker, R.id.tracker_distance));
		assertEquals("05:00", text(tracker, R.id.tracker_pace));
		assertEquals("Lap 1", text(tracker, R.id.tracker_lap1));
		// Lap 1 ends at the tap after step 4, at 400 m.
		assertEquals("0.40", text(tracker, R.id.tracker_lap1_distance));
		assertTrue(text(tracker, R.id.tracker_time), text(tracker, R.id.tracker_time).matches("0:0\\d:\\d\\d"));
		Track track = Track.getById(PreferencesUtils.getLong(app, R.string.recording_track_id_key));
		// Eleven points for steps 0 to 10; the fix sent while paused is not among them.
		assertEquals(11, track.numberOfPoints);
	}

	@Test
	public void freeBikeRideGoesOnAfterHomeRecoversIt() {
		// Sports type 5 is the ride, whose pace field shows speed: 100 m per 30 s is 12.0 km/h.
		TrackerActivity tracker = startFromPager(signIn(), 5);
		run(3);
		click(tracker, R.id.tracker_right_button);
		run(3);
		assertEquals("12.0", text(tracker, R.id.tracker_pace));
		long trackId = PreferencesUtils.getLong(app, R.string.recording_track_id_key);
		// The process dies with the recording unfinished, and its statics with it.
		recorder.destroy();
		TrackDataUpdater.getInstance().reset();
		startApp(HomeActivity.class);
		// Home offers to recover the unfinished track, and its right-hand button goes on with it.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_button).performClick();
		recorderUp();
		tracker = next(TrackerActivity.class);
		// Steps 0 to 5 were recorded before the restart, 500 m in all.
		assertEquals("0.50", text(tracker, R.id.tracker_distance));
		click(tracker, R.id.tracker_right_button);
		// Steps 6 to 11 follow and end at 1100 m.
		run(6);
		click(tracker, R.id.tracker_right_button);
		// The stored recording id is still the track from before the restart, not a new one.
		assertEquals(trackId, PreferencesUtils.getLong(app, R.string.recording_track_id_key));
		assertEquals("1.10", text(tracker, R.id.tracker_distance));
		assertEquals("12.0", text(tracker, R.id.tracker_pace));
		// The laps and the split after the restart hold what was ridden before it, up to its last location.
		Track track = Track.getById(trackId);
		// The lap taps fell at 200, 500 and 1100 m, so the second and third laps are 300 and 600 m
		// long, and the one autolap sits at 1000 m.
		List<Waypoint> laps = track.getWaypoints(Waypoint.WaypointType.STATISTICS, "ASC");
		assertEquals(300, laps.get(1).totalDistance, 5);
		assertEquals(600, laps.get(2).totalDistance, 5);
		assertEquals(1000, track.getWaypoints(Waypoint.WaypointType.AUTOLAP, "ASC").get(0).totalDistance, 5);
	}

	@Test
	public void finishShowsResultsUploadsTheRunAndLeadsToTheReportOrMe() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TrackerActivity tracker = startFromPager(signIn(), 12);
		run(5);
		click(tracker, R.id.tracker_right_button);
		run(7);
		// The left button asks whether to finish, and the dialog's right-hand button confirms.
		click(tracker, R.id.tracker_left_button);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_button).performClick();
		final TrackerResultsActivity results = next(TrackerResultsActivity.class);
		// A stored track id of -1 is read here once the recording has ended.
		assertEquals(-1L, PreferencesUtils.getLong(app, R.string.recording_track_id_key));
		assertEquals(TrackRecordingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Steps 0 to 11 give 1100 m over 11 gaps of 30 s: 330 s (05:30) in total, and 300 s per km
		// (05:00) on average.
		assertEquals("1.10", text(results, R.id.statistics_distance));
		assertEquals("05:30", text(results, R.id.statistics_total_duration));
		assertEquals("05:00", text(results, R.id.statistics_avg_pace));

		((TabHost) view(results, android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		idle(100);
		// Tab index 1, clicked above, holds the fragment tagged PERFORMANCE, whose map is read
		// here.
		final GoogleMap map = ((TrackerPerformanceFragment) results.getSupportFragmentManager().findFragmentByTag("PERFORMANCE")).getMap();
		// Twelve fixes make 11 route segments, one polyline each.
		waitUntil("heat-map route", () -> map.polylines.size() == 11);
		final ListView splits = view(results, R.id.performance_data_splits_graph_listview);
		// 1.1 km splits into one full kilometre plus the last 100 m, so two splits; the single lap
		// tap gives two laps.
		waitUntil("splits", () -> splits.getAdapter() != null && splits.getAdapter().getCount() == 2);
		ListView laps = view(results, R.id.performance_data_lap_listview);
		assertEquals(2, laps.getAdapter().getCount());

		// The upload queued for the finished run is the one awaited here.
		Report report = upload();
		assertEquals(1100, report.stat().distance, 5);
		assertEquals(2, report.performanceData().laps().size());
		// Saving from the menu asks first, and the positive button opens the report form with the
		// uploaded report's uid.
		results.onOptionsItemSelected(new RoboMenuItem(R.id.action_report_save));
		idle(100);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(10);
		Intent form = shadowOf(results).getNextStartedActivity();
		assertEquals(ReportFormActivity.class.getName(), form.getComponent().getClassName());
		assertEquals(report.reportUid, form.getStringExtra("report_hash"));
		// Back asks again, and the negative button leads to the Me screen.
		results.onBackPressed();
		idle(100);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		next(MeActivity.class);
	}

	@Test
	public void reportDialogKeepsTheRunsReportWhenTheResultsScreenIsRecreated() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TrackerActivity tracker = startFromPager(signIn(), 12);
		run(5);
		click(tracker, R.id.tracker_left_button);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_button).performClick();
		TrackerResultsActivity results = next(TrackerResultsActivity.class);
		// The upload completes before back is pressed, so the report exists when the dialog is
		// answered.
		Report report = upload();
		results.onBackPressed();
		idle(100);
		// The results screen is rebuilt while the dialog shows, and the answer is then read from
		// the rebuilt screen's started activities.
		TrackerResultsActivity again = recreate(results);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(10);
		Intent form = shadowOf(again).getNextStartedActivity();
		assertEquals(ReportFormActivity.class.getName(), form.getComponent().getClassName());
		assertEquals(report.reportUid, form.getStringExtra("report_hash"));
	}

	@Test
	public void theFinishQuestionOutlivesTheRunScreenBeingRebuilt() {
		TrackerActivity tracker = startFromPager(signIn(), 12);
		run(2);
		click(tracker, R.id.tracker_left_button);
		// The screen is rebuilt while the finish question is showing, and answering it afterwards
		// must still lead to the results.
		recreate(tracker);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_button).performClick();
		next(TrackerResultsActivity.class);
	}

	/**
	 * RequestManagerService sends the queued upload to the server and returns the report that the
	 * server made. The queue's rows are left alone meanwhile: reading them reloads the request that
	 * the service has queued.
	 */
	private Report upload() {
		final Report[] done = new Report[1];
		// The listener keeps only the object passed to requestDone and casts it to Report.
		requests.addListener(new RequestManagerService.RequestManagerServiceListener() {
			public void requestDone(Object report) {
				done[0] = (Report) report;
			}

			public void requestRunning(Object request) {}

			public void requestPending(Object request) {}
		});
		waitUntil("upload", () -> {
			// Each poll delivers the pending service starts, so the queued start can run the
			// upload.
			deliverStarts();
			return done[0] != null;
		});
		return done[0];
	}

	@Test
	public void activityRecognitionKeepsTheMostDemandingTypeWhileRecording() throws Exception {
		TrackerActivity tracker = startFromPager(signIn(), 12);
		assertTrue(started(TrackRecordingService.class));
		// ON_FOOT at 95 is stored, and ON_BICYCLE at 80 after it leaves ON_FOOT in place.
		assertEquals(DetectedActivity.ON_FOOT, recognize(DetectedActivity.ON_FOOT, 95));
		assertEquals(DetectedActivity.ON_FOOT, recognize(DetectedActivity.ON_BICYCLE, 80));
		// ON_BICYCLE at 95 is not checked on its own; the next line shows that it took, since
		// ON_FOOT at 100 then leaves ON_BICYCLE.
		recognize(DetectedActivity.ON_BICYCLE, 95);
		assertEquals(DetectedActivity.ON_BICYCLE, recognize(DetectedActivity.ON_FOOT, 100));
		// While recording is paused, IN_VEHICLE at 100 leaves ON_BICYCLE in place.
		tracker.onPauseClick();
		assertEquals(DetectedActivity.ON_BICYCLE, recognize(DetectedActivity.IN_VEHICLE, 100));
	}

	/** Play services fill the detected activity into the intent that the recording service handed to their client. */
	private int recognize(int type, int confidence) throws Exception {
		// The pending intent is read by reflection from a private field of the recording service.
		PendingIntent updates = ReflectionHelpers.getField(recorder.get(), "activityRecognitionIntent");
		// The result is put under the extra key from which ActivityRecognitionResult reads it.
		updates.send(app, 0, new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
				new ActivityRecognitionResult(new DetectedActivity(type, confidence), System.currentTimeMillis(), SystemClock.elapsedRealtime())));
		// Sending the pending intent only queues a service start, so the intent service is built
		// from that start and run by hand.
		Robolectric.buildIntentService(ActivityRecognitionIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		// Returns -1 when no type has been stored.
		return PreferencesUtils.getInt(app, R.string.activity_recognition_type_key, -1);
	}
}
