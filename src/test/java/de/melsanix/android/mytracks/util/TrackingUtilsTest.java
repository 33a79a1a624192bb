package de.melsanix.android.mytracks.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import de.melsanix.android.R;
import de.melsanix.android.logic.BitmapCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The display and preference rules that the tracker and report screens rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrackingUtilsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void speedPartsArePaceOrSpeedInTheChosenUnits() {
		double fiveMinutesPerKm = 1000 / 300.0;
		assertArrayEquals(new String[] { "05:00", "MIN/KM" },
				StringUtils.getSpeedParts(context, fiveMinutesPerKm, true, false));
		assertArrayEquals(new String[] { "12.0", "KM/H" },
				StringUtils.getSpeedParts(context, fiveMinutesPerKm, true, true));
		assertArrayEquals(new String[] { "08:03", "MIN/MI" },
				StringUtils.getSpeedParts(context, fiveMinutesPerKm, false, false));
		assertArrayEquals(new String[] { "7.5", "MPH" },
				StringUtils.getSpeedParts(context, fiveMinutesPerKm, false, true));
		// Standing still has no pace.
		assertEquals("00:00", StringUtils.getSpeedParts(context, 0, true, false)[0]);
	}

	@Test
	public void distanceAndElevationFollowTheUnitsAndAddTheUnitOnRequest() {
		assertEquals("1.61", StringUtils.formatDistance(context, 1609.344, true, false));
		assertEquals("1.00 mi", StringUtils.formatDistance(context, 1609.344, false, true));
		assertEquals("1.61 km", StringUtils.formatDistance(context, 1609.344, true, true));
		assertEquals("100", StringUtils.formatElevation(context, 100, true, false));
		assertEquals("328 ft", StringUtils.formatElevation(context, 100, false, true));
	}

	@Test
	public void elapsedTimeFormats() {
		long oneHourTwoMinutesThree = 3723000;
		assertEquals("01:05", StringUtils.formatElapsedTime(65000));
		assertEquals("1:02:03", StringUtils.formatElapsedTime(oneHourTwoMinutesThree));
		assertEquals("00:01:05", StringUtils.formatElapsedTimeWithHour(65000));
		assertEquals("01:02:03", StringUtils.formatElapsedTimeWithHour(oneHourTwoMinutesThree));
		assertEquals("0:01:05", StringUtils.formatElapsedTimeWithHour2(65999));
		// A duration formatted as a time of day in UTC, as the photo overlays do.
		assertEquals("01h 05min", StringUtils.formatDateTime(3900000, "HH'h' mm'min'", true));
	}

	@Test
	public void preferencesHaveTheirDefaultsAndUnitsFollowTheStoredMeasure() {
		assertEquals(-1L, PreferencesUtils.getLong(context, R.string.recording_track_id_key));
		assertFalse(PreferencesUtils.getBoolean(context, R.string.recording_track_paused_key, false));
		assertEquals(12, PreferencesUtils.getInt(context, R.string.tracker_key_sports_type, 12));
		assertNull(PreferencesUtils.getString(context, R.string.stats_units_key, null));
		assertTrue(PreferencesUtils.isMetricUnits(context));

		PreferencesUtils.setString(context, R.string.stats_units_key, "mi");
		assertFalse(PreferencesUtils.isMetricUnits(context));
		PreferencesUtils.setString(context, R.string.stats_units_key, "km");
		assertTrue(PreferencesUtils.isMetricUnits(context));
	}

	@Test
	public void bitmapCacheEvictsTheLeastRecentlyUsedByBytes() {
		// Each 10 x 10 ARGB bitmap holds 400 bytes: two fit in 1000, three do not.
		BitmapCache cache = new BitmapCache(context, 1000);
		Bitmap a = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		cache.put("a", a);
		cache.put("b", b);
		cache.get("a");
		cache.put("c", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));

		assertSame(a, cache.get("a"));
		assertNull(cache.get("b"));
		assertEquals(800, cache.size());
	}
}
