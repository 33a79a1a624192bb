package de.melsanix.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.DetectedActivity;

import de.melsanix.android.R;
import de.melsanix.android.activity.TrackerActivity;
import de.melsanix.android.data.TrackDataUpdater;
import de.melsanix.android.data.database.model.SportsType;
import de.melsanix.android.data.database.model.Track;
import de.melsanix.android.data.database.model.TrackPoint;
import de.melsanix.android.data.database.model.Waypoint;
import de.melsanix.android.mytracks.stats.TripStatistics;
import de.melsanix.android.mytracks.stats.TripStatisticsUpdater;
import de.melsanix.android.mytracks.util.CalorieUtils;
import de.melsanix.android.mytracks.util.LocationUtils;
import de.melsanix.android.mytracks.util.PreferencesUtils;
import de.melsanix.android.mytracks.util.TrackRecordingServiceConnectionUtils;
import de.melsanix.android.service.tasks.AnnouncementPeriodicTaskFactory;
import de.melsanix.android.service.tasks.CurrentPositionUploadTaskFactory;
import de.melsanix.android.service.tasks.PeriodicTask;
import de.melsanix.android.service.tasks.SplitPeriodicTaskFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Records a track from GPS. The recording track id and paused state live in the preferences
 * (recording_track_id_key, -1 for none; recording_track_paused_key), so a service created again
 * after its process died carries on with the stored track. Every kilometre it stores a split
 * (AUTOLAP waypoint) and makes an announcement; every minute it uploads the current position of a
 * joined event.
 */
public class TrackRecordingService extends Service {

	private static final String TAG = TrackRecordingService.class.getSimpleName();

	/**
	 * A start command with this action ends the recording and stops the service.
	 */
	public static final String ACTION_END_TRACK = "de.melsanix.android.service.END_TRACK";

	private static final long LOCATION_INTERVAL = 1000;
	/**
	 * Shortest step in metres that counts for distance, as in Track.updateTrack.
	 */
	private static final int MIN_RECORDING_DISTANCE = 10;
	private static final double SPLIT_DISTANCE = 1000;
	private static final long TIMED_TASK_INTERVAL = 60000;
	private static final long ACTIVITY_RECOGNITION_INTERVAL = 30000;
	private static final int NOTIFICATION_ID = 1;
	private static final String NOTIFICATION_CHANNEL = "recording";

	private static boolean running;

	private final List<PeriodicTask> distanceTasks = new ArrayList<PeriodicTask>();
	private final List<PeriodicTask> timedTasks = new ArrayList<PeriodicTask>();

	private LocationManager locationManager;
	private Handler handler;
	private PendingIntent activityRecognitionIntent;

