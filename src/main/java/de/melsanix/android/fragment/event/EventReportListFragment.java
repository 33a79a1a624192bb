/*
 * Feed list of one event's reports. getReports supplies the locally stored reports, and the
 * request from getFeedListRequest replaces the adapter content with the server's list. eventId is
 * read from the "event_id" argument only inside getReports, so a request built before getReports
 * has run sends -1.
 */
package de.melsanix.android.fragment.event;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.fragment.AbstractFeedListFragment;
import de.melsanix.android.fragment.listener.CommentListChangedListener;
import de.melsanix.android.request.AbstractFeedListRequest;
import de.melsanix.android.request.event.EventReportListRequest;

import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class EventReportListFragment extends AbstractFeedListFragment implements
		AdapterView.OnItemClickListener, OnRefreshListener, CommentListChangedListener {
	public static final String TAG = EventReportListFragment.class
			.getSimpleName();

	/**
	 * -1 means no event id has been read yet. While it holds that value, getReports returns null.
	 */
	private int eventId = -1;

	public static EventReportListFragment newInstance(int eventId) {
		EventReportListFragment eventReportListFragment = new EventReportListFragment();

		Bundle args = new Bundle();
		args.putInt("event_id", eventId);
		eventReportListFragment.setArguments(args);

		return eventReportListFragment;
	}

	@Override
	public List<Report> getReports() {
		Bundle args = getArguments();
		if (args != null) {
			eventId = args.getInt("event_id");
		}
		return (eventId != -1) ? Report.getEventReports(eventId) : null;
	}

	@Override
	public AbstractFeedListRequest getFeedListRequest() {
		return new EventReportListRequest(activity, eventId,
				new Response.Listener<List<Report>>() {
					@Override
					public void onResponse(List<Report> response) {
						Log.d(TAG, "Feed list before: " + feedList);

						// The list is cleared before adding, so the server response replaces the
						// shown reports instead of merging with them.
						feedAdapter.clear();
						if (response != null) {
							feedAdapter.addAll(response);
						}

						// A null or empty response shows the default "no reports" text; any
						// reports hide it.
						if (response == null || response.isEmpty()) {
							emptyTextView.setVisibility(View.VISIBLE);
							emptyTextView
									.setText(R.string.default_event_reports);
						} else {
							emptyTextView.setVisibility(View.GONE);
						}

						Log.d(TAG, "Feed list after: " + feedList);

						// The refresh indicator is stopped on both success and error.
						// setFirstLoad(false) is reached only on success.
						feedListLayout.setRefreshComplete();

						setFirstLoad(false);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						feedListLayout.setRefreshComplete();
					}
				});
	}
}
