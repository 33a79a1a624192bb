/*
 * After a tracking session ends, this activity shows the finished track in a statistics tab and a
 * performance tab, and exports the track as TCX in a background SaveAsyncTask. When the export
 * calls back, it queues a device log upload of the saved file, tagged with a report and content
 * UID pair. WriteReportDialog receives the same pair and is shown from the menu or on back.
 * onCreate finishes early without a track or writable external storage. deviceLogQueued is kept
 * across recreation and skips the export once an upload has been queued. An achieved challenge
 * event that has not yet been notified gets its completion dialog once.
 */
package de.melsanix.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.TabHost;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.data.database.model.SportsEvent;
import de.melsanix.android.data.database.model.Track;
import de.melsanix.android.fragment.dialog.ChallengeCompleteDialog;
import de.melsanix.android.fragment.tracker.TrackerPerformanceFragment;
import de.melsanix.android.fragment.tracker.TrackerStatisticsFragment;
import de.melsanix.android.mytracks.io.file.TrackFileFormat;
import de.melsanix.android.mytracks.io.file.exporter.SaveAsyncTask;
import de.melsanix.android.mytracks.io.file.exporter.SaveAsyncTaskCallback;
import de.melsanix.android.mytracks.util.FileUtils;
import de.melsanix.android.request.report.DeviceLogUploadRequest;
import de.melsanix.android.service.RequestManagerService;
import de.melsanix.android.util.GAnalyticsUtility;
import de.melsanix.android.util.HashUtility;
import de.melsanix.android.util.StringUtility;
import de.melsanix.android.view.CommonTabView;

import java.io.File;
import java.util.Date;

