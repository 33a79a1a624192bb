/*
 * Supplies a ViewPager with report performance pages. The page list given at construction fixes
 * the number and order of pages, and getItem turns each position into a new fragment for the
 * stored report id. Because this is a state pager adapter, the base class destroys pages that
 * leave the pager and keeps their saved state. getItem can therefore be called again for a
 * position it has already served.
 */
package de.melsanix.android.view.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import de.melsanix.android.fragment.report.ReportPerformanceDataLapFragment;
import de.melsanix.android.fragment.report.ReportPerformanceDataSplitsGraphFragment;
import de.melsanix.android.fragment.report.ReportPerformanceDataSplitsHeartrateGraphFragment;

import java.util.List;

public class ReportPerformanceDataPagerAdapter extends FragmentStatePagerAdapter {

	public static final String TAG = ReportPerformanceDataPagerAdapter.class.getSimpleName();

	private int reportId;
	/**
	 * Entries may repeat. Each position still gets its own fragment, and getCount reads the size
	 * of this list directly.
	 */
	public List<PERFORMANCE_PAGE> mList;

	public ReportPerformanceDataPagerAdapter(FragmentManager fm, int reportId, List<PERFORMANCE_PAGE> mList) {
		super(fm);
		this.mList = mList;
		this.reportId = reportId;
	}

	@Override
	public Fragment getItem(int position) {

		Log.d(TAG, "get adapter fragment: " + position);

		Fragment fragment;
		// LAPS gives the lap fragment and SPLITS_HEARTRATE the heart-rate graph. Every other
		// value, which in this enum is only SPLITS_ELEVATION, falls through to the plain splits
		// graph fragment.
		if (mList.get(position) == PERFORMANCE_PAGE.LAPS) {
			fragment = ReportPerformanceDataLapFragment.newInstance(reportId);
		} else if (mList.get(position) == PERFORMANCE_PAGE.SPLITS_HEARTRATE) {
			fragment = ReportPerformanceDataSplitsHeartrateGraphFragment.newInstance(reportId);
		} else {
			fragment = ReportPerformanceDataSplitsGraphFragment.newInstance(reportId);
		}

		return fragment;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);

		Log.d(TAG, "destroy adapter fragment: " + position);
	}

	public enum PERFORMANCE_PAGE {
		SPLITS_ELEVATION, SPLITS_HEARTRATE, LAPS
	}
}
