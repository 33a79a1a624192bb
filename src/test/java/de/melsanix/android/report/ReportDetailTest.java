/*
 * Tests ReportDetailActivity opened from the feed on a followed user's report, or on the user's
 * own. It checks the summary pager's four pages, the route drawn on the map and a photo list with
 * the one uploaded photo. It also adds and deletes a comment, likes and unlikes with the likers
 * dialog, and shares with the world. Helpers find the first detail row, its dialogs under the
 * reportDetail fragment and a comment's view in the row's preview.
 */
package de.melsanix.android.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import de.melsanix.android.R;
import de.melsanix.android.activity.HomeActivity;
import de.melsanix.android.activity.ReportDetailActivity;
import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.data.database.model.User;
import de.melsanix.android.fragment.report.detail.ReportPhotoListFragment;
import de.melsanix.android.fragment.report.summary.ReportMapSummaryFragment;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

public class ReportDetailTest extends ReportTestCase {

	@Test
	public void detailShowsSummaryPagesAndOpensThePhotoList() {
		HomeActivity home = signIn();
		int id = friendsReport(130);
		// One uploaded photo, so the photo list must have exactly one row.
		server.photo(id, new byte[] {1, 2, 3});
		ReportDetailActivity detail = openDetail(home);
		// The pager is the first ViewPager found depth-first in the detail row.
		ViewPager pager = find(row(detail), ViewPager.class);
		Set<String> pages = new TreeSet<String>();
		ReportMapSummaryFragment map = null;
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			pager.setCurrentItem(i);
			idle(100);
			for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
				// Only fragments whose view sits directly in the pager count as its pages,
				// recorded by class name.
				if (f != null && f.getView() != null && f.getView().getParent() == pager) {
					pages.add(f.getClass().getSimpleName());
					map = f instanceof ReportMapSummaryFragment ? (ReportMapSummaryFragment) f : map;
				}
			}
		}
		// Sorted sets make the check ignore page order.
		assertEquals(new TreeSet<String>(Arrays.asList("ReportMapSummaryFragment", "ReportPerformanceSummaryFragment",
				"ReportPhotoSummaryFragment", "ReportStatisticsFragment")), pages);
		// A final copy lets the lambda read the map fragment.
		final ReportMapSummaryFragment routeMap = map;
		waitUntil("route on the map", () -> !routeMap.getMap().polylines.isEmpty());

		pager.setCurrentItem(0);
		idle(100);
		view(detail, R.id.report_photo_summary_layout).performClick();
		idle(100);
		ReportPhotoListFragment photos = (ReportPhotoListFragment) detail.getSupportFragmentManager().findFragmentByTag("photoFragment");
		// The photo list, tagged photoFragment, shows the report's one photo.
		assertEquals(1, ((ListView) photos.getView().findViewById(R.id.report_photo_list)).getCount());
	}

	@Test
	public void commentIsAddedAndOwnCommentDeleted() {
		HomeActivity home = signIn();
		friendsReport(2);
		ReportDetailActivity detail = openDetail(home);
		row(detail).findViewById(R.id.report_item_comment).performClick();
		DialogFragment dialog = dialog(detail, "reportCommentDialog");
		((TextView) dialog.getDialog().findViewById(R.id.comment_edittext)).setText("Nice pace");
		dialog.getDialog().findViewById(R.id.dialog_right_button).performClick();
		// The new comment must appear in the row's comment preview.
		waitUntil("comment shown", () -> commentView(detail, "Nice pace") != null);

		// A long click opens a popup with a delete item, and the deletion is confirmed in
		// commentDialog.
		commentView(detail, "Nice pace").performLongClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_delete));
		dialog(detail, "commentDialog").getDialog().findViewById(R.id.dialog_right_button).performClick();
		waitUntil("comment gone", () -> commentView(detail, "Nice pace") == null);
	}

	@Test
	public void likeUnlikeAndTheLikers() {
		HomeActivity home = signIn();
		int id = friendsReport(2);
		// Fan likes the report first, so after my like the likers list holds 2.
		server.like(server.createUser(newEmail(), "pw", "Fan", false), id);
		ReportDetailActivity detail = openDetail(home);
		row(detail).findViewById(R.id.report_item_like).performClick();
		// After the like, the button's label switches to the unlike text.
		waitUntil("liked", () -> label(detail, R.id.report_item_like).equals(detail.getString(R.string.report_unlike)));
		row(detail).findViewById(R.id.report_item_likes_layout).performClick();
		ListView likers = (ListView) dialog(detail, "likeDialog").getDialog().findViewById(R.id.dialog_report_like_list);
		assertEquals(2, likers.getCount());
		dialog(detail, "likeDialog").dismiss();

		row(detail).findViewById(R.id.report_item_like).performClick();
		waitUntil("unliked", () -> label(detail, R.id.report_item_like).equals(detail.getString(R.string.report_like)));
		// After my unlike, the likes text still names Fan.
		assertTrue(label(detail, R.id.report_item_likes_textview).contains("Fan"));
	}

	@Test
	public void ownerSharesTheReportWithTheWorld() {
		HomeActivity home = signIn();
		// The user's own report for followers only, so it starts unshared with the world.
		int id = server.postReport(User.getMe().userId, "My run", "followers", tcx(2));
		ReportDetailActivity detail = openDetail(home);
		assertFalse(Report.getReportById(id).isSharedWorld());
		row(detail).findViewById(R.id.report_item_share).performClick();
		DialogFragment share = dialog(detail, "reportShare");
		((Switch) share.getDialog().findViewById(R.id.share_lemonade_world_switch)).setChecked(true);
		share.getDialog().findViewById(R.id.dialog_middle_button).performClick();
		waitUntil("shared", () -> Report.getReportById(id).isSharedWorld());
	}

	/** A report of a followed user. */
	private static int friendsReport(int points) {
		// A new user whom the signed-in user follows posts the report for followers only, and its
		// id is returned.
		int friend = server.createUser(newEmail(), "pw", "Friend", false);
		server.follow(User.getMe().userId, friend);
		return server.postReport(friend, "Hill run", "followers", tcx(points));
	}

	private static ReportDetailActivity openDetail(HomeActivity home) {
		return openDetail(openFeed(home));
	}

	private static String label(ReportDetailActivity detail, int id) {
		return ((TextView) row(detail).findViewById(id)).getText().toString();
	}

	private static DialogFragment dialog(ReportDetailActivity detail, String tag) {
		return dialog(detail, "reportDetail", tag);
	}

	private static View commentView(ReportDetailActivity detail, String text) {
		ViewGroup preview = (ViewGroup) row(detail).findViewById(R.id.report_item_comment_preview);
		for (int i = 0; i < preview.getChildCount(); i++) {
			View c = preview.getChildAt(i);
			// Children without a comment text view are skipped, and the first one with the exact
			// text is returned, or null.
			if (c.findViewById(R.id.comment_item_comment) != null && text.equals(((TextView) c.findViewById(R.id.comment_item_comment)).getText().toString())) {
				return c;
			}
		}
		return null;
	}

	/**
	 * A depth-first search that returns v itself when it matches, otherwise the first match among
	 * its descendants, or null.
	 */
	private static <T> T find(View v, Class<T> type) {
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
}
