/*
 * Sends an analytics event whose category, action and label are the three items of a string-array
 * resource. A null context or a resId of 0 sends nothing. Any other id that doesn't give exactly
 * three strings still sends an event, with all three fields set to INVALID_ plus the id, e.g.
 * INVALID_42.
 */
package de.melsanix.android.util;

import android.content.Context;
import android.content.res.Resources;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public final class GAnalyticsUtility {
	
	private GAnalyticsUtility() {}

	public static void trackEvent(Context context, int resId) {
		trackEvent(context, resId, null);
	}
	
	public static void trackEvent(Context context, int resId, Long value) {
		if (context == null) {
			return;
		}

		if (resId == 0) {
			return;
		}

		EasyTracker easyTracker = EasyTracker.getInstance(context);
		// resIdが持っているデータが不正である場合の対策
		String category = "INVALID_" + resId;
		String action = "INVALID_" + resId;
		String label = "INVALID_" + resId;

		try {
			String[] texts = context.getResources().getStringArray(resId);
			if (texts == null || texts.length != 3) {
				throw new Resources.NotFoundException();
			}

			category = texts[0];
			action = texts[1];
			label = texts[2];
		} catch (Resources.NotFoundException e) {
			// IGNORE : 不正なresIdの場合はInvalidを強制的に指定
		}

		easyTracker.send(MapBuilder.createEvent(category, action, label, value)
				.build());

	}
}
