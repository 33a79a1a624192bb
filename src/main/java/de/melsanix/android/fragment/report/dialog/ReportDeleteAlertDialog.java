/*
 * Asks the user to confirm deleting a report and passes the choice on to a listener. The listener
 * is either given through setListener or, if none was set by attach time, taken from the parent
 * fragment or the host activity. onCreateView looks up the report by the id argument and dismisses
 * itself when the arguments or the report are missing. Otherwise it builds a confirmation message
 * that includes the report title when there is one.
 */
package de.melsanix.android.fragment.report.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.fragment.dialog.LemonadeDialogFragment;

public class ReportDeleteAlertDialog extends LemonadeDialogFragment {

    /**
     * Implemented by the host of the dialog; in this class, only the delete button calls onDelete.
     */
    public interface ReportDeleteAlertDialogListener {
        public void onDelete();
        public void onCancel();
    }

    private ReportDeleteAlertDialogListener listener;

    // Properties
    private Report report;

    public static ReportDeleteAlertDialog newInstance(int reportId){
        ReportDeleteAlertDialog dialog = new ReportDeleteAlertDialog();
        Bundle bundle = new Bundle();

        bundle.putInt("report_id", reportId);
        dialog.setArguments(bundle);

        return dialog;
    }

    /**
     * Set the listener of events in report
     * @param listener - the listener
     */
    public void setListener(ReportDeleteAlertDialogListener listener){
        // A listener set here before attaching keeps onAttach from looking one up on the host.
        this.listener = listener;
    }

    @Override
    protected Dialog onCreateDialog(Bundle savedInstanceState, AlertDialog.Builder builder) {
        return null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A parent fragment takes precedence over the activity. If the host doesn't implement
            // the interface, the cast fails and is rethrown as a ClassCastException whose message
            // names that host.
            if (listener == null) {
                if (getParentFragment() != null) {
                    listener = (ReportDeleteAlertDialogListener) getParentFragment();
                } else {
                    listener = (ReportDeleteAlertDialogListener) activity;
                }
            }
        } catch (ClassCastException e) {
            if (getParentFragment() != null) {
                throw new ClassCastException(getParentFragment().toString() + " must implement ReportDeleteAlertDialogListener");
            } else {
                throw new ClassCastException(activity.toString() + " must implement ReportDeleteAlertDialogListener");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){

        final ViewGroup rootView = getRootView(NO_CONTENT);

        // Get report id argument
        Bundle bundle = getArguments();

        // dismiss is requested, but the method still goes on to add both buttons and return the
        // root view.
        if (bundle == null){
            dismiss();
        } else {
            int reportId = bundle.getInt("report_id");

            // Get the report model
            report = Report.getReportById(reportId);

            // If the report is not found
            if (report == null) {
                dismiss();
            } else {
                // Example: a title of "Morning run" is inserted into the confirmation string
                // through String.format, while an empty title falls back to the message without a
                // title.
                if (!report.title.isEmpty()) {
                    String baseMessage = getResources().getString(R.string.dialog_message_delete_report_confirmation_title);

                    // Set the title to be shown
                    setMessage(String.format(baseMessage, report.title));
                } else {
                    // Otherwise set the regular alert
                    setMessage(R.string.dialog_delete_report_confirmation_no_title);
                }
            }
        }

        // Set delete button
        setPositiveButton(R.string.dialog_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete callback is skipped when no listener was found.
                if (listener != null) {
                    listener.onDelete();
                }
            }
        }, true);

        // Set cancel button
        setNegativeButton(R.string.dialog_cancel, null, true);

        return rootView;
    }
}
