package de.melsanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apiserver.ApiServer;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;

import de.melsanix.android.activity.HomeActivity;
import de.melsanix.android.activity.LoginActivity;
import de.melsanix.android.activity.MainActivity;
import de.melsanix.android.data.database.model.RequestModel;
import de.melsanix.android.request.BaseRequest;
import de.melsanix.android.request.auth.AccessTokenManager;
import de.melsanix.android.service.RequestManagerService;
import de.melsanix.android.service.TrackRecordingService;

import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import mediastore.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app as a user starts it: the real LemonadeApplication, MainActivity as the launcher,
 * and the backend replacement on the loopback address and port of the app's resources.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	private static final AtomicInteger accounts = new AtomicInteger(), starts = new AtomicInteger();

	protected static ApiServer server;

	/** The app's upload queue service, bound by its report lists as on a device; deliverStarts hands it its start commands. */
	protected RequestManagerService requests;

	/** The app's recording service once recorderUp has created it; it ends with the test. */
	protected ServiceController<TrackRecordingService> recorder;

	/** The controllers of the activities that the test started, so that recreate rebuilds one as the system does. */
	private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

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

	/** The device's media store, in which the app registers the photos it makes and finds them. */
	@Before
	public void mediaStore() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	@Before
	public void bindTheUploadQueue() {
		requests = bindService(RequestManagerService.class).create().get();
	}

	/**
	 * Ends what the test set going, so that none of it answers into the next test, whose application, database
	 * and signed-in user are others, nor writes into them: the upload queue's thread, the AsyncTasks, and every
	 * request on the way (Volley's threads outlive the application that made them, and answer on the one main
	 * looper); then Volley's threads stop.
	 */
	@After
	public void endTheTestsWork() {
		if (recorder != null) {
			recorder.destroy();
		}
		controllers.clear();
		Looper queue = ReflectionHelpers.getField(requests, "mServiceLooper");
		shadowOf(queue).idle();
		queue.quitSafely();
		settle();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof NetworkDispatcher) {
				((NetworkDispatcher) thread).quit();
			} else if (thread instanceof CacheDispatcher) {
				((CacheDispatcher) thread).quit();
			}
		}
	}

	/** Runs the main looper until every request of the app has been answered and no AsyncTask is at work. */
	protected static void settle() {
		final int[] quiet = {0};
		waitUntil("the app's requests", () -> (working() ? quiet[0] = 0 : ++quiet[0]) > 2);
	}

	/** Whether a Volley dispatcher or an AsyncTask is at work rather than waiting for the next one. */
	private static boolean working() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			Thread t = thread.getKey();
			if (t instanceof NetworkDispatcher || t instanceof CacheDispatcher || t.getName().startsWith("AsyncTask")) {
				boolean waiting = false;
				for (StackTraceElement frame : thread.getValue()) {
					waiting |= frame.getClassName().startsWith("java.util.concurrent.")
							&& (frame.getMethodName().equals("take") || frame.getMethodName().equals("poll"));
				}
				if (!waiting) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The app's real service, not yet created, whose binder goes to the app's bindService calls as on a device
	 * (Robolectric hands one out only when told).
	 */
	protected static <S extends Service> ServiceController<S> bindService(Class<S> type) {
		ServiceController<S> service = Robolectric.buildService(type);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				intent, intent.getComponent(), service.get().onBind(intent));
		return service;
	}

	/** The recording service comes up, as when the app starts it or the process starts again. */
	protected void recorderUp() {
		recorder = bindService(TrackRecordingService.class).create();
	}

	/**
	 * Hands the upload queue service each start command that the app has sent it, as the system does, and waits
	 * until its thread has taken them: the queue's rows are read only then, since reading them loads the very
	 * models (one object a row) that the thread is changing.
	 */
	protected void deliverStarts() {
		Application app = RuntimeEnvironment.getApplication();
		for (Intent start; (start = shadowOf(app).getNextStartedService()) != null;) {
			if (start.getComponent().getClassName().equals(RequestManagerService.class.getName())) {
				requests.onStartCommand(start, 0, starts.incrementAndGet());
			}
		}
		shadowOf((Looper) ReflectionHelpers.getField(requests, "mServiceLooper")).idle();
	}

	/** The upload queue service sends the stored requests until none is left. */
	protected void runQueue() {
		waitUntil("the upload queue", () -> {
			deliverStarts();
			return RequestModel.getAllPendingRequests().isEmpty() && RequestModel.getAllRunningRequests().isEmpty();
		});
	}

	/** An email that no other test uses against the shared server. */
	protected static String newEmail() {
		return "runner" + accounts.incrementAndGet() + "-" + System.nanoTime() + "@mail.example";
	}

	/** A short TCX run of n points, 10 s and about 33 m apart, for reports made on the server. */
	protected static String tcx(int n) {
		StringBuilder b = new StringBuilder("<TrainingCenterDatabase><Activities><Activity><Lap><Track>");
		for (int i = 0; i < n; i++) {
			b.append(String.format(Locale.US, "<Trackpoint><Time>2024-05-01T10:%02d:%02dZ</Time><Position><LatitudeDegrees>35.%04d"
					+ "</LatitudeDegrees><LongitudeDegrees>139.0</LongitudeDegrees></Position><HeartRateBpm><Value>%d</Value>"
					+ "</HeartRateBpm></Trackpoint>", i / 6, i % 6 * 10, i * 3, 120 + i % 40));
		}
		return b.append("</Track></Lap></Activity></Activities></TrainingCenterDatabase>").toString();
	}

	/** Runs the main looper, and its clock, for the given time. */
	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds, a minute at most: network answers arrive on it. */
	protected static void waitUntil(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 60000;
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

	/** Destroys the activity and builds it again from the state it saved, as the system does after a rotation. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T recreate(T activity) {
		ActivityController<T> controller = (ActivityController<T>) controllers.remove(activity);
		T again = controller.recreate().get();
		controllers.put(again, controller);
		idle(100);
		return again;
	}

	protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.put(controller.get(), controller);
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
		return login(email, password);
	}

	/** Signs in through the app's own login screen as a user already made on the server. */
	protected static HomeActivity login(String email, String password) {
		LoginActivity login = startApp(LoginActivity.class);
		type(login, R.id.login_username, email);
		type(login, R.id.login_password, password);
		click(login, R.id.login);
		HomeActivity home = next(HomeActivity.class);
		// As a user sees it before using it: Home's own loads (notifications, joined events) have been answered,
		// and none of them overwrites the tables that the next screen loads meanwhile.
		settle();
		return home;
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

	/** A finger pulls the view down by its height, as a user refreshes a list. */
	protected static void pull(View view) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, h = view.getHeight();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, h / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, h, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, h, 0));
	}
}
