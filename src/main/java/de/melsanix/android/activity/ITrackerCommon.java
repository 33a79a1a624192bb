/*
 * Contract for activities that supply a recorded track and the data derived from it: its points,
 * its statistics waypoints, performance trip items and heat-map polylines.
 */
package de.melsanix.android.activity;

import de.melsanix.android.data.database.model.Track;
import de.melsanix.android.data.database.model.TrackPoint;
import de.melsanix.android.data.database.model.Waypoint;
import de.melsanix.android.data.memory.HeatMapPolylineItem;
import de.melsanix.android.data.memory.PerformanceDataTripItem;

import java.util.List;

public interface ITrackerCommon {

	
	public Track getTrack();
	
	/**
	 * 時系列に並んだTrackPoints.
	 */
	public List<TrackPoint> getTrackPoints();
	
	/**
	 * 時系列に並んだStatisticsWaypoints.
	 */
	public List<Waypoint> getStatisticsWaypoints();
	
	public List<PerformanceDataTripItem> getPerformanceDataTripItems();
	
	public List<HeatMapPolylineItem> getHeatMapPolylineItems();

}
