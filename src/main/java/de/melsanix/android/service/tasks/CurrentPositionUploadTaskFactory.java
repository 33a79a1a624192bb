package de.melsanix.android.service.tasks;

import android.content.Context;

/**
 * A factory for creating CurrentPositionUploadTask objects.
 */
public class CurrentPositionUploadTaskFactory implements PeriodicTaskFactory {
    /**
     * Instantiates a new current position upload task factory.
     */
    public CurrentPositionUploadTaskFactory() {
    }

    @Override
    public PeriodicTask create(Context context) {
        // Builds a new task per call. The task reads the joined event id when it is constructed.
        return new CurrentPositionUploadTask(context);
    }
}
