/*
 * Home screen that hosts the menu fragment. When the activity is created, it offers to recover an
 * interrupted recording if a track id is stored but the recording service is not running. On every
 * resume it starts RequestManagerService and registers the token. It also shows one dialog for
 * each completed challenge returned, then marks that challenge as notified and saves it. Choosing
 * yes in the recovery dialog reopens TrackerActivity, and choosing no resets the recording state.
 */
package de.melsanix.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.SportsEvent;
import de.melsanix.android.fragment.MenuFragment;
import de.melsanix.android.fragment.dialog.ChallengeCompleteDialog;
import de.melsanix.android.fragment.dialog.LemonadeDialogFragment;
import de.melsanix.android.mytracks.util.PreferencesUtils;
import de.melsanix.android.mytracks.util.TrackRecordingServiceConnectionUtils;
import de.melsanix.android.service.RequestManagerService;

import java.util.List;

public class HomeActivity extends LemonadeActivity {

	private MenuFragment menuFragment;

	private TrackEndedAbnormallyDialog trackerRecoveryDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		menuFragment = MenuFragment.newInstance();
		replaceFragment(R.id.container, menuFragment, "menuFragment", false);

		// Asks about recovery on creation, not on each resume, unless a restored dialog already asks.
		if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_TRACK_RECOVERY) == null && shouldRecoveryTrackRecord()) {
			showTrackRecoveryDialog();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// This runs on every resume. Starting an already running service calls its onStartCommand
		// again and does not create a second instance.
		startService(new Intent(this, RequestManagerService.class));

		registerToken();

		// Check completed challenges
		List<SportsEvent> sportsEvents = SportsEvent.getCompletedChallenge(true);
		// Each challenge gets its own dialog, and all of them share one fragment tag. The notified
		// flag is saved right after the dialog is shown.
		for (SportsEvent sportsEvent : sportsEvents) {
			showChallengeCompleteDialog(sportsEvent);
			sportsEvent.isCompletionNotified = true;
			sportsEvent.save();
		}
	}

	private static final String FRAGMENT_TAG_CHALLENGE_COMPLETE = "fragment_tag_challenge_complete";

	private static final String FRAGMENT_TAG_TRACK_RECOVERY = "fragment_tag_track_recovery";

	private void showChallengeCompleteDialog(SportsEvent event) {
		ChallengeCompleteDialog dialog = ChallengeCompleteDialog.newInstance(event.name);
		dialog.show(getSupportFragmentManager(), FRAGMENT_TAG_CHALLENGE_COMPLETE);
	}

	/**
	 * show a confirm dialog, if the track record operation should be recovered
	 */
	protected void showTrackRecoveryDialog() {
		// The dialog instance is reused by later calls on the same activity instance.
		if (trackerRecoveryDialog == null) {
			trackerRecoveryDialog = new TrackEndedAbnormallyDialog();
		}

		trackerRecoveryDialog.show(getSupportFragmentManager(), FRAGMENT_TAG_TRACK_RECOVERY);
	}

	protected boolean shouldRecoveryTrackRecord() {

		// Example: a stored id of 7 with the service not running returns true. -1 means no
		// recording id is stored, so the result is false.
		long trackId = PreferencesUtils.getLong(this, R.string.recording_track_id_key);
		boolean isRecording = TrackRecordingServiceConnectionUtils.isRecordingServiceRunning(this);

		if (trackId != -1L && !isRecording) {
			return true;
		}

		return false;
	}

	/**
	 * Public and static, so the fragment manager can recreate it by class after a configuration
	 * change.
	 */
	public static class TrackEndedAbnormallyDialog extends LemonadeDialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState, android.app.AlertDialog.Builder builder) {

			// create root view
			ViewGroup rootView = getRootView(NO_CONTENT);

			builder.setView(rootView);

			setTitle(R.string.tracker_recover_dialog_title);
			setMessage(R.string.tracker_recover_dialog_message);

			setPositiveButton(R.string.dialog_yes, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Activity activity = getActivity();

					Intent intent = new Intent(activity, TrackerActivity.class);

					// Brings an existing TrackerActivity to the front, clearing the activities
					// above it, rather than stacking a new one.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

					activity.startActivity(intent);
				}
			}, true);

			setNegativeButton(R.string.dialog_no, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Resets the recording state, which drops the recovery offer.
					TrackRecordingServiceConnectionUtils.resetRecordingState(getActivity());
					getDialog().dismiss();
				}
			}, true);

			return builder.create();
		}
	}
}
