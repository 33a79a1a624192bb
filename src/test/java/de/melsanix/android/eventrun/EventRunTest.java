package de.melsanix.android.eventrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import de.melsanix.android.AppTestCase;
import de.melsanix.android.R;
import de.melsanix.android.activity.HomeActivity;
import de.melsanix.android.activity.TrackerActivity;
import de.melsanix.android.data.database.model.RequestModel;
import de.melsanix.android.data.database.model.SportsEvent;
import de.melsanix.android.data.database.model.User;
import de.melsanix.android.fragment.tracker.TrackerSelectionFragment;
import de.melsanix.android.service.RequestManagerService;
import de.melsanix.android.service.TrackRecordingService;

import it.sephiroth.android.library.widget.HListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Runs of the events of stubs/apiserver/events.json that the signed-in runner has joined. */
public class EventRunTest extends AppTestCase {
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<TrackRecordingService> recorder;
	private long start;
	private int step;
	private double latitude, longitude;

	@After
	public void stopRecorder() {
		if (recorder != null) {
			recorder.destroy();
		}
	}

	/** Signs in, joins the event's course on the server, opens the app again and starts the event's run from Home's pager. */
	static TrackerActivity startEventRun(final int eventId, int courseId, EventRunTest test) {
		signIn();
		server.joinEvent(User.getMe().userId, eventId, courseId);
		final HomeActivity home = startApp(HomeActivity.class);
		final Fragment menu = home.getSupportFragmentManager().findFragmentByTag("menuFragment");
		waitUntil("the event's page", () -> {
			((ViewPager) view(home, R.id.tracker_start)).setCurrentItem(2);
			for (Fragment page : menu.getChildFragmentManager().getFragments()) {
				if (page instanceof TrackerSelectionFragment && page.getArguments().getInt("event_id") == eventId && page.getView() != null) {
					page.getView().findViewById(R.id.menu_start_tracker_button).performClick();
					return true;
				}
			}
			return false;
		});
		Application app = RuntimeEnvironment.getApplication();
		test.recorder = Robolectric.buildService(TrackRecordingService.class);
		Intent intent = new Intent(app, TrackRecordingService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), test.recorder.get().onBind(intent));
		test.recorder.create();
		return next(TrackerActivity.class);
	}

	static void tab(TrackerActivity tracker, String tag) {
		((TabHost) view(tracker, android.R.id.tabhost)).setCurrentTabByTag(tag);
		idle(100);
	}

	/** The runner starts at the place (step 0), or goes on from the last fix, in fixes 30 s and equal steps apart. */
	void run(double lat, double lng, double northMetres, double eastMetres, int fixes) {
		LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		if (step == 0) {
			start = System.currentTimeMillis();
			latitude = lat;
			longitude = lng;
		}
		for (int i = 0; i < fixes; i++, step++) {
			idle(30000);
			latitude += northMetres / fixes / 111195.0;
			longitude += eastMetres / fixes / (111195.0 * Math.cos(Math.toRadians(latitude)));
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(latitude);
			fix.setLongitude(longitude);
			fix.setAltitude(5);
			fix.setTime(start + step * 30000L);
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(gps).simulateLocation(fix);
			idle(50);
		}
	}

	/** RequestManagerService, as the system starts it, sends the queued uploads to the server. */
	static void runQueue() {
		final Application app = RuntimeEnvironment.getApplication();
		final RequestManagerService queue = Robolectric.setupService(RequestManagerService.class);
		final int[] starts = { 0 };
		waitUntil("uploads", () -> {
			Intent start = shadowOf(app).getNextStartedService();
			if (start != null && start.getComponent().getClassName().equals(RequestManagerService.class.getName())) {
				queue.onStartCommand(start, 0, ++starts[0]);
			}
			return start == null && RequestModel.getAllPendingRequests().isEmpty() && RequestModel.getAllRunningRequests().isEmpty();
		});
	}

	@Test
	public void officialRunUploadsThePositionAndTheLiveMapShowsTheRunner() {
		TrackerActivity tracker = startEventRun(301, 311, this);
		run(35.680, 139.751, 0, 500, 5);
		runQueue();

		tab(tracker, "MAP");
		final GoogleMap map = ((SupportMapFragment) tracker.getSupportFragmentManager().findFragmentByTag("MAP")).getMap();
		final HListView members = view(tracker, R.id.event_members_grid);
		((Spinner) view(tracker, R.id.event_display_filter_spinner)).setSelection(0);
		waitUntil("the runner on the map", () -> members.getAdapter().getCount() == 1 && marked(map, 35.680, 139.751));
		assertEquals(User.getMe().userId, ((User) members.getAdapter().getItem(0)).userId);
	}

	@Test
	public void challengeSharesThePositionPastTheMasksPostsCheckpointsAndEndsComplete() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TrackerActivity tracker = startEventRun(302, 312, this);
		// The live map page loads the joined course, whose checkpoints the upload watches.
		tab(tracker, "MAP");
		waitUntil("the joined course", () -> SportsEvent.getSportsEventById(302).getJoinedCourse() != null);
		run(35.660, 139.770, 0, 400, 4);
		assertTrue(RequestModel.getAllRequests().isEmpty());
		run(0, 0, 0, 500, 5);
		run(0, 0, 888, 0, 9);
		runQueue();
		assertEquals(2, posts(true));
		assertTrue(posts(false) > 0);

		tab(tracker, "TRACKER");
		click(tracker, R.id.tracker_left_button);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_button).performClick();
		recorder.destroy();
		recorder = null;
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		waitUntil("the achieved challenge", () -> SportsEvent.getSportsEventById(302).isAchieved);
		home.pause().resume();
		idle(100);
		DialogFragment done = (DialogFragment) home.get().getSupportFragmentManager().findFragmentByTag("fragment_tag_challenge_complete");
		assertEquals("You completed the challenge Harbour Challenge!",
				((TextView) done.getDialog().findViewById(R.id.message)).getText().toString());
	}

	/** Whether a marker stands east of the start on the runner's latitude. */
	private static boolean marked(GoogleMap map, double latitude, double start) {
		boolean found = false;
		for (Marker m : map.markers) {
			found |= Math.abs(m.getPosition().latitude - latitude) < 1e-9 && m.getPosition().longitude > start;
		}
		return found;
	}

	/** The uploaded positions with a checkpoint's id, or without. */
	private static int posts(boolean checkpoint) {
		int n = 0;
		for (RequestModel r : RequestModel.getAllDoneRequests()) {
			n += r.request.serialize().toString().contains("checkpoint_id") == checkpoint ? 1 : 0;
		}
		return n;
	}
}
