/*
 * Supplies the fragments for one report's summary pager, one per entry in an ordered page list.
 * The report id and page list can both be replaced, so a recycled row can point an existing
 * adapter at another report. getItem turns each page kind into a fragment built for the current
 * id, and getCount is zero while no list is set.
 */
package de.melsanix.android.view.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import de.melsanix.android.fragment.report.detail.ReportStatisticsFragment;
import de.melsanix.android.fragment.report.summary.ReportMapSummaryFragment;
import de.melsanix.android.fragment.report.summary.ReportPerformanceSummaryFragment;
import de.melsanix.android.fragment.report.summary.ReportPhotoSummaryFragment;

import java.util.List;

/**
 * Pager adapter for the summary pages of a report.
 */
public class ReportPagerAdapter extends FragmentStatePagerAdapter {

    public static final String TAG = ReportPagerAdapter.class.getSimpleName();

    /**
     * Only fragments created after a change get the new id.
     */
    private int reportId;

    public enum REPORT_PAGE {
        MAP, PHOTO, STATISTICS, PERFORMANCE
    }

    private List<REPORT_PAGE> mList;

    public ReportPagerAdapter(FragmentManager fragmentManager, int reportId, List<REPORT_PAGE> list) {
        super(fragmentManager);
        mList = list;
        this.reportId = reportId;
    }

    public void setPages(List<REPORT_PAGE> list) {
        // Only the list reference is swapped and no change is announced here; the row binding
        // detaches the adapter and stores it again around this call.
        mList = list;
    }

    @Override
    public Fragment getItem(int i) {
        Fragment fragment;
        Log.d(TAG, "get adapter fragment: " + i);
        // Any page kind that is not MAP, PHOTO or STATISTICS falls through to the performance
        // summary.
        if (mList.get(i) == REPORT_PAGE.MAP) {
            fragment = ReportMapSummaryFragment.newInstance(reportId);
        } else if (mList.get(i) == REPORT_PAGE.PHOTO) {
            fragment = ReportPhotoSummaryFragment.newInstance(reportId);
        } else if (mList.get(i) == REPORT_PAGE.STATISTICS) {
            fragment = ReportStatisticsFragment.newInstance(reportId, false, true);
        } else {
            fragment = ReportPerformanceSummaryFragment.newInstance(reportId);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages, so the pager shows nothing instead of failing.
        return mList != null ? mList.size() : 0;
    }

    public void setReportId(int reportId) {
        this.reportId = reportId;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        Log.d(TAG, "destroy adapter fragment: " + position);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        Log.d(TAG, "notifyDataSetChanged for : " + TAG);
    }
}
