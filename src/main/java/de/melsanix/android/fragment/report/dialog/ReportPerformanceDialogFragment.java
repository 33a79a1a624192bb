/*
 * Wraps a ReportPerformanceFragment in a dialog scaled to 0.9. onCreate reads the report id, and
 * once the dialog's layout exists, the performance fragment is placed into its container with a
 * background and without the map.
 */
package de.melsanix.android.fragment.report.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.melsanix.android.R;
import de.melsanix.android.fragment.dialog.LemonadeDialogFragment;
import de.melsanix.android.fragment.report.detail.ReportPerformanceFragment;

import roboguice.inject.InjectView;

public class ReportPerformanceDialogFragment extends LemonadeDialogFragment {
    public static final String TAG = ReportPerformanceDialogFragment.class.getSimpleName();

    /**
     * Stays -1 until onCreate reads the argument.
     */
    int reportId = -1;

    @InjectView(R.id.dialog_report_performance_container)
    FrameLayout container;

    public static ReportPerformanceDialogFragment newInstance(final int id) {
        ReportPerformanceDialogFragment fragment = new ReportPerformanceDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("report_id", id);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected Dialog onCreateDialog(Bundle savedInstanceState, AlertDialog.Builder builder) {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects the arguments to have been set through newInstance.
        reportId = getArguments().getInt("report_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = getRootView(R.layout.dialog_report_performance);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fragment can only be added after the view exists, because it goes into the container
        // inflated from dialog_report_performance. The flags give it a background and hide its
        // map.
        replaceFragment(R.id.dialog_report_performance_container,
            ReportPerformanceFragment.newInstance(reportId, true, false), "performanceFragment", false);
    }

    @Override
    public float getScaleFactor() {
        return 0.9f;
    }

}
