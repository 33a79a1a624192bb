/*
 * Base fragment that shows a scrolling list of reports, fed by network requests that subclasses
 * build, with pull-to-refresh and loading of further pages at the end of the list. Subclasses
 * supply the starting reports through getReports and the request through getFeedListRequest.
 * refreshFeedList sends that request as is, while loadNextFeedListSet first anchors it at the last
 * shown report. feedList is handed to the adapter and exposed through getList, and changes made
 * here are redrawn with notifyDataSetChanged. Tapping a report opens its detail screen, and that
 * screen's result either redraws the list or removes the deleted report.
 */
package de.melsanix.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import de.melsanix.android.R;
import de.melsanix.android.activity.ReportDetailActivity;
import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.fragment.feed.FeedFriendsListFragment;
import de.melsanix.android.fragment.feed.FeedWorldListFragment;
import de.melsanix.android.fragment.listener.CommentListChangedListener;
import de.melsanix.android.request.AbstractFeedListRequest;
import de.melsanix.android.util.ConstUtility;
import de.melsanix.android.util.GAnalyticsUtility;
import de.melsanix.android.view.adapter.BaseArrayAdapter;
import de.melsanix.android.view.adapter.ReportAdapter;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public abstract class AbstractFeedListFragment extends AbstractRequestManagerBindingFragment implements AdapterView.OnItemClickListener,
												OnRefreshListener, CommentListChangedListener
{
	public static final String TAG = AbstractFeedListFragment.class.getSimpleName();
	@InjectView(R.id.feed_list) protected AbsListView   feedListView;
	@InjectView(R.id.feed_layout) protected PullToRefreshLayout feedListLayout;
	@InjectView(R.id.feed_empty_textview) protected TextView        emptyTextView;
	protected List<Report>  feedList;
	protected ReportAdapter feedAdapter;
	/**
	 * Stops the next page being requested again on every scroll callback while the list stays at
	 * its end; it is cleared once the last row leaves the screen.
	 */
	protected boolean loadingNextBatch = false;
	/**
	 * While true, building the view starts a refresh at once; setFirstLoad can turn this off
	 * before the view is created.
	 */
	private boolean firstLoad = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.feedList = getReports();

		// getReports may return null, so fall back to an empty list and let the later isEmpty and
		// size calls run without null checks.
		if (this.feedList == null)
		{
			this.feedList = new ArrayList<>();
		}

		this.feedAdapter = new ReportAdapter(activity, this, activity.getSupportFragmentManager(), feedList, false, true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_feed_list, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		this.feedListView.setAdapter(feedAdapter);
		this.feedListView.setOnItemClickListener(this);
		this.feedListView.setOnScrollListener(this.scrollListener);
		//setup pulltorefresh
		ActionBarPullToRefresh.SetupWizard pullToRefreshSetupWizard = ActionBarPullToRefresh.from(this.activity).allChildrenArePullable().listener(this);
		Options.Builder optionsBuilder = Options.create();
		optionsBuilder.refreshOnUp(true);
		pullToRefreshSetupWizard.options(optionsBuilder.build())
								.setup(feedListLayout);
		if (firstLoad)
		{
			// Show the refresh indicator by hand, because this refresh is started by code rather
			// than by a pull gesture.
			feedListLayout.setRefreshing(true);
			refreshFeedList();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// position indexes feedList directly, so the adapter rows must match feedList one to one
		// and in the same order.
		Report detailReport = feedList.get(position);
		if(detailReport != null){
		int reportId = detailReport.reportId;
		Intent intent = new Intent();
		intent.setClass(activity, ReportDetailActivity.class);
		intent.putExtra("report_id", reportId);
		startActivityForResult(intent, ConstUtility.REQUEST_CODE_REPORT_FORM);
		}

	}

	public abstract List<Report> getReports();

	@Override
	public void onRefreshStarted(View view)
	{
		refreshFeedList();

        // Only these two subclasses record an analytics event on a pull; any other subclass just
        // refreshes.
        if ( this instanceof FeedFriendsListFragment) {
        	
    		GAnalyticsUtility.trackEvent(getActivity(),R.array.E190201);
    		
            
        } else if ( this instanceof FeedWorldListFragment) {
        	
    		GAnalyticsUtility.trackEvent(getActivity(),R.array.E200101);

            
        }
		
	}

	public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
	{
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{


			// The end is reached when the visible window covers the last item, for example first
			// row 15 plus 5 visible equals 20 total. An empty list is skipped because
			// loadNextFeedListSet reads its last element.
			if (!feedList.isEmpty() && (firstVisibleItem + visibleItemCount) == totalItemCount && !loadingNextBatch)
			{
				Log.d(TAG, "At the bottom grab next batch");
				loadNextFeedListSet();
				loadingNextBatch = true;

			}
			else if ((firstVisibleItem + visibleItemCount) != totalItemCount)
			{
				// Allow paging again only after the user scrolls away from the bottom, so each
				// arrival at the end sends a single request.
				loadingNextBatch = false;
			}

		}


	};

	public void loadNextFeedListSet()
	{
		// Requires a non-empty feedList; the scroll listener checks this before calling.
		Report lastItem = this.feedList.get(this.feedList.size() - 1);
		this.feedListLayout.setRefreshing(true);

		AbstractFeedListRequest feedListRequest = getFeedListRequest();

		// Anchor the request at the last shown report's postedAt and feedId so that it asks for
		// the page that follows.
		feedListRequest.setBefore(lastItem.postedAt);
		feedListRequest.setBaseFeedId(lastItem.feedId);
		this.doRequest(feedListRequest, this.networkErrorListener);
	}

	public void refreshFeedList()
	{
		// No before time or base feed id is set here, unlike in loadNextFeedListSet.
		AbstractFeedListRequest feedListRequest = getFeedListRequest();
		this.doRequest(feedListRequest, this.networkErrorListener);
	}

	public abstract AbstractFeedListRequest getFeedListRequest();

	@Override
	public void onCommentListchanged()
	{
		// Comments in a row changed, so redraw the rows without fetching again.
		this.feedAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult for : " + TAG);

		if (requestCode == ConstUtility.REQUEST_CODE_REPORT_FORM)
		{
			switch (resultCode)
			{
				case ConstUtility.RESULT_CODE_REPORT_FORM_UPDATE:
					// An update result only redraws the rows; the list contents stay as they are.
					this.feedAdapter.notifyDataSetChanged();
					break;
				case ConstUtility.RESULT_CODE_REPORT_FORM_DELETE:
					if (data != null)
					{
						// If the extra is missing, -1 is used, which removes nothing unless a
						// report has id -1.
						int reportId = data.getIntExtra("report_id", -1);
						removeDeletedReport(reportId);
					}
				default:
					break;
			}
		}
	}

	public void removeDeletedReport(int reportId)
	{
		for (int i = 0; i < this.feedList.size(); i++)
		{
			Report report = this.feedList.get(i);
			if (report != null)
			{
				if (report.reportId == reportId)
				{
					// Only the first matching report is removed, then the loop stops, so no index
					// is skipped after the removal.
					this.feedList.remove(i);
					this.feedAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	public void setFirstLoad(boolean firstLoad)
	{
		this.firstLoad = firstLoad;
	}

	/**
	 * getErrorViewId, getAdapter and getList give the parent class this fragment's list view id,
	 * adapter and backing list.
	 */
	@Override
	public int getErrorViewId()
	{
		return R.id.feed_list;
	}

	@Override
	public BaseArrayAdapter<Report> getAdapter()
	{
		return this.feedAdapter;
	}

	@Override
	public List<Report> getList()
	{
		return this.feedList;
	}
}
