package de.melsanix.android.report;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import de.melsanix.android.AppTestCase;
import de.melsanix.android.data.database.model.RequestModel;
import de.melsanix.android.service.RequestManagerService;

import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Helpers of the feed and report tests. */
abstract class ReportTestCase extends AppTestCase {
	private RequestManagerService queue;
	private int starts;

	/** Report lists bind RequestManagerService; Robolectric hands them its binder only when told. */
	@Before
	public void bindRequestManager() {
		queue = Robolectric.setupService(RequestManagerService.class);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RequestManagerService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				intent, intent.getComponent(), queue.onBind(intent));
	}

	/** Hands every start of RequestManagerService to the bound instance until its queue is empty. */
	static void runQueue(final ReportTestCase test) {
		final Application app = RuntimeEnvironment.getApplication();
		waitUntil("upload queue", new Callable<Boolean>() {
			public Boolean call() {
				Intent start = shadowOf(app).getNextStartedService();
				if (start != null) {
					test.queue.onStartCommand(start, 0, ++test.starts);
				}
				return start == null && RequestModel.getAllRequests().isEmpty();
			}
		});
	}

	/** A short TCX run of n points, 10 s and about 33 m apart. */
	static String tcx(int n) {
		StringBuilder b = new StringBuilder("<TrainingCenterDatabase><Activities><Activity><Lap><Track>");
		for (int i = 0; i < n; i++) {
			b.append(String.format(Locale.US, "<Trackpoint><Time>2024-05-01T10:%02d:%02dZ</Time><Position><LatitudeDegrees>35.%04d"
					+ "</LatitudeDegrees><LongitudeDegrees>139.0</LongitudeDegrees></Position><HeartRateBpm><Value>%d</Value>"
					+ "</HeartRateBpm></Trackpoint>", i / 6, i % 6 * 10, i * 3, 120 + i));
		}
		return b.append("</Track></Lap></Activity></Activities></TrainingCenterDatabase>").toString();
	}

	/** A finger pulls the view down by its height. */
	static void pull(View view) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, h = view.getHeight();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, h / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, h, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, h, 0));
	}
}
