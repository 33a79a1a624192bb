package de.melsanix.android.service;

/**
 * A policy to determine the polling interval and minimum distance of location updates.
 */
public interface LocationListenerPolicy {

  /**
   * Gets the desired polling interval.
   */
  long getDesiredPollingInterval();

  /**
   * Gets the minimum distance.
   */
  int getMinDistance();

  /**
   * Updates the idle time.
   */
  void updateIdleTime(long idleTime);
}
