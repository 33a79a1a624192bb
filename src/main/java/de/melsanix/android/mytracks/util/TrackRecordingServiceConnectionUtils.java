package de.melsanix.android.mytracks.util;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.location.DetectedActivity;

import de.melsanix.android.R;
import de.melsanix.android.service.ITrackRecordingService;
import de.melsanix.android.service.TrackRecordingService;
import de.melsanix.android.service.TrackRecordingServiceConnection;

/**
 * Helpers around the recording service and its stored state.
 */
public class TrackRecordingServiceConnectionUtils {

	private static final String TAG = TrackRecordingServiceConnectionUtils.class.getSimpleName();

	private TrackRecordingServiceConnectionUtils() {}

	public static boolean isRecordingServiceRunning(Context context) {
		return TrackRecordingService.isRunning();
	}

	/**
	 * Forgets the recording: no track, not paused, no event, no detected activity.
	 */
	public static void resetRecordingState(Context context) {
		PreferencesUtils.setLong(context, R.string.recording_track_id_key, -1L);
		PreferencesUtils.setBoolean(context, R.string.recording_track_paused_key, false);
		PreferencesUtils.setInt(context, R.string.event_key_event_id, -1);
		PreferencesUtils.setInt(context, R.string.activity_recognition_type_key, DetectedActivity.UNKNOWN);
	}

	/**
	 * Ends the recording and stops the service. When the connection is not bound yet, the end
	 * goes to the service as a start command.
	 */
	public static void stopRecording(Context context, TrackRecordingServiceConnection connection) {
		ITrackRecordingService service = connection.getServiceIfBound();
		if (service != null) {
			try {
				service.endCurrentTrack();
			} catch (RemoteException e) {
				Log.e(TAG, "Unable to end the recording.", e);
			}
		} else {
			context.startService(new Intent(context, TrackRecordingService.class)
					.setAction(TrackRecordingService.ACTION_END_TRACK));
		}
		connection.unbindAndStop();
	}
}
