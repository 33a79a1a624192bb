package de.melsanix.android.mytracks.util;

/**
 * Energy use from the ACSM metabolic equation for running: oxygen uptake (ml/kg/min) = 3.5 at rest
 * + 0.2 x speed + 0.9 x speed x grade (speed in m/min), and 5 kcal per litre of oxygen.
 */
public class CalorieUtils {

	public enum ActivityType {
		RUNNING
	}

	private CalorieUtils() {}

	/**
	 * kcal spent over durationMillis at the given speed (m/s) and grade (rise over run); downhill
	 * counts as level.
	 */
	public static double getCalorie(ActivityType activityType, double speed, double grade, long durationMillis, double weight) {
		double metersPerMinute = speed * 60;
		double oxygen = 3.5 + 0.2 * metersPerMinute + 0.9 * metersPerMinute * Math.max(grade, 0);
		return oxygen * weight / 1000 * 5 * durationMillis / 60000.0;
	}
}
