/*
 * Tests MeActivity showing another user, opened by a user_id extra or by a deep link. open shows
 * the Profile tab and waits for that user's name. shows polls until exactly one of five follow
 * controls is visible and the counts match. The tests move through follow, unfollow with
 * confirmation, block and unblock, a sent and cancelled request to a protected user, and requests
 * to a protected me that are accepted or declined.
 */
package de.melsanix.android.me;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.PopupMenu;

import de.melsanix.android.R;
import de.melsanix.android.activity.MeActivity;
import de.melsanix.android.data.database.model.User;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/** MeActivity showing another user: follows, requests and blocks. */
public class OtherProfileTest extends MeTestCase {

	@Test
	public void followUnfollowBlockAndUnblock() {
		signIn();
		int other = server.createUser(newEmail(), "pw", "Open Olga", false);
		// Olga already follows me, so her counts start at "1 0"; my follow makes them "1 1".
		server.follow(other, User.getMe().userId);
		MeActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), MeActivity.class).putExtra("user_id", other), "Open Olga");
		shows(activity, R.id.follow_button, "1 0");
		click(activity, R.id.follow_button);
		shows(activity, R.id.follow_button_following_text, "1 1");

		click(activity, R.id.me_profile_friends_action_overflow);
		choose(R.id.action_unfollow);
		// Unfollowing asks first, in a dialog held by the Profile fragment.
		confirm(activity.getSupportFragmentManager().findFragmentByTag("Profile"), "unfollowDialog");
		shows(activity, R.id.follow_button, "1 0");

		click(activity, R.id.me_profile_friends_action_overflow);
		// With no follow left, the overflow menu hides the unfollow item.
		assertEquals(false, ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_unfollow).isVisible());
		choose(R.id.action_block);
		// Blocking drops Olga's follow of me.
		shows(activity, R.id.follow_button, "0 0");
		assertEquals(View.GONE, view(activity, R.id.me_profile_follows_me).getVisibility());
		click(activity, R.id.me_profile_friends_action_overflow);
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The same block item now reads Unblock, and choosing it again lifts the block in the
		// stored user.
		assertEquals("Unblock", menu.getMenu().findItem(R.id.action_block).getTitle());
		choose(R.id.action_block);
		waitUntil("unblocked", new Callable<Boolean>() {
			public Boolean call() {
				return !User.getUserByUserId(other).isBlocked;
			}
		});
	}

	@Test
	public void deepLinkedProtectedUserGetsARequestThatIsCancelled() {
		signIn();
		int other = server.createUser(newEmail(), "pw", "Private Paul", true);
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("lemonade://app/app/activities?user_id=" + other));
		// The deep link must resolve to MeActivity through the package manager before it is
		// opened.
		assertEquals(MeActivity.class.getName(), link.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()).getClassName());
		MeActivity activity = open(link, "Private Paul");
		shows(activity, R.id.follow_button_send_request_button, "0 0");
		click(activity, R.id.follow_button_send_request_button);
		// A pending request changes the control shown but not the counts.
		shows(activity, R.id.follow_button_request_sent_button, "0 0");
		click(activity, R.id.follow_button_request_sent_button);
		choose(R.id.action_cancel);
		shows(activity, R.id.follow_button_send_request_button, "0 0");
	}

	@Test
	public void receivedRequestsAreApprovedOrDeclined() {
		String email = newEmail();
		// The last argument true matches the protected users of this class, so follows of me wait
		// for an answer.
		int me = server.createUser(email, "secret123", "Careful Carla", true);
		login(email, "secret123");
		String[] names = {"Asking Anna", "Asking Ben"};
		for (int i = 0; i < 2; i++) {
			int asker = server.createUser(newEmail(), "pw", names[i], false);
			server.follow(asker, me);
			final MeActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), MeActivity.class).putExtra("user_id", asker), names[i]);
			click(activity, R.id.me_profile_user_interaction_receive_button);
			// The first asker is accepted and the second declined.
			choose(i == 0 ? R.id.action_accept : R.id.action_decline);
			waitUntil("answered request", new Callable<Boolean>() {
				public Boolean call() {
					return view(activity, R.id.me_profile_user_interaction_receive_button).getVisibility() == View.GONE;
				}
			});
			// An accepted asker follows me, which gives "1 0" and a visible follows-me marker; a
			// declined one gives "0 0".
			shows(activity, R.id.follow_button, i == 0 ? "1 0" : "0 0");
			assertEquals(i == 0 ? View.VISIBLE : View.GONE, view(activity, R.id.me_profile_follows_me).getVisibility());
		}
	}

	/** Opens the profile tab of the activity that the intent starts, once the user has loaded. */
	static MeActivity open(Intent intent, final String name) {
		final MeActivity activity = launch(MeActivity.class, intent);
		profileTab(activity);
		waitUntil("profile of " + name, new Callable<Boolean>() {
			public Boolean call() {
				return text(activity, R.id.me_profile_name).equals(name);
			}
		});
		return activity;
	}

	/** Waits until the follow button shows only the given control, and the counts read "following followers". */
	static void shows(final MeActivity activity, final int control, final String counts) {
		waitUntil("follow state", new Callable<Boolean>() {
			public Boolean call() {
				View button = view(activity, R.id.me_profile_user_interaction_send_button);
				for (int id : new int[] {R.id.follow_button, R.id.follow_button_following_text, R.id.follow_button_send_request_button,
						R.id.follow_button_request_sent_button, R.id.follow_button_unfollow_button}) {
					// A control's visibility must equal whether it is the expected one; any
					// mismatch keeps the poll waiting.
					if ((button.findViewById(id).getVisibility() == View.VISIBLE) != (id == control)) {
						return false;
					}
				}
				// The counts are joined as following, a space, then followers.
				return counts.equals(text(activity, R.id.me_profile_following_count) + " " + text(activity, R.id.me_profile_followers_count));
			}
		});
	}
}
