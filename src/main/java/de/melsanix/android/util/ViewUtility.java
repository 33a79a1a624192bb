/*
 * Provides TextView helpers: one reports whether the last laid-out line was cut off with an
 * ellipsis, the other applies one of a fixed set of bundled asset fonts picked by a resource id.
 */
package de.melsanix.android.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.Layout;
import android.widget.TextView;

import de.melsanix.android.R;

/**
 * Utility class to assist Android View objects
 * 
 */
public class ViewUtility {

	/**
	 * Check if the view has an ellipsis
	 * @param view
	 * @return true if the text was elipsized
	 */
	public static boolean hasEllipsis(TextView view) {
	  // The layout is null until the view has been measured, so the check reports false before
	  // then.
	  Layout layout = view.getLayout();
	  if (layout != null) {
	    int lines = layout.getLineCount();
	    // Only the last line is examined, and lines > 0 keeps the index lines - 1 from being -1.
	    if (lines > 0 && layout.getEllipsisCount(lines - 1) > 0) {
	      return true;
	    }
	  }
	  return false;
	}
	
	public static void setFont(TextView textView, int viewId) {
		AssetManager assetManager = textView.getContext().getAssets();
		String fontFile = null;
		// Ids not listed here return without changing the view's typeface.
		switch (viewId) {
			case R.id.gotham_condensed_light:
				fontFile = "fonts/GothamCondensedLight.ttf";
				break;
			case R.id.gotham_thin:
				fontFile = "fonts/GothamThin.ttf";
				break;
			case R.id.gotham_thin_mono:
				fontFile = "fonts/GothamThinMono.ttf";
				break;
			case R.id.strat_no2_bold:
				fontFile = "fonts/StratNo2Bold.ttf";
				break;
			case R.id.strat_no2_light:
				fontFile = "fonts/StratNo2Light.ttf";
				break;
			case R.id.strat_no2_medium:
				fontFile = "fonts/StratNo2Medium.ttf";
				break;
			case R.id.strat_no2_regular:
				fontFile = "fonts/StratNo2Regular.ttf";
				break;
			case R.id.strat_no2_thin:
				fontFile = "fonts/StratNo2Thin.ttf";
				break;
			default:
				return;
		}
        // A new Typeface is loaded from assets on every call; nothing is cached.
        Typeface font = Typeface.createFromAsset(assetManager, fontFile);
        textView.setTypeface(font);
        textView.invalidate();
	}
}