	/**
	 * Null when nothing is recording.
	 */
	private Track track;
	private boolean paused;
	private Location lastLocation;
	/**
	 * Statistics of the whole track from its first point, as Track.updateTrack computes them (null
	 * before the first point), since the last lap and since the last split.
	 */
	private TripStatisticsUpdater trackUpdater;
	private TripStatisticsUpdater lapUpdater;
	private TripStatisticsUpdater splitUpdater;
	private int lapCount;
	private int splitCount;

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			onLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onProviderDisabled(String provider) {}
	};

	private final Runnable timedTaskRunner = new Runnable() {
		@Override
		public void run() {
			for (PeriodicTask task : timedTasks) {
				task.run(TrackRecordingService.this);
			}
			handler.postDelayed(this, TIMED_TASK_INTERVAL);
		}
	};

	private final ITrackRecordingService.Stub binder = new ITrackRecordingService.Stub() {
		@Override
		public long startNewTrack() {
			return TrackRecordingService.this.startNewTrack();
		}

		@Override
		public void pauseCurrentTrack() {
			TrackRecordingService.this.pauseCurrentTrack();
		}

		@Override
		public void resumeCurrentTrack() {
			TrackRecordingService.this.resumeCurrentTrack();
		}

		@Override
		public void endCurrentTrack() {
			TrackRecordingService.this.endCurrentTrack();
		}

		@Override
		public long insertWaypoint(WaypointCreationRequest request) {
			return TrackRecordingService.this.insertWaypoint(request);
		}
	};

	/**
	 * Whether the service exists in this process.
	 */
	public static boolean isRunning() {
		return running;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		handler = new Handler();
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		long trackId = PreferencesUtils.getLong(this, R.string.recording_track_id_key);
		Track storedTrack = trackId == -1L ? null : Track.getById(trackId);
		if (storedTrack != null) {
			Log.i(TAG, "Continuing the recording of track " + trackId);
			track = storedTrack;
			paused = PreferencesUtils.getBoolean(this, R.string.recording_track_paused_key, false);
			List<Waypoint> laps = track.getWaypoints(Waypoint.WaypointType.STATISTICS, "ASC");
			List<Waypoint> splits = track.getWaypoints(Waypoint.WaypointType.AUTOLAP, "ASC");
			lapCount = laps == null ? 0 : laps.size();
			splitCount = splits == null ? 0 : splits.size();
			long lapStart = segmentStart(laps), splitStart = segmentStart(splits);
			lapUpdater = new TripStatisticsUpdater(lapStart);
			splitUpdater = new TripStatisticsUpdater(splitStart);
			List<TrackPoint> points = track.getTrackPoints("ASC");
			if (points != null) {
				for (TrackPoint point : points) {
					lastLocation = point.getLocation();
					addTrackLocation(lastLocation);
					if (point.time >= lapStart) {
						addLocation(lapUpdater, lastLocation);
					}
					if (point.time >= splitStart) {
						addLocation(splitUpdater, lastLocation);
					}
				}
			}
			startRecording();
			TrackDataUpdater.getInstance().notifyTrackDataUpdated(track);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_END_TRACK.equals(intent.getAction())) {
			endCurrentTrack();
			stopSelf();
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * The recording stays stored, so it can be recovered.
	 */
	@Override
	public void onDestroy() {
		if (track != null) {
			stopRecording();
		}
		running = false;
		super.onDestroy();
	}

	public long startNewTrack() {
		if (track != null) {
			return track.getId();
		}
		track = new Track();
		track.startTime = new Date();
		track.sportsType = SportsType.getBySportsTypeId(
				PreferencesUtils.getInt(this, R.string.tracker_key_sports_type, SportsType.SPORTS_TYPE_RUN));
		track.save();
		Log.i(TAG, "Recording track " + track.getId());

		PreferencesUtils.setLong(this, R.string.recording_track_id_key, track.getId());
		PreferencesUtils.setBoolean(this, R.string.recording_track_paused_key, false);
		// ActivityRecognitionIntentService only ever raises the type, so each track starts afresh.
		PreferencesUtils.setInt(this, R.string.activity_recognition_type_key, DetectedActivity.UNKNOWN);
		paused = false;
		lastLocation = null;
		lapCount = splitCount = 0;
		trackUpdater = null;
		lapUpdater = new TripStatisticsUpdater(track.startTime.getTime());
		splitUpdater = new TripStatisticsUpdater(track.startTime.getTime());
		startRecording();
		TrackDataUpdater.getInstance().notifyTrackDataUpdated(track);
		return track.getId();
	}

	public void pauseCurrentTrack() {
		if (track == null || paused) {
			return;
		}
		paused = true;
		PreferencesUtils.setBoolean(this, R.string.recording_track_paused_key, true);
		locationManager.removeUpdates(locationListener);
		handler.removeCallbacks(timedTaskRunner);
	}

	public void resumeCurrentTrack() {
		if (track == null || !paused) {
			return;
		}
		paused = false;
		PreferencesUtils.setBoolean(this, R.string.recording_track_paused_key, false);
		requestLocationUpdates();
	}

	/**
	 * Stores the stop time and, when laps or splits were taken, the remainder as the last lap or
	 * split; then clears the recording state.
	 */
	public void endCurrentTrack() {
		if (track == null) {
			return;
		}
		if (lapCount > 0 && lapUpdater.getTripStatistics().getTotalTime() > 0) {
			insertWaypoint(new WaypointCreationRequest(Waypoint.WaypointType.STATISTICS, null));
		}
		if (splitCount > 0 && splitUpdater.getTripStatistics().getTotalTime() > 0) {
			insertWaypoint(new WaypointCreationRequest(Waypoint.WaypointType.AUTOLAP, null));
		}
		Log.i(TAG, "Ending track " + track.getId() + ", detected activity "
				+ PreferencesUtils.getInt(this, R.string.activity_recognition_type_key, DetectedActivity.UNKNOWN));
		track.stopTime = new Date();
		updateTrack();
		stopRecording();
		track = null;
		paused = false;
		TrackRecordingServiceConnectionUtils.resetRecordingState(this);
	}

	/**
	 * Stores a lap (STATISTICS) or split (AUTOLAP) waypoint at the last location, holding the
	 * statistics since the previous one of its type; its length is the track distance so far.
	 * Returns its id, or -1 when nothing is recording.
	 */
	public long insertWaypoint(WaypointCreationRequest request) {
		if (track == null) {
			return -1L;
		}
		boolean split = request.getType() == Waypoint.WaypointType.AUTOLAP;
		TripStatistics tripStatistics = (split ? splitUpdater : lapUpdater).getTripStatistics();

		Waypoint waypoint = new Waypoint();
		waypoint.track = track;
		waypoint.type = request.getType();
		if (request.getName() != null) {
			waypoint.description = request.getName();
		}
		waypoint.lapNumber = split ? ++splitCount : ++lapCount;
		if (lastLocation != null) {
			waypoint.setLocation(lastLocation);
		}
		waypoint.setTripStatistics(tripStatistics);
		waypoint.length = track.totalDistance;
		waypoint.duration = tripStatistics.getTotalTime();
		waypoint.save();

		// The next one starts where this one stopped, measured from the same location.
		TripStatisticsUpdater next = new TripStatisticsUpdater(tripStatistics.getStopTime());
		if (lastLocation != null) {
			addLocation(next, lastLocation);
		}
		if (split) {
			splitUpdater = next;
		} else {
			lapUpdater = next;
		}
		TrackDataUpdater.getInstance().notifyTrackDataUpdated(track);
		return waypoint.getId();
	}

	private void onLocation(Location location) {
		if (track == null || paused || !LocationUtils.isValidLocation(location)) {
			return;
		}
		// The stored point, as Track.updateTrack reads it back.
		addTrackLocation(track.insertTrackPoint(location).getLocation());
		lastLocation = location;
		addLocation(lapUpdater, location);
		addLocation(splitUpdater, location);
		track.numberOfPoints++;
		track.setTripStatistics(trackUpdater.getTripStatistics());
		track.save();
		TrackDataUpdater.getInstance().notifyTrackDataUpdated(track);

		// Each run of the split task stores one split.
		while (track != null && (int) (track.totalDistance / SPLIT_DISTANCE) > splitCount) {
			for (PeriodicTask task : distanceTasks) {
				task.run(this);
			}
		}
	}

	private void addLocation(TripStatisticsUpdater updater, Location location) {
		updater.addLocation(location, MIN_RECORDING_DISTANCE, true, CalorieUtils.ActivityType.RUNNING,
				PreferencesUtils.getDefaultWeight(this));
	}

	private void addTrackLocation(Location location) {
		if (trackUpdater == null) {
			trackUpdater = new TripStatisticsUpdater(location.getTime());
		}
		addLocation(trackUpdater, location);
	}

	/**
	 * Recomputes and saves the track's statistics from its stored points.
	 */
	private void updateTrack() {
		track.updateTrack(CalorieUtils.ActivityType.RUNNING, (float) PreferencesUtils.getDefaultWeight(this));
	}

	/**
	 * Where the segment after the last of these waypoints starts: its stop time, or the track's
	 * start.
	 */
	private long segmentStart(List<Waypoint> waypoints) {
		if (waypoints == null || waypoints.isEmpty()) {
			return track.startTime.getTime();
		}
		Waypoint last = waypoints.get(waypoints.size() - 1);
		return last.startTime + last.totalTime;
	}

	private void startRecording() {
		startForegroundNotification();
		distanceTasks.add(new SplitPeriodicTaskFactory(
				new WaypointCreationRequest(Waypoint.WaypointType.AUTOLAP, null)).create(this));
		distanceTasks.add(new AnnouncementPeriodicTaskFactory().create(this));
		timedTasks.add(new CurrentPositionUploadTaskFactory().create(this));
		for (PeriodicTask task : distanceTasks) {
			task.start();
		}
		for (PeriodicTask task : timedTasks) {
			task.start();
		}
		if (!paused) {
			requestLocationUpdates();
		}
		registerActivityRecognition();
	}

	private void stopRecording() {
		locationManager.removeUpdates(locationListener);
		handler.removeCallbacks(timedTaskRunner);
		for (PeriodicTask task : distanceTasks) {
			task.shutdown();
		}
		for (PeriodicTask task : timedTasks) {
			task.shutdown();
		}
		distanceTasks.clear();
		timedTasks.clear();
		if (activityRecognitionIntent != null) {
			ActivityRecognition.getClient(this).removeActivityUpdates(activityRecognitionIntent);
			activityRecognitionIntent = null;
		}
		stopForeground(true);
	}

	private void requestLocationUpdates() {
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, 0,
					locationListener);
		} catch (SecurityException e) {
			Log.e(TAG, "No permission for location updates.", e);
		}
		handler.postDelayed(timedTaskRunner, TIMED_TASK_INTERVAL);
	}

	/**
	 * Detected activities go to ActivityRecognitionIntentService, which keeps the most demanding
	 * one in activity_recognition_type_key.
	 */
	private void registerActivityRecognition() {
		PendingIntent intent = PendingIntent.getService(this, 0,
				new Intent(this, ActivityRecognitionIntentService.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		try {
			ActivityRecognition.getClient(this).requestActivityUpdates(ACTIVITY_RECOGNITION_INTERVAL, intent);
			activityRecognitionIntent = intent;
		} catch (RuntimeException | LinkageError e) {
			// A client that cannot be made; without the Play services app the request fails later, in its Task.
			Log.w(TAG, "Activity recognition is not available.", e);
		}
	}

	private void startForegroundNotification() {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.app_name),
							NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
		} else {
			builder = new Notification.Builder(this);
		}
		Intent intent = new Intent(this, TrackerActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Notification notification = builder.setSmallIcon(R.drawable.app_icon)
				.setContentTitle(getString(R.string.app_name))
				.setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE))
				.build();
		if (Build.VERSION.SDK_INT >= 29) {
			startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
		} else {
			startForeground(NOTIFICATION_ID, notification);
		}
	}
}
