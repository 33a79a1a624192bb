/*
 * Activity base that loads a Track from the first id in the "track_ids" intent extra and caches it
 * together with its ascending track points and statistics waypoints. It derives performance trip
 * items and heat-map polylines from these. getTrack must run first, because every other getter
 * returns null while track or trackPoints is null.
 */
package de.melsanix.android.activity;

import android.util.Log;

import de.melsanix.android.data.database.model.Track;
import de.melsanix.android.data.database.model.TrackPoint;
import de.melsanix.android.data.database.model.Waypoint;
import de.melsanix.android.data.memory.HeatMapPolylineItem;
import de.melsanix.android.data.memory.PerformanceDataTripItem;
import de.melsanix.android.fragment.AbstractMapFragment;
import de.melsanix.android.logic.PerformanceDataLogic;

import java.util.ArrayList;
import java.util.List;

public class AbstractTrackerActivity extends BaseTabActivity implements ITrackerCommon {
	
	/**
	 * Log lines from here carry the map fragment's class name as their tag.
	 */
	private static final String TAG = AbstractMapFragment.class.getSimpleName();
	
	private ArrayList<HeatMapPolylineItem> heatMapPolylineItems;
	
	private Track track;
	
	private List<TrackPoint> trackPoints;
	
	private List<Waypoint> statisticsWaypoints;
	
	private ArrayList<PerformanceDataTripItem> performanceDataTripItems;
	
	@Override
	public Track getTrack() {
		if (track != null){
			return track;
		}
		else{
			// Only the first id is used. An empty array leaves track null, so a later call tries
			// the lookup again.
			long[] trackIds = getIntent().getLongArrayExtra("track_ids");

			if (trackIds.length > 0)
			{
				long trackId = trackIds[0];
				
				if (trackId != -1L) {
					track = Track.getById(trackId);
					// Fills both caches right away, so later getters that need trackPoints find
					// them.
					getStatisticsWaypoints();
					getTrackPoints();
					
				} else {
					Log.e(TAG, "track id that received via Intent was -1.  TrackId was invalid.");
					track = null;
				}
			}
		}
		
		return track;
	}

	@Override
	public List<TrackPoint> getTrackPoints() {
		// Loaded once and then cached. It stays null until getTrack has set track.
		if (trackPoints == null && track != null){
			trackPoints = track.getTrackPoints("ASC");
		}
		
		return trackPoints;
	}

	@Override
	public List<Waypoint> getStatisticsWaypoints() {
		if (statisticsWaypoints == null && track != null){
			statisticsWaypoints = track.getWaypoints(Waypoint.WaypointType.STATISTICS, "ASC");
		}
		
		return statisticsWaypoints;
	}

	@Override
	public List<PerformanceDataTripItem> getPerformanceDataTripItems() {
		// Computed anew on every call and not cached. It also queries the autolap waypoints each
		// time.
		List<PerformanceDataTripItem> rtn = null;
		if(track != null && trackPoints != null){
			
			rtn = PerformanceDataLogic.getPerformanceDataTripItems(
					track, 
					track.getWaypoints(Waypoint.WaypointType.AUTOLAP, "ASC"), 
					trackPoints);
		}
		
		return rtn;
	}

	@Override
	public List<HeatMapPolylineItem> getHeatMapPolylineItems() {
		// This local list is returned and recomputed on every call. The field of the same name is
		// not set here.
		List<HeatMapPolylineItem> heatMapPolylineItems = null;
		
		if (track != null && trackPoints != null) {
			double maxSpeed = 0d;
			
			if(track != null){
				maxSpeed = track.maxSpeed;
			}

			heatMapPolylineItems = PerformanceDataLogic.getHeatMapPolylineItems(
					this,
					maxSpeed,
					trackPoints);
		}
		
		return heatMapPolylineItems;
	}
}
