package de.melsanix.android.me;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.PopupMenu;

import de.melsanix.android.R;
import de.melsanix.android.activity.HomeActivity;
import de.melsanix.android.activity.LoginActivity;
import de.melsanix.android.activity.MeActivity;
import de.melsanix.android.data.database.model.User;
import de.melsanix.android.fragment.me.MeProfileFragment;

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
		server.follow(other, User.getMe().userId);
		MeActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), MeActivity.class).putExtra("user_id", other), "Open Olga");
		shows(activity, R.id.follow_button, "0 1");
		click(activity, R.id.follow_button);
		shows(activity, R.id.follow_button_following_text, "1 1");

		click(activity, R.id.me_profile_friends_action_overflow);
		choose(R.id.action_unfollow);
		MeProfileFragment profile = (MeProfileFragment) activity.getSupportFragmentManager().findFragmentByTag("Profile");
		profile.getChildFragmentManager().findFragmentByTag("unfollowDialog").getView().findViewById(R.id.dialog_right_button).performClick();
		shows(activity, R.id.follow_button, "0 1");

		click(activity, R.id.me_profile_friends_action_overflow);
		assertEquals(false, ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_unfollow).isVisible());
		choose(R.id.action_block);
		// Blocking drops Olga's follow of me.
		shows(activity, R.id.follow_button, "0 0");
		assertEquals(View.GONE, view(activity, R.id.me_profile_follows_me).getVisibility());
		click(activity, R.id.me_profile_friends_action_overflow);
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		assertEquals("Unblock", menu.getMenu().findItem(R.id.action_block).getTitle());
		choose(R.id.action_block);
		until("unblocked", new Callable<Boolean>() {
			public Boolean call() {
				return !User.getUserByUserId(other).isBlocked;
			}
		});
	}

	/** Opens the profile tab of the activity that the intent starts, once the user has loaded. */
	static MeActivity open(Intent intent, final String name) {
		final MeActivity activity = launch(MeActivity.class, intent);
		MeActivityTest.profileTab(activity);
		until("profile of " + name, new Callable<Boolean>() {
			public Boolean call() {
				return text(activity, R.id.me_profile_name).equals(name);
			}
		});
		return activity;
	}

	/** Waits until the follow button shows only the given control, and the counts read "following followers". */
	static void shows(final MeActivity activity, final int control, final String counts) {
		until("follow state", new Callable<Boolean>() {
			public Boolean call() {
				View button = view(activity, R.id.me_profile_user_interaction_send_button);
				System.out.println("STATE " + text(activity, R.id.me_profile_following_count) + " " + text(activity, R.id.me_profile_followers_count) + " " + button.findViewById(R.id.follow_button).getVisibility()+ " " + button.findViewById(R.id.follow_button_following_text).getVisibility());
				for (int id : new int[] {R.id.follow_button, R.id.follow_button_following_text, R.id.follow_button_send_request_button,
						R.id.follow_button_request_sent_button, R.id.follow_button_unfollow_button}) {
					if ((button.findViewById(id).getVisibility() == View.VISIBLE) != (id == control)) {
						return false;
					}
				}
				return counts.equals(text(activity, R.id.me_profile_following_count) + " " + text(activity, R.id.me_profile_followers_count));
			}
		});
	}
}
