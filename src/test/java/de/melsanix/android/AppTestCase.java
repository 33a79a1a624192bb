package de.melsanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apiserver.ApiServer;

import de.melsanix.android.activity.HomeActivity;
import de.melsanix.android.activity.LoginActivity;
import de.melsanix.android.activity.MainActivity;
import de.melsanix.android.request.BaseRequest;
import de.melsanix.android.request.auth.AccessTokenManager;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app as a user starts it: the real LemonadeApplication, MainActivity as the launcher,
 * and the backend replacement on the loopback address and port of the app's resources.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	private static final AtomicInteger accounts = new AtomicInteger();

	protected static ApiServer server;

	/** The port of the app's resources; -Dapiserver.port lets two test runs share a machine. */
	private static final int PORT = Integer.getInteger("apiserver.port", 18080);

	@BeforeClass
	public static void startServer() throws Exception {
		if (server == null) {
			server = ApiServer.start(PORT);
		}
	}

	@Before
	public void forgetSignedInUser() {
		if (PORT != 18080) {
			BaseRequest.HOST = BaseRequest.HOST_API = "http://127.0.0.1:" + PORT;
		}
		// The token lives in a static that outlives one test's preferences.
		AccessTokenManager.clearAccessToken(RuntimeEnvironment.getApplication());
	}

	/** An email that no other test uses against the shared server. */
	protected static String newEmail() {
		return "runner" + accounts.incrementAndGet() + "-" + System.nanoTime() + "@mail.example";
	}

	/** Runs the main looper, and its clock, for the given time. */
	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds: network answers arrive on it. */
	protected static void waitUntil(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					fail("timed out waiting for " + what);
				}
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the next activity that the app starts, checks its class, and brings it up. */
	protected static <T extends Activity> T next(final Class<T> type) {
		final Intent[] started = new Intent[1];
		waitUntil("start of " + type.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return started[0] != null;
			}
		});
		assertEquals(type.getName(), started[0].getComponent().getClassName());
		return launch(type, started[0]);
	}

	protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		if (Boolean.getBoolean("app.show")) {
			System.out.println("== " + type.getSimpleName() + " ==");
			show(controller.get().getWindow().getDecorView());
		}
		return controller.get();
	}

	/** Prints the texts that a user sees on the screen, one a line. */
	private static void show(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (text.getText().length() > 0) {
				System.out.println("  " + text.getText());
			} else if (text.getHint() != null) {
				System.out.println("  [" + text.getHint() + "]");
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				show(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** The launcher's splash, then whichever screen it hands on to. */
	protected static <T extends Activity> T startApp(Class<T> expected) {
		Robolectric.buildActivity(MainActivity.class).setup();
		idle(600);
		return next(expected);
	}

	/** Signs up on the server, then signs in through the app's own login screen. */
	protected static HomeActivity signIn(String email, String password) {
		server.createUser(email, password, "Runner " + email.substring(0, email.indexOf('@')), false);
		LoginActivity login = startApp(LoginActivity.class);
		type(login, R.id.login_username, email);
		type(login, R.id.login_password, password);
		click(login, R.id.login);
		return next(HomeActivity.class);
	}

	protected static HomeActivity signIn() {
		return signIn(newEmail(), "secret123");
	}

	protected static <V extends View> V view(Activity activity, int id) {
		V view = (V) activity.findViewById(id);
		assertNotNull("view " + activity.getResources().getResourceEntryName(id), view);
		return view;
	}

	protected static void type(Activity activity, int id, String text) {
		TextView view = view(activity, id);
		view.setText(text);
	}

	protected static void click(Activity activity, int id) {
		View view = view(activity, id);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) view(activity, id)).getText().toString();
	}
}
