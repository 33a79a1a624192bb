package de.melsanix.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class DensityIndependentPixelUtility {
	/**
	 * This method converts dp unit equivalent to pixels, depending on device
	 * density.
	 * 
	 * @param context to get resources and device specific display metrics
	 * @param dp A value in dp (density independent pixels) unit. Which we need to convert
	 * into pixels
	 * @return A float value to represent px equivalent to dp depending on device density
	 */
	public static float convertToPixel(Context context, int dp) {
		// The result is not rounded; callers needing whole pixels must round it themselves.
		float pixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
		
		return pixel;
	}

	/**
	 * This method converts device specific pixels to density independent pixels.
	 * 
	 * @param px A value in px (pixels) unit. Which we need to convert into dp
	 * @param context Context to get resources and device specific display metrics
	 * @return An int value, rounded up, to represent dp equivalent to px value
	 */
	public static int convertToDp(Context context, float px) {
		// Rounds up, e.g. 3 px at density 2.0 gives 2 dp.
		float density = context.getResources().getDisplayMetrics().density;
		
		return (int) Math.ceil(px / density);
	}

	// Get the display metrics from the context's resources
	private static DisplayMetrics getDisplayMetrics(Context context) {
		Resources r = context.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();

		return metrics;
	}

	public static int getScreenWidthDp(Context context) {
		DisplayMetrics metrics = getDisplayMetrics(context);
		float density = metrics.density;

		// Adding 0.5 before the cast rounds to nearest, e.g. 1080 px at density 2.625 gives 411
		// dp.
		int width = (int) ((metrics.widthPixels / density) + 0.5);
		
		return width;
	}

	public static int getScreenHeightDp(Context context) {
		DisplayMetrics metrics = getDisplayMetrics(context);
		float density = metrics.density;

		int height = (int) ((metrics.heightPixels / density) + 0.5);
		
		return height;
	}
}
