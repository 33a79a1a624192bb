/*
 * Exports tracks to files off the UI thread. doInBackground loads each id from the database,
 * derives a file name from the track's start time, writes a TCX document through writeTcx and
 * writeLap, and counts the successes. onPostExecute hands the count, the number of ids asked for
 * and the last written path to the activity. That activity must implement SaveAsyncTaskCallback,
 * or the constructor's cast fails. A track split into laps is written by walking its points in
 * time order and opening a new lap whenever a point reaches the end of the current one.
 */
package de.melsanix.android.mytracks.io.file.exporter;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import de.melsanix.android.data.database.model.Track;
import de.melsanix.android.data.database.model.TrackPoint;
import de.melsanix.android.data.database.model.Waypoint;
import de.melsanix.android.mytracks.io.file.TrackFileFormat;
import de.melsanix.android.mytracks.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;

/**
 * Writes tracks as TCX files into a directory, one file per track named after its start time, and
 * reports to the activity (a SaveAsyncTaskCallback) on the UI thread.
 */
public class SaveAsyncTask extends AsyncTask<Void, Void, Integer> {

	private static final String TAG = SaveAsyncTask.class.getSimpleName();

	private final SaveAsyncTaskCallback callback;
	private final long[] trackIds;
	private final TrackFileFormat trackFileFormat;
	private final boolean overwrite;
	private final File directory;
	/**
	 * Set on the background thread and read in onPostExecute; stays null when no track was saved.
	 */
	private String savedPath;

	/**
	 * With overwrite unset, a file that already exists is kept and counts as saved.
	 */
	public SaveAsyncTask(Activity activity, long[] trackIds, TrackFileFormat trackFileFormat, boolean overwrite,
			File directory) {
		this.callback = (SaveAsyncTaskCallback) activity;
		this.trackIds = trackIds;
		this.trackFileFormat = trackFileFormat;
		this.overwrite = overwrite;
		this.directory = directory;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		int successCount = 0;
		for (long trackId : trackIds) {
			Track track = Track.getById(trackId);
			// A track that no longer exists is skipped and not counted, so finding 2 of 3 ids
			// gives a count of 2 against a total of 3.
			if (track == null) {
				continue;
			}
			File file = new File(directory, StringUtils.formatDateTime(track.startTime.getTime(), "yyyyMMdd_HHmmss", Locale.US, false) + "."
					+ trackFileFormat.getExtension());
			try {
				if (overwrite || !file.exists()) {
					writeTcx(track, file);
				}
				savedPath = file.getAbsolutePath();
				successCount++;
			} catch (IOException e) {
				Log.e(TAG, "Unable to write " + file, e);
			}
		}
		return successCount;
	}

	@Override
	protected void onPostExecute(Integer successCount) {
		callback.onAsyncTaskCompleted(successCount, trackIds.length, savedPath);
	}

	/**
	 * One lap of a TCX activity per lap of the track (its STATISTICS waypoints, the last of which
	 * the recording stores at its end), each with the points from its start on; without laps the
	 * whole track as one.
	 */
	private static void writeTcx(Track track, File file) throws IOException {
		// The writer uses UTF-8 to match the XML declaration written first.
		PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
		try {
			String start = StringUtils.formatDateTime(track.startTime.getTime(), "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US, true);
			out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			out.println("<TrainingCenterDatabase xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\">");
			out.println("<Activities><Activity Sport=\"" + track.sportsType.getTcxSportsTypeString() + "\">");
			out.println("<Id>" + start + "</Id>");
			List<Waypoint> laps = track.getWaypoints(Waypoint.WaypointType.STATISTICS, "ASC");
			int lap = 0;
			// Without STATISTICS waypoints the whole track is one lap built from the track's own
			// totals, and the point loop never switches laps because laps.size() is 0.
			if (laps.isEmpty()) {
				writeLap(out, track.startTime.getTime(), track.totalTime, track.totalDistance, track.maxSpeed, track.calorie);
			} else {
				writeLap(out, laps.get(0).startTime, laps.get(0).totalTime, laps.get(0).totalDistance, laps.get(0).maxSpeed,
						laps.get(0).calorie);
			}
			List<TrackPoint> trackPoints = track.getTrackPoints("ASC");
			if (trackPoints != null) {
				for (TrackPoint point : trackPoints) {
					// The next lap starts with the point that this one ended at.
					if (lap + 1 < laps.size() && point.time >= laps.get(lap).startTime + laps.get(lap).totalTime) {
						Waypoint next = laps.get(++lap);
						out.println("</Track></Lap>");
						writeLap(out, next.startTime, next.totalTime, next.totalDistance, next.maxSpeed, next.calorie);
					}
					out.println(String.format(Locale.US,
							"<Trackpoint><Time>%s</Time><Position><LatitudeDegrees>%.7f</LatitudeDegrees>"
									+ "<LongitudeDegrees>%.7f</LongitudeDegrees></Position>"
									+ "<AltitudeMeters>%.1f</AltitudeMeters></Trackpoint>",
							StringUtils.formatDateTime(point.time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US, true), point.latitude,
							point.longitude, point.altitude));
				}
			}
			out.println("</Track></Lap></Activity></Activities></TrainingCenterDatabase>");
		} finally {
			out.close();
		}
		// PrintWriter swallows IOExceptions, so the error flag is checked after closing to turn a
		// failed write into an IOException for doInBackground.
		if (out.checkError()) {
			throw new IOException("Write failed");
		}
	}

	private static void writeLap(PrintWriter out, long startTime, long totalTime, double distance, double maxSpeed,
			double calorie) {
		out.println("<Lap StartTime=\"" + StringUtils.formatDateTime(startTime, "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US, true) + "\">");
		// Times are stored in milliseconds, so 90500 becomes 90.5 seconds. A negative maximum
		// speed is written as 0, and calories are rounded to a whole number.
		out.println(String.format(Locale.US,
				"<TotalTimeSeconds>%.1f</TotalTimeSeconds><DistanceMeters>%.1f</DistanceMeters>"
						+ "<MaximumSpeed>%.2f</MaximumSpeed><Calories>%d</Calories>",
				totalTime / 1000.0, distance, Math.max(maxSpeed, 0), Math.round(calorie)));
		out.println("<Intensity>Active</Intensity><TriggerMethod>Manual</TriggerMethod>");
		out.println("<Track>");
	}
}
