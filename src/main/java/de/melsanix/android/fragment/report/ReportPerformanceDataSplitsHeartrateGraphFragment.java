/*
 * Lists a stored report's splits in the heart-rate graph layout. initList looks up the report by
 * the id in the arguments and turns its splits into items for the report's sports type.
 * initAdapter wraps them in a heart-rate adapter only when there is at least one split.
 * onViewCreated attaches that adapter and configures nothing else.
 */
package de.melsanix.android.fragment.report;

import android.os.Bundle;
import android.view.View;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.data.memory.PerformanceDataSplitItem;
import de.melsanix.android.fragment.AbstractPerformanceDataSplitsHeartrateGraphFragment;
import de.melsanix.android.logic.PerformanceDataLogic;
import de.melsanix.android.view.adapter.PerformanceDataSplitsHeartrateAdapter;

public class ReportPerformanceDataSplitsHeartrateGraphFragment extends AbstractPerformanceDataSplitsHeartrateGraphFragment<PerformanceDataSplitItem>{
	private static final String TAG = ReportPerformanceDataSplitsHeartrateGraphFragment.class.getSimpleName();
	 
	Report report;
	

	public static ReportPerformanceDataSplitsHeartrateGraphFragment newInstance(int reportId){

		
		ReportPerformanceDataSplitsHeartrateGraphFragment fragment = new ReportPerformanceDataSplitsHeartrateGraphFragment();
		
	    Bundle args = new Bundle();
	    
	    args.putInt("report_id", reportId);	    	    
	    
	    fragment.setArguments(args);

	    return fragment;
	}
	
	
	/**
	 * The adapter is attached only if initAdapter built one and the list view has none yet.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		
		super.onViewCreated(view, savedInstanceState);

		
		if (performanceDataSplitsHeartrateAdapter != null && performanceDataSplitsHeartrateListView.getAdapter() == null){
			
			performanceDataSplitsHeartrateListView.setAdapter(performanceDataSplitsHeartrateAdapter);
			
		}
	}
	
	@Override
	public void initList() {
		
		// Without arguments, report stays null and no splits are built.
		if (getArguments() != null){
			
			report = Report.getReportById(getArguments().getInt("report_id"));
		}
		
		// Splits come from the performance data, so a report without it leaves splits unset.
		if (report != null && report.performanceData() != null){
				
			splits = PerformanceDataLogic.getPerformanceDataSplitItems(report.performanceData().splits(), report.performanceData().sportsType, null);
			
		}
		
	}
	
	@Override
	public void initAdapter() {
		
		// An empty or missing split list leaves the heart-rate adapter null.
		if (splits != null && !splits.isEmpty()){
				
			performanceDataSplitsHeartrateAdapter = new PerformanceDataSplitsHeartrateAdapter<PerformanceDataSplitItem>(getActivity(), R.layout.list_performance_data_splits_heartrate_graph_item, splits);		
			
		}	
	}

}
