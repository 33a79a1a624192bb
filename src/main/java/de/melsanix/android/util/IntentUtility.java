/*
 * Launches TrackerActivity in a new task and builds URL strings. The start methods store the
 * sports type, and a positive event id, in preferences before launching. resumeTracker launches
 * without writing anything.
 */
package de.melsanix.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import de.melsanix.android.LemonadeApplication;
import de.melsanix.android.R;
import de.melsanix.android.activity.TrackerActivity;
import de.melsanix.android.data.database.model.SportsType;
import de.melsanix.android.mytracks.util.PreferencesUtils;

public class IntentUtility {
	public static final String TAG = IntentUtility.class.getSimpleName();

	
	public static void startTracker(Context context, SportsType sportsType) {
		// -1 is not positive, so no event id is written.
		startEventTracker(context,sportsType,-1	);
	}	
	
	
	public static void startEventTracker(Context context, SportsType sportsType, int event_id) {
		Intent trackerIntent = new Intent(context, TrackerActivity.class);
		trackerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// sportsTypeIdをプリファレンスに保存
		PreferencesUtils.setInt(context, R.string.tracker_key_sports_type, sportsType.sportsTypeId);
		// A value of 0 or less leaves any event id from an earlier call in place.
		if( event_id > 0){
			PreferencesUtils.setInt( context, R.string.event_key_event_id, event_id);
		}
		context.startActivity(trackerIntent);

	}
	
	public static void resumeTracker(Context context) {
		Intent trackerIntent = new Intent(context, TrackerActivity.class);
		trackerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(trackerIntent);
	}
	
	public static String getGooglePlayUrl() {
		String appPackageName = LemonadeApplication.getAppContext().getPackageName();
		String playStoreUrl = "http://play.google.com/store/apps/details?id=" + appPackageName;
		String encodedUrl = Uri.parse(playStoreUrl).toString();
		return encodedUrl;
	}
	
	public static Object getAppStoreUrl() {
		String endPoint = "http://";
		return endPoint;
	}
	
	public static String getIntentString(String uriString,Bundle intentData){
		String result = uriString;
		if( intentData != null){
			String mark = "?";
			for(String key : intentData.keySet() ){
				// Keys and values are percent-encoded, the first pair after ? and later ones after
				// &. The base "base" with {a=1, b=c d} gives base?a=1&b=c%20d, in keySet order. A
				// null value is written as null, and a null or empty bundle leaves uriString
				// unchanged.
				result += mark + Uri.encode(key) + "=" + Uri.encode(String.valueOf(intentData.get(key)));  
				if(mark.equals("?")){
					mark = "&"	;					
				}
			}
		}
		Log.d(TAG, "uriString:" + result);
		return result;
	}
	
}
