package de.melsanix.android.eventrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import de.melsanix.android.R;
import de.melsanix.android.activity.HomeActivity;
import de.melsanix.android.activity.TrackerActivity;
import de.melsanix.android.data.database.model.RequestModel;
import de.melsanix.android.data.database.model.SportsEvent;
import de.melsanix.android.data.database.model.User;

import it.sephiroth.android.library.widget.HListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Runs of the events of stubs/apiserver/events.json that the signed-in runner has joined. */
public class EventRunTest extends RunTestCase {

	@Test
	public void officialRunUploadsThePositionAndTheLiveMapShowsTheRunner() {
		join(301, 311);
		TrackerActivity tracker = startEventRun(301);
		at(35.680, 139.751);
		run(0, 500, 5);
		runQueue();

		tab(tracker, "MAP");
		final GoogleMap map = ((SupportMapFragment) tracker.getSupportFragmentManager().findFragmentByTag("MAP")).getMap();
		final HListView members = view(tracker, R.id.event_members_grid);
		((Spinner) view(tracker, R.id.event_display_filter_spinner)).setSelection(0);
		waitUntil("the runner on the map", () -> members.getAdapter().getCount() == 1 && marked(map, 35.680, 139.751));
		assertEquals(User.getMe().userId, ((User) members.getAdapter().getItem(0)).userId);
	}

	@Test
	public void challengeSharesThePositionPastTheMasksPostsCheckpointsAndEndsComplete() {
		join(302, 312);
		TrackerActivity tracker = startEventRun(302);
		// The live map page loads the joined course, whose checkpoints the upload watches.
		tab(tracker, "MAP");
		waitUntil("the joined course", () -> SportsEvent.getSportsEventById(302).getJoinedCourse() != null);
		at(35.660, 139.770);
		// Within the masks (500 m, a minute) nothing is shared; then on to the lighthouse and the fish market.
		run(0, 400, 4);
		assertTrue(RequestModel.getAllRequests().isEmpty());
		run(0, 500, 5);
		run(888, 0, 9);
		runQueue();
		assertEquals(2, posts(true));
		assertTrue(posts(false) > 0);

		tab(tracker, "TRACKER");
		click(tracker, R.id.tracker_left_button);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_button).performClick();
		recorder.destroy();
		recorder = null;
		// Back on Home its list of joined events learns that the challenge is achieved; Home shows it next time.
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		waitUntil("the achieved challenge", () -> SportsEvent.getSportsEventById(302).isAchieved);
		home.pause().resume();
		idle(100);
		DialogFragment done = (DialogFragment) home.get().getSupportFragmentManager().findFragmentByTag("fragment_tag_challenge_complete");
		assertEquals("You completed the challenge Harbour Challenge!",
				((TextView) done.getDialog().findViewById(R.id.message)).getText().toString());
	}

	@Test
	public void theNotYetLiveNoticeOutlivesHomeBeingRebuilt() {
		join(303, 313);
		HomeActivity home = startApp(HomeActivity.class);
		tapStart(home, 303);
		HomeActivity again = recreate(home);
		Dialog notice = ShadowDialog.getLatestDialog();
		assertEquals(again.getString(R.string.tracker_menu_before_event), ((TextView) notice.findViewById(R.id.message)).getText().toString());
		notice.findViewById(R.id.dialog_middle_button).performClick();
		assertFalse(notice.isShowing());
	}

	/** Whether a marker stands east of the start on the runner's latitude. */
	private static boolean marked(GoogleMap map, double latitude, double start) {
		boolean found = false;
		for (Marker m : map.markers) {
			found |= Math.abs(m.getPosition().latitude - latitude) < 1e-9 && m.getPosition().longitude > start;
		}
		return found;
	}

	/** The uploaded positions with a checkpoint's id, or without. */
	private static int posts(boolean checkpoint) {
		int n = 0;
		for (RequestModel r : RequestModel.getAllDoneRequests()) {
			n += r.request.serialize().toString().contains("checkpoint_id") == checkpoint ? 1 : 0;
		}
		return n;
	}
}
