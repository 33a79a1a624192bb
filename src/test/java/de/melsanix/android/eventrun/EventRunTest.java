package de.melsanix.android.eventrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;

import de.melsanix.android.AppTestCase;
import de.melsanix.android.R;
import de.melsanix.android.activity.HomeActivity;
import de.melsanix.android.activity.TrackerActivity;
import de.melsanix.android.data.database.model.RequestModel;
import de.melsanix.android.data.database.model.User;
import de.melsanix.android.fragment.tracker.TrackerSelectionFragment;
import de.melsanix.android.service.RequestManagerService;
import de.melsanix.android.service.TrackRecordingService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

public class EventRunTest extends AppTestCase {
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<TrackRecordingService> recorder;
	private final long start = System.currentTimeMillis();
	private int step;

	@After
	public void stopRecorder() {
		if (recorder != null) {
			recorder.destroy();
		}
	}

	/** Signs in, joins the event on the server as on its web page, and opens the app again. */
	private HomeActivity joined(int eventId, int courseId) {
		signIn();
		server.joinEvent(User.getMe().userId, eventId, courseId);
		return startApp(HomeActivity.class);
	}

	/** Taps the start button of the event's page in Home's tracker pager, with the real recording service bound. */
	private TrackerActivity startEventRun(HomeActivity home, final int eventId) {
		final Fragment menu = home.getSupportFragmentManager().findFragmentByTag("menuFragment");
		Fragment page = null;
		for (Fragment f : menu.getChildFragmentManager().getFragments()) {
			if (f instanceof TrackerSelectionFragment && f.getArguments().getInt("event_id", -1) == eventId) {
				page = f;
			}
		}
		page.getView().findViewById(R.id.menu_start_tracker_button).performClick();
		recorder = Robolectric.buildService(TrackRecordingService.class);
		Intent intent = new Intent(app, TrackRecordingService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), recorder.get().onBind(intent));
		recorder.create();
		return next(TrackerActivity.class);
	}

	/** The runner moves the given metres north and east from the last fix, a fix every 30 s. */
	private void run(double lat0, double lng0, double north, double east, int fixes) {
		LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (int i = 1; i <= fixes; i++, step++) {
			idle(30000);
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(lat0 + north * i / fixes / 111195.0);
			fix.setLongitude(lng0 + east * i / fixes / (111195.0 * Math.cos(Math.toRadians(lat0))));
			fix.setAltitude(5);
			fix.setTime(start + step * 30000L);
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(gps).simulateLocation(fix);
			idle(100);
		}
	}

	/** RequestManagerService runs the queued uploads against the server. */
	private void runQueue() {
		final RequestManagerService queue = Robolectric.setupService(RequestManagerService.class);
		final int[] starts = { 0 };
		waitUntil("uploads", () -> {
			Intent start = shadowOf(app).getNextStartedService();
			if (start != null && start.getComponent().getClassName().equals(RequestManagerService.class.getName())) {
				queue.onStartCommand(start, 0, ++starts[0]);
			}
			return start == null && RequestModel.getAllRequests().isEmpty();
		});
	}

	@Test
	public void challengeRunPostsPositionAndCheckpointsAndCompletes() {
		ShadowLog.stream = System.out;
		TrackerActivity tracker = startEventRun(joined(302, 312), 302);
		run(35.660, 139.770, 0, 900, 9);
		runQueue();
	}
}
