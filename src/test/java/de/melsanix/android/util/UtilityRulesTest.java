/*
 * Robolectric tests that check the utility classes' observable results: digest hex output, the
 * speed conversion factor for each split measure, datetime parsing across offset and fraction
 * variants, and the JSON getters' default-versus-throw behaviour. Each test is independent, but
 * the date tests call DateUtility.init() before parsing.
 */
package de.melsanix.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import de.melsanix.android.data.database.model.PerformanceData;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules in util/ that the request and model code rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilityRulesTest {

	@Test
	public void hashIsLowercaseHexOfTheDigest() {
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", HashUtility.getHash("abc", "SHA-1"));
		// Each byte becomes two lowercase, zero-padded unsigned digits: -1 gives "ff" and 10 gives
		// "0a".
		assertEquals("ff0a", HashUtility.toHexString(new byte[] { -1, 10 }));
		// An empty array gives null, not an empty string.
		assertNull(HashUtility.toHexString(new byte[0]));
		// An unknown algorithm gives null rather than an exception.
		assertNull(HashUtility.getHash("abc", "NO-SUCH-DIGEST"));
	}

	@Test
	public void apiSpeedsBecomeMetresPerSecondInEitherMeasure() {
		PerformanceData performanceData = new PerformanceData();
		performanceData.splitMeasure = "km";
		// With km the factor is 10/36, the same as 1000/3600, so 36 km/h becomes 10 m/s.
		assertEquals(10.0, 36 * UnitConversionUtility.getSpeedUnitConversion(performanceData), 1e-9);
		performanceData.splitMeasure = "mile";
		// With mile the factor is 1609.344/3600, so 1 mph is about 0.447 m/s.
		assertEquals(1609.344, 3600 * UnitConversionUtility.getSpeedUnitConversion(performanceData), 1e-9);
	}

	@Test
	public void datetimesParseInEveryServerFormat() throws Exception {
		DateUtility.init();
		long expected = 1425204000000L; // 2015-03-01T10:00:00Z
		assertEquals(expected, DateUtility.parseDatetimeString("2015-03-01T10:00:00Z").getTime());
		// 19:00 at +0900 is the same instant as 10:00Z.
		assertEquals(expected, DateUtility.parseDatetimeString("2015-03-01T19:00:00+0900").getTime());
		// The ".250" fraction adds 250 ms.
		assertEquals(expected + 250, DateUtility.parseDatetimeString("2015-03-01T10:00:00.250Z").getTime());
		assertEquals(expected + 250, DateUtility.parseDatetimeString("2015-03-01T19:00:00.250+0900").getTime());
		try {
			// Unparseable text throws ParseException instead of returning null.
			DateUtility.parseDatetimeString("yesterday");
			fail();
		} catch (java.text.ParseException expectedFailure) {
		}
	}

	@Test
	public void jsonGettersTreatNullAndAbsentAlikeOnlyWhenOptional() throws Exception {
		DateUtility.init();
		JSONObject json = new JSONObject("{\"n\":null,\"s\":\"5\",\"d\":\"\",\"t\":\"2015-03-01T10:00:00Z\"}");
		// An explicit JSON null with required=false gives the default, just as an absent key does.
		assertEquals(7, JSONUtil.getInt(json, "n", false, 7));
		assertEquals(7, JSONUtil.getInt(json, "missing", false, 7));
		// The string "5" is coerced to an int even when the key is required.
		assertEquals(5, JSONUtil.getInt(json, "s", true, 0));
		Date fallback = new Date(1);
		// An empty date string with required=false falls back to the default.
		assertEquals(fallback, JSONUtil.getDateTime(json, "d", false, fallback));
		assertEquals(1425204000000L, JSONUtil.getDateTime(json, "t", true, null).getTime());
		assertNull(JSONUtil.getJSONObject(null, "x", false));
		try {
			JSONUtil.getString(json, "missing", true, null);
			fail();
		} catch (JSONException expected) {
		}
		try {
			// A null object with required=true throws instead of giving the default.
			JSONUtil.getBoolean(null, "x", true, false);
			fail();
		} catch (JSONException expected) {
		}
	}
}
