package de.melsanix.android.mytracks.util;

import android.content.Context;
import android.content.SharedPreferences;

import de.melsanix.android.R;
import de.melsanix.android.mytracks.Constants;

/**
 * Reads and writes the app's preferences (file Constants.SETTINGS_NAME). A key is given as the id
 * of the string resource that holds it.
 */
public class PreferencesUtils {

	/**
	 * Body weight in kg used for calories. No preference holds the user's weight.
	 */
	private static final double DEFAULT_WEIGHT = 65.0;

	private PreferencesUtils() {}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(Constants.SETTINGS_NAME, Context.MODE_PRIVATE);
	}

	public static String getKey(Context context, int keyId) {
		return context.getString(keyId);
	}

	public static boolean getBoolean(Context context, int keyId, boolean defaultValue) {
		return getPreferences(context).getBoolean(getKey(context, keyId), defaultValue);
	}

	public static void setBoolean(Context context, int keyId, boolean value) {
		getPreferences(context).edit().putBoolean(getKey(context, keyId), value).commit();
	}

	public static int getInt(Context context, int keyId, int defaultValue) {
		return getPreferences(context).getInt(getKey(context, keyId), defaultValue);
	}

	public static void setInt(Context context, int keyId, int value) {
		getPreferences(context).edit().putInt(getKey(context, keyId), value).commit();
	}

	/**
	 * -1 when unset.
	 */
	public static long getLong(Context context, int keyId) {
		return getPreferences(context).getLong(getKey(context, keyId), -1L);
	}

	public static void setLong(Context context, int keyId, long value) {
		getPreferences(context).edit().putLong(getKey(context, keyId), value).commit();
	}

	public static float getFloat(Context context, int keyId, float defaultValue) {
		return getPreferences(context).getFloat(getKey(context, keyId), defaultValue);
	}

	public static String getString(Context context, int keyId, String defaultValue) {
		return getPreferences(context).getString(getKey(context, keyId), defaultValue);
	}

	public static void setString(Context context, int keyId, String value) {
		getPreferences(context).edit().putString(getKey(context, keyId), value).commit();
	}

	/**
	 * Setting stores "km" for metric and another measure for imperial; unset counts as metric.
	 */
	public static boolean isMetricUnits(Context context) {
		return "km".equals(getString(context, R.string.stats_units_key, "km"));
	}

	public static double getDefaultWeight(Context context) {
		return DEFAULT_WEIGHT;
	}
}
