/*
 * Speaks the latest recorded track's distance, elapsed time and average pace or speed on each run
 * call. start must come first: it creates the TextToSpeech engine, whose init callback sets ready.
 * Until that callback reports success, run speaks nothing, and shutdown releases the engine.
 */
package de.melsanix.android.service.tasks;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import de.melsanix.android.data.TrackDataUpdater;
import de.melsanix.android.data.database.model.SportsType;
import de.melsanix.android.data.database.model.Track;
import de.melsanix.android.mytracks.util.PreferencesUtils;
import de.melsanix.android.mytracks.util.StringUtils;
import de.melsanix.android.service.TrackRecordingService;

/**
 * Speaks the progress of the recording track: distance, time and pace (speed for other sports
 * than running).
 */
public class AnnouncementPeriodicTask implements PeriodicTask {

	private final Context context;
	private TextToSpeech tts;
	private boolean ready;

	public AnnouncementPeriodicTask(Context context) {
		this.context = context;
	}

	@Override
	public void start() {
		tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				// Runs once, after construction; any status but SUCCESS leaves ready false, so
				// announcements stay off.
				ready = status == TextToSpeech.SUCCESS;
			}
		});
	}

	@Override
	public void run(TrackRecordingService trackRecordingService) {
		Track track = TrackDataUpdater.getInstance().getLatestTrack();
		if (!ready || track == null) {
			return;
		}
		boolean metric = PreferencesUtils.isMetricUnits(context);
		// Speed is spoken only for a set sport other than running; a null sportsType is treated as
		// running and gets pace.
		boolean speed = track.sportsType != null && track.sportsType.sportsTypeId != SportsType.SPORTS_TYPE_RUN;
		String[] pace = StringUtils.getSpeedParts(context, track.getTripStatistics().getAverageSpeed(), metric, speed);
		// QUEUE_FLUSH drops an announcement still being spoken, so a late one never queues behind
		// an older one.
		tts.speak(StringUtils.formatDistance(context, track.totalDistance, metric, true) + ", "
				+ StringUtils.formatElapsedTime(track.totalTime) + ", " + pace[0] + " " + pace[1],
				TextToSpeech.QUEUE_FLUSH, null);
	}

	@Override
	public void shutdown() {
		// tts is still null if start was never called.
		if (tts != null) {
			tts.shutdown();
		}
	}
}
