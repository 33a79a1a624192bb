/*
 * Drives the run screens of event 301 against the test server. They cover the timeline's post,
 * edit, delete and pull-to-refresh, a delete confirmation kept across the activity being rebuilt,
 * and the live map's member filter, search and info-window follow button. Other runners and their
 * posts are made directly on the server, so the app only learns of them through its own requests.
 * The helpers run the main looper until list rows, member names or marker places reach the
 * expected state, since server answers arrive there.
 */
package de.melsanix.android.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import de.melsanix.android.R;
import de.melsanix.android.activity.TrackerActivity;
import de.melsanix.android.data.database.model.SportsEventFeed;
import de.melsanix.android.data.database.model.User;
import de.melsanix.android.eventrun.RunTestCase;
import de.melsanix.android.util.FileUtility;
import de.melsanix.android.util.ImageUtility;

import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The event pages of a run of event 301 (events.json), which the signed-in runner has joined. */
public class EventTrackerTest extends RunTestCase {

	/** Another runner of the event, last seen at the position. */
	private static int runner(String name, double longitude, double latitude) {
		// Each runner gets a fresh email, joins event 301 with 311 and reports one position, which
		// gives the map a marker for them.
		int id = server.createUser(newEmail(), "secret123", name, false);
		server.joinEvent(id, 301, 311);
		server.position(id, 301, longitude, latitude);
		return id;
	}

	/** Starts the event's run from Home's tracker pages, and shows the tab. */
	private TrackerActivity startEventRun(String tab) {
		// Delegates to the base class's startEventRun(int), then switches to the named tab.
		TrackerActivity tracker = startEventRun(301);
		tab(tracker, tab);
		return tracker;
	}

	/** Waits until the timeline shows these messages, newest first, and lays it out. */
	private static ListView timeline(final TrackerActivity tracker, final String... messages) {
		final ListView list = view(tracker, R.id.event_timeline_listview);
		waitUntil("timeline " + String.join(", ", messages), () -> {
			// Holds only when the row count equals the number of messages and each row's message
			// matches in order; with no messages it waits for an empty list.
			boolean shown = list.getAdapter().getCount() == messages.length;
			for (int i = 0; shown && i < messages.length; i++) {
				shown = ((SportsEventFeed) list.getAdapter().getItem(i)).message.equals(messages[i]);
			}
			return shown;
		});
		// Laid out after the wait, so the rows exist as children for getChildAt and long clicks.
		EventsTest.layOut(list);
		return list;
	}

	/** Long-presses the row and picks the item of its context menu. */
	private static void longPress(ListView list, int position, String item) {
		// position is a child index of the laid-out list, so the row must be on screen.
		list.getChildAt(position).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Clicks each menu entry whose title equals the text; with no match, nothing is clicked.
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			if (((MenuItem) menu.getListView().getItemAtPosition(i)).getTitle().equals(item)) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		idle(100);
	}

	private static DialogFragment form(TrackerActivity tracker) {
		// The form dialog belongs to the fragment tagged TIMELINE and is found under the tag form.
		Fragment timeline = tracker.getSupportFragmentManager().findFragmentByTag("TIMELINE");
		return EventsTest.dialog(timeline, "form");
	}

