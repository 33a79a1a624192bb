/*
 * A plain stand-in for Google Cloud Messaging's GoogleCloudMessaging: register returns a registration
 * id made on the device (the same one for the whole process). Nothing is sent to Google; push
 * messages reach the app's GcmBroadcastReceiver only as broadcast intents sent to it.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance;

	private String registrationId;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	public synchronized String register(String... senderIds) throws IOException {
		if (registrationId == null) {
			registrationId = "gcm-" + senderIds[0] + "-" + UUID.randomUUID().toString().replace("-", "");
		}
		return registrationId;
	}
}
