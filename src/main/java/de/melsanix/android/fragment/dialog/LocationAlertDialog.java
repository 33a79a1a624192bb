/*
 * Shows a non-cancelable error dialog about GPS being unavailable, with settings and cancel
 * buttons that report clicks to a listener. The listener is either given through setListener or,
 * at attach time, taken from the parent fragment, or failing that from the host activity, which
 * must then implement the callback interface.
 */
package de.melsanix.android.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.melsanix.android.R;

public class LocationAlertDialog extends LemonadeDialogFragment {

    private LocationAlertDialogListener mListener;

    protected Dialog onCreateDialog(Bundle savedInstanceState, AlertDialog.Builder alertDialog) {
        return null;
    }

    public static LocationAlertDialog newInstance() {
        LocationAlertDialog mDialog = new LocationAlertDialog();
        return mDialog;
    }

    /**
     * A listener set before attach stops onAttach from looking one up; one set afterwards replaces
     * the looked-up listener.
     */
    public void setListener(LocationAlertDialogListener listener) {
        mListener = listener;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host implements the callback interface
        try {
            // Take the LocationAlertDialogListener from the host so we can send events to it
            if (mListener == null) {
                // A parent fragment takes priority over the activity as the source of the
                // listener.
                if (getParentFragment() != null) {
                    mListener = (LocationAlertDialogListener) getParentFragment();
                }
                else {
                    mListener = (LocationAlertDialogListener) activity;
                }
            }
        }
        catch (ClassCastException e) {
            // Rethrows with a message naming whichever host failed the cast.
            if (getParentFragment() != null) {
                // The fragment doesn't implement the interface, throw exception
                throw new ClassCastException(getParentFragment().toString() + " must implement LocationAlertDialogListener");
            }
            else {
                // The activity doesn't implement the interface, throw exception
                throw new ClassCastException(activity.toString() + " must implement LocationAlertDialogListener");
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = getRootView(NO_CONTENT);

        setTitle(R.string.dialog_title_error);
        setMessage(R.string.tracker_msg_gps_unavailable);
        setCancelable(false);

        // mListener is non-null by this point, because onAttach either assigns it from a non-null
        // host or throws.
        setPositiveButton(R.string.dialog_settings, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onGPSPositiveButton();
            }
        }, true);

        setNegativeButton(R.string.dialog_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onGPSNegativeButton();
            }
        }, true);

        return rootView;
    }


    // For use with communicating action buttons back to calling class
    public interface LocationAlertDialogListener {
        public void onGPSPositiveButton();
        public void onGPSNegativeButton();
    }
}