	@Test
	public void timelinePostWithPhotoEditRemovingThePhotoDeleteAndRead() throws Exception {
		// Storage is marked mounted before the pictures directory is used; an 8x8 JPEG is enough
		// for a photo file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File photo = new File(FileUtility.getPicturesDir(), "IMG_run.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		join(301, 311);
		TrackerActivity tracker = startEventRun("TIMELINE");
		// The photo is taken during the run.
		ImageUtility.updateContentResolver(tracker, photo);
		// With no messages given, this waits until the timeline is empty before posting.
		timeline(tracker);

		click(tracker, R.id.event_timeline_post_button);
		DialogFragment form = form(tracker);
		ViewGroup photos = (ViewGroup) form.getDialog().findViewById(R.id.event_timeline_feed_form_listview);
		// The form lists the one photo registered during the run; clicking it selects it for the
		// post.
		assertEquals(1, photos.getChildCount());
		photos.getChildAt(0).performClick();
		((EditText) form.getDialog().findViewById(R.id.event_timeline_feed_form_edittext)).setText("Passed the bridge");
		form.getDialog().findViewById(R.id.event_timeline_feed_form_post_button).performClick();
		ListView list = timeline(tracker, "Passed the bridge");
		// A non-empty pictureId shows the photo went up with the post.
		assertEquals(false, ((SportsEventFeed) list.getAdapter().getItem(0)).pictureId.isEmpty());

		longPress(list, 0, tracker.getString(R.string.event_timeline_feed_context_menu_edit));
		form = form(tracker);
		EditText message = (EditText) form.getDialog().findViewById(R.id.event_timeline_feed_form_edittext);
		assertEquals("Passed the bridge", message.getText().toString());
		message.setText("Passed the old bridge");
		// Clicking the selected image removes it, so the edited post comes back with an empty
		// pictureId.
		form.getDialog().findViewById(R.id.event_timeline_feed_form_selected_image).performClick();
		form.getDialog().findViewById(R.id.event_timeline_feed_form_post_button).performClick();
		list = timeline(tracker, "Passed the old bridge");
		assertEquals("", ((SportsEventFeed) list.getAdapter().getItem(0)).pictureId);

		// The only post goes: the timeline shows no row, only its empty text.
		longPress(list, 0, tracker.getString(R.string.event_timeline_feed_context_menu_delete));
		// The right button of the confirmation dialog confirms the delete.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_button).performClick();
		timeline(tracker);
		assertEquals(View.VISIBLE, view(tracker, R.id.event_timeline_empty_textview).getVisibility());

		// This post is made on the server by another user, so the app only shows it after the pull
		// asks for the timeline again.
		int other = server.createUser(newEmail(), "secret123", "Water Station", false);
		server.postFeed(other, 301, "Water at the halfway mark");
		View refresh = view(tracker, R.id.event_timeline_refresh_layout);
		// Laid out first, so that pull has a height to drag through.
		EventsTest.layOut(refresh);
		pull(refresh);
		timeline(tracker, "Water at the halfway mark");
	}

