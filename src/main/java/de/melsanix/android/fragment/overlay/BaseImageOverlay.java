/*
 * Shows a track's distance, unit, sport icon and duration in the on-screen layout, and copies them
 * into an off-screen layout when the overlay is drawn into a picture. onCreateView looks up the
 * views. updateViewTrackData fills them on each track update. updateOverlayView then reads those
 * on-screen views, so a drawn picture shows whatever the screen last displayed, including the base
 * image's current scale.
 */
package de.melsanix.android.fragment.overlay;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.Setting;
import de.melsanix.android.data.database.model.SportsType;
import de.melsanix.android.data.database.model.Track;
import de.melsanix.android.mytracks.stats.TripStatistics;
import de.melsanix.android.mytracks.util.StringUtils;
import de.melsanix.android.util.StringUtility;
import de.melsanix.android.view.overlay.LemonadeImageViewTouch;

/**
 * This class represents the base overlay for all other overlay types to inherit.
 * 
 *
 */
public class BaseImageOverlay extends AbstractImageOverlayFragment{
	protected TextView distanceTextView;
	protected ImageView categoryImageView;
	protected TextView distanceMeasurementTextView;
	protected TextView durationTextView;
	protected LemonadeImageViewTouch baseImageView;
	
	/**
	 * Stores the layout id under the key the base class reads in onCreate. Any layout works; views
	 * it lacks stay null and are skipped later.
	 */
	public static BaseImageOverlay newInstance(int resId) {
		BaseImageOverlay f = new BaseImageOverlay();
		Bundle args = new Bundle();
	    args.putInt("resid", resId);
	    f.setArguments(args);
	    
		return f;
	}
	
	
	
	@Override
	public String getTitle() {
		// This overlay has no title, so callers receive null.
		return null;
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = super.onCreateView(inflater, container, savedInstanceState);
		
		// findViewById returns null when the layout has no such id; every method that uses these
		// fields checks for null first.
		distanceTextView = (TextView)v.findViewById(R.id.distance_textview);
		categoryImageView = (ImageView) v.findViewById(R.id.category_imageview);
		distanceMeasurementTextView = (TextView) v.findViewById(R.id.distance_measurement_textview);
		durationTextView = (TextView) v.findViewById(R.id.duration_textview);
		baseImageView = (LemonadeImageViewTouch) v.findViewById(R.id.base_image);
		return v;
	}

	
	@Override
	protected void updateViewTrackData(Track track) {
		if (track != null) {
        	// Duration is measured from the start time to now while the track records, so it grows
        	// with every update, and to the stop time once the track is finished.
        	TripStatistics tripStatistics = track.getTripStatistics();
        	// update distance
        	updateDistanceText(tripStatistics.getTotalDistance());
        	
        	// update category
        	updateCategoryImage(track.sportsType);
        	
        	// update duration
        	updateDurationText((track.stopTime != null ? track.stopTime.getTime() : System.currentTimeMillis()) - tripStatistics.getStartTime());
        }
	}
	
	/**
	 * Takes a span in milliseconds, computed by updateViewTrackData as the end or current time
	 * minus the start time.
	 */
	protected void updateDurationText(long duration) {
		if (durationTextView != null) {
			durationTextView.setText(StringUtils.formatDateTime(duration, "HH'h' mm'min'", true));
		}
	}
	
	protected void updateDistanceText(double distance) {
		// The metric setting is read on each call, so a changed unit shows at the next update.
		// Element 0 of the result goes to the number view and element 1 to the unit view.
		final boolean isMetric = Setting.getSetting().isMetric();
    	final String[] sDistance = StringUtility.formatDistanceSingleDecimal(getActivity(), distance, isMetric);
    	if (distanceTextView != null) {
    		distanceTextView.setText(sDistance[0]);
    	}
    	
    	if (distanceMeasurementTextView != null) {
    		distanceMeasurementTextView.setText(sDistance[1]);
    	}
		
	}
	
	protected void updateCategoryImage(SportsType sportsType) {
		if (categoryImageView != null) {
    		// Matching ignores case. Only "run" and "bike" set an icon; any other name leaves the
    		// previous drawable unchanged. sportsType must not be null when the view exists.
    		if (sportsType.name.toLowerCase().equals("run")) {
        		categoryImageView.setImageResource(R.drawable.run_white);
        	} else if (sportsType.name.toLowerCase().equals("bike")) {
        		categoryImageView.setImageResource(R.drawable.bike_white);
        	}
    	}
	}
	
	
	@Override
	protected void updateOverlayView(ViewGroup viewGroup, Bitmap bitmap, Matrix matrix){
		// viewGroup is the freshly inflated copy from drawOverlay. Its views are empty until they
		// are filled here from the on-screen fields.
		TextView distance = (TextView)viewGroup.findViewById(R.id.distance_textview);
		ImageView category = (ImageView) viewGroup.findViewById(R.id.category_imageview);
		TextView distanceMeasurement = (TextView) viewGroup.findViewById(R.id.distance_measurement_textview);
		TextView duration = (TextView) viewGroup.findViewById(R.id.duration_textview);
		
		if (distance != null && distanceTextView != null) {
			distance.setText(distanceTextView.getText());	
		}
		
		if (category != null && categoryImageView != null) {
			// The same Drawable object is shared by both views rather than loaded again from its
			// resource.
			category.setImageDrawable(categoryImageView.getDrawable());
		}
		
		if (distanceMeasurement != null && distanceMeasurementTextView != null) {
			distanceMeasurement.setText(distanceMeasurementTextView.getText());
		}
		
		if (duration != null && durationTextView != null) {
			duration.setText(durationTextView.getText());
		}
		
		// baseImageView is on the on-screen layout. Its image scale is reused so the drawn image
		// matches what is displayed.
		LemonadeImageViewTouch baseImageSmall = baseImageView;
		LemonadeImageViewTouch baseImageLarge = (LemonadeImageViewTouch)viewGroup.findViewById(R.id.base_image);
		if (baseImageSmall != null && baseImageLarge != null) {
			// enforce the size of the image to be the size of the bitmap
			baseImageLarge.setDimensionsLemonade(bitmap.getWidth(), bitmap.getHeight());
			baseImageLarge.setFixedScale(true);
			// Both scale arguments take the on-screen view's current getScale().
			baseImageLarge.setImageBitmap(bitmap, matrix, baseImageSmall.getScale(), baseImageSmall.getScale());
		}
		
		
	}
}
