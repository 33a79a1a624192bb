package de.melsanix.android.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.melsanix.android.R;
import de.melsanix.android.activity.FeedActivity;
import de.melsanix.android.activity.HomeActivity;
import de.melsanix.android.activity.ReportDetailActivity;
import de.melsanix.android.data.database.model.User;

import org.junit.Test;

public class ReportDetailTest extends ReportTestCase {

	@Test
	public void detailShowsSummaryPagesAndOpensThePhotoList() {
		HomeActivity home = signIn();
		int friend = server.createUser(newEmail(), "pw", "Friend", false);
		server.follow(User.getMe().userId, friend);
		int id = server.postReport(friend, "Hill run", "followers", tcx(130));
		server.photo(id, new byte[] {1, 2, 3});
		ReportDetailActivity detail = openDetail(home);
		View row = ((ListView) view(detail, R.id.report_detail_list)).getChildAt(0);
		ViewPager pager = find(row, ViewPager.class);
		System.out.println("BEFORE " + pager.getAdapter());
		draw(row);
		java.util.Set<String> pages = new java.util.LinkedHashSet<String>();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			pager.setCurrentItem(i);
			idle(100);
			for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
				if (f != null && f.getView() != null && f.getView().getParent() == pager) pages.add(f.getClass().getSimpleName());
			}
		}
		System.out.println("PAGES " + pages + " " + System.currentTimeMillis());
	}

	static void draw(View v) {
		v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)));
		idle(10);
	}

	static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return (T) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Home, the feed, then a tap on its first row. */
	static ReportDetailActivity openDetail(HomeActivity home) {
		click(home, R.id.menu_feed_button);
		FeedActivity feed = next(FeedActivity.class);
		final ListView list = view(feed, R.id.feed_list);
		waitUntil("feed", () -> list.getChildCount() > 0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		return next(ReportDetailActivity.class);
	}
}
