/*
 * Receives activity-recognition results and, while a track is recording and not paused, keeps the
 * most demanding movement type seen so far in preferences. A result counts only if its most
 * probable activity has a confidence of at least 90. Within this service, the stored type can only
 * move up the order foot, bicycle, vehicle.
 */
package de.melsanix.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import de.melsanix.android.R;
import de.melsanix.android.mytracks.util.PreferencesUtils;

public class ActivityRecognitionIntentService extends IntentService {

	private static final int REQUIRED_CONFIDENCE = 90;

	public ActivityRecognitionIntentService() {
		super(ActivityRecognitionIntentService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ActivityRecognitionResult.hasResult(intent)) {
			ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
			DetectedActivity activity = result.getMostProbableActivity();

			if (activity != null && activity.getConfidence() >= REQUIRED_CONFIDENCE) {
				if (PreferencesUtils.getLong(this, R.string.recording_track_id_key) != -1) {
					boolean isPaused =
							PreferencesUtils.getBoolean(this, R.string.recording_track_paused_key, false);
					if (!isPaused) {
						// If no type has been stored yet, the read falls back to UNKNOWN, which
						// matches none of the checks below, so the first qualifying foot, bicycle
						// or vehicle result is always written.
						int currentActivity =
								PreferencesUtils.getInt(this, R.string.activity_recognition_type_key,
										DetectedActivity.UNKNOWN);
						// Only upgrade the stored type: vehicle beats bicycle, bicycle beats foot
						switch (activity.getType()) {
							case DetectedActivity.IN_VEHICLE:
								if (currentActivity != DetectedActivity.IN_VEHICLE) {
									PreferencesUtils.setInt(this, R.string.activity_recognition_type_key,
											DetectedActivity.IN_VEHICLE);
								}
								break;
							case DetectedActivity.ON_BICYCLE:
								if (currentActivity != DetectedActivity.IN_VEHICLE && currentActivity != DetectedActivity.ON_BICYCLE) {
									PreferencesUtils.setInt(this, R.string.activity_recognition_type_key,
											DetectedActivity.ON_BICYCLE);
								}
								break;
							case DetectedActivity.ON_FOOT:
								// Example: with ON_BICYCLE stored, a detected ON_FOOT leaves
								// ON_BICYCLE in place; with UNKNOWN stored, ON_FOOT is written.
								// Other types, such as STILL, match no case and change nothing.
								if (currentActivity != DetectedActivity.IN_VEHICLE && currentActivity != DetectedActivity.ON_BICYCLE && currentActivity != DetectedActivity.ON_FOOT) {
									PreferencesUtils.setInt(this, R.string.activity_recognition_type_key,
											DetectedActivity.ON_FOOT);
								}
								break;
						}
					}
				}
			}
		}
	}
}
