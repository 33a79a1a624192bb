/*
 * Forwards error messages to a LemonadeActivity, either on top of a given view or at the bottom of
 * the screen, and does nothing when the activity is null. showError maps a Volley error type to a
 * message resource and then chooses where to place it.
 */
package de.melsanix.android.fragment;

import android.view.View;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import de.melsanix.android.R;
import de.melsanix.android.activity.LemonadeActivity;

/**
 * Shows network errors through a LemonadeActivity.
 */

public class NetworkErrorWrapper {

	/**
	 * May be null; every method checks it before forwarding.
	 */
	LemonadeActivity activity;

	public NetworkErrorWrapper(LemonadeActivity activity) {

		this.activity = activity;
	}

	public void showErrorOnViewTop(View v, int errorStringId, int duration) {
		if (activity != null) {
			activity.showErrorOnViewTop(v, errorStringId, duration);
		}
	}

	public void showErrorOnViewTop(View v, String errorString, int duration) {
		if (activity != null) {
			activity.showErrorOnViewTop(v, errorString, duration);
		}
	}

	public void showErrorOnBottom(int errorStringId, int duration) {
		if (activity != null) {
			activity.showErrorOnBottom(errorStringId, duration);
		}
	}

	public void showErrorOnBottom(String errorString, int duration) {
		if (activity != null) {
			activity.showErrorOnBottom(errorString, duration);
		}
	}

	/**
	 * NoConnectionError picks the no-connection text, TimeoutError the timeout text, and any other
	 * error the default text. A topViewId of -1 means no top view; an id whose view is not found
	 * also falls back to the bottom.
	 */
	public void showError(VolleyError error, int topViewId, int duration) {

		if (activity != null) {
			int errorStringId = R.string.error_display_default;
			if (error instanceof NoConnectionError) {
				errorStringId = R.string.error_display_no_connection;
			} else if (error instanceof TimeoutError) {
				errorStringId = R.string.error_display_timeout;
			}

			// find top view if one was set
			View topView = null;
			if (topViewId != -1) {
				topView = activity.findViewById(topViewId);
			}

			// show text on top or bottom
			if (topView != null) {
				showErrorOnViewTop(topView, errorStringId, duration);
			} else {
				showErrorOnBottom(errorStringId, duration);
			}

		}
	}



}
