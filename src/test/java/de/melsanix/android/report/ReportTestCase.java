package de.melsanix.android.report;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import de.melsanix.android.AppTestCase;
import de.melsanix.android.R;
import de.melsanix.android.activity.FeedActivity;
import de.melsanix.android.activity.HomeActivity;
import de.melsanix.android.activity.ReportDetailActivity;
import de.melsanix.android.data.database.model.RequestModel;
import de.melsanix.android.service.RequestManagerService;

import java.util.Locale;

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

	/** Hands every start of RequestManagerService to the bound instance until no upload is left. */
	void runQueue() {
		final Application app = RuntimeEnvironment.getApplication();
		waitUntil("upload queue", () -> {
			Intent start = shadowOf(app).getNextStartedService();
			if (start != null) {
				queue.onStartCommand(start, 0, ++starts);
			}
			return start == null && RequestModel.getAllPendingRequests().isEmpty() && RequestModel.getAllRunningRequests().isEmpty();
		});
	}

	/** A short TCX run of n points, 10 s and about 33 m apart. */
	static String tcx(int n) {
		StringBuilder b = new StringBuilder("<TrainingCenterDatabase><Activities><Activity><Lap><Track>");
		for (int i = 0; i < n; i++) {
			b.append(String.format(Locale.US, "<Trackpoint><Time>2024-05-01T10:%02d:%02dZ</Time><Position><LatitudeDegrees>35.%04d"
					+ "</LatitudeDegrees><LongitudeDegrees>139.0</LongitudeDegrees></Position><HeartRateBpm><Value>%d</Value>"
					+ "</HeartRateBpm></Trackpoint>", i / 6, i % 6 * 10, i * 3, 120 + i % 40));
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

	/** Home's feed button; the friends tab once it shows a row. */
	static FeedActivity openFeed(HomeActivity home) {
		click(home, R.id.menu_feed_button);
		FeedActivity feed = next(FeedActivity.class);
		waitUntil("feed", () -> ((ListView) view(feed, R.id.feed_list)).getChildCount() > 0);
		return feed;
	}

	/** A tap on the feed's first row. */
	static ReportDetailActivity openDetail(FeedActivity feed) {
		ListView list = view(feed, R.id.feed_list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		ReportDetailActivity detail = next(ReportDetailActivity.class);
		waitUntil("report", () -> ((ListView) view(detail, R.id.report_detail_list)).getChildCount() > 0);
		return detail;
	}

	/** The report's row, drawn once as the screen does: its summary pager takes its pages then. */
	static View row(ReportDetailActivity detail) {
		View row = ((ListView) view(detail, R.id.report_detail_list)).getChildAt(0);
		row.draw(new Canvas(Bitmap.createBitmap(Math.max(1, row.getWidth()), Math.max(1, row.getHeight()), Bitmap.Config.ARGB_8888)));
		shadowOf(Looper.getMainLooper()).idle();
		return row;
	}

	/** A dialog that the fragment tagged host shows. */
	static DialogFragment dialog(FragmentActivity activity, String host, String tag) {
		idle(10);
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(host).getChildFragmentManager().findFragmentByTag(tag);
	}
}
