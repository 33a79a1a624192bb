package de.melsanix.android.home;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.DataSetObserver;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.volley.Request;

import de.melsanix.android.R;
import de.melsanix.android.activity.HomeActivity;
import de.melsanix.android.activity.MeActivity;
import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.data.database.model.RequestModel;
import de.melsanix.android.request.report.ReportRequest;
import de.melsanix.android.service.RequestManagerService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UploadQueueTest extends HomeTestCase {

	@Test
	public void queuedEditsAreSentInOrderAndTheBoundListHearsThem() {
		HomeActivity home = signIn();
		int report = server.postReport(me(), "Morning run", "only_me", "");
		click(home, R.id.menu_me_button);
		MeActivity me = next(MeActivity.class);
		final ListView list = view(me, R.id.me_activity_list);
		waitUntil("my reports", () -> list.getCount() == 1);
		// The list's own loads are answered first, so that none of them answers between the edits.
		settle();
		// The titles that the list shows in turn, from each change that it hears of: the answer of an edit
		// updates the shown report on Volley's thread, before the list hears of it on the main thread.
		// The list has heard of the last edit once it shows no pending request.
		final List<String> titles = new ArrayList<String>();
		titles.add(((Report) list.getItemAtPosition(0)).title);
		final ListAdapter reports = list.getAdapter();
		reports.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				// A reload of the list empties it for a moment.
				String shown = reports.isEmpty() ? null : ((Report) reports.getItem(0)).title;
				if (shown != null && !titles.get(titles.size() - 1).equals(shown)) {
					titles.add(shown);
				}
			}
		});
		RequestManagerService.addRequest(me, edit(me, report, "First", "only_me"));
		RequestManagerService.addRequest(me, edit(me, report, "Second", "only_me"));
		waitUntil("both edits", () -> {
			deliverStarts();
			return "Second".equals(titles.get(titles.size() - 1)) && !((Report) list.getItemAtPosition(0)).hasPendingRequests;
		});
		assertEquals("[Morning run, First, Second]", titles.toString());
	}

	@Test
	public void notFoundDropsARequestAndOtherErrorsKeepItForRetry() {
		HomeActivity home = signIn();
		int report = server.postReport(me(), "Morning run", "only_me", "");
		RequestManagerService.addRequest(home, edit(home, 999999, "Lost", "only_me"));
		RequestManagerService.addRequest(home, edit(home, report, "Shared", "with everyone"));
		waitUntil("retry state", () -> {
			deliverStarts();
			List<RequestModel> pending = RequestModel.getAllPendingRequests();
			return pending.size() == 1 && pending.get(0).retryCount == 1;
		});
		List<RequestModel> queue = RequestModel.getAllRequests();
		assertEquals(RequestModel.StatusType.DONE, queue.get(0).status);
		assertEquals(RequestModel.StatusType.PENDING, queue.get(1).status);
	}

	@Test
	public void aFailedEditByUidMarksTheRecordedRunsRowPending() {
		HomeActivity home = signIn();
		server.postReport(me(), "Morning run", "only_me", "");
		click(home, R.id.menu_me_button);
		MeActivity me = next(MeActivity.class);
		final ListView list = view(me, R.id.me_activity_list);
		waitUntil("my reports", () -> list.getCount() == 1);
		settle();
		// The uid is lower-case hex, as HashUtility makes it for a run recorded in the app; its edit fails (400).
		String uid = ((Report) list.getItemAtPosition(0)).reportUid;
		RequestManagerService.addRequest(me, edit(me, uid, "Shared", "with everyone"));
		waitUntil("pending mark", () -> {
			deliverStarts();
			return ((Report) list.getItemAtPosition(0)).hasPendingRequests;
		});
	}

	private static ReportRequest edit(Context context, Object report, String title, String privacy) {
		ReportRequest request = new ReportRequest(context, Request.Method.PUT, String.valueOf(report), null, null);
		request.setTitle(title);
		request.setPrivacy(privacy);
		return request;
	}
}
