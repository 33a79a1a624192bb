/*
 * Drives the settings screen against the server: each test signs in, opens Settings through
 * openSettings, works its widgets and then waits for a toast, a checked state or the stored
 * Setting rows. Of the helpers, toast reads the latest toast's error text, waitForToast and
 * waitChecked wrap waitUntil, and confirm presses a dialog held by the homeSettings fragment.
 * nextIntent and browse play the browser's part in the sign-ins for linked services, and their
 * return link is handed back to the running screen. The Facebook active session is cleared before
 * each test and again in openSettings.
 */
package de.melsanix.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.platform.app.InstrumentationRegistry;

import com.facebook.Session;

import de.melsanix.android.AppTestCase;
import de.melsanix.android.R;
import de.melsanix.android.activity.FeedActivity;
import de.melsanix.android.activity.HomeActivity;
import de.melsanix.android.activity.LoginActivity;
import de.melsanix.android.activity.SettingsActivity;
import de.melsanix.android.data.database.model.NotificationSetting;
import de.melsanix.android.data.database.model.Setting;
import de.melsanix.android.data.database.model.SocialSetting;
import de.melsanix.android.data.database.model.User;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestCase {

	/**
	 * Runs before every test of the class, not only the ones that open Settings, so each test
	 * starts with no active session.
	 */
	@Before
	public void forgetFacebookSession() {
		// The stand-in's active session is a static that outlives one test's screens and their callbacks.
		Session.setActiveSession(null);
	}

	/** Opens Settings from Home's menu and waits until the account's settings have loaded. */
	private static SettingsActivity openSettings(HomeActivity home) {
		// Robolectric never stops the finished login screen, whose callback would still take the
		// stand-in session's changes: Settings starts with a session of its own.
		Session.setActiveSession(null);
		// Settings is reached through Home's options menu item, and next then takes the
		// SettingsActivity that the click started.
		shadowOf(home).clickMenuItem(R.id.action_settings);
		SettingsActivity settings = next(SettingsActivity.class);
		// settle runs before returning, so callers can read the account fields at once;
		// changeEmail reads the current email straight after.
		settle();
		return settings;
	}

	/** The text of the last error or confirmation the app showed. */
	private static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		// Null while no toast has been shown; otherwise the text of the app's error layout inside
		// the toast's custom view.
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.common_error_textView)).getText().toString();
	}

	private static void waitForToast(final String text) {
		waitUntil("toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				// Written as text.equals(toast()), so a missing toast counts as not yet done
				// rather than failing.
				return text.equals(toast());
			}
		});
	}

	private static void waitChecked(final Activity activity, final int id, final boolean checked) {
		// The label is the view's resource entry name and the expected state, for example
		// settings_social_facebook true.
		waitUntil(activity.getResources().getResourceEntryName(id) + " " + checked, new Callable<Boolean>() {
			public Boolean call() {
				return ((CompoundButton) view(activity, id)).isChecked() == checked;
			}
		});
	}

	/** Presses the right-hand (positive) button of the dialog that the settings home shows with the tag. */
	private static void confirm(SettingsActivity settings, String tag) {
		// Both look-ups expect the dialog in the child fragment manager of the fragment tagged
		// homeSettings; if either is missing the chain throws a NullPointerException.
		DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("homeSettings")
				.getChildFragmentManager().findFragmentByTag(tag);
		// The right-hand button is found among the shown Dialog's views, so the dialog must
		// already be on screen when this runs.
		dialog.getDialog().findViewById(R.id.dialog_right_button).performClick();
		idle(10);
	}

	private static Intent nextIntent() {
		// A one-element array carries the intent out of the anonymous Callable, which can only
		// capture effectively final locals.
		final Intent[] started = new Intent[1];
		waitUntil("browser", new Callable<Boolean>() {
			public Boolean call() {
				// Each poll pops the next started activity from the application shadow, so an
				// intent read here is used up and later calls see only newer ones.
				started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	/** The browser: opens the one-time URL on the server, whose redirect is the app's return link. */
	private static Intent browse(Intent view) throws Exception {
		// The connect toggle must have asked for a VIEW intent whose data is the server URL.
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		HttpURLConnection c = (HttpURLConnection) new URL(view.getDataString()).openConnection();
		// Redirects are not followed, so the 302 and its Location header, the return link, can be
		// read instead of the target page.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(c.getHeaderField("Location")));
		// Resolving through the package manager checks that the manifest sends the return link to
		// SettingsActivity.
		ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo;
		assertEquals(SettingsActivity.class.getName(), target.name);
		// singleTask: the link reaches the settings screen that opened the browser, in front.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.launchMode);
		return link;
	}

	@Test
	public void changeEmail() {
		// Two fresh addresses: one for the new account and one to change to.
		String email = newEmail(), changed = newEmail();
		SettingsActivity settings = openSettings(signIn(email, "secret123"));
		click(settings, R.id.settings_account_email);
		assertEquals(email, text(settings, R.id.settings_email_current_email));

		// With the new-email field still empty, confirm shows the existence message, and a
		// malformed address then shows the format message; both are asserted at once, without
		// waiting, unlike the server's confirmation below.
		click(settings, R.id.settings_email_confirm);
		assertEquals(settings.getString(R.string.form_email_existence), toast());
		type(settings, R.id.settings_email_new, "not-an-address");
		click(settings, R.id.settings_email_confirm);
		assertEquals(settings.getString(R.string.form_email_format), toast());

		type(settings, R.id.settings_email_new, changed);
		type(settings, R.id.settings_email_password, "secret123");
		click(settings, R.id.settings_email_confirm);
		// The account row is read only after the confirmation toast, by which point it shows the
		// changed address.
		waitForToast(settings.getString(R.string.form_email_confirm_sent));
		assertEquals(changed, text(settings, R.id.settings_account_email));
	}

	@Test
	public void changePassword() {
		SettingsActivity settings = openSettings(signIn());
		click(settings, R.id.settings_account_password);
		// For an account that has a password the old-password field is shown; the passwordless
		// test expects it to be GONE.
		assertEquals(View.VISIBLE, view(settings, R.id.settings_password_old_layout).getVisibility());
		type(settings, R.id.settings_password_old, "secret123");
		type(settings, R.id.settings_password_new, "newsecret1");
		type(settings, R.id.settings_password_confirm, "newsecret2");
		// newsecret1 against newsecret2 fails the match check, which is asserted without waiting.
		click(settings, R.id.settings_password_save);
		assertEquals(settings.getString(R.string.form_password_match), toast());
		type(settings, R.id.settings_password_confirm, "newsecret1");
		click(settings, R.id.settings_password_save);
		waitForToast(settings.getString(R.string.form_password_changed));

		// The server now takes only the new password as the current one.
		click(settings, R.id.settings_account_password);
		type(settings, R.id.settings_password_old, "secret123");
		type(settings, R.id.settings_password_new, "newsecret3");
		type(settings, R.id.settings_password_confirm, "newsecret3");
		click(settings, R.id.settings_password_save);
		// This message comes from the server rather than from a string resource, so it is compared
		// as literal text.
		waitForToast("The current password is incorrect.");
	}

	@Test
	public void unitsAndProtectedAccount() {
		HomeActivity home = signIn();
		// A report visible only to its owner is posted before Settings opens, so the feed opened
		// later has a row to show in the chosen units.
		server.postReport(User.getMe().userId, "Morning run", "only_me", tcx(40));
		final SettingsActivity settings = openSettings(home);
		// Metric is the choice a new account starts with.
		assertTrue(((CompoundButton) view(settings, R.id.settings_units_metric)).isChecked());
		click(settings, R.id.settings_units_imperial);
		waitUntil("miles", new Callable<Boolean>() {
			public Boolean call() {
				// Choosing imperial is stored as measure mi in the Setting row.
				return "mi".equals(Setting.getSetting().measure);
			}
		});
		click(settings, R.id.settings_protected);
		waitUntil("protected", new Callable<Boolean>() {
			public Boolean call() {
				return Setting.getSetting().isProtected;
			}
		});
		// The imperial box must still be checked after the protected change, so saving one setting
		// has not reset the other.
		waitChecked(settings, R.id.settings_units_imperial, true);

		// Finishing Settings brings Home back to the front for its feed button.
		settings.finish();
		click(home, R.id.menu_feed_button);
		final FeedActivity feed = next(FeedActivity.class);
		waitUntil("feed", new Callable<Boolean>() {
			public Boolean call() {
				return ((ListView) view(feed, R.id.feed_list)).getChildCount() > 0;
			}
		});
		View row = ((ListView) view(feed, R.id.feed_list)).getChildAt(0);
		// The row posted above now shows its distance in miles and its pace per mile.
		assertEquals("0.81 mi", ((TextView) row.findViewById(R.id.report_item_distance)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.report_item_average_value)).getText().toString().endsWith("MIN/MI"));
	}

	@Test
	public void notificationsAreSentTogether() {
		SettingsActivity settings = openSettings(signIn());
		// The follower push box starts out checked.
		click(settings, R.id.settings_notification_layout);
		waitChecked(settings, R.id.settings_notification_follower_push, true);
		click(settings, R.id.settings_notification_follower_push);
		waitUntil("saved", new Callable<Boolean>() {
			public Boolean call() {
				return !NotificationSetting.getNotificationSettingByType("notify_followed").sendPush;
			}
		});
		// The server's answer holds all six as sent: only the one box changed.
		for (NotificationSetting n : Setting.getSetting().notificationSettings()) {
			// The type serves as the assertion message; every type except notify_followed keeps
			// push on.
			assertEquals(n.type, !n.type.equals("notify_followed"), n.sendPush);
			assertTrue(n.type, n.sendEmail);
		}
	}

	@Test
	public void connectAndDisconnectServices() throws Exception {
		SettingsActivity settings = openSettings(signIn());
		// Facebook connects without a browser round trip and becomes checked by the wait below.
		click(settings, R.id.settings_social_facebook);
		waitChecked(settings, R.id.settings_social_facebook, true);

		// Each of these five goes through the browser: its toggle stays unchecked until the return
		// link arrives.
		int[] toggles = {R.id.settings_social_twitter, R.id.settings_social_instagram, R.id.settings_social_runkeeper,
				R.id.settings_social_strava, R.id.settings_social_yahoo};
		for (int toggle : toggles) {
			click(settings, toggle);
			assertFalse(((CompoundButton) view(settings, toggle)).isChecked());
			// callActivityOnNewIntent hands the return link to the running Settings screen, as a
			// singleTask launch would.
			InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(settings, browse(nextIntent()));
			waitChecked(settings, toggle, true);
		}

		// Strava starts out public once connected, and its privacy switch then turns socialPrivate
		// on.
		assertFalse(SocialSetting.getSocialSettingByService("strava").socialPrivate);
		click(settings, R.id.settings_social_strava_privacy);
		waitUntil("strava private", new Callable<Boolean>() {
			public Boolean call() {
				return SocialSetting.getSocialSettingByService("strava").socialPrivate;
			}
		});

		// Tapping a connected service asks first, and the switch turns off only after
		// disconnectDialog is confirmed.
		click(settings, R.id.settings_social_twitter);
		confirm(settings, "disconnectDialog");
		waitChecked(settings, R.id.settings_social_twitter, false);
		assertFalse(SocialSetting.getSocialSettingByService("twitter").isConnected());
	}

	@Test
	public void accountWithoutPasswordSetsOneBeforeDisconnecting() {
		// Signing in with Facebook makes an account that has no password.
		LoginActivity login = startApp(LoginActivity.class);
		click(login, R.id.login_facebook);
		SettingsActivity settings = openSettings(next(HomeActivity.class));
		assertEquals(settings.getString(R.string.settings_account_password_unset), text(settings, R.id.settings_account_password));
		waitChecked(settings, R.id.settings_social_facebook, true);

		// On this account, tapping Facebook opens setPasswordDialog rather than disconnectDialog,
		// and confirming it leads to the password form.
		click(settings, R.id.settings_social_facebook);
		confirm(settings, "setPasswordDialog");
		// In set mode the old-password field is hidden and the title shows the set-password text.
		assertEquals(View.GONE, view(settings, R.id.settings_password_old_layout).getVisibility());
		assertEquals(settings.getString(R.string.settings_password_set_title), text(settings, R.id.settings_password_title));
		type(settings, R.id.settings_password_new, "secret123");
		type(settings, R.id.settings_password_confirm, "secret123");
		click(settings, R.id.settings_password_save);
		waitForToast(settings.getString(R.string.form_password_changed));
		final String set = settings.getString(R.string.settings_account_password_default);
		waitUntil("password set", new Callable<Boolean>() {
			public Boolean call() {
				return set.equals(text(settings, R.id.settings_account_password));
			}
		});

		// With a password now stored, the same tap asks to disconnect instead.
		click(settings, R.id.settings_social_facebook);
		confirm(settings, "disconnectDialog");
		waitChecked(settings, R.id.settings_social_facebook, false);
	}
}
