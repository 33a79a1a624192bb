/*
 * Lists the laps of a stored report's performance data. initList looks up the report by the id in
 * the arguments and turns its laps into list items for the report's sports type. initAdapter
 * builds an adapter only when there is at least one lap. onViewCreated attaches that adapter and
 * sets the pace display for the sports type.
 */
package de.melsanix.android.fragment.report;

import android.os.Bundle;
import android.view.View;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.data.memory.PerformanceDataLapItem;
import de.melsanix.android.fragment.AbstractPerformanceDataLapFragment;
import de.melsanix.android.logic.PerformanceDataLogic;
import de.melsanix.android.view.adapter.PerformanceDataLapAdapter;

public class ReportPerformanceDataLapFragment extends AbstractPerformanceDataLapFragment<PerformanceDataLapItem>{
	
	private static final String TAG = ReportPerformanceDataLapFragment.class.getSimpleName();
	 
	Report report;
	

	public static ReportPerformanceDataLapFragment newInstance(int reportId){

		
		ReportPerformanceDataLapFragment fragment = new ReportPerformanceDataLapFragment();
		
	    Bundle args = new Bundle();
	    
	    args.putInt("report_id", reportId);	    	    
	    
	    fragment.setArguments(args);

	    return fragment;
	}
	
	
	@Override
	public void initList() {
		
		// If there are no arguments, report and laps stay null and the screen shows no rows.
		if (getArguments() != null){
			
			report = Report.getReportById(getArguments().getInt("report_id"));
		}
		
		// Reports without performance data leave laps unset.
		if (report != null && report.performanceData() != null){
				
			laps = PerformanceDataLogic.getPerformanceDataLapItems(report.performanceData().laps(), report.performanceData().sportsType, null);
			
		}
		
	}
	
	@Override
	public void initAdapter() {
		
		
		// An empty or missing lap list leaves the adapter null, so onViewCreated attaches nothing.
		if (laps != null && !laps.isEmpty()){
			

			performanceDataLapAdapter = new PerformanceDataLapAdapter<PerformanceDataLapItem>(getActivity(), R.layout.list_performance_data_lap_item, laps);		
			
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		
		super.onViewCreated(view, savedInstanceState);

		
		// The getAdapter check keeps an adapter that is already attached from being replaced.
		if (performanceDataLapAdapter != null && lapListView.getAdapter() == null){
			
			lapListView.setAdapter(performanceDataLapAdapter);
			
		}

		
		// Pace is set up only when there is performance data to take the sports type from.
		if (report != null && report.performanceData() != null){
			
			setupPace(report.performanceData().sportsType);
		}

		
	}	
	


}
