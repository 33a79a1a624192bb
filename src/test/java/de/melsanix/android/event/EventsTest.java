/*
 * Robolectric tests that sign in, open the events screen and drive its list, its detail screen and
 * the detail's dialogs against the server that AppTestCase provides. openEvents reaches the list
 * from Home, rows waits on the list's adapter and lays it out so row views exist to click, and
 * openRow combines the two to open a detail. The dialog helpers poll the INFORMATION fragment's
 * child fragment manager by tag, so dialogs added by pending transactions are found. Every helper
 * reads from the activity it is given, so after recreate the tests look fragments and dialogs up
 * again on the new activity.
 */
package de.melsanix.android.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;

import de.melsanix.android.AppTestCase;
import de.melsanix.android.R;
import de.melsanix.android.activity.EventDetailActivity;
import de.melsanix.android.activity.EventsActivity;
import de.melsanix.android.activity.HomeActivity;
import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.data.database.model.SportsEvent;
import de.melsanix.android.data.database.model.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Events 301 (official, today), 302 (challenge) and 303 (official, two courses) of events.json. */
public class EventsTest extends AppTestCase {

	/**
	 * Signs in, taps Home's events button and returns the EventsActivity that next picks up as the
	 * activity started after that tap.
	 */
	private static EventsActivity openEvents() {
		HomeActivity home = signIn();
		click(home, R.id.menu_events_button);
		return next(EventsActivity.class);
	}

	/** Waits until the event list holds the events of the given names, in order, and lays it out. */
	private static ListView rows(final EventsActivity events, final String... names) {
		final ListView list = view(events, R.id.event_list);
		// The count is compared on each pass, so a list with the right first rows but extra ones
		// keeps the wait going. For example, names "A", "B" against three rows fail at i = 0. With
		// no names the loop never runs and the wait ends at once.
		waitUntil(String.join(", ", names), () -> {
			for (int i = 0; i < names.length; i++) {
				if (list.getAdapter().getCount() != names.length || !((SportsEvent) list.getAdapter().getItem(i)).name.equals(names[i])) {
					return false;
				}
			}
			return true;
		});
		// Laying out after the wait gives the ListView child views; without this, getChildAt in
		// callers would find no rows to click.
		layOut(list);
		return list;
	}

	/** Lays the list out, so that its rows are there to tap. */
	static void layOut(View list) {
		// Exact specs give the list a fixed 480 by 2000 size with no parent measuring it. Since
		// nothing has scrolled, child index 0 is the first adapter row, which openRow relies on.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
	}

	static Fragment info(EventDetailActivity detail) {
		// The dialogs that the tests look up by tag live in this fragment's child fragment
		// manager, so it must be fetched again from each rebuilt activity.
		return detail.getSupportFragmentManager().findFragmentByTag("INFORMATION");
	}

	static DialogFragment dialog(final Fragment host, final String tag) {
		// A dialog is added by a fragment transaction that may not have run when the click
		// returns, so the lookup is polled. The cast below throws if the tag names a fragment that
		// is not a dialog.
		waitUntil("dialog " + tag, () -> host.getChildFragmentManager().findFragmentByTag(tag) != null);
		return (DialogFragment) host.getChildFragmentManager().findFragmentByTag(tag);
	}

	static void press(DialogFragment dialog, int buttonId) {
		dialog.getDialog().findViewById(buttonId).performClick();
		// The idle lets the click's work and the dialog's dismissal run before the test checks the
		// screen.
		idle(100);
	}

	/** The opt-in dialog, showing the terms of event 303. */
	private static DialogFragment terms(Fragment info) {
		DialogFragment optin = dialog(info, "optin");
		// The text is event 303's terms, so this also checks that the opt-in belongs to the event
		// being joined.
		assertEquals("Relay teams start in waves.", ((TextView) optin.getDialog().findViewById(R.id.event_optin_dialog_text)).getText().toString());
		return optin;
	}

	/** Picks the course at the position of the course dialog. */
	private static void pickCourse(Fragment info, int position) {
		ListView courses = (ListView) dialog(info, "course_selection_dialog").getDialog().findViewById(R.id.event_dialog_course_selection_listview);
		// performItemClick needs a row view, which getView builds from the adapter without any
		// layout; the position also serves as the row id. In the join tests, position 1 yields the
		// "Long loop" course.
		courses.performItemClick(courses.getAdapter().getView(position, null, courses), position, position);
		idle(100);
	}

