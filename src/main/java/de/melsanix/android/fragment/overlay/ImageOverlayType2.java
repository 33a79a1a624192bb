/*
 * Adds a place name for the latest track point, found by reverse geocoding in a background
 * AsyncTask. A track update can start a lookup. onPostExecute shows the locality or hides the
 * view, and onPause cancels a pending lookup. Drawing copies both the text and the visibility into
 * the off-screen layout, so the picture matches the screen.
 */
package de.melsanix.android.fragment.overlay;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.melsanix.android.R;
import de.melsanix.android.data.TrackDataUpdater;
import de.melsanix.android.data.database.model.Track;
import de.melsanix.android.data.database.model.TrackPoint;
import de.melsanix.android.mytracks.util.LocationUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * This class represents an overly which includes the stats and the current location on the overlay
 *
 */
public class ImageOverlayType2 extends BaseImageOverlay {
	protected TextView locationTextView; 
	private Geocoder geocoder;
	/**
	 * Holds the last lookup started. updateViewTrackData checks its status so that only one lookup
	 * runs at a time, and onPause cancels it.
	 */
	private AsyncTask mLoadLocationTask;
	
	public static ImageOverlayType2 newInstance(int resId) {
		ImageOverlayType2 f = new ImageOverlayType2();
		Bundle args = new Bundle();
	    args.putInt("resid", resId);
	    f.setArguments(args);
	    
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = super.onCreateView(inflater, container, savedInstanceState);
		locationTextView = (TextView)v.findViewById(R.id.location_textview);
        // The lookup uses the device's default locale, so place names come in that language. The
        // geocoder must exist before any task runs.
        geocoder = new Geocoder(getActivity(), Locale.getDefault());
		return v;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (mLoadLocationTask != null) {
			// With cancel(true) the worker thread may be interrupted, and AsyncTask skips
			// onPostExecute for a cancelled task.
			mLoadLocationTask.cancel(true);
		}
	}

	@Override
	protected void updateViewTrackData(Track track) {
		super.updateViewTrackData(track);
		
		// Fetch location using the location of the latest point
        TrackDataUpdater trackDataUpdater = TrackDataUpdater.getInstance();
        // The location comes from the updater's latest track, not the track passed in. Every
        // update starts a lookup unless an earlier one has not finished yet.
        Track latestTrack = trackDataUpdater.getLatestTrack();
        if (latestTrack != null) {
        	// A PENDING or RUNNING task makes this update drop its lookup instead of queueing it.
        	// The first update after that task finishes starts a new one.
        	if (mLoadLocationTask != null && mLoadLocationTask.getStatus() != AsyncTask.Status.FINISHED) {
        		return;
        	}
        	// getLastValidTrackPoint may return null; doInBackground then returns null and the
        	// location view is hidden.
        	mLoadLocationTask = new LoadLocationTask().execute(latestTrack.getLastValidTrackPoint());
        }
	}

	private class LoadLocationTask extends AsyncTask<TrackPoint, Void, String> {

		@Override
		protected String doInBackground(TrackPoint... p) {
			// The result is null when no point is given. It is an empty string when the location
			// is invalid, the lookup throws, no address is found or the locality is null.
			// Otherwise it is the locality.
			String latlngText = null;
			if (p != null && p.length >= 1 && p[0] != null) {
				Location loc = p[0].getLocation();
				if (loc != null && LocationUtils.isValidLocation(loc)) {
					try {
						// This geocoder call blocks on a network lookup, which is why it runs in
						// doInBackground. Only the first address is requested.
						List<Address> addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
						if (addresses.size() > 0) {
		                    latlngText = addresses.get(0).getLocality();
		                }
					}
		            catch (IOException e) {
		                Log.d(TAG, e.getMessage());
		            } catch (IllegalArgumentException ie) {
		            	Log.d(TAG, ie.getMessage());
		            }
					
				}
				
				latlngText = (latlngText == null) ? "" : latlngText;
			}
			return latlngText;
		}
		
		@Override
        protected void onPostExecute(String result) {
            // A null or empty result hides the view. INVISIBLE keeps the view's space, so nearby
            // views do not shift.
            if (locationTextView != null && result != null && !result.isEmpty()) {
            	locationTextView.setVisibility(View.VISIBLE);
                locationTextView.setText(result);
            } else if (locationTextView != null) {
            	locationTextView.setVisibility(View.INVISIBLE);
            }
        }
		
	}
	
	
	@Override
	protected void updateOverlayView(ViewGroup viewGroup, Bitmap bitmap,
			Matrix matrix) {
		super.updateOverlayView(viewGroup, bitmap, matrix);
		TextView location = (TextView)viewGroup.findViewById(R.id.location_textview);
		
		if (location != null && locationTextView != null) {
			location.setText(locationTextView.getText());
			// Visibility is copied as well, so a location hidden on screen also stays hidden in
			// the drawn picture.
			location.setVisibility(locationTextView.getVisibility());
		}	
	}

}
