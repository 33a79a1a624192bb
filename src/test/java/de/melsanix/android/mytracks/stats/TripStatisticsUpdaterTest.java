/*
 * Feeds TripStatisticsUpdater four locations due north and checks the distance, times, speeds,
 * elevation, grade and calories that result.
 */
package de.melsanix.android.mytracks.stats;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.location.Location;

import de.melsanix.android.mytracks.util.CalorieUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** How locations become distance, times, speeds, elevation and calories. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TripStatisticsUpdaterTest {

	/**
	 * Metres north become latitude at 111195 m per degree from 35° N, at a fixed longitude, and
	 * seconds become the milliseconds Location stores.
	 */
	private static Location at(double metersNorth, double altitude, long seconds) {
		Location location = new Location("gps");
		location.setLatitude(35 + metersNorth / 111195.0);
		location.setLongitude(139);
		location.setAltitude(altitude);
		location.setTime(seconds * 1000);
		return location;
	}

	@Test
	public void shortStepsAddUpAndStandingStillIsNotMoving() {
		TripStatisticsUpdater updater = new TripStatisticsUpdater(0);
		updater.addLocation(at(0, 100, 0), 10, true, CalorieUtils.ActivityType.RUNNING, 65);
		// 6 m is under the minimum distance: no step yet.
		updater.addLocation(at(6, 100, 10), 10, true, CalorieUtils.ActivityType.RUNNING, 65);
		updater.addLocation(at(12, 103, 20), 10, true, CalorieUtils.ActivityType.RUNNING, 65);
		// Still in place for a minute.
		updater.addLocation(at(12, 103, 80), 10, true, CalorieUtils.ActivityType.RUNNING, 65);

		TripStatistics stats = updater.getTripStatistics();
		// Only the step from 0 to 12 m counts, because the 6 m point is skipped.
		assertEquals(12, stats.getTotalDistance(), 0.05);
		assertEquals(80000, stats.getTotalTime());
		// Total time runs from 0 to 80 s, but only the first 20 s moved, since the last minute
		// stays in place.
		assertEquals(20000, stats.getMovingTime());
		assertEquals(12 / 80.0, stats.getAverageSpeed(), 0.001);
		assertEquals(12 / 20.0, stats.getAverageMovingSpeed(), 0.01);
		assertEquals(3, stats.getTotalElevationGain(), 0.001);
		assertEquals(100, stats.getMinElevation(), 0);
		assertEquals(103, stats.getMaxElevation(), 0);
		// Grade is the 3 m climb over 12 m, or 0.25; below, 0.6 m/s is 36 m/min, 3.5 + 7.2 + 8.1
		// gives 18.8, /1000 turns ml into l and /3 takes 20 s of a minute.
		assertEquals(0.25, stats.getMaxGrade(), 0.01);
		// 0.6 m/s up a 25 % grade for 20 s: (3.5 + 0.2 x 36 + 0.9 x 36 x 0.25) ml/kg/min x 65 kg x 5 kcal/l.
		assertEquals(18.8 * 65 / 1000 * 5 / 3, stats.getCalorie(), 0.01);
	}
}
