/*
 * Builds the adapter for the platform's SDK level on the first call and keeps it in a static for
 * every later call.
 */
package de.melsanix.android.util.apiadapter;

import android.os.Build;

/**
 * Gives the adapter for the running platform version, made once.
 */
public class ApiAdapterFactory {

	private static BaseApiAdapter apiAdapter;

	public static BaseApiAdapter getApiAdapter() {
		if (apiAdapter == null) {
			// Checks run from highest level down; SDK 18 gets Api17Adapter.
			if (Build.VERSION.SDK_INT >= 19) {
				apiAdapter = new Api19Adapter();
			} else if (Build.VERSION.SDK_INT >= 17) {
				apiAdapter = new Api17Adapter();
			} else if (Build.VERSION.SDK_INT >= 16) {
				apiAdapter = new Api16Adapter();
			} else {
				apiAdapter = new Api8Adapter();
			}
		}
		return apiAdapter;
	}
}
