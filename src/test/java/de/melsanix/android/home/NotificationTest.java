/*
 * Tests of NotificationActivity against the stub server. Users, reports, follows, comments and
 * likes are made on the server first. The test then logs in and opens the notifications from
 * Home's options menu, and rows are read by their list position. The tests cover paging and
 * pull-to-refresh, marking notifications read, opening a row's target, and answering follow
 * requests from the rows.
 */
package de.melsanix.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;

import de.melsanix.android.R;
import de.melsanix.android.activity.HomeActivity;
import de.melsanix.android.activity.MeActivity;
import de.melsanix.android.activity.NotificationActivity;
import de.melsanix.android.activity.ReportDetailActivity;
import de.melsanix.android.data.database.model.User;
import de.melsanix.android.request.me.FollowersRequest;
import de.melsanix.android.view.CountBadge;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class NotificationTest extends HomeTestCase {

	@Test
	public void listShowsFollowsCommentsAndLikesPagesAndRefreshes() {
		String email = newEmail();
		int me = server.createUser(email, "secret123", "Me", false);
		int fan = server.createUser(newEmail(), "pw", "Fan", false);
		int report = server.postReport(me, "Run", "only_me", "");
		// 22 comments plus one follow and one like make 24 notifications, 4 more than the first
		// page of 20.
		for (int i = 0; i < 22; i++) {
			server.comment(fan, report, "Nice " + i);
		}
		server.follow(fan, me);
		server.like(fan, report);
		NotificationActivity notifications = open(login(email, "secret123"));
		final ListView list = view(notifications, R.id.notification_list);
		waitUntil("first page", () -> list.getCount() == 20);
		// Newest first: the like was made last, then the follow, then the comments.
		assertEquals("Fan likes your report.", message(list, 0));
		assertEquals("Fan started following you.", message(list, 1));
		assertEquals("Fan commented on your report.", message(list, 2));

		// Selecting the last row of the first page loads the next page: 20 + 4 = 24 rows.
		list.setSelection(19);
		idle(100);
		waitUntil("next page", () -> list.getCount() == 24);

		server.follow(server.createUser(newEmail(), "pw", "Newcomer", false), me);
		list.setSelection(0);
		idle(100);
		// The pull refresh reloads only the first page, so the count drops back to 20 with the
		// newcomer's follow on top.
		pull(view(notifications, R.id.notification_layout));
		waitUntil("refresh", () -> "Newcomer started following you.".equals(message(list, 0)));
		assertEquals(20, list.getCount());
	}

	@Test
	public void readingMarksTheNotificationsRead() {
		String email = newEmail();
		int me = server.createUser(email, "secret123", "Me", false);
		server.follow(server.createUser(newEmail(), "pw", "Ann", false), me);
		server.follow(server.createUser(newEmail(), "pw", "Bob", false), me);
		HomeActivity home = login(email, "secret123");
		waitUntil("unread count", () -> "2".equals(badge(home).getText().toString()));
		shadowOf(home).clickMenuItem(R.id.action_notifications);
		// The started intent is built with Robolectric's controller so that the reading activity
		// can be paused, stopped and destroyed. After that, a new Home's badge reads 0 and is
		// invisible.
		ActivityController<NotificationActivity> reading = Robolectric.buildActivity(NotificationActivity.class,
				started(NotificationActivity.class)).setup();
		final ListView list = view(reading.get(), R.id.notification_list);
		waitUntil("list", () -> list.getCount() == 2);
		reading.pause().stop().destroy();
		final CountBadge badge = badge(home());
		waitUntil("no unread", () -> "0".equals(badge.getText().toString()));
		assertEquals(View.INVISIBLE, badge.getVisibility());
	}

	@Test
	public void tappingANotificationOpensItsTarget() {
		String email = newEmail();
		int me = server.createUser(email, "secret123", "Me", false);
		int fan = server.createUser(newEmail(), "pw", "Fan", false);
		int report = server.postReport(me, "Run", "only_me", "");
		server.follow(fan, me);
		server.comment(fan, report, "Nice");
		NotificationActivity notifications = open(login(email, "secret123"));
		final ListView list = view(notifications, R.id.notification_list);
		waitUntil("list", () -> list.getCount() == 2);
		// Row 0 is the newer comment and opens the report with its report_id. Row 1 is the follow
		// and opens the follower's profile with user_id.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(report, started(ReportDetailActivity.class).getIntExtra("report_id", -1));
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertEquals(fan, started(MeActivity.class).getIntExtra("user_id", -1));
	}

	@Test
	public void followRequestsAreAcceptedAndDeclinedFromTheirRows() {
		String email = newEmail();
		// With the last argument true, follows of me come in as requests, as the row text "wants
		// to follow you" shows.
		final int me = server.createUser(email, "secret123", "Me", true);
		HomeActivity home = login(email, "secret123");
		int ann = server.createUser(newEmail(), "pw", "Ann", false), bob = server.createUser(newEmail(), "pw", "Bob", false);
		server.follow(ann, me);
		server.follow(bob, me);
		NotificationActivity notifications = open(home);
		final ListView list = view(notifications, R.id.notification_list);
		waitUntil("requests", () -> list.getCount() == 2);
		// The newer request is on top. Button2 on row 0 declines it and button1 on row 1 accepts
		// the other, so the followers answer at the end holds only ann.
		assertEquals("Bob wants to follow you.", message(list, 0));
		child(list, 0, R.id.notification_item_button2).performClick();
		TextView accept = child(list, 1, R.id.notification_item_button1);
		assertEquals(notifications.getString(R.string.action_accept), accept.getText().toString());
		accept.performClick();
		// The rows do not change on the answers: a pull after them shows the requests answered.
		settle();
		pull(view(notifications, R.id.notification_layout));
		waitUntil("requests answered", () -> child(list, 0, R.id.notification_item_button1).getVisibility() == View.GONE
				&& child(list, 1, R.id.notification_item_button1).getVisibility() == View.GONE);
		final List<Integer> followers = new ArrayList<Integer>();
		// send() waits for the followers answer; the listener collects the follower ids in the
		// order the answer gives them.
		send(notifications, new FollowersRequest(notifications, me, new Response.Listener<List<User>>() {
			public void onResponse(List<User> users) {
				for (User user : users) {
					followers.add(user.userId);
				}
			}
		}, null));
		assertEquals("[" + ann + "]", followers.toString());
	}

	private static NotificationActivity open(HomeActivity home) {
		shadowOf(home).clickMenuItem(R.id.action_notifications);
		return next(NotificationActivity.class);
	}

	/**
	 * Only visible rows have child views, so the position is shifted by the first visible
	 * position; a missing row fails the assertion.
	 */
	private static TextView child(ListView list, int position, int id) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull("row " + position, row);
		return (TextView) row.findViewById(id);
	}

	private static String message(ListView list, int position) {
		return child(list, position, R.id.notification_item_message_textview).getText().toString();
	}
}
