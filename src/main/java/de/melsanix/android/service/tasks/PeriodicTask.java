package de.melsanix.android.service.tasks;

import de.melsanix.android.service.TrackRecordingService;

/**
 * A task that is run periodically.
 * 
 */
public interface PeriodicTask {

  /**
   * Starts the task.
   */
  void start();
  
  /**
   * Run the task.
   * 
   * @param trackRecordingService a reference to the service
   */
  void run(TrackRecordingService trackRecordingService);
  
  /**
   * Shuts the task down.
   */
  void shutdown();
}
