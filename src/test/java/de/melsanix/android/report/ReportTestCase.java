package de.melsanix.android.report;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import de.melsanix.android.AppTestCase;
import de.melsanix.android.R;
import de.melsanix.android.activity.FeedActivity;
import de.melsanix.android.activity.HomeActivity;
import de.melsanix.android.activity.ReportDetailActivity;

/** Helpers of the feed and report tests. */
abstract class ReportTestCase extends AppTestCase {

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
