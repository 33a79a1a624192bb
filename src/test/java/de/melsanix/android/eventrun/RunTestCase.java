package de.melsanix.android.eventrun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;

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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** A signed-in runner on a run of an event of stubs/apiserver/events.json that the runner has joined. */
public abstract class RunTestCase extends AppTestCase {
	protected final Application app = RuntimeEnvironment.getApplication();
	protected ServiceController<TrackRecordingService> recorder;
	private long start;
	private int step;
	protected double latitude, longitude;

	@After
	public void stopRecorder() {
		if (recorder != null) {
			recorder.destroy();
		}
	}

	/** Signs in, joins the event's course on the server, opens the app again and starts the event's run from Home's pager. */
	TrackerActivity startEventRun(final int eventId, int courseId) {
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
		recorder = Robolectric.buildService(TrackRecordingService.class);
		Intent intent = new Intent(app, TrackRecordingService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), recorder.get().onBind(intent));
		recorder.create();
		return next(TrackerActivity.class);
	}

	static void tab(TrackerActivity tracker, String tag) {
		((TabHost) view(tracker, android.R.id.tabhost)).setCurrentTabByTag(tag);
		idle(100);
	}

	/** The runner stands at the place when the run starts. */
	void at(double lat, double lng) {
		start = System.currentTimeMillis();
		latitude = lat;
		longitude = lng;
	}

	/** The runner goes on from the last fix, a fix every 30 s in equal steps. */
	void run(double northMetres, double eastMetres, int fixes) {
		LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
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
	void runQueue() {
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
}
