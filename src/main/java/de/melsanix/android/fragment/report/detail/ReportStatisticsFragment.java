/*
 * Shows the statistics of one report by handing its stat to the inherited statistics view, with a
 * background chosen from the arguments. When built as clickable, tapping the root layout replaces
 * it in the activity's container with a copy that has a background and is not clickable.
 */
package de.melsanix.android.fragment.report.detail;

import android.os.Bundle;
import android.view.View;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.fragment.AbstractStatisticsFragment;

public class ReportStatisticsFragment extends AbstractStatisticsFragment {
    public static final String TAG = ReportStatisticsFragment.class.getSimpleName();

    private Report report;

    private boolean showBackground = false;
    private boolean clickable = false;

    public static ReportStatisticsFragment newInstance(final int reportId, final boolean showBackground,
                                                       final boolean clickable){
        ReportStatisticsFragment fragment = new ReportStatisticsFragment();
        Bundle bundle = new Bundle();

        bundle.putInt("report_id", reportId);
        bundle.putBoolean("show_background", showBackground);
        bundle.putBoolean("summary_clickable", clickable);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null){
            showBackground = args.getBoolean("show_background");
            clickable = args.getBoolean("summary_clickable");

            // setStatistic is called only when the report is found, so a missing report leaves the
            // superclass without a stat.
            report = Report.getReportById(args.getInt("report_id"));
            if (report != null) {
                setStatistic(report.stat());
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle){
        super.onViewCreated(view, bundle);

        // setupView comes from the superclass and runs before rootLayout gets its click listener.
        setupView();

        if (showBackground){
            view.setBackgroundResource(R.drawable.application_background_darkest);
        } else {
            view.setBackgroundResource(R.drawable.fully_transparent);
        }

        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is attached either way, so on a non-clickable instance a tap does
                // nothing. Because the replacement is always built non-clickable, tapping it
                // cannot open yet another copy.
                if (clickable) {
                    // Replace the current fragment with a non-clickable ReportStatisticsFragment with background
                    activity.replaceFragment(R.id.container, newInstance(report.reportId, true,
                        false), "statsFragment", true);
                }
            }
        });
    }

}