	/** The list of the challenge's conditions dialog. */
	private static ExpandableListView conditions(Fragment info) {
		// The conditions dialog is two fragments deep: a condition-list fragment under info, then
		// its dialog. The expandable list is the first child of the dialog's content view.
		return (ExpandableListView) ((ViewGroup) dialog(
				info.getChildFragmentManager().findFragmentByTag("fragment_tag_challenge_condition_list"),
				"fragment_tag_condition_list").getDialog().findViewById(R.id.content)).getChildAt(0);
	}

	/** Opens the event at the position of the all-events list. */
	private static EventDetailActivity openRow(EventsActivity events, int position) {
		// Waiting for all three names fixes the positions: 0 is Harbour Challenge (302), 1 is
		// Riverside 4K (301) and 2 is Bay Relay (303).
		ListView list = rows(events, "Harbour Challenge", "Riverside 4K", "Bay Relay");
		list.getChildAt(position).performClick();
		return next(EventDetailActivity.class);
	}

	@Test
	public void listsAllAndMyEventsAndOpensThem() {
		EventsActivity events = openEvents();
		rows(events, "Harbour Challenge", "Riverside 4K", "Bay Relay");

		// A link with ?event_id= opens the event's detail.
		EventDetailActivity linked = launch(EventDetailActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("lemonade://app/app/event?event_id=303")));
		// The link starts the detail directly, not through the list; the place text shows that
		// event 303 loaded from the id in the query.
		waitUntil("linked event", () -> text(linked, R.id.event_place_text).equals("Bay Front"));

		((TabHost) view(events, android.R.id.tabhost)).setCurrentTab(1);
		idle(100);
		// Tab 1 lists the user's own events, which are empty at first because the user has not
		// joined anything yet.
		waitUntil("no events of mine", () -> view(events, R.id.event_empty_textview).getVisibility() == View.VISIBLE);
		server.joinEvent(User.getMe().userId, 302, 312);
		// The join happens only on the server, so the list shows the challenge only after this
		// pull to refresh.
		pull(view(events, R.id.event_list_refresh_layout));
		rows(events, "Harbour Challenge").getChildAt(0).performClick();
		EventDetailActivity detail = next(EventDetailActivity.class);

