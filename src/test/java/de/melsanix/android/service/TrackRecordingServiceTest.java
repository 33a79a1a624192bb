package de.melsanix.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import de.melsanix.android.R;
import de.melsanix.android.data.TrackDataUpdater;
import de.melsanix.android.data.database.model.Track;
import de.melsanix.android.data.database.model.Waypoint;
import de.melsanix.android.mytracks.util.PreferencesUtils;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** The recording engine on a straight route: a fix every 30 s, 100 m further north each time. */
@RunWith(RobolectricTestRunner.class)
public class TrackRecordingServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowLocationManager gps = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
	private final long start = System.currentTimeMillis();

	private void fix(int step) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(35 + step * 100 / 111195.0);
		location.setLongitude(139);
		location.setAltitude(10);
		location.setTime(start + step * 30000L);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		gps.simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void recordsLapsAndSplitsSkipsThePauseAndEndsTheTrack() {
		TrackRecordingService service = Robolectric.buildService(TrackRecordingService.class).create().get();
		long trackId = service.startNewTrack();
		assertEquals(trackId, PreferencesUtils.getLong(context, R.string.recording_track_id_key));

		for (int step = 0; step <= 4; step++) {
			fix(step);
		}
		service.insertWaypoint(new WaypointCreationRequest(Waypoint.WaypointType.STATISTICS, null));
		service.pauseCurrentTrack();
		assertTrue(PreferencesUtils.getBoolean(context, R.string.recording_track_paused_key, false));
		fix(20);
		service.resumeCurrentTrack();
		for (int step = 5; step <= 11; step++) {
			fix(step);
		}
		assertEquals(1100, TrackDataUpdater.getInstance().getLatestTrack().totalDistance, 3);
		service.endCurrentTrack();

		Track track = Track.getById(trackId);
		assertEquals(12, track.numberOfPoints);
		assertEquals(1100, track.totalDistance, 3);
		assertEquals(330000, track.totalTime);
		assertEquals(1100 / 330.0, track.getTripStatistics().getAverageSpeed(), 0.01);
		assertNotNull(track.stopTime);
		// The remainder after the lap taken at 400 m is stored as the last lap.
		List<Waypoint> laps = track.getWaypoints(Waypoint.WaypointType.STATISTICS, "ASC");
		assertEquals(2, laps.size());
		assertEquals(400, laps.get(0).totalDistance, 3);
		assertEquals(700, laps.get(1).totalDistance, 3);
		assertEquals(2, laps.get(1).lapNumber);
		// One split, at the first kilometre.
		List<Waypoint> splits = track.getWaypoints(Waypoint.WaypointType.AUTOLAP, "ASC");
		assertEquals(1, splits.size());
		assertEquals(1, (int) (splits.get(0).length / 1000));
		assertEquals(-1L, PreferencesUtils.getLong(context, R.string.recording_track_id_key));
	}
}
