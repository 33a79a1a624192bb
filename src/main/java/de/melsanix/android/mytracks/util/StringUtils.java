package de.melsanix.android.mytracks.util;

import android.content.Context;
import android.text.format.DateUtils;

import de.melsanix.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats distances, speeds, times and dates for display. Distances come in metres, speeds in
 * metres per second and times in milliseconds.
 */
public class StringUtils {

	private static final double KM_PER_METER = 0.001;
	private static final double MI_PER_METER = 0.000621371192;
	private static final double FEET_PER_METER = 3.28083989376;

	protected StringUtils() {}

	/**
	 * Returns {value, unit}: speed in km/h or mph, or pace (time per km or mile, "mm:ss") when
	 * reportSpeed is false. No movement gives a pace of "00:00".
	 */
	public static String[] getSpeedParts(Context context, double speed, boolean metricUnits, boolean reportSpeed) {
		double perHour = speed * 3600 * (metricUnits ? KM_PER_METER : MI_PER_METER);
		if (reportSpeed) {
			return new String[] { String.format("%.1f", perHour),
					context.getString(metricUnits ? R.string.speed_units_metric : R.string.speed_units_imperial) };
		}
		long secondsPerUnit = perHour > 0 ? Math.round(3600 / perHour) : 0;
		return new String[] { String.format("%02d:%02d", secondsPerUnit / 60, secondsPerUnit % 60),
				context.getString(metricUnits ? R.string.pace_units_metric : R.string.pace_units_imperial) };
	}

	/**
	 * Kilometres or miles with two decimals, followed by the unit when showUnit is set.
	 */
	public static String formatDistance(Context context, double meters, boolean metricUnits, boolean showUnit) {
		String value = String.format("%.2f", meters * (metricUnits ? KM_PER_METER : MI_PER_METER));
		return showUnit ? value + " " + context.getString(metricUnits ? R.string.unit_kilometer : R.string.unit_mile) : value;
	}

	/**
	 * Whole metres or feet, followed by the unit when showUnit is set.
	 */
	public static String formatElevation(Context context, double meters, boolean metricUnits, boolean showUnit) {
		String value = String.valueOf(Math.round(metricUnits ? meters : meters * FEET_PER_METER));
		return showUnit ? value + " " + context.getString(metricUnits ? R.string.unit_meter : R.string.unit_feet) : value;
	}

	/**
	 * "MM:SS", or "H:MM:SS" from one hour on.
	 */
	public static String formatElapsedTime(long millis) {
		return DateUtils.formatElapsedTime(millis / 1000);
	}

	/**
	 * Always "HH:MM:SS", e.g. "00:05:30".
	 */
	public static String formatElapsedTimeWithHour(long millis) {
		long seconds = millis / 1000;
		return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/**
	 * "H:MM:SS" with the hour unpadded, e.g. "0:05:30"; used by the running timers.
	 */
	public static String formatElapsedTimeUnpaddedHour(long millis) {
		long seconds = millis / 1000;
		return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/**
	 * Formats with the pattern in UTC when useUtc is set (for durations), else in local time.
	 */
	public static String formatDateTime(long millis, String pattern, boolean useUtc) {
		return formatDateTime(millis, pattern, Locale.getDefault(), useUtc);
	}

	public static String formatDateTime(long millis, String pattern, Locale locale, boolean useUtc) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
		if (useUtc) {
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		return format.format(new Date(millis));
	}
}
