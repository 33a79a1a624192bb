/*
 * Checks how the app starts, signs in and signs out. The cases are a fresh start reaching the
 * login form, a stored token reaching Home, email sign-in and sign-up, the password reminder,
 * Facebook sign-in and the one-time-token link that the server's sign-in page redirects to. The
 * link tests hold LoginActivity in an ActivityController, so they can stop it while the browser is
 * in front and hand it the link later. appLink plays the browser by reading the redirect's
 * Location header. loginScreenOfANewInstall builds the login screen from the intent that
 * MainActivity started.
 */
package de.melsanix.android.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.facebook.Session;

import de.melsanix.android.AppTestCase;
import de.melsanix.android.R;
import de.melsanix.android.activity.HomeActivity;
import de.melsanix.android.activity.LoginActivity;
import de.melsanix.android.activity.MainActivity;
import de.melsanix.android.request.auth.AccessTokenManager;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestCase {

	@Test
	public void newInstallShowsLogin() {
		// A new install lands on LoginActivity with the login button shown and the reminder link
		// hidden.
		LoginActivity login = startApp(LoginActivity.class);
		assertEquals(View.VISIBLE, view(login, R.id.login).getVisibility());
		assertEquals(View.GONE, view(login, R.id.login_password_reminder).getVisibility());
	}

	@Test
	public void storedTokenOpensHome() throws Exception {
		signIn();
		// A new process: the token comes back from the preferences alone.
		Field cached = AccessTokenManager.class.getDeclaredField("accessToken");
		// The private static cache is cleared by reflection, and set takes a null target because
		// the field is static.
		cached.setAccessible(true);
		cached.set(null, null);
		// Home opening with the cache empty shows that the token was read back from storage.
		startApp(HomeActivity.class);
	}

	@Test
	public void signInWithEmailOpensHome() {
		HomeActivity home = signIn();
		assertEquals(View.VISIBLE, view(home, R.id.menu_me_button).getVisibility());
	}

	@Test
	public void wrongPasswordShowsServerMessageAndReminderLink() {
		String email = newEmail();
		// The account exists, so the only thing wrong is the password.
		server.createUser(email, "secret123", "Runner", false);
		final LoginActivity login = startApp(LoginActivity.class);
		type(login, R.id.login_username, email);
		type(login, R.id.login_password, "wrong-one");
		click(login, R.id.login);
		// The link shows once the failed sign-in has come back, so the test waits for it rather
		// than asserting at once.
		waitUntil("reminder link", new Callable<Boolean>() {
			public Boolean call() {
				return view(login, R.id.login_password_reminder).getVisibility() == View.VISIBLE;
			}
		});
		TextView shown = ShadowToast.getLatestToast().getView().findViewById(R.id.common_error_textView);
		// The toast shows the server's message, compared as given.
		assertEquals("The email address or password is incorrect.", shown.getText().toString());
		// No activity was started, so the app stays on the login screen.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void signUpCarriesLoginFieldsAndOpensHome() {
		LoginActivity login = startApp(LoginActivity.class);
		String email = newEmail();
		type(login, R.id.login_username, email);
		type(login, R.id.login_password, "secret123");
		// Sign-up takes the email typed in the login form into its own email field, and the test
		// then types only the confirmation and the name.
		click(login, R.id.login_signup);
		assertEquals(email, text(login, R.id.signup_email_edittext));
		type(login, R.id.signup_password_confirmation_edittext, "secret123");
		type(login, R.id.signup_name_edittext, "New Runner");
		click(login, R.id.signup_button);
		next(HomeActivity.class);
	}

	@Test
	public void passwordReminderIsSentForKnownEmail() {
		String email = newEmail();
		server.createUser(email, "secret123", "Runner", false);
		LoginActivity login = startApp(LoginActivity.class);
		type(login, R.id.login_username, email);
		type(login, R.id.login_password, "abc");
		click(login, R.id.login);
		// The too-short password fails the form check, which brings up the link.
		assertEquals(View.VISIBLE, view(login, R.id.login_password_reminder).getVisibility());
		click(login, R.id.login_password_reminder);
		// The reminder dialog is looked up by the tag registerTag in the activity's own fragment
		// manager.
		final DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("registerTag");
		((TextView) dialog.getView().findViewById(R.id.password_reminder_edittext)).setText(email);
		dialog.getView().findViewById(R.id.dialog_right_button).performClick();
		waitUntil("reminder sent", new Callable<Boolean>() {
			public Boolean call() {
				// The wait ends once the dialog is no longer added, which this test takes as the
				// reminder having been sent.
				return !dialog.isAdded();
			}
		});
	}

	@Test
	public void facebookSignInOpensHome() {
		// Cleared first so that sign-in starts without a session left over from another test.
		Session.setActiveSession(null);
		LoginActivity login = startApp(LoginActivity.class);
		click(login, R.id.login_facebook);
		next(HomeActivity.class);
	}

	@Test
	public void yahooJapanOneTimeTokenLinkSignsIn() throws Exception {
		ActivityController<LoginActivity> login = loginScreenOfANewInstall();
		// The yahoo button sends the user to the browser.
		click(login.get(), R.id.login_yahoo);
		// The browser comes to the front; the server's sign-in page sends it on to the app's deep link.
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Pausing and stopping the screen matches it going behind the browser before the link
		// comes back.
		login.pause().stop();
		Intent link = appLink(browser);
		ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo;
		assertEquals(LoginActivity.class.getName(), target.name);
		// singleTask: the link reaches the LoginActivity that opened the browser.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.launchMode);
		// newIntent, then restart and resume, deliver the link the way a singleTask activity
		// brought back to the front receives it.
		login.newIntent(link).restart().resume();
		next(HomeActivity.class);
	}

	@Test
	public void oneTimeTokenLinkIntoARestoredLoginScreenSignsIn() throws Exception {
		ActivityController<LoginActivity> login = loginScreenOfANewInstall();
		click(login.get(), R.id.login_yahoo);
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		login.pause().stop();
		Bundle saved = new Bundle();
		// The saved bundle is all that the rebuilt screen gets; whatever the old instance held in
		// fields ends with destroy.
		login.saveInstanceState(saved);
		login.destroy();
		// The process was gone meanwhile: the link opens the login screen again from its saved state.
		Robolectric.buildActivity(LoginActivity.class, appLink(browser)).setup(saved);
		next(HomeActivity.class);
	}

	/** Starts the app signed out and brings up the login screen it leads to. */
	private static ActivityController<LoginActivity> loginScreenOfANewInstall() {
		// A signed-out start of MainActivity leads on to another screen, and idle(600) comes
		// before its started intent is read.
		Robolectric.buildActivity(MainActivity.class).setup();
		idle(600);
		// The login screen is built from the very intent that MainActivity started.
		return Robolectric.buildActivity(LoginActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
	}

	/** Opens the server's sign-in page that the browser was sent to; returns the app's deep link it redirects to. */
	private static Intent appLink(Intent browser) throws Exception {
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		// Without following redirects the Location header, the app's deep link, stays readable.
		page.setInstanceFollowRedirects(false);
		return new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
	}

	@Test
	public void signOutFromHomeMenuReturnsToLogin() {
		HomeActivity home = signIn();
		shadowOf(home).clickMenuItem(R.id.action_logout);
		// A new task in place of the old one: back does not lead into the signed-in screens.
		int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		// Masking the flags with task and comparing the result to task requires both flags; an
		// intent with NEW_TASK alone would keep only that bit and fail.
		assertEquals(task, next(MainActivity.class).getIntent().getFlags() & task);
		// MainActivity then moves on to the login screen for the signed-out state.
		idle(600);
		next(LoginActivity.class);
	}
}
