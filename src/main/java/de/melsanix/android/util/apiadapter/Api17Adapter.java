/*
 * Extends the API 16 adapter without changing any behavior; it only adds its own log tag.
 */
package de.melsanix.android.util.apiadapter;

import android.annotation.TargetApi;

@TargetApi(17)
public class Api17Adapter extends Api16Adapter {
	private static final String TAG = Api17Adapter.class.getSimpleName();
}
