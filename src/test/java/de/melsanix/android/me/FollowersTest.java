/*
 * Tests of FollowersActivity, reached from one's own profile by tapping the followers count.
 * Follows are set up on the stub server. The tests then tap the follow, request, cancel and
 * unfollow buttons in the rows and check which button each row shows and what the two tab titles
 * count. The helpers find a row by the user name among the list's shown children and poll a row
 * button's visibility, so every check waits for the list's answer.
 */
package de.melsanix.android.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import de.melsanix.android.R;
import de.melsanix.android.activity.FollowersActivity;
import de.melsanix.android.activity.MeActivity;
import de.melsanix.android.data.database.model.User;

import java.util.concurrent.Callable;

import org.junit.Test;

/** FollowersActivity, reached from one's own profile. */
public class FollowersTest extends MeTestCase {

	@Test
	public void followersAndFollowingTabsFollowRequestCancelAndUnfollow() {
		click(signIn(), R.id.menu_me_button);
		int me = User.getMe().userId;
		server.follow(server.createUser(newEmail(), "pw", "Fan Fiona", false), me);
		// The last argument true makes this user's follows go through a request, which is why his
		// row offers "send request" rather than "follow".
		server.follow(server.createUser(newEmail(), "pw", "Shy Sam", true), me);
		final int idol = server.createUser(newEmail(), "pw", "Idol Ida", false);
		server.follow(me, idol);
		final MeActivity profile = next(MeActivity.class);
		profileTab(profile);
		waitUntil("profile", new Callable<Boolean>() {
			public Boolean call() {
				// The two followers set up above.
				return text(profile, R.id.me_profile_followers_count).equals("2");
			}
		});
		click(profile, R.id.me_profile_followers_layout);
		final FollowersActivity activity = next(FollowersActivity.class);
		titles(activity, "2 Followers", "1 Following");
		// The titles come from the cached counts at once; the rows come with the list's answer.
		waitUntil("followers", visible(activity, "Fan Fiona", R.id.follow_button));
		// Following a follower back raises the Following title from 1 to 2.
		click(row(activity, "Fan Fiona"), R.id.follow_button);
		waitUntil("following Fiona", visible(activity, "Fan Fiona", R.id.follow_button_following_text));
		titles(activity, "2 Followers", "2 Following");
		click(row(activity, "Shy Sam"), R.id.follow_button_send_request_button);
		waitUntil("request to Sam", visible(activity, "Shy Sam", R.id.follow_button_request_sent_button));
		click(row(activity, "Shy Sam"), R.id.follow_button_request_sent_button);
		// Tapping the sent request asks for a choice; choosing cancel withdraws it and brings back
		// the send-request button.
		choose(R.id.action_cancel);
		waitUntil("request cancelled", visible(activity, "Shy Sam", R.id.follow_button_send_request_button));

		((TabWidget) view(activity, android.R.id.tabs)).getChildTabViewAt(1).performClick();
		// Lets the tab switch run before the followees list is polled.
		idle(10);
		waitUntil("followees", visible(activity, "Fan Fiona", R.id.follow_button_unfollow_button));
		click(row(activity, "Fan Fiona"), R.id.follow_button_unfollow_button);
		// The unfollow asks for confirmation in the Following tab fragment's "unfollowDialog".
		confirm(activity.getSupportFragmentManager().findFragmentByTag("Following"), "unfollowDialog");
		waitUntil("unfollowed", new Callable<Boolean>() {
			public Boolean call() {
				return row(activity, "Fan Fiona") == null && row(activity, "Idol Ida") != null;
			}
		});
		// After the unfollow the Following count drops back from 2 to 1.
		titles(activity, "2 Followers", "1 Following");
		// The row that moved up into the unfollowed user's place opens its own user.
		((ListView) view(activity, R.id.me_follow_list)).performItemClick(row(activity, "Idol Ida"), 0, 0);
		assertEquals(idol, next(MeActivity.class).getIntent().getIntExtra("user_id", -1));
	}

	@Test
	public void unfollowingFromAnotherUsersFollowingListKeepsTheRow() {
		click(signIn(), R.id.menu_me_button);
		int me = User.getMe().userId, olga = server.createUser(newEmail(), "pw", "Open Olga", false);
		int busy = server.createUser(newEmail(), "pw", "Busy Bea", false);
		server.follow(me, olga);
		server.follow(me, busy);
		server.follow(olga, busy);
		MeActivity profile = next(MeActivity.class);
		profileTab(profile);
		click(profile, R.id.me_profile_followers_layout);
		FollowersActivity mine = next(FollowersActivity.class);
		((TabWidget) view(mine, android.R.id.tabs)).getChildTabViewAt(1).performClick();
		idle(10);
		waitUntil("my followees", visible(mine, "Open Olga", R.id.follow_button_unfollow_button));
		ListView list = view(mine, R.id.me_follow_list);
		// The position is taken from the row itself, since the list's order is not fixed by the
		// test.
		list.performItemClick(row(mine, "Open Olga"), list.getPositionForView(row(mine, "Open Olga")), 0);
		profileTab(profile = next(MeActivity.class));
		click(profile, R.id.me_profile_followers_layout);
		FollowersActivity hers = next(FollowersActivity.class);
		((TabWidget) view(hers, android.R.id.tabs)).getChildTabViewAt(1).performClick();
		idle(10);
		waitUntil("Olga's followees", visible(hers, "Busy Bea", R.id.follow_button_unfollow_button));
		click(row(hers, "Busy Bea"), R.id.follow_button_unfollow_button);
		confirm(hers.getSupportFragmentManager().findFragmentByTag("Following"), "unfollowDialog");
		settle();
		// Olga still follows Bea: only I stopped.
		View bea = row(hers, "Busy Bea");
		assertNotNull("Busy Bea in Olga's following list", bea);
		// The row stays and shows the follow button again: the list is Olga's, and only my own
		// follow was removed.
		assertEquals(View.VISIBLE, bea.findViewById(R.id.follow_button).getVisibility());
	}

	static void titles(final FollowersActivity activity, final String followers, final String following) {
		waitUntil("tab titles " + followers + ", " + following, new Callable<Boolean>() {
			public Boolean call() {
				TabWidget tabs = view(activity, android.R.id.tabs);
				// Joining both titles checks them together, so the wait ends only when both have
				// updated.
				return (followers + following).equals(title(tabs, 0) + title(tabs, 1));
			}
		});
	}

	static String title(TabWidget tabs, int i) {
		return ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.common_tab_textview)).getText().toString();
	}

	/** The row of the shown list that names the user, or null. */
	static View row(FollowersActivity activity, String name) {
		ListView list = view(activity, R.id.me_follow_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only rows that are currently shown are searched, so a user who is scrolled out of
			// view gives null.
			if (((TextView) list.getChildAt(i).findViewById(R.id.list_user_name)).getText().toString().equals(name)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	static void click(View row, int id) {
		row.findViewById(id).performClick();
		// Lets the tasks that the click posted run before the caller checks the rows.
		idle(0);
	}

	static Callable<Boolean> visible(final FollowersActivity activity, final String name, final int id) {
		return new Callable<Boolean>() {
			public Boolean call() {
				View row = row(activity, name);
				// A missing row counts as not visible, so the wait keeps polling until the row
				// comes.
				return row != null && row.findViewById(id).getVisibility() == View.VISIBLE;
			}
		};
	}
}
