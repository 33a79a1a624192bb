/*
 * Parses and formats dates through shared static SimpleDateFormat instances, tests dates against
 * the current day in the default time zone, and turns spans between two dates into text or
 * numbers. init() switches the literal-Z ISO formatters and the three duration formatters to UTC;
 * the constructor sets that zone on iso8601 alone. Until init() runs those formatters use the
 * default zone, so it should be called before parsing "Z" strings or formatting durations.
 * Relative texts such as "Today," come from fixed English patterns.
 */
package de.melsanix.android.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtility {
	private static final String TAG = DateUtility.class.getSimpleName();

	public static int BASE_YEAR = 1900;
	
	/**
	 * An unquoted Z writes and reads a numeric offset such as +0900, so this pattern formats in
	 * the default zone with its offset and parses strings carrying any offset.
	 */
	private static SimpleDateFormat iso8601WithOffset = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	private static SimpleDateFormat iso8601WithOffsetMilli = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	private static SimpleDateFormat iso8601Date = new SimpleDateFormat("yyyy-MM-dd");
	private static SimpleDateFormat formatHHmm = new SimpleDateFormat("HH:mm");
	private static SimpleDateFormat formatHHmmss = new SimpleDateFormat("HH:mm:ss");
	private static SimpleDateFormat formatMMdd = new SimpleDateFormat("MM-dd");
	/**
	 * The quoted IMG and the underscores, which are not pattern letters, are copied as-is, giving
	 * text of the form IMG_yyyyMMdd_HHmmss.
	 */
	private static SimpleDateFormat pictureDatetimeString = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
	private static SimpleDateFormat localFomat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	private static SimpleDateFormat exifFormatDateTime = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
	private static SimpleDateFormat postedyyyyMMddTitle = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	/**
	 * The literal words are English and do not change with locale, e.g. "Today, 14:05".
	 */
	private static SimpleDateFormat postedTodayTitle = new SimpleDateFormat("'Today,' HH:mm");
	private static SimpleDateFormat postedYesterdayTitle = new SimpleDateFormat("'Yesterday,' HH:mm");
	private static SimpleDateFormat postedMMddTitle = new SimpleDateFormat("MM/dd HH:mm");
	/**
	 * The quoted 'Z' is only a literal letter, not a zone: a trailing Z is read as UTC only once
	 * init() or the constructor has set UTC here; before that the time is read in the default
	 * zone.
	 */
	private static SimpleDateFormat iso8601 = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss'Z'");
	private static SimpleDateFormat iso8601_milli = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	/**
	 * These three print a span of milliseconds held in a Date as clock fields, which reads as the
	 * span only once init() sets UTC: 3,725,000 ms prints as 01:02:05. HH wraps at 24 hours, so
	 * 90,000,000 ms (25 hours) prints as 01:00:00.
	 */
	private static SimpleDateFormat formatHHUTC = new SimpleDateFormat("HH");
	private static SimpleDateFormat formatmmssUTC = new SimpleDateFormat("mm:ss");
	private static SimpleDateFormat formatHHmmssUTC = new SimpleDateFormat(
			"HH:mm:ss");

	public DateUtility() {
		iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Sets UTC on the five formatters that need it; setting the same zone again changes nothing,
	 * so repeated calls are harmless.
	 */
	public static void init() {
		iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
		iso8601_milli.setTimeZone(TimeZone.getTimeZone("UTC"));
		formatHHUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		formatmmssUTC.setTimeZone(TimeZone.getTimeZone("UTC")); 
		formatHHmmssUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Tries the literal-Z millisecond form first, then the numeric-offset millisecond form; if
	 * both fail, the second ParseException reaches the caller.
	 */
	private static Date parseDatetimeStringMilli(String dateString)
			throws ParseException {
		Date date;

		try {
			date = iso8601_milli.parse(dateString);
		} catch (ParseException e) {
			Log.d(TAG, "Failed to parse using iso8601_milli");
			date = iso8601WithOffsetMilli.parse(dateString);
		}

		return date;
	}

	/**
	 * Tries four patterns in turn: literal Z, numeric offset, then the two millisecond forms
	 * through parseDatetimeStringMilli. For "...T10:00:00.123Z" the first two stop at the dot and
	 * throw, so the millisecond literal-Z form parses it. Only the exception from the last attempt
	 * propagates, and since parse may stop before the end of the text, characters after a full
	 * match are ignored.
	 */
	public static Date parseDatetimeString(String dateString)
			throws ParseException {
		Date date;

		try {
			date = iso8601.parse(dateString);
		} catch (ParseException e) {
			try {
				Log.d(TAG, "Failed to parse using iso8601");
				date = iso8601WithOffset.parse(dateString);
			} catch (ParseException e1) {
				Log.d(TAG, "Failed to parse using iso8601WithOffset");
				date = parseDatetimeStringMilli(dateString);
			}
		}

		return date;
	}

	public static Date parseDateString(String dateString) throws ParseException {
		return iso8601Date.parse(dateString);
	}

	/**
	 * Writes the parsed hour and minute into the given Date in place and returns that same object;
	 * its seconds and milliseconds stay, so 08:15:30 with "21:40" becomes 21:40:30.
	 */
	public static Date parseTimeString(Date date, String timeString)
			throws ParseException {
		
		Date d = formatHHmm.parse(timeString);
		
		date.setHours(d.getHours());
		date.setMinutes(d.getMinutes());

		return date;
	}

	public static Date parseDateString(Date date, String dateString)
			throws ParseException {
		Date d = iso8601Date.parse(dateString);
		
		date.setYear(d.getYear());
		date.setMonth(d.getMonth());
		date.setDate(d.getDate());
		
		return date;
	}
	
	public static Date parseExifDateTimeString(String strDateTime) throws ParseException{
		Date d = exifFormatDateTime.parse(strDateTime);
		return d;
	}

	public static String getTodayString() {
		SimpleDateFormat sdf = new SimpleDateFormat();

		return sdf.format(new Date());
	}

	/**
	 * Uses the current time in the default zone, so two calls within the same second return the
	 * same string.
	 */
	public static String getPictureDatetimeString() {
		Date d = new Date();
		
		return pictureDatetimeString.format(d);
	}

	public static String getExifDatetimeString() {
		return exifFormatDateTime.format(new Date());
	}
	
	public static String getIso8601DateString(Date d) {
		return iso8601Date.format(d);
	}
	
	public static String getIso8601DateString(long epoc) {
		return getIso8601DateString(new Date(epoc));
	}

	public static String getIso8601DateTimeString(Date d) {
		return iso8601WithOffset.format(d);
	}

	public static String getLocalString(Date d) {
		return localFomat.format(d);
	}
	
	public static boolean isToday(Date date){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		
		Calendar today = Calendar.getInstance();
		
		return (today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
		        today.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR));
	}
	
	/**
	 * Calendar.add rolls the year back when today is the first day of a year, so the year check
	 * still matches the last day of the previous year.
	 */
	public static boolean isYesterday(Date date){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		
		return (yesterday.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
		        yesterday.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR));
	}
	
	public static boolean isThisYear(Date date){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		
		Calendar today = Calendar.getInstance();
		
		return (today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR));
	}
	
	public static boolean isPast(Date date){
		Date now = new Date();
		return date.before(now);
	}
	
	public static boolean isBetweenDateRange(Date start, Date end, boolean inclusive){
		Date now = new Date();
		if(inclusive){
			return ((now.after(start) || isEqual(now, start)) && 
					(now.before(end) || isEqual(now, end)));
		}
		else{
			return now.after(start) && now.before(end);
		}
	}

	/**
	 * Uses the raw offset, which leaves out daylight saving: a zone 9 hours ahead gives 32,400,000
	 * ms and so 540; zones behind UTC give negative values.
	 */
	public static int getMinutesTimeZoneOffset() {
		TimeZone tz = TimeZone.getDefault();
		int millisecondsOffset = tz.getRawOffset();
		
		
		int timedelta = (millisecondsOffset/1000)/60;
		
		return timedelta;
	}

	/**
	 * Adds the raw offset, without daylight saving, to the instant, so the returned Date read in
	 * UTC shows local wall-clock time: with a 540-minute offset, 00:00 UTC comes back reading
	 * 09:00 in UTC.
	 */
	public static Date convertToLocalTime(Date utc){
		TimeZone tz = TimeZone.getDefault();
		
		int localeOffset = tz.getRawOffset();
		
		return new Date(utc.getTime() + localeOffset);
	}

	public static String getHHmmTime(Date date) {
		// HH converts hour in 24 hours format (0-23)
		return formatHHmm.format(date);
	}

	public static String getHHmmTime(long epoc) {
		// HH converts hour in 24 hours format (0-23)
		return formatHHmm.format(new Date(epoc));
	}
	
	public static String getHHmmssTime(long epoc) {
		return formatHHmmss.format(new Date(epoc));
	}
	
	/**
	 * Drops the hour part when it is zero: 125,000 ms gives "02:05" and 3,725,000 ms gives
	 * "01:02:05".
	 */
	public static String getHHmmssTimeUTC(long epoc) {
		Date date = new Date(epoc);
		
		String time;
		if (formatHHUTC.format(date).equals("00")) {
			time = formatmmssUTC.format(date);
		} else {
			time = formatHHmmssUTC.format(date);
		}

		return time;
	}

	/**
	 * Returns end minus start as a Date holding that many milliseconds, negative if end is
	 * earlier; if either is null it returns the current time, not zero.
	 */
	public static Date getDateDiff(Date start, Date end) {
		if (start != null && end != null) {
			return new Date(end.getTime() - start.getTime());
		} else {
			return new Date();
		}
	}

	/**
	 * Checks null itself and returns "0", so the current-time Date that getDateDiff gives for null
	 * input is never formatted; otherwise formats like getHHmmssTimeUTC.
	 */
	public static String getHHmmssDuration(Date start, Date end) {
		String duration;
		Date date = getDateDiff(start, end);

		if (start == null || end == null) {
			duration = "0";
		} else {
			if (formatHHUTC.format(date).equals("00")) {
				duration = formatmmssUTC.format(date);
			} else {
				duration = formatHHmmssUTC.format(date);
			}
		}
		return duration;
	}
	
	public static String getYyyyMMddHHmm(long time){
		return postedyyyyMMddTitle.format(new Date(time));
	}

	public static String getYyyyMMddHHmm(Date date){
		return postedyyyyMMddTitle.format(date);
	}

	public static String getTodayHHmm(Date date){
		return postedTodayTitle.format(date);
	}

	public static String getYesterdayHHmm(Date date){
		return postedYesterdayTitle.format(date);
	}
	
	public static String getMMddHHmm(Date date){
		return postedMMddTitle.format(date);
	}

	public static String getDateDuration(Date start, Date end) {
		return getDateDuration(start, end, formatMMdd);
	}
	
	public static String getFullDateDuration(Date start, Date end){
		return getDateDuration(start, end, iso8601Date);
	}

	/**
	 * Returns the start text alone when both dates fall on the same local day, otherwise "start ~
	 * end", and "" if either is null. Day starts are compared, not the texts, so with the MM-dd
	 * pattern the same month and day in different years still gives a range.
	 */
	private static String getDateDuration(Date start, Date end, SimpleDateFormat format) {
		String duration = "";

		if (start != null && end != null) {
			/* Much simpler to do the formatting before comparison */
			duration = format.format(start);
			String endText = format.format(end);
			
			Date beginningOfDayStart = getBeginningOfDay(start);
			Date beginningOfDayEnd = getBeginningOfDay(end);
			
			if (!isEqual(beginningOfDayStart, beginningOfDayEnd)) {
				duration = duration + " ~ " + endText;
			}
		}

		return duration;
	}
	
	public static long getBeginingOfToday(){
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		Date d = c.getTime();

		return d.getTime();
	}
	
	public static Date getBeginningOfDay(Date date){
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		return c.getTime();
	}
	
	public static Date getBeginningOfNextDay(Date date){
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DATE, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		return c.getTime();
	}
	
	public static Date getEndOfDay(Date date){
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 999);

		return c.getTime();
	}
	
	/**
	 * Measures from today's local midnight, not from now, and integer division truncates toward
	 * zero: any time tomorrow gives 1, but noon yesterday is -43,200,000 ms and also gives 0.
	 */
	public static long getDaysBetween(Date date) {
		long today = getBeginingOfToday();
		
		Log.d(TAG, "today = " + today);

		Log.d(TAG, "date = " + date.getTime());

		return (date.getTime() - today)  / (1000 * 60 * 60 * 24);
	}
	
	/**
	 * Counts from the date to now, so past dates give positive values, the opposite sign to
	 * getDaysBetween; the remainder is dropped, so 119 seconds gives 1.
	 */
	public static long getMinutesBetween(Date date) {
		long now = System.currentTimeMillis();
		
		Log.d(TAG, "now = " + now);
		Log.d(TAG, "date = " + date.getTime());

		return (now - date.getTime()) / (1000 * 60);
	}
	
	public static long getSecondsBetween(Date date) {
		long now = System.currentTimeMillis();
		
		Log.d(TAG, "now = " + now);
		Log.d(TAG, "date = " + date.getTime());

		return (now - date.getTime()) / (1000);
	}
	
	public static long getMillisecondsBetween(Date start, Date end) {
		Calendar firstDate = Calendar.getInstance();
		Calendar secondDate = Calendar.getInstance();

		firstDate.setTime(start);
		secondDate.setTime(end);

		long  firstMill = firstDate.getTimeInMillis();
		long secondMill = secondDate.getTimeInMillis();

		long diff = secondMill - firstMill;
		
		return diff;
	}
	
	public static long getUnixTime(Date date){
		return date.getTime() / 1000;
	}
	
	public static boolean isEqual(Date date1, Date date2){
		return (date1.compareTo(date2) == 0);
	}
	
	/**
	 * unit is a Calendar field constant such as Calendar.HOUR and value may be negative:
	 * (Calendar.HOUR, -2) gives two hours before now.
	 */
	public static Date getDateOffset(int unit, int value){
		Date date = new Date(System.currentTimeMillis());
		
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		
		c.add(unit, value);
		
		date.setTime(c.getTime().getTime());
		
		return date;
	}
	
	/**
	 * The order of checks matters: on the first day of a year the previous day fails isThisYear
	 * but is already caught by isYesterday, so it still shows as "Yesterday,".
	 */
	public static String getRelativePostedDateTime(Date date) {
		String postedTime = "";
		
		if (DateUtility.isToday(date)) {
			postedTime = DateUtility.getTodayHHmm(date);
		} else if (DateUtility.isYesterday(date)) {
			postedTime = DateUtility.getYesterdayHHmm(date);
		} else if (DateUtility.isThisYear(date)) {
			postedTime = DateUtility.getMMddHHmm(date);
		} else {
			postedTime = DateUtility.getYyyyMMddHHmm(date);
		}

		return postedTime;
	}
}
