package de.melsanix.android.logic;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.CloudNotification;
import de.melsanix.android.data.database.model.User;
import de.melsanix.android.mytracks.util.PreferencesUtils;

import java.io.UnsupportedEncodingException;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a push message carrying JSON under the "default" extra into a system notification for the
 * signed-in user. Messages without that key are ignored.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
	private final static String TAG = GcmBroadcastReceiver.class.getSimpleName();
	private final static int CLOUDNOTIFICATION_ID_DEFAULT = 1000;
	private static Object lock = new Object();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "GcmBroadcastReceiver.onReceive");

		Bundle bundle = intent.getExtras();

		Set<String> keys = bundle.keySet();

		if (keys != null && keys.contains("default")) {

			CloudNotification cloudNotification;
			// If parsing fails, the message is dropped. Because no CloudNotification was built,
			// nothing is saved.
			try {
				String jsonString = intent.getStringExtra("default");
				if (jsonString == null) { 
					return;
				}
				
				JSONObject jsonObject = new JSONObject(jsonString);
				
				cloudNotification = new CloudNotification(jsonObject);
			} catch (JSONException e) {
				Log.d(TAG, e.getMessage());
				return;
			} catch (UnsupportedEncodingException e) {
				Log.d(TAG, e.getMessage());
				return;
			}


			// The finally block saves the notification on every path after parsing. That includes
			// when it is rejected as foreign or not unique, and when the model skips it.
			try {
				// todo: get via resource
				String title = "Lemonade";

				// send notification only if it is valid and unique
				if(!isValidRecipient(cloudNotification) || !isUniqueNotification(cloudNotification)) {
					return;
				}
				
				// create JSONArray and add information
				JSONArray msgArr = new JSONArray();
				msgArr.put("redirect_cloud");
				msgArr.put("next=" + cloudNotification.url);
				
				// The model gets the received intent before it is wrapped, and it may veto the
				// notification by returning false.
				if(!cloudNotification.prepareToNextTransition(context, intent)) {
					return; // skip this notification
				}
				
				// set the URL to be loaded
			    intent.setData(Uri.parse(Uri.decode(cloudNotification.url)));

			    // Set Intent by setting it as the content of a PendingIntent
			    PendingIntent pending = PendingIntent.getActivity(context, 0 , intent, 0);
				
				// Initialize Notification Compat Builder
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
				
				// Build Notification
				builder.setDefaults(NotificationCompat.DEFAULT_ALL);
				builder.setAutoCancel(true);
				builder.setContentTitle(title);
				builder.setContentText(cloudNotification.message);
				builder.setSmallIcon(R.drawable.app_icon);
				builder.setContentIntent(pending);
				
				// let model specify additional properties
				cloudNotification.setupNotificationBuilder(builder, intent);
				
				// Get an instance of NotificationManager
				NotificationManagerCompat manager = NotificationManagerCompat.from(context);
				
				// each notification gets a new id from the stored counter
				int id;
				// The static lock keeps two receives in this process from reading the same
				// counter. With the default of 1000, the first id is 1001. Distinct ids keep older
				// notifications from being replaced.
				synchronized (lock) {
					id = PreferencesUtils.getInt(context, R.string.cloudnotification_id_key, CLOUDNOTIFICATION_ID_DEFAULT) + 1;
					// incremening ID and storing in shared preferences
					PreferencesUtils.setInt(context, R.string.cloudnotification_id_key, id);
				}
				
				// Send unique Notification
				manager.notify(id, builder.build());

				// Set Result code to ok.	
				setResultCode(Activity.RESULT_OK);
				
			} finally {
				// save the notification and write it to db
				cloudNotification.save();
			}
		}
	}

	// Logic
	private boolean isValidRecipient(CloudNotification notification) {
		// A notification counts as valid only when a user is signed in and its userId matches that
		// user.
		boolean valid = false;
		
		User me = User.getMe();
		if (me != null && me.userId == notification.userId) {
			valid = true;
		}
		
		return valid;
	}
	
	private boolean isUniqueNotification(CloudNotification cloudNotification) {
		return CloudNotification.isUnique(cloudNotification);
	}


}
