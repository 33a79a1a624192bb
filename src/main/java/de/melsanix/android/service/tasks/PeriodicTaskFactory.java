package de.melsanix.android.service.tasks;

import android.content.Context;

/**
 * A factory for creating {@link PeriodicTask}s.
 */
public interface PeriodicTaskFactory {

  /**
   * Creates the periodic task.
   *
   * @param context the Android Context
   * @return the periodic task
   */
  PeriodicTask create(Context context);
}
