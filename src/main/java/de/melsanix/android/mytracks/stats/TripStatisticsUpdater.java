package de.melsanix.android.mytracks.stats;

import android.location.Location;

import de.melsanix.android.mytracks.util.CalorieUtils;
import de.melsanix.android.mytracks.util.LocationUtils;

/**
 * Builds TripStatistics from locations added in time order.
 */
public class TripStatisticsUpdater {

	/**
	 * Below this speed (m/s) a step counts as standing still.
	 */
	static final double MIN_MOVING_SPEED = 0.224;

	private final TripStatistics tripStatistics = new TripStatistics();

	/**
	 * The last location a step was measured to.
	 */
	private Location lastLocation;
	private boolean hasElevation;
	private boolean hasGrade;

	public TripStatisticsUpdater(long startTime) {
		tripStatistics.setStartTime(startTime);
		tripStatistics.setStopTime(startTime);
	}

	public TripStatistics getTripStatistics() {
		return tripStatistics;
	}

	/**
	 * Adds a location. Every location moves the stop time. A location nearer than
	 * minRecordingDistance metres to the last measured one adds no step, so short steps add up
	 * until they reach that distance. Calories are counted when calculateCalorie is set, for a body
	 * weight in kg.
	 */
	public void addLocation(Location location, int minRecordingDistance, boolean calculateCalorie,
			CalorieUtils.ActivityType activityType, double weight) {
		long time = location.getTime();
		tripStatistics.setStopTime(time);
		tripStatistics.setTotalTime(time - tripStatistics.getStartTime());
		if (!LocationUtils.isValidLocation(location)) {
			return;
		}
		if (location.hasAltitude()) {
			double altitude = location.getAltitude();
			tripStatistics.setMinElevation(hasElevation ? Math.min(altitude, tripStatistics.getMinElevation()) : altitude);
			tripStatistics.setMaxElevation(hasElevation ? Math.max(altitude, tripStatistics.getMaxElevation()) : altitude);
			hasElevation = true;
		}
		if (lastLocation == null) {
			lastLocation = location;
			return;
		}
		double distance = lastLocation.distanceTo(location);
		if (distance < minRecordingDistance) {
			return;
		}
		long duration = time - lastLocation.getTime();
		double speed = duration > 0 ? distance * 1000 / duration : 0;
		tripStatistics.setTotalDistance(tripStatistics.getTotalDistance() + distance);
		if (speed >= MIN_MOVING_SPEED) {
			tripStatistics.setMovingTime(tripStatistics.getMovingTime() + duration);
			tripStatistics.setMaxSpeed(Math.max(tripStatistics.getMaxSpeed(), Math.max(speed, location.getSpeed())));
		}
		double grade = 0;
		if (distance > 0 && location.hasAltitude() && lastLocation.hasAltitude()) {
			double climb = location.getAltitude() - lastLocation.getAltitude();
			if (climb > 0) {
				tripStatistics.setTotalElevationGain(tripStatistics.getTotalElevationGain() + climb);
			}
			grade = climb / distance;
			tripStatistics.setMinGrade(hasGrade ? Math.min(grade, tripStatistics.getMinGrade()) : grade);
			tripStatistics.setMaxGrade(hasGrade ? Math.max(grade, tripStatistics.getMaxGrade()) : grade);
			hasGrade = true;
		}
		if (calculateCalorie) {
			tripStatistics.setCalorie(tripStatistics.getCalorie()
					+ CalorieUtils.getCalorie(activityType, speed, grade, duration, weight));
		}
		lastLocation = location;
	}
}