		// The challenge's conditions, in a dialog from their header.
		Fragment info = info(detail);
		// Waiting for "0 of 2 achieved" ensures the header has loaded both conditions before it is
		// tapped.
		waitUntil("conditions count", () -> text(detail, R.id.challenge_condition_index_num).equals("0 of 2 achieved"));
		click(detail, R.id.challenge_condition_index_container);
		assertEquals(2, conditions(info).getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void detailShowsTheEventMembersAndInvites() {
		// Sixteen extra members exceed the 15 that the grid shows, so the more button appears and
		// the all-members dialog holds more than 15.
		for (int i = 0; i < 16; i++) {
			server.joinEvent(server.createUser(newEmail(), "secret123", "Member " + i, false), 301, 311);
		}
		final EventDetailActivity detail = openRow(openEvents(), 1);
		waitUntil("more members", () -> view(detail, R.id.event_member_more_button).getVisibility() == View.VISIBLE);
		assertEquals("Riverside 4K", text(detail, R.id.text_action_bar_textview));
		assertEquals("Riverside Park", text(detail, R.id.event_place_text));
		assertEquals("A flat city loop for every pace.", text(detail, R.id.event_description_text));
		assertTrue(text(detail, R.id.event_date_text).length() > 0);
		assertEquals(2, ((ViewPager) view(detail, R.id.event_pictures_view)).getAdapter().getCount());
		assertEquals("4 km loop", text(detail, R.id.event_course_name_textview));
		SupportMapFragment map = (SupportMapFragment) info(detail).getChildFragmentManager().findFragmentById(R.id.event_map_container);
		// The first polyline is the course line drawn from its five points.
		assertEquals(5, map.getMap().polylines.get(0).getPoints().size());
		assertEquals(15, ((AdapterView<?>) view(detail, R.id.event_members_grid)).getAdapter().getCount());

		click(detail, R.id.event_member_more_button);
		int all = ((ListView) dialog(info(detail), "all_member_dialog").getDialog().findViewById(R.id.dialog_event_all_member_list)).getAdapter().getCount();
		assertTrue(all > 15);
		// The member count text is formatted with the same total that the all-members dialog
		// lists.
		assertEquals(detail.getString(R.string.event_detail_member_index, "" + all), text(detail, R.id.event_member_index_text));

		shadowOf(detail).clickMenuItem(R.id.event_share);
		// Sharing starts a chooser, and the actual share intent is carried inside it as
		// EXTRA_INTENT.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/event/RIVER4K/"));
	}

	@Test
	public void reportsTabListsTheReportsOfAnEndedEvent() {
		int runner = server.createUser(newEmail(), "secret123", "Race Runner", false);
		server.reportEvent(server.postReport(runner, "Riverside race", "everyone", ""), 301);
		final EventDetailActivity detail = openRow(openEvents(), 1);
		((TabHost) view(detail, android.R.id.tabhost)).setCurrentTabByTag("REPORTS");
		waitUntil("event reports", () -> {
			AdapterView<?> list = detail.findViewById(R.id.feed_list);
			// The feed list is null until the REPORTS tab's content is built, so a null list keeps
			// the wait going.
			for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
				if ("Riverside race".equals(((Report) list.getAdapter().getItem(i)).title)) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void joinOnACourseReadTheTermsAndLeave() {
		final EventDetailActivity detail = openRow(openEvents(), 2);
		Fragment info = info(detail);
		waitUntil("join button", () -> view(detail, R.id.event_join_button).getVisibility() == View.VISIBLE);
		click(detail, R.id.event_join_button);
		pickCourse(info, 1);
		// Joining takes two dialogs: the course choice, then the opt-in terms, which the right
		// button accepts.
		press(terms(info), R.id.dialog_right_button);
		waitUntil("joined on the long loop", () -> view(detail, R.id.event_leave_button).getVisibility() == View.VISIBLE
				&& text(detail, R.id.event_course_name_textview).equals("Long loop"));

		click(detail, R.id.event_terms_of_use);
		// On a joined event, the terms link opens the same opt-in dialog; here it is closed with
		// the middle button instead of being accepted.
		press(terms(info), R.id.dialog_middle_button);

		click(detail, R.id.event_leave_button);
		press(dialog(info, "confirm_leave_dialog"), R.id.dialog_right_button);
		waitUntil("left", () -> view(detail, R.id.event_join_button).getVisibility() == View.VISIBLE);
	}

	@Test
	public void courseAndLeaveDialogsOutliveTheScreenBeingRebuilt() {
		EventDetailActivity detail = openRow(openEvents(), 2);
		waitUntil("join button", () -> view(detail, R.id.event_join_button).getVisibility() == View.VISIBLE);
		click(detail, R.id.event_join_button);
		dialog(info(detail), "course_selection_dialog");
		// recreate returns a new activity, so the old detail and its fragments are stale and every
		// later lookup uses again.
		final EventDetailActivity again = recreate(detail);
		pickCourse(info(again), 1);
		press(terms(info(again)), R.id.dialog_right_button);
		waitUntil("joined on the long loop", () -> text(again, R.id.event_course_name_textview).equals("Long loop"));

		click(again, R.id.event_leave_button);
		dialog(info(again), "confirm_leave_dialog");
		final EventDetailActivity third = recreate(again);
		// The confirm dialog must come back on the rebuilt activity's info fragment and still act
		// when pressed.
		press(dialog(info(third), "confirm_leave_dialog"), R.id.dialog_right_button);
		waitUntil("left", () -> view(third, R.id.event_join_button).getVisibility() == View.VISIBLE);
	}

	@Test
	public void theConditionsShowAgainAfterTheScreenIsRebuiltWithTheirDialogOpen() {
		EventsActivity events = openEvents();
		server.joinEvent(User.getMe().userId, 302, 312);
		EventDetailActivity detail = openRow(events, 0);
		waitUntil("conditions count", () -> text(detail, R.id.challenge_condition_index_num).equals("0 of 2 achieved"));
		click(detail, R.id.challenge_condition_index_container);
		// The screen lays out its condition list anew, and with it a closed dialog.
		EventDetailActivity again = recreate(detail);
		// After the rebuild, tapping the header must open the dialog again with both conditions
		// listed.
		click(again, R.id.challenge_condition_index_container);
		assertEquals(2, conditions(info(again)).getExpandableListAdapter().getGroupCount());
	}
}
