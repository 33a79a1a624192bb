/*
 * Builds a SplitPeriodicTask from the WaypointCreationRequest given at construction; create
 * ignores its Context and passes that same request to each new task.
 */
package de.melsanix.android.service.tasks;

import android.content.Context;

import de.melsanix.android.service.WaypointCreationRequest;

public class SplitPeriodicTaskFactory implements PeriodicTaskFactory {
	private WaypointCreationRequest waypointCreationRequest;

	public SplitPeriodicTaskFactory(WaypointCreationRequest waypointCreationRequest) {
		this.waypointCreationRequest = waypointCreationRequest;
	}

	@Override
	public PeriodicTask create(Context context) {
		return new SplitPeriodicTask(waypointCreationRequest);
	}
}
