package de.melsanix.android.mytracks.util;

import android.location.Location;

/**
 * Checks on locations. Stored points with a latitude outside [-90, 90] are markers, not
 * positions.
 */
public class LocationUtils {

	private LocationUtils() {}

	public static boolean isValidLocation(Location location) {
		return location != null && Math.abs(location.getLatitude()) <= 90
				&& Math.abs(location.getLongitude()) <= 180;
	}
}
