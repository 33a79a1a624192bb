/*
 * Inserts a split waypoint each time the task runs by handing its one stored creation request to
 * the recording service; start and shutdown do nothing.
 */
package de.melsanix.android.service.tasks;

import android.util.Log;

import de.melsanix.android.service.TrackRecordingService;
import de.melsanix.android.service.WaypointCreationRequest;

/**
 * A simple task that inserts split waypoints.
 */
public class SplitPeriodicTask implements PeriodicTask {

  private static final String TAG = SplitPeriodicTask.class.getSimpleName();

  private WaypointCreationRequest waypointCreationRequest;

  public SplitPeriodicTask(WaypointCreationRequest waypointCreationRequest) {
    this.waypointCreationRequest = waypointCreationRequest;
  }
  
  @Override
  public void start() {}

  @Override
  public void run(TrackRecordingService trackRecordingService) {
    Log.d(TAG, "inserting " + waypointCreationRequest.getName());
    // The request given to the constructor is reused on every run.
    trackRecordingService.insertWaypoint(waypointCreationRequest);
  }
 
  @Override
  public void shutdown() {}
}
