/*
 * Shows the splits of a stored report as a graph-style list. initList looks up the report by the
 * id in the arguments and turns its splits into items for the report's sports type. initAdapter
 * builds an adapter only when there is at least one split. onViewCreated attaches that adapter and
 * then sets the split unit (metric or not) and the pace display from the report.
 */
package de.melsanix.android.fragment.report;

import android.os.Bundle;
import android.view.View;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.data.memory.PerformanceDataSplitItem;
import de.melsanix.android.fragment.AbstractPerformanceDataSplitsGraphFragment;
import de.melsanix.android.logic.PerformanceDataLogic;
import de.melsanix.android.view.adapter.PerformanceDataSplitsAdapter;

public class ReportPerformanceDataSplitsGraphFragment extends AbstractPerformanceDataSplitsGraphFragment<PerformanceDataSplitItem>{
	
	private static final String TAG = ReportPerformanceDataSplitsGraphFragment.class.getSimpleName();
	 
	Report report;
	

	public static ReportPerformanceDataSplitsGraphFragment newInstance(int reportId){

		
		ReportPerformanceDataSplitsGraphFragment fragment = new ReportPerformanceDataSplitsGraphFragment();
		
	    Bundle args = new Bundle();
	    
	    args.putInt("report_id", reportId);	    	    
	    
	    fragment.setArguments(args);

	    return fragment;
	}
	
	
	@Override
	public void initList() {
		
		// If there are no arguments, report and splits stay null and nothing is listed.
		if (getArguments() != null){
			
			report = Report.getReportById(getArguments().getInt("report_id"));
		}
		
		// Reports without performance data leave splits unset.
		if (report != null && report.performanceData() != null){
				
			splits = PerformanceDataLogic.getPerformanceDataSplitItems(report.performanceData().splits(), report.performanceData().sportsType, null);
			
		}
		
	}
	
	@Override
	public void initAdapter() {
		
		// An empty split list gives no adapter, so onViewCreated leaves the list view without one.
		if (splits != null && !splits.isEmpty()){
			

			performanceDataSplitsAdapter = new PerformanceDataSplitsAdapter<PerformanceDataSplitItem>(getActivity(), R.layout.list_performance_data_splits_graph_item, splits);		
			
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		
		super.onViewCreated(view, savedInstanceState);

		
		// The adapter is attached only if it exists and the list has none yet, so it is not
		// replaced.
		if (performanceDataSplitsAdapter != null && performanceDataSplitsListView.getAdapter() == null){
			
			performanceDataSplitsListView.setAdapter(performanceDataSplitsAdapter);
			
		}

		
		// The unit and pace setup need the report's performance data, so both are skipped when it
		// is missing.
		if (report != null && report.performanceData() != null){
			
			setupSplitUnit(report.isSplitMetric());

			setupPace(report.performanceData().sportsType);
		}

		
	}
}
