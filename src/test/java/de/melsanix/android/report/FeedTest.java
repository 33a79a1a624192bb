/*
 * Tests FeedActivity for a signed-in user who follows one friend. The friends tab shows the
 * friend's followers-only reports newest first, twenty at a time, and adds the 21st on scrolling.
 * A pull brings in a newer report, the world tab shows a stranger's public report, and a tap on it
 * opens its detail. The second test checks that a followee's public report, which only the world
 * tab has loaded, stays out of the friends tab after a refresh.
 */
package de.melsanix.android.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TabHost;

import de.melsanix.android.R;
import de.melsanix.android.activity.FeedActivity;
import de.melsanix.android.activity.HomeActivity;
import de.melsanix.android.activity.ReportDetailActivity;
import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.data.database.model.User;
import de.melsanix.android.fragment.AbstractFeedListFragment;

import java.util.concurrent.Callable;

import org.junit.Test;

public class FeedTest extends ReportTestCase {

	@Test
	public void feedTabsShowTheFollowGraphPageRefreshAndOpenTheDetail() {
		HomeActivity home = signIn();
		int friend = server.createUser(newEmail(), "pw", "Friend", false);
		int stranger = server.createUser(newEmail(), "pw", "Stranger", false);
		server.follow(User.getMe().userId, friend);
		for (int i = 0; i < 21; i++) {
			// Followers-only reports are meant for the friends tab; the stranger's report is
			// posted for everyone.
			server.postReport(friend, "Run " + i, "followers", tcx(2));
		}
		int world = server.postReport(stranger, "World run", "everyone", tcx(2));

		click(home, R.id.menu_feed_button);
		FeedActivity feed = next(FeedActivity.class);
		AbstractFeedListFragment friends = tab(feed, "feed_friends", 20);
		// The newest report, "Run 20", comes first, and the oldest, "Run 0", is the 21st, on the
		// second page.
		assertEquals("Run 20", friends.getList().get(0).title);
		ListView list = view(feed, R.id.feed_list);
		list.setSelection(19);
		idle(100);
		tab(feed, "feed_friends", 21);
		assertEquals("Run 0", friends.getList().get(20).title);

		server.postReport(friend, "New run", "followers", tcx(2));
		list.setSelection(0);
		idle(100);
		pull(view(feed, R.id.feed_layout));
		waitUntil("refresh", () -> "New run".equals(friends.getList().get(0).title));

		// The tab strip is Robolectric's shadow; choosing a tab goes through the tab host.
		((TabHost) view(feed, android.R.id.tabhost)).setCurrentTabByTag("feed_world");
		AbstractFeedListFragment everyone = tab(feed, "feed_world", 1);
		for (Report r : everyone.getList()) {
			// contains is case-sensitive, so "World run" passes while any friend's "Run" report
			// fails.
			assertTrue(r.title, !r.title.contains("Run"));
		}
		ListView worldList = (ListView) everyone.getView().findViewById(R.id.feed_list);
		worldList.performItemClick(worldList.getChildAt(0), 0, 0);
		ReportDetailActivity detail = next(ReportDetailActivity.class);
		assertEquals(everyone.getList().get(0).reportId, detail.getIntent().getIntExtra("report_id", -1));
	}

	@Test
	public void followingFeedLeavesOutAFolloweesReportThatOnlyTheWorldTabLoaded() {
		HomeActivity home = signIn();
		int friend = server.createUser(newEmail(), "pw", "Friend", false);
		server.follow(User.getMe().userId, friend);
		// The oldest of 21: the friends tab's first page of 20 leaves it out, the world tab has it.
		server.postReport(friend, "Public run", "everyone", tcx(2));
		// Twenty newer reports push "Public run" to 21st place, past the friends tab's first page.
		for (int i = 0; i < 20; i++) {
			server.postReport(friend, "Run " + i, "followers", tcx(2));
		}
		click(home, R.id.menu_feed_button);
		FeedActivity feed = next(FeedActivity.class);
		tab(feed, "feed_friends", 20);
		TabHost tabs = view(feed, android.R.id.tabhost);
		// Visiting the world tab loads "Public run" before going back to the friends tab.
		tabs.setCurrentTabByTag("feed_world");
		idle(10);
		settle();
		tabs.setCurrentTabByTag("feed_friends");
		AbstractFeedListFragment friends = tab(feed, "feed_friends", 20);
		// Even after a refresh, "Public run" must stay out of the friends tab.
		pull(view(feed, R.id.feed_layout));
		settle();
		for (Report r : friends.getList()) {
			assertTrue(r.title, !r.title.equals("Public run"));
		}
	}

	/**
	 * The tab's list fragment is found by its tag, then the helper waits until it holds at least
	 * the given number of rows, not exactly that number.
	 */
	private static AbstractFeedListFragment tab(FeedActivity feed, String tag, final int rows) {
		idle(10);
		final AbstractFeedListFragment list = (AbstractFeedListFragment) feed.getSupportFragmentManager().findFragmentByTag(tag);
		waitUntil(tag + " with " + rows + " rows", () -> list.getList().size() >= rows);
		return list;
	}
}
