/*
 * Shows one report as a single-row list that the user can pull down to reload. onCreate looks up
 * the report locally by the id in the fragment arguments. onViewCreated sets up pull-to-refresh,
 * then either shows the stored report at once or fetches it over the network with the spinner on.
 * Each fetch result replaces the report and goes through initView, which fills the shared adapter
 * and asks the host activity to update its tabs. Results from the report form are passed on to the
 * host: an update redraws the row, and a delete finishes the activity.
 */
package de.melsanix.android.fragment.report;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.melsanix.android.R;
import de.melsanix.android.activity.BaseTabActivity;
import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.fragment.AbstractRequestManagerBindingFragment;
import de.melsanix.android.fragment.listener.CommentListChangedListener;
import de.melsanix.android.request.report.ReportRequest;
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

public class ReportDetailFragment extends AbstractRequestManagerBindingFragment implements CommentListChangedListener, OnRefreshListener {

	public static final String TAG = ReportDetailFragment.class.getSimpleName();
	
	/**
	 * The report being shown; null until it is found locally or arrives from a fetch.
	 */
	Report report;
	
	@InjectView(R.id.report_detail_list) ListView reportListView;
	@InjectView (R.id.report_detail_layout) PullToRefreshLayout reportListLayout;
	
	
	ReportAdapter reportAdapter;
	/**
	 * Backing list for the adapter; initView clears the adapter before adding, so it holds only
	 * the current report.
	 */
	List<Report> reportList = new ArrayList<Report>();
			
	private int reportId;
	/**
	 * Host activity cast in onAttach; asked to update its tabs after every initView.
	 */
	private BaseTabActivity.UpdateTabsListener listener;
	
	/**
	 * Keeps the id in the arguments so onCreate can read it again when the fragment is recreated.
	 */
	public static ReportDetailFragment newInstance(int reportId){
		
		ReportDetailFragment fragment = new ReportDetailFragment();
		
		Bundle args = new Bundle();
		
		args.putInt("report_id", reportId);
		
		fragment.setArguments(args);
		  
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without arguments reportId stays 0 and report stays null, so onViewCreated fetches id 0.
		if (getArguments() != null){
			
			reportId = getArguments().getInt("report_id");
			// A null result here is what makes onViewCreated load the report from the network.
			report = Report.getReportById(reportId);	
			
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_report_detail, container, false);
		
		return view;
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		
		Options.Builder optionsBuilder = Options.create();
		optionsBuilder.refreshOnUp(true);
		
		ActionBarPullToRefresh.from(activity)
        .allChildrenArePullable()
        .listener(this)
        .options(optionsBuilder.build())
        .setup(reportListLayout);

	
		// A stored report is shown without a network call; pulling down still reloads it.
		if (report != null){
			initView();
		} else {
			// The spinner stays on until the request's success or error listener calls
			// setRefreshComplete.
			reportListLayout.setRefreshing(true);
			
			getReport(reportId);
		}		
		

	}
	
	public void setupActionBar(){
		// The title comes from the report, so it is set only when one exists; the icon is hidden
		// in both cases.
		if (report != null){
			setCustomActionBarTitle(R.layout.custom_action_bar_text, R.id.text_action_bar_textview, report.getReportDetailTitle());
		}
		
		showActionBarIcon(false);
	}
		
	public void initView(){
		
		setupActionBar();
		
		
		// The adapter is created once and then reused; later calls empty it and add the new
		// report.
		if (reportAdapter == null){

			reportAdapter = new ReportAdapter(activity, this,  activity.getSupportFragmentManager(), reportList, true, false);
			
		} else {
			reportAdapter.clear();
		}
		reportAdapter.add(report);			
		
		// The adapter is attached on the first call only; later calls just notify it so the list
		// redraws.
		if (reportListView.getAdapter() == null){
			
			reportListView.setAdapter(reportAdapter);
			
		} else {
			
			reportAdapter.notifyDataSetChanged();
			
		}
		
		if (listener != null) {
			
			listener.updateTabs();
		}
		
	}
	
	public void getReport(int reportId){
		
		
		// GET request keyed by the id as a string. On success the response replaces the report and
		// the row is rebuilt. On error only the spinner stops, and the old report stays on screen.
		ReportRequest updateRequest = new ReportRequest(activity, Request.Method.GET, String.valueOf(reportId), new Response.Listener<Report>() {

			@Override
			public void onResponse(Report response) {
				
				Log.d(TAG, "Report detail before: " + reportList);

				report = response;
				
				initView();
				
				reportListLayout.setRefreshComplete();
				
				Log.d(TAG, "Report detail after: " + reportList);
				
	

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				reportListLayout.setRefreshComplete();

			}
		});

		doRequest(updateRequest, networkErrorListener);		
		
	}
	
	/**
	 * Called by the pull-to-refresh library; reloads the report and records the event.
	 */
	@Override
	public void onRefreshStarted(View v) {
		
		refreshReportDetail();
		
		// Track pull down refresh
		GAnalyticsUtility.trackEvent(getActivity(), R.array.E210201);
	}	
	
	private void refreshReportDetail(){
		
		getReport(reportId);
	}

	@Override
	public void onCommentListchanged() {
		reportAdapter.notifyDataSetChanged();
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult for : " + TAG);
		// Only results from the report form are handled; other request codes pass through with no
		// effect.
		if (requestCode == ConstUtility.REQUEST_CODE_REPORT_FORM) {
			switch (resultCode) {
			case ConstUtility.RESULT_CODE_REPORT_FORM_UPDATE:
				// Passes the result up so the caller also knows the report changed.
				activity.setResult(ConstUtility.RESULT_CODE_REPORT_FORM_UPDATE);
				reportAdapter.notifyDataSetChanged();
				break;
			case ConstUtility.RESULT_CODE_REPORT_FORM_DELETE:
				// Forwards the intent so the caller gets the data of the deleted report.
				activity.setResult(ConstUtility.RESULT_CODE_REPORT_FORM_DELETE, data);
				activity.finish();
				break;
			default:
				break;
			}
		}
	}

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try{
			
			// The host must implement the tab listener; any other activity fails here with a
			// clearer message.
			listener = (BaseTabActivity.UpdateTabsListener) activity;
			
		} catch (ClassCastException e){
			
			 throw new ClassCastException(activity.toString()
		                + " must implement UpdateTabsListener");
		}
		
	}
	
	/**
	 * Gives the base class access to this fragment's adapter and list.
	 */
	@Override
	public BaseArrayAdapter<Report> getAdapter() {
		return reportAdapter;
	}

	@Override
	public List<Report> getList() {
		return reportList;
	}

}
