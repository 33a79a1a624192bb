/*
 * Replaces the counter-based view ID generator with the platform's View.generateViewId.
 */
package de.melsanix.android.util.apiadapter;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(19)
public class Api19Adapter extends Api17Adapter {
	@Override
	public int generateViewId() {
		return View.generateViewId();
	}
}
