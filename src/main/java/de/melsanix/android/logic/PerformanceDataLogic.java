/*
 * Static helpers that turn track data into display items, each building a new list from its
 * arguments with no shared state. Trip items come one per waypoint, or one for the whole track.
 * Heat-map segments join consecutive points and carry each segment's speed relative to a maximum.
 * Splits, laps and STATISTICS waypoints are wrapped one item each.
 */
package de.melsanix.android.logic;

import android.content.Context;
import android.util.Log;

import de.melsanix.android.R;
import de.melsanix.android.data.LocationModelInterface;
import de.melsanix.android.data.database.model.Lap;
import de.melsanix.android.data.database.model.Split;
import de.melsanix.android.data.database.model.SportsType;
import de.melsanix.android.data.database.model.Track;
import de.melsanix.android.data.database.model.TrackPoint;
import de.melsanix.android.data.database.model.Waypoint;
import de.melsanix.android.data.memory.HeatMapPolylineItem;
import de.melsanix.android.data.memory.PerformanceDataLapItem;
import de.melsanix.android.data.memory.PerformanceDataLapWaypointItem;
import de.melsanix.android.data.memory.PerformanceDataSplitItem;
import de.melsanix.android.data.memory.PerformanceDataTripItem;
import de.melsanix.android.data.memory.RoutePoint;
import de.melsanix.android.mytracks.stats.TripStatistics;
import de.melsanix.android.mytracks.stats.TripStatisticsUpdater;
import de.melsanix.android.mytracks.util.CalorieUtils;
import de.melsanix.android.mytracks.util.PreferencesUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * Logic to process performance data of track or event
 * 
 */

public class PerformanceDataLogic {

	final private static String TAG = PerformanceDataLogic.class.getSimpleName();
	/**
	 * Meters per kilometer, used to turn waypoint lengths into whole kilometers.
	 */
	final private static int METER = 1000; // 1 km in meters

	/**
	 * Returns an empty list if track or waypoints is null. With one or more waypoints it builds
	 * one item per waypoint from that waypoint's own ascending track points and statistics, and
	 * ignores the trackPoints argument; an empty waypoint list gives one item for the whole track.
	 */
	public static List<PerformanceDataTripItem> getPerformanceDataTripItems(Track track, List<Waypoint> waypoints, final List<TrackPoint> trackPoints) {
		List<PerformanceDataTripItem> performanceDataTripItems = new ArrayList<PerformanceDataTripItem>();

		if (track != null && waypoints != null) {

			if(waypoints != null && waypoints.size() >= 1) {
				
				for (Waypoint waypoint: waypoints) {
					// HINT: Last statistic waypoint lenght might be 0 and in this case also trackPointsSize is 0
					// TODO: check if this is better to work with waypoint starttime and lenght
					List<TrackPoint> subTrackPoints = waypoint.getTrackPoints("ASC");
					
					// The first argument truncates the length to whole kilometers: 2499.0 m gives
					// (int) 2.499 = 2, and a zero-length last waypoint gives 0.
					PerformanceDataTripItem performanceDataTripItem = 
							new PerformanceDataTripItem( (int) (waypoint.length / (double) METER),
													  track.sportsType, 
													  waypoint.getTripStatistics(),
													  subTrackPoints);
	
					if (performanceDataTripItems == null) {
						performanceDataTripItems = new ArrayList<PerformanceDataTripItem>();
					}

					performanceDataTripItems.add(performanceDataTripItem);
				}
								
			} else { // only whole track
				
				TripStatistics tripStatistics = track.getTripStatistics();
				
				// This whole-track item passes 1 as the first argument and uses the caller's
				// trackPoints with the track's own statistics.
				PerformanceDataTripItem performanceDataTripItem = 
						new PerformanceDataTripItem(   1, 
												     track.sportsType, 
												     tripStatistics,
												     trackPoints);
				
				performanceDataTripItems.add (performanceDataTripItem);
			}
		}
		
		return performanceDataTripItems;
	}
	
