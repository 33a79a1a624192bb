/*
 * Tests of the home screen run under Robolectric against the stub server. Each test signs in,
 * drives one part of Home (the buttons, the options menu, the notification badge, the dialogs or
 * the tracker pager) and checks the activity started or the views shown. Events are joined through
 * send(), which waits for the server's answer. Home is then brought up again with home() so that
 * it loads what changed on the server. The private helpers at the end find the pager, read each
 * page's top text, look up the challenge dialog by its tag, and search the window's view tree for
 * the tutorial's ShowcaseView.
 */
package de.melsanix.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;

import de.melsanix.android.R;
import de.melsanix.android.activity.EventsActivity;
import de.melsanix.android.activity.FeedActivity;
import de.melsanix.android.activity.HomeActivity;
import de.melsanix.android.activity.MeActivity;
import de.melsanix.android.activity.NotificationActivity;
import de.melsanix.android.activity.SettingsActivity;
import de.melsanix.android.data.database.model.SportsEvent;
import de.melsanix.android.fragment.dialog.ChallengeCompleteDialog;
import de.melsanix.android.mytracks.util.PreferencesUtils;
import de.melsanix.android.request.event.EventJoinRequest;
import de.melsanix.android.request.event.EventMemberPositionPostRequest;
import de.melsanix.android.view.CountBadge;
import de.melsanix.android.view.FixableViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends HomeTestCase {

	@Test
	public void buttonsOpenMeFeedAndEvents() {
		HomeActivity home = signIn();
		click(home, R.id.menu_me_button);
		// started() pops the oldest started intent, so each click is checked before the next one
		// to keep the queue in step.
		started(MeActivity.class);
		click(home, R.id.menu_feed_button);
		started(FeedActivity.class);
		click(home, R.id.menu_events_button);
		started(EventsActivity.class);
	}

	@Test
	public void optionsMenuOpensSettingsNotificationsAndTerms() {
		HomeActivity home = signIn();
		shadowOf(home).clickMenuItem(R.id.action_settings);
		started(SettingsActivity.class);
		shadowOf(home).clickMenuItem(R.id.action_notifications);
		started(NotificationActivity.class);
		shadowOf(home).clickMenuItem(R.id.action_terms_of_use);
		// The terms entry opens a view intent for a URL rather than one of the app's activities,
		// so it is read directly instead of by class through started().
		Intent terms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, terms.getAction());
		assertEquals(home.getString(R.string.url_term_of_use), terms.getDataString());
	}

	@Test
	public void badgeCountsUnreadNotificationsAndOpensThem() {
		signIn();
		for (String name : new String[] {"Ann", "Bob"}) {
			// Two users follow me on the server, which gives the two unread notifications that the
			// badge below must count.
			server.follow(server.createUser(newEmail(), "pw", name, false), me());
		}
		// Home is launched again after the follows so that it fetches the new unread count.
		HomeActivity home = home();
		final CountBadge badge = badge(home);
		waitUntil("unread count", () -> "2".equals(badge.getText().toString()));
		assertEquals(View.VISIBLE, badge.getVisibility());
		badge.performClick();
		started(NotificationActivity.class);
	}

	@Test
	public void completedChallengeShowsItsDialogOnce() throws Exception {
		HomeActivity home = signIn();
		// The join is sent through the app's own request, then Home is launched again so that the
		// joined event reaches the local database that the wait below polls.
		send(home, new EventJoinRequest(home, event(302), null, null));
		home = home();
		waitUntil("my events", () -> SportsEvent.getSportsEventById(302) != null);
		for (int checkpoint : new int[] {341, 342}) {
			send(home, new EventMemberPositionPostRequest(new JSONObject("{sports_event_id: 302, params: {longitude: 139.78, "
					+ "latitude: 35.66, checkpoint_id: " + checkpoint + "}}")));
		}
		home = home();
		waitUntil("my events", () -> !SportsEvent.getCompletedChallenge(true).isEmpty());
		// The Home that first loads the completed challenge shows no dialog. The next launch shows
		// it, and the launch after that shows none again.
		assertNull(challengeDialog(home));
		home = home();
		ChallengeCompleteDialog dialog = challengeDialog(home);
		assertNotNull(dialog);
		assertTrue(((TextView) dialog.getView().findViewById(R.id.message)).getText().toString().contains("Harbour Challenge"));
		assertNull(challengeDialog(home()));
	}

	@Test
	public void recoveryDialogNoForgetsTheRecording() {
		// A stored recording track id, here 7, makes Home show the recovery dialog on sign-in.
		PreferencesUtils.setLong(RuntimeEnvironment.getApplication(), R.string.recording_track_id_key, 7L);
		signIn();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The left button is the "no" answer; after it the stored id reads -1 and the dialog is
		// gone.
		dialog.findViewById(R.id.dialog_left_button).performClick();
		assertEquals(-1L, PreferencesUtils.getLong(RuntimeEnvironment.getApplication(), R.string.recording_track_id_key));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void recreatedHomeShowsOneRecoveryDialog() {
		PreferencesUtils.setLong(RuntimeEnvironment.getApplication(), R.string.recording_track_id_key, 7L);
		// Recreating Home must not stack a second recovery dialog fragment on the restored one.
		assertEquals(1, recoveryDialogs(recreate(signIn())));
	}

	/**
	 * Counts the TrackEndedAbnormallyDialog fragments in Home's fragment manager, giving 0 when
	 * there are none.
	 */
	private static int recoveryDialogs(HomeActivity home) {
		int n = 0;
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			n += f instanceof HomeActivity.TrackEndedAbnormallyDialog ? 1 : 0;
		}
		return n;
	}

	@Test
	public void trackerPagerShowsFreeRunFreeBikeAndJoinedEvents() {
		HomeActivity home = signIn();
		// Without joined events the pager holds only its two free pages, free run and free bike.
		assertEquals(2, pages(home).size());
		send(home, new EventJoinRequest(home, event(301), null, null));
		send(home, new EventJoinRequest(home, event(302), null, null));
		final HomeActivity again = home();
		waitUntil("joined events", () -> pager(again).getAdapter().getCount() == 4);
		assertEquals("[FREE RUN:, FREE BIKE:, Harbour Challenge, Riverside 4K]", pages(again).toString());
	}

	@Test
	public void challengeTutorialShowsOnceOverTheTrackerPager() {
		HomeActivity home = signIn();
		send(home, new EventJoinRequest(home, event(302), null, null));
		final HomeActivity again = home();
		// The tutorial is found by searching the decor view, since the ShowcaseView is not reached
		// by an id. It is expected to sit over page 2, the first event page.
		waitUntil("tutorial", () -> showcase(again.getWindow().getDecorView()) != null);
		ShowcaseView showcase = showcase(again.getWindow().getDecorView());
		assertEquals(2, pager(again).getCurrentItem());
		TextView done = (TextView) showcase.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button);
		assertEquals(again.getString(R.string.tutorial_done_button), done.getText().toString());
		done.performClick();
		// Gives the showcase time to hide after the done button is tapped.
		idle(1000);
		assertFalse(showcase.isShowing());
		HomeActivity third = home();
		// The third Home still has 3 pages but no showcase, so the tutorial does not come back
		// once it is done.
		waitUntil("joined events", () -> pager(third).getAdapter().getCount() == 3);
		assertNull(showcase(third.getWindow().getDecorView()));
	}

	/**
	 * A bare event with only its id set, as the join requests in these tests pass it.
	 */
	private static SportsEvent event(int id) {
		SportsEvent event = new SportsEvent();
		event.sportsEventId = id;
		return event;
	}

	private static ChallengeCompleteDialog challengeDialog(HomeActivity home) {
		// Returns null when Home has not shown the dialog.
		return (ChallengeCompleteDialog) home.getSupportFragmentManager().findFragmentByTag("fragment_tag_challenge_complete");
	}

	private static FixableViewPager pager(Activity home) {
		return view(home, R.id.tracker_start);
	}

	/** The text that each page of the tracker pager shows on top: an event's name or the menu text. */
	private static List<String> pages(HomeActivity home) {
		Fragment menu = home.getSupportFragmentManager().findFragmentByTag("menuFragment");
		List<String> texts = new ArrayList<String>();
		// Each page is made current and given 500 ms so that its fragment exists before it is
		// looked up.
		for (int i = 0; i < pager(home).getAdapter().getCount(); i++) {
			pager(home).setCurrentItem(i);
			idle(500);
			// "android:switcher:<pager id>:<position>" is the tag that FragmentPagerAdapter gives
			// its page fragments.
			View page = menu.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tracker_start + ":" + i).getView();
			TextView title = (TextView) page.findViewById(R.id.menu_start_title_text);
			// Event pages show their title view; the free pages hide it and show their top text
			// instead, such as "FREE RUN:".
			texts.add((title.getVisibility() == View.VISIBLE ? title : (TextView) page.findViewById(R.id.menu_start_top_text))
					.getText().toString());
		}
		return texts;
	}

	/**
	 * A depth-first search that returns the first ShowcaseView found, or null. The loop condition
	 * stops at any view that is not a ViewGroup.
	 */
	private static ShowcaseView showcase(View view) {
		if (view instanceof ShowcaseView) {
			return (ShowcaseView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ShowcaseView found = showcase(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
