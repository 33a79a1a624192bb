/*
 * Two static checks: whether an activity is destroyed, answered by the platform adapter that
 * ApiAdapterFactory returns, and whether the device reports a camera.
 */
package de.melsanix.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import de.melsanix.android.util.apiadapter.ApiAdapterFactory;

/**
 * Checks that differ between platform versions or devices.
 */
public class CompatibleUtility {

	public static boolean isActivityDestroyed(Activity activity) {
		return ApiAdapterFactory.getApiAdapter().isDestroyed(activity);
	}

	public static boolean checkCameraHardware(Context context) {
		// FEATURE_CAMERA means a camera facing away from the screen, so a device with only a front
		// camera answers false.
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
}
