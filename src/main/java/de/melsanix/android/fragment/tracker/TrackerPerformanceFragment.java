/*
 * Shows the tracker's performance screen: the map from AbstractMapFragment inside this layout's
 * map container, with a two-page pager below for the splits graph and laps. The host activity must
 * implement ITrackerCommon, which supplies the track, heat-map polylines and track points. Each
 * resume turns off the map's location controls and, unless a load is already set, starts
 * HeatMapAsyncTask, which fetches polylines in the background and then draws them and centers the
 * map on the route. onStop cancels that task so a later resume can start a fresh one.
 */
package de.melsanix.android.fragment.tracker;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;

import de.melsanix.android.R;
import de.melsanix.android.activity.ITrackerCommon;
import de.melsanix.android.data.database.model.Track;
import de.melsanix.android.data.database.model.TrackPoint;
import de.melsanix.android.data.memory.HeatMapPolylineItem;
import de.melsanix.android.fragment.AbstractMapFragment;
import de.melsanix.android.util.CompatibleUtility;
import de.melsanix.android.view.AutosizeLinePageIndicator;

import java.util.List;

public class TrackerPerformanceFragment extends AbstractMapFragment {

	private static final String TAG = TrackerPerformanceFragment.class.getSimpleName();

	/**
	 * Returns one shared static instance, creating it on the first call; the public constructor
	 * still makes separate instances.
	 */
	public static TrackerPerformanceFragment newInstance() {
		if (instance == null) {
			instance = new TrackerPerformanceFragment();
		}
		return instance;
	}
	
	private Track track;

	private PerformanceDataPagerAdapter performanceDataPagerAdapter;
	private AutosizeLinePageIndicator performanceLinePageIndicator;
	private ViewPager performanceGraphViewPager;

	private static TrackerPerformanceFragment instance = null;
	
	private HeatMapAsyncTask heatMapAsyncTask;

	public TrackerPerformanceFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstaceState) {
		super.onCreate(savedInstaceState);
		
		try {
			// The track is read from the activity here and again in onResume; a missing
			// ITrackerCommon is logged and rethrown.
			track = ((ITrackerCommon)getActivity()).getTrack();
		} catch (ClassCastException e) {
			Log.d(TAG, "Program Error. This Fragment is possible to use a Actiivty that implements ITrackerCommon interface.");
			throw e;
		}
		
		// Uses the child fragment manager, so the page fragments are nested inside this one.
		performanceDataPagerAdapter = new PerformanceDataPagerAdapter(getChildFragmentManager());
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The map view built by the base class is moved into this layout's map container.
		View mapView = super.onCreateView(inflater, container, savedInstanceState);

		LinearLayout linearLayout = (LinearLayout)inflater.inflate(R.layout.fragment_tracker_performance, container, false);
		LinearLayout mapContainer = (LinearLayout)linearLayout.findViewById(R.id.map_container);
		mapContainer.addView(mapView);

		return linearLayout;
	}
	
	@Override
	public void onViewCreated(View view, Bundle bundle) {
		super.onViewCreated(view, bundle);

		Log.d(TAG, "bundle = " + bundle);
		
		performanceGraphViewPager = (ViewPager)view.findViewById(R.id.performance_graphview);
		performanceLinePageIndicator = (AutosizeLinePageIndicator)view.findViewById(R.id.tracker_performance_line_page_indicator);
		
		performanceGraphViewPager.setAdapter(performanceDataPagerAdapter);
		performanceLinePageIndicator.setViewPager(performanceGraphViewPager);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		Activity activity = getActivity();
		GoogleMap googleMap = getMap();
		// getMap can return null, in which case the map settings are skipped.
		if (googleMap != null) {
	    	googleMap.setMyLocationEnabled(false);
	    	UiSettings uiSettings = googleMap.getUiSettings();
			uiSettings.setMyLocationButtonEnabled(false);
			uiSettings.setCompassEnabled(false);
			uiSettings.setZoomGesturesEnabled(true);
		} else {
			// nothing to do.
		}
		
		track = ((ITrackerCommon)getActivity()).getTrack();

		// A new task starts only if none exists or the last one was cancelled.
		if (heatMapAsyncTask == null
				|| heatMapAsyncTask.isCancelled()) {
			heatMapAsyncTask = new HeatMapAsyncTask();
			heatMapAsyncTask.execute(track);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (heatMapAsyncTask != null) {
			// After cancel, AsyncTask does not call onPostExecute, so a stopped fragment does not
			// draw.
			heatMapAsyncTask.cancel(true);
		}
	}
	
	class HeatMapAsyncTask extends AsyncTask<Track, Void, List<HeatMapPolylineItem>> {

		@Override
		protected List<HeatMapPolylineItem> doInBackground(Track... params) {
			Activity activity = TrackerPerformanceFragment.this.getActivity();
			List<HeatMapPolylineItem> rtn = null;
			// Returns null when the activity is gone or destroyed.
			if (activity != null
					&& !CompatibleUtility.isActivityDestroyed(activity)) {
				rtn = ((ITrackerCommon)activity).getHeatMapPolylineItems();
			}
			return rtn;
		}

		@Override
		public void onPostExecute(List<HeatMapPolylineItem> heatMapPolylineItems) {
			Activity activity = TrackerPerformanceFragment.this.getActivity();
			if (activity != null
					&& !CompatibleUtility.isActivityDestroyed(activity)) {
				// Draws the polylines first, then centers the map on the activity's track points.
				drawHeatMapRoute(heatMapPolylineItems);
				List<TrackPoint> trackPoints = ((ITrackerCommon)activity).getTrackPoints();
				setRouteCenter(trackPoints, false);
			}
		}

	}

	public class PerformanceDataPagerAdapter extends FragmentPagerAdapter {

		public PerformanceDataPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls getItem only when no fragment exists yet for a position,
			// so position 0 gets the splits graph and any other position gets laps.
			return position == 0 ? new TrackerPerformanceDataSplitsGraphFragment() : new TrackerPerformanceDataLapFragment(); // 2 pages. 0: Splits Graph, 1: Laps.
		}

		@Override
		public int getCount() {
			return 2; // 2 pages. 0: Splits Graph, 1: Laps.
		}
		
	}
}
