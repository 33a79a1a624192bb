/*
 * Holds total-time and recording-status fields for a track; its show and hide methods have empty
 * bodies.
 */
package de.melsanix.android.mytracks;

public class TrackController {

	private static final String TAG = TrackController.class.getSimpleName();
	private static final long ONE_SECOND = 1000;

	private long totalTime = 0,
			totalTimeTimestamp = 0;
	private boolean isResumed = false;
	private boolean isRecording;
	private boolean isPaused;

	public void show() {

	}

	public void hide() {

	}
}