public class TrackerResultsActivity extends AbstractTrackerActivity
		implements SaveAsyncTaskCallback {

	private static final String TAG = TrackerResultsActivity.class
			.getSimpleName();

	/**
	 * Comes from getTrack in onCreate, which finishes when it is null, so the menu, back and
	 * upload code below read it without checks.
	 */
	private Track track;
	/**
	 * Set when the export starts; while it is non-null, this instance does not start a second
	 * export.
	 */
	private SaveAsyncTask saveAsyncTask;
	/**
	 * Together with contentUID, links the uploaded device log to the report written through
	 * WriteReportDialog.
	 */
	private String reportUID;
	private String contentUID;
	/**
	 * Set to true once the upload is queued, and carried through onSaveInstanceState so that a
	 * recreated activity does not export again.
	 */
	private boolean deviceLogQueued;

	/**
	 * Only its extension is read, to pick the target path; the export itself is always requested
	 * as TCX.
	 */
	private TrackFileFormat trackFileFormat;

	private static final String FRAGMENT_TAG_COMPLETE_DIALOG = "fragment_complete_dialog";
	/**
	 * -1 means the intent named no event; it also selects the setParams overload in
	 * onAsyncTaskCompleted.
	 */
	private int sportsEventId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		if (ViewConfiguration.get(this).hasPermanentMenuKey()) {
			showActionBarIcon(true);
		}

		// A new pair is made on the first onCreate and kept across recreation. The upload request
		// and the report dialog share the same pair.
		if (savedInstanceState != null) {
			reportUID = savedInstanceState.getString("report_uid");
			contentUID = savedInstanceState.getString("content_uid");
			deviceLogQueued = savedInstanceState.getBoolean("device_log_queued");
		} else {
			reportUID = HashUtility.createReportUID();
			contentUID = HashUtility.createContentUID();
		}
		// A missing extra gives -1, so getSportsEventById gets -1 and
		// shouldShowChallengeCompletion must cope with a null event.
		sportsEventId = intent.getIntExtra("track_sports_event_id", -1);
		trackFileFormat = intent
				.getParcelableExtra("track_file_format");
		track = getTrack();

		// Both checks run before any layout is set, so a finished activity never builds its tabs.
		if (track == null || !FileUtils.isExternalStorageWriteable()) {
			finish();
			return;
		}

		// The path comes from trackFileFormat's extension and is passed as the export target of
		// SaveAsyncTask below.
		File file = new File(FileUtils.getPath(trackFileFormat.getExtension()));

		if (!FileUtils.ensureDirectoryExists(file)) {
			finish();
			return;
		}

		// A track whose id is -1 is not exported, so no upload is queued for it either.
		if (track.getId() != -1L
				&& saveAsyncTask == null && !deviceLogQueued) {
			/*
			 * The check saveAsyncTask==null ensures we will only export the
			 * track once.
			 */
			long[] trackIds = new long[] { track.getId() };
			saveAsyncTask = new SaveAsyncTask(this, trackIds,
					TrackFileFormat.TCX, true, file);
			saveAsyncTask.execute();
		}

		setCustomActionBarTitle(R.layout.custom_action_bar_text,
				R.id.text_action_bar_textview,
				StringUtility.getSportsTypeString(track.sportsType));

		setContentView(R.layout.activity_tracker_results);

		// Runs after setContentView and before the tabs are added to fragmentTabHost.
		initTabHost();

		final TabHost.TabSpec tabSpecTracker = fragmentTabHost
				.newTabSpec("STATISTICS");
		tabSpecTracker.setIndicator(new CommonTabView(getApplicationContext(),
				this.getString(R.string.tracker_result_tab_statistics)));
		// Neither tab gets arguments, so each fragment must find its data through other means.
		fragmentTabHost.addTab(tabSpecTracker,
				TrackerStatisticsFragment.class, null);

		final TabHost.TabSpec tabSpecCamera = fragmentTabHost
				.newTabSpec("PERFORMANCE");
		tabSpecCamera.setIndicator(new CommonTabView(getApplicationContext(),
				this.getString(R.string.tracker_result_tab_performance)));
		fragmentTabHost.addTab(tabSpecCamera, TrackerPerformanceFragment.class,
				null);

		/* Check the session has completed or not */
		SportsEvent event = SportsEvent.getSportsEventById(sportsEventId);
		// Setting isCompletionNotified and saving it keeps the dialog from appearing again on
		// rotation or on a later visit.
		if (shouldShowChallengeCompletion(event)) {
			showCompleteDialog(event.name);
			event.isCompletionNotified = true;
			event.save();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read in onCreate, or a recreated activity would get new
		// UIDs that no longer match the queued upload.
		outState.putString("report_uid", reportUID);
		outState.putString("content_uid", contentUID);
		outState.putBoolean("device_log_queued", deviceLogQueued);
	}

	/**
	 * All four conditions must hold; a null event, an event of another type, an unachieved
	 * challenge or one already notified each give false.
	 */
	private boolean shouldShowChallengeCompletion(SportsEvent event) {
		return event != null
				&& event.matchesEventType(SportsEvent.EventType.CHALLENGE)
				&& event.isAchieved
				&& !event.isCompletionNotified;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.tracker_results, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.action_report_save) {
			FragmentManager fm = getSupportFragmentManager();
			// Uses the tag "dialog", the same tag onBackPressed looks up.
			WriteReportDialog.newInstance(reportUID, contentUID,
					track.sportsType.sportsTypeId, track.startTime,
					track.stopTime).show(fm, "dialog");
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The success and total counts are not read; the upload is queued with savedPath whatever they
	 * are.
	 */
	@Override
	public void onAsyncTaskCompleted(int aSuccessCount, int aTotalCount,
			String savedPath) {

		Log.d(TAG, "Track before device log upload: " + track.toString());

		DeviceLogUploadRequest deviceLogUploadRequest = new DeviceLogUploadRequest(
				this, reportUID, contentUID, new Response.Listener<Report>() {

					@Override
					public void onResponse(Report response) {
						Log.d(TAG, "response = " + response.toString());
					}

				}, new Response.ErrorListener() {

					// Upload errors are ignored here, and nothing is retried.
					@Override
					public void onErrorResponse(VolleyError error) {
					}

				});

		// With an event id the upload also carries sportsEventId; otherwise the four-argument form
		// is used.
		if (sportsEventId != -1) {
			deviceLogUploadRequest.setParams(savedPath, track.sportsType.sportsTypeId,
					track.startTime, track.stopTime, sportsEventId);
		} else {
			deviceLogUploadRequest.setParams(savedPath, track.sportsType.sportsTypeId,
					track.startTime, track.stopTime);
		}


		RequestManagerService.addRequest(this, deviceLogUploadRequest);
		// Set only after queueing, so a recreation before the export finishes leaves it false.
		deviceLogQueued = true;
	}

	/**
	 * super is not called, so back never closes the activity directly; leaving goes through the
	 * dialog's buttons.
	 */
	@Override
	public void onBackPressed() {

		FragmentManager fm = getSupportFragmentManager();
		WriteReportDialog writeReportDialog = (WriteReportDialog) fm
				.findFragmentByTag("dialog");

		// Reuses the dialog already registered under "dialog", otherwise builds a new one from the
		// same UID pair and track times.
		if (writeReportDialog == null) {
			writeReportDialog = WriteReportDialog.newInstance(reportUID,
					contentUID, track.sportsType.sportsTypeId, track.startTime,
					track.stopTime);
		}

		writeReportDialog.show(fm, "dialog");

	}

	/**
	 * Keeps values set by newInstance in its arguments. The times are stored as epoch milliseconds.
	 */
	public static class WriteReportDialog extends DialogFragment {

		/**
		 * These fields are filled in onCreateDialog from the arguments and read by the button
		 * listeners.
		 */
		private long startDate;
		private long endDate;
		private int sportsTypeId;
		private String reportUID;
		private String contentUID;

		/**
		 * Both dates must be non-null, since getTime is called on them; they are stored as epoch
		 * milliseconds, for example a start of 1000 ms and an end of 61000 ms for a one-minute
		 * track.
		 */
		public static WriteReportDialog newInstance(String reportUID,
				String contentUID, int sportsTypeId, Date startTime,
				Date endTime) {

			WriteReportDialog writeReportDialog = new WriteReportDialog();
			Bundle args = new Bundle();
			args.putString("report_uid", reportUID);
			args.putString("content_uid", contentUID);
			args.putLong("start_date", startTime.getTime());
			args.putLong("end_date", endTime.getTime());
			args.putInt("sports_type_id", sportsTypeId);
			writeReportDialog.setArguments(args);

			return writeReportDialog;

		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// Reading from the arguments rather than constructor fields lets the values survive
			// when the framework recreates the fragment.
			Bundle args = getArguments();
			reportUID = args.getString("report_uid");
			contentUID = args.getString("content_uid");
			startDate = args.getLong("start_date");
			endDate = args.getLong("end_date");
			sportsTypeId = args.getInt("sports_type_id");

			return new AlertDialog.Builder(getActivity())
					.setPositiveButton(
							R.string.tracker_result_save_write_report,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									Intent intent = new Intent();
									// ReportFormActivity receives the UIDs under the keys
									// report_hash and content_hash, not under the *_uid keys used
									// elsewhere in this class.
									intent.putExtra("report_hash", reportUID);
									intent.putExtra("content_hash", contentUID);
									intent.putExtra("start_date", startDate);
									intent.putExtra("end_date", endDate);
									intent.putExtra("sports_type_id",
											sportsTypeId);
									intent.setClass(getActivity(),
											ReportFormActivity.class);
									startActivity(intent);
									// The analytics event is recorded only after the report form
									// has been started.
									GAnalyticsUtility.trackEvent(getActivity(),
											R.array.E130301);
								}
							})
					.setNegativeButton(R.string.tracker_result_save_skip,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// This dialog always appears only from the
									// Tracker activity.
									// So setting up the "back to my page" back
									// stack.
									Intent intent = new Intent();
									intent.setClass(getActivity(),
											MeActivity.class);
									// Builds a back stack of MeActivity's parents with MeActivity
									// on top, so back from MeActivity follows its parent chain.
									TaskStackBuilder taskStackBuilder = TaskStackBuilder
											.create(getActivity());
									taskStackBuilder
											.addParentStack(MeActivity.class);
									taskStackBuilder.addNextIntent(intent);
									taskStackBuilder.startActivities();
									GAnalyticsUtility.trackEvent(getActivity(),
											R.array.E130401);
									// Finishing the activity keeps the results screen off the new
									// back stack.
									getActivity().finish();
								}
							}).create();
		}

	}

	/**
	 * Shows the celebration dialog after the challenge event session completed.
	 * 
	 * @param challengeEventName
	 */
	private void showCompleteDialog(String challengeEventName) {
		final ChallengeCompleteDialog dialog = ChallengeCompleteDialog.newInstance(challengeEventName);
		// Shown under its own tag, so it does not clash with the report dialog's "dialog" tag.
		dialog.show(getSupportFragmentManager(), FRAGMENT_TAG_COMPLETE_DIALOG);
	}
}
