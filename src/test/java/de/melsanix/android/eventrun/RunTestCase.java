package de.melsanix.android.eventrun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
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
import de.melsanix.android.data.database.model.User;
import de.melsanix.android.fragment.tracker.TrackerSelectionFragment;

import org.robolectric.RuntimeEnvironment;

/** A signed-in runner on a run of an event of stubs/apiserver/events.json that the runner has joined. */
public abstract class RunTestCase extends AppTestCase {
	protected final Application app = RuntimeEnvironment.getApplication();
	private long start;
	private int step;
	protected double latitude, longitude;

	/** Signs in and joins the event's course on the server; returns the runner's id. */
	protected static int join(int eventId, int courseId) {
		signIn();
		int me = User.getMe().userId;
		server.joinEvent(me, eventId, courseId);
		return me;
	}

	/** Opens the app again and starts the run of the joined event from Home's pager. */
	protected TrackerActivity startEventRun(final int eventId) {
		tapStart(startApp(HomeActivity.class), eventId);
		recorderUp();
		return next(TrackerActivity.class);
	}

	/** Taps the start button of the event's page in Home's tracker pager. */
	protected static void tapStart(HomeActivity home, final int eventId) {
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
	}

	protected static void tab(TrackerActivity tracker, String tag) {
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
}
