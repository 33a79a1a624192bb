/*
 * Adds the track's start date to the base overlay. Each track update runs the base update first
 * and then formats the start time into the date view. Drawing copies that text into the off-screen
 * layout after the base class has copied its own fields.
 */
package de.melsanix.android.fragment.overlay;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.Track;
import de.melsanix.android.mytracks.stats.TripStatistics;
import de.melsanix.android.mytracks.util.StringUtils;

import java.util.Locale;

/**
 * This class represents an overly which includes the trip stats on the overlay
 *
 */
public class ImageOverlayType1 extends BaseImageOverlay {
	protected TextView startTextView;

	public static ImageOverlayType1 newInstance(int resId) {
		ImageOverlayType1 f = new ImageOverlayType1();
		Bundle args = new Bundle();
	    args.putInt("resid", resId);
	    f.setArguments(args);
	    
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = super.onCreateView(inflater, container, savedInstanceState);
		
		// This stays null when the layout has no start_textview, and the update and copy steps
		// then skip the date.
		startTextView = (TextView)v.findViewById(R.id.start_textview);
		return v;
	}

	@Override
	protected void updateViewTrackData(Track track) {
		// The base fields update first. The base class also ignores a null track, so both checks
		// give the same result.
		super.updateViewTrackData(track);
		
		if (track != null) {
			TripStatistics tripStatistics = track.getTripStatistics();
			
			// update start time
			
			updateStartText(tripStatistics.getStartTime());
		}
	}
	
	protected void updateStartText(long startTime) {
		if (startTextView != null) {
			// The start time is a millisecond timestamp from TripStatistics. The month name is
			// formatted with Locale.US rather than the device locale.
			startTextView.setText(StringUtils.formatDateTime(startTime, "d MMM yyyy", Locale.US, false));
		}
	}

	@Override
	protected void updateOverlayView(ViewGroup viewGroup, Bitmap bitmap,
			Matrix matrix) {
		super.updateOverlayView(viewGroup, bitmap, matrix);
		TextView start = (TextView)viewGroup.findViewById(R.id.start_textview);
		
		// This runs after super, so the date is added on top of the distance, duration and image
		// the base class has already copied.
		if (start != null && startTextView != null) {
			start.setText(startTextView.getText());
		}
		
	}
}
