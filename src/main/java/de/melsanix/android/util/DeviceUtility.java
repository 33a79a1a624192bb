/*
 * Reports whether the context's current configuration is portrait; the private constructor keeps
 * the class from being instantiated.
 */
package de.melsanix.android.util;

import android.content.Context;
import android.content.res.Configuration;

public final class DeviceUtility {

	public static boolean isPortrait(Context applicationContext) {
		return applicationContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	private DeviceUtility() {
	}

}