	@Test
	public void aPostsDeleteConfirmationOutlivesTheRunScreenBeingRebuilt() {
		// join returns the signed-in runner's id, which posts on the server before the run screen
		// opens.
		server.postFeed(join(301, 311), 301, "Passed the bridge");
		TrackerActivity tracker = startEventRun("TIMELINE");
		final ListView list = view(tracker, R.id.event_timeline_listview);
		waitUntil("the post", () -> list.getAdapter().getCount() > 0
				&& ((SportsEventFeed) list.getAdapter().getItem(0)).message.equals("Passed the bridge"));
		// The rows after the first are remembered, so that after the delete the timeline can be
		// checked for exactly those.
		String[] others = new String[list.getAdapter().getCount() - 1];
		for (int i = 0; i < others.length; i++) {
			others[i] = ((SportsEventFeed) list.getAdapter().getItem(i + 1)).message;
		}
		EventsTest.layOut(list);
		longPress(list, 0, tracker.getString(R.string.event_timeline_feed_context_menu_delete));
		// The activity is rebuilt while the confirmation is open; the confirmation found
		// afterwards must still delete from the rebuilt timeline.
		tracker = recreate(tracker);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_button).performClick();
		// Lets the delete request and the reload it causes finish before the timeline is checked.
		settle();
		timeline(tracker, others);
	}

	/** The names in the map's member row, in order. */
	private static String names(HListView members) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < members.getAdapter().getCount(); i++) {
			// Names are joined with ", ", for example "Ana Lopez, Kenji Ito".
			b.append(i > 0 ? ", " : "").append(((User) members.getAdapter().getItem(i)).name);
		}
		return b.toString();
	}

	/** The places of the map's markers; a runner's marker may be drawn twice at one place. */
	private static Set<String> places(GoogleMap map) {
		Set<String> places = new HashSet<String>();
		// Distinct positions are counted, so a runner drawn twice counts once.
		for (Marker marker : map.markers) {
			places.add(marker.getPosition().toString());
		}
		return places;
	}

	/**
	 * Picks the filter item as the spinner's list does on a device, where the choice is told once
	 * (Robolectric's setSelection(int) tells it twice); then waits for the members in the row and
	 * their markers beside the two checkpoints.
	 */
	private static void shows(Spinner filter, int item, final HListView members, final GoogleMap map, final String names, final int markers) {
		filter.setSelection(item, false);
		// The expected place count is the two checkpoints plus one per shown runner; filter item 1
		// with one followed runner waits for 3.
		waitUntil(names, () -> names(members).equals(names) && places(map).size() == 2 + markers);
	}

	/** A tap on the screen where the view of the map's open info window is drawn. */
	private static void tapInInfoWindow(View wrapper, GoogleMap map, Marker marker, View target) {
		// Starts one pixel inside the target and adds each ancestor's left and top up to the
		// window's root view, giving the point in window coordinates.
		float x = 1, y = 1;
		for (View v = target; v != map.infoWindow; v = (View) v.getParent()) {
			x += v.getLeft();
			y += v.getTop();
		}
		Point at = map.getProjection().toScreenLocation(marker.getPosition());
		x += at.x - map.infoWindow.getWidth() / 2f;
		// Undoes the wrapper's mapping: the window is centred on the marker's screen point and
		// raised by its own height plus a 30 dp offset, which has to equal the offset the wrapper
		// uses for the tap to land on the target.
		y += at.y - map.infoWindow.getHeight() - wrapper.getResources().getDisplayMetrics().density * 30;
		long t = SystemClock.uptimeMillis();
		// DOWN, then UP; the click comes on UP.
		wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void liveMapShowsCourseRunnersFiltersSearchAndFollows() {
		// The signed-in runner follows Kenji Ito on the server; Ana Lopez stays unfollowed until
		// the info window's button is used.
		int me = join(301, 311);
		server.follow(me, runner("Kenji Ito", 139.752, 35.681));
		final int ana = runner("Ana Lopez", 139.760, 35.686);
		final TrackerActivity tracker = startEventRun("MAP");
		final GoogleMap map = ((SupportMapFragment) tracker.getSupportFragmentManager().findFragmentByTag("MAP")).getMap();
		HListView members = view(tracker, R.id.event_members_grid);
		Spinner filter = view(tracker, R.id.event_display_filter_spinner);

		// The joined course and its checkpoints; the followed runner, as the filter starts.
		shows(filter, 1, members, map, "Kenji Ito", 1);
		assertEquals("4 km loop", text(tracker, R.id.event_course_name_textview));
		assertEquals(5, map.polylines.get(0).getPoints().size());
		// Filter item 3 lists Race Office and adds no runner marker, so only the two checkpoint
		// places are shown.
		shows(filter, 3, members, map, "Race Office", 0);
		filter.setSelection(0, false);
		// contains is used instead of equals, since only these two names are checked.
		waitUntil("all runners", () -> names(members).contains("Ana Lopez") && names(members).contains("Kenji Ito"));

		// Item 2 opens the member search dialog instead of filtering at once.
		filter.setSelection(2, false);
		idle(100);
		DialogFragment search = (DialogFragment) tracker.getSupportFragmentManager().findFragmentByTag("EVENT_MEMBER_SEARCH");
		EditText keyword = (EditText) search.getDialog().findViewById(R.id.event_search_invite_edittext);
		// The keyword is in capitals yet must find Ana Lopez.
		keyword.setText("LOPEZ");
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		final ListView found = (ListView) search.getDialog().findViewById(R.id.event_search_invite_listview);
		waitUntil("search result", () -> found.getAdapter().getCount() == 1);
		found.getAdapter().getView(0, null, found).performClick();
		// Picking the result shows her alone: one name and three places, the two checkpoints and
		// her marker.
		waitUntil("the found runner", () -> names(members).equals("Ana Lopez") && places(map).size() == 3);

		// Her info window, whose follow button follows her.
		members.getChildAt(0).performClick();
		// Gives the map 600 ms to open her info window after the member click.
		idle(600);
		// Her marker is taken as the last one added.
		Marker marker = map.markers.get(map.markers.size() - 1);
		View follow = map.infoWindow.findViewById(R.id.follow_button);
		assertEquals(View.VISIBLE, follow.getVisibility());
		// The tap goes to the map's container, which passes taps on the open info window to its
		// views.
		tapInInfoWindow(view(tracker, R.id.event_map_container), map, marker, follow);
		// Holds once the window shows the following text and her local user row is marked as
		// followed.
		waitUntil("following her", () -> map.infoWindow.findViewById(R.id.follow_button_following_text).getVisibility() == View.VISIBLE
				&& User.getUserByUserId(ana).isFollowee());
	}
}
