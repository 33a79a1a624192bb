package de.melsanix.android.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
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

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class UploadQueueTest extends HomeTestCase {

	private RequestManagerService service;
	private int startId;

	/** The service as the system runs it: lists bind to it, and it gets every start command the app sends. */
	@Before
	public void runRequestManager() {
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.setupService(RequestManagerService.class);
		Intent intent = new Intent(app, RequestManagerService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
	}

	@Test
	public void queuedEditsAreSentInOrderAndTheBoundListHearsThem() {
		HomeActivity home = signIn();
		int report = server.postReport(me(), "Morning run", "only_me", "");
		click(home, R.id.menu_me_button);
		MeActivity me = next(MeActivity.class);
		final ListView list = view(me, R.id.me_activity_list);
		waitUntil("my reports", () -> list.getCount() == 1);
		RequestManagerService.addRequest(me, edit(me, report, "First", "only_me"));
		RequestManagerService.addRequest(me, edit(me, report, "Second", "only_me"));
		final List<String> titles = new ArrayList<String>();
		waitUntil("both edits", () -> {
			deliverStarts();
			Report shown = (Report) list.getItemAtPosition(0);
			if (titles.isEmpty() || !titles.get(titles.size() - 1).equals(shown.title)) {
				titles.add(shown.title);
			}
			return "Second".equals(shown.title) && !shown.hasPendingRequests;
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

	private static ReportRequest edit(Context context, int report, String title, String privacy) {
		ReportRequest request = new ReportRequest(context, Request.Method.PUT, String.valueOf(report), null, null);
		request.setTitle(title);
		request.setPrivacy(privacy);
		return request;
	}

	/** Hands the service each start command that the app sent, as the system does. */
	private void deliverStarts() {
		Intent start;
		while ((start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (start.getComponent().getClassName().equals(RequestManagerService.class.getName())) {
				service.onStartCommand(start, 0, ++startId);
			}
		}
	}
}
