package de.melsanix.android.service.tasks;

import android.content.Context;

/**
 * A factory for creating {@link AnnouncementPeriodicTask} objects.
 */
public class AnnouncementPeriodicTaskFactory implements PeriodicTaskFactory {
  
  /**
   * Instantiates a new announcement periodic task factory.
   */
  public AnnouncementPeriodicTaskFactory() {}
  
  @Override
  public PeriodicTask create(Context context) {
    // Each call builds a fresh task bound to the given context, so no instance is shared between
    // callers.
    return new AnnouncementPeriodicTask(context);
  }
}
