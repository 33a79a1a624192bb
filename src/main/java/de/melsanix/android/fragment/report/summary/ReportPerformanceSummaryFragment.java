package de.melsanix.android.fragment.report.summary;

import android.os.Bundle;

import de.melsanix.android.fragment.report.detail.ReportPerformanceFragment;

/**
 * The PERFORMANCE page of a report's summary pager: the report's performance pages (splits, heart
 * rate, laps) on a transparent background, without the map.
 */
public class ReportPerformanceSummaryFragment extends ReportPerformanceFragment {

	public static ReportPerformanceSummaryFragment newInstance(int reportId) {
		ReportPerformanceSummaryFragment fragment = new ReportPerformanceSummaryFragment();
		Bundle args = new Bundle();
		// The same keys ReportPerformanceFragment reads in onCreate.
		args.putInt("report_id", reportId);
		args.putBoolean("show_background", false);
		args.putBoolean("show_map", false);
		fragment.setArguments(args);
		return fragment;
	}
}