	/**
	 * Pairs each point with the one before it, so n points yield n-1 segments and 0 or 1 points
	 * give an empty list. Each segment's value is the later point's speed over maxSpeed, e.g.
	 * speed 3 with maxSpeed 6 gives 0.5; under double division a maxSpeed of 0 gives Infinity, or
	 * NaN when the speed is also 0.
	 */
	public static <T extends LocationModelInterface> List<HeatMapPolylineItem> getHeatMapPolylineItems(Context context, double maxSpeed,  List<T> trackPoints) {
		final long start = System.currentTimeMillis();
		
		List<HeatMapPolylineItem> heatMapPolylineItems = new ArrayList<HeatMapPolylineItem>();

		if (trackPoints == null) { 
			return heatMapPolylineItems;
		}

		
		// TODO: do we need to recalc all statistics here again
		// TODO: put this to WORKER THREAD because of performance
		T trackPoint;
		T lastTrackPoint = null;
		HeatMapPolylineItem heatMapPolylineItem;
		double speed = -1;
		TripStatisticsUpdater tripStatisticsUpdater;
		TripStatistics tripStatistics;
		// Read once before the loop and reused for every segment whose speed must be recomputed.
		int minRecordingInterval = PreferencesUtils.getInt(context, R.string.min_recording_interval_key, 0);
		double weight = PreferencesUtils.getDefaultWeight(context);

		for (Iterator<T> iterator = trackPoints.iterator(); iterator.hasNext();) {
			trackPoint = iterator.next();
			
			// The first point only seeds lastTrackPoint; no segment ends at it.
			if (lastTrackPoint == null) {
				lastTrackPoint = trackPoint;
				continue;
			}
			
			speed = trackPoint.getSpeed();
			
			// check if we have a trackPoint with invalid speed information
			if (speed < 0){
				// A fresh updater, started at the earlier point's time and fed only these two
				// locations, gives an average speed that covers just this segment. The activity
				// type is always RUNNING here, whatever the track's sport.
				tripStatisticsUpdater = new TripStatisticsUpdater(lastTrackPoint.getTime());
		        tripStatisticsUpdater.addLocation(lastTrackPoint.getLocation(), minRecordingInterval, false, CalorieUtils.ActivityType.RUNNING, weight);
			    tripStatisticsUpdater.addLocation(trackPoint.getLocation(), minRecordingInterval, false, CalorieUtils.ActivityType.RUNNING, weight);
				
			    tripStatistics = tripStatisticsUpdater.getTripStatistics();
			    speed = tripStatistics.getAverageSpeed();
			}
						
			// Set parameters for polyline
			heatMapPolylineItem = new HeatMapPolylineItem(lastTrackPoint, trackPoint, speed / maxSpeed);

			if (heatMapPolylineItems == null) {
				heatMapPolylineItems = new ArrayList<HeatMapPolylineItem>();
			}

			heatMapPolylineItems.add(heatMapPolylineItem);
			// Advancing only after adding means every point after the first ends exactly one
			// segment.
			lastTrackPoint = trackPoint;
		}
		
		// Logs the wall-clock time spent, measured from start.
		Log.d(TAG, "PerformanceDataLogic.getHeatMapPolyLineItems spent " + (System.currentTimeMillis() - start) + " [ms]");
		
		return heatMapPolylineItems;
	}
	
	/**
	 * Wraps each split in order, giving every item the same sportsType and full point list; splits
	 * must not be null, and an empty list gives an empty result.
	 */
	public static List<PerformanceDataSplitItem> getPerformanceDataSplitItems(List<Split> splits, SportsType sportsType, List<RoutePoint> points) {
		List<PerformanceDataSplitItem> performanceDataItems = new ArrayList<PerformanceDataSplitItem>();

		for (Split split: splits) {
			PerformanceDataSplitItem performanceDataTripItem = new PerformanceDataSplitItem(split, sportsType, points);

			performanceDataItems.add(performanceDataTripItem);
		}
		
		return performanceDataItems;
	}
	
	/**
	 * Works like the split version: one item per lap in order, with laps required to be non-null.
	 */
	public static List<PerformanceDataLapItem> getPerformanceDataLapItems(List<Lap> laps, SportsType sportsType, List<RoutePoint> points) {
		List<PerformanceDataLapItem> performanceDataItems = new ArrayList<PerformanceDataLapItem>();

		for (Lap lap: laps) {
			PerformanceDataLapItem performanceDataTripItem = new PerformanceDataLapItem(lap, sportsType, points);

			performanceDataItems.add(performanceDataTripItem);
		}
		
		return performanceDataItems;
	}
	

	// A lap waypoint is just a waypoint where internal a statistics is attached
	public static List<PerformanceDataLapWaypointItem> getPerformanceDataLapWaypointItem(Track track) {
		
		// Only STATISTICS waypoints, in ascending order, become lap items, each paired with the
		// track's sportsType; a track with none gives an empty list.
		Iterator<Waypoint> waypoints = track.getWaypointsIterator(Waypoint.WaypointType.STATISTICS, "ASC");
		
		List<PerformanceDataLapWaypointItem> laps = new ArrayList<PerformanceDataLapWaypointItem>();
		Waypoint waypoint;
		PerformanceDataLapWaypointItem performanceDataLapWaypointItem ;
		while (waypoints.hasNext()) {
			
			waypoint = waypoints.next();
			performanceDataLapWaypointItem = new PerformanceDataLapWaypointItem( waypoint, track.sportsType);
			
			laps.add(performanceDataLapWaypointItem);
		}

		return laps;
	}
	

}
