/*
 * Shows a confirmation dialog saying a password is missing for a given service, and offers to go
 * and set one. newInstance stores the service name in the fragment arguments, and onCreateView
 * reads it back to build the message. onAttach picks the callback target in this order: a listener
 * already given through setListener, then the parent fragment, then the host activity. The
 * positive button reports the choice through onSetPassword, and the cancel button just closes the
 * dialog.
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
import de.melsanix.android.util.StringUtility;

public class SetPasswordAlertDialog extends LemonadeDialogFragment
{

    /**
     * Read from the "service_name" argument in onCreateView. It stays null when the fragment has
     * no arguments, and that null is what gets passed to getServiceDisplayName.
     */
    private String service;

    /**
     * Callback target for the positive button, resolved in onAttach unless it was set earlier
     * through setListener.
     */
    private SetPasswordAlertDialogListener mListener;

    public interface SetPasswordAlertDialogListener
    {
        public void onSetPassword();
    }

    /**
     * Use this factory so the service name survives fragment re-creation through the arguments
     * bundle.
     */
    public static SetPasswordAlertDialog newInstance(String service)
    {
        final SetPasswordAlertDialog alertDialog = new SetPasswordAlertDialog();

        final Bundle args = new Bundle();
        args.putString("service_name", service);
        alertDialog.setArguments(args);

        return alertDialog;
    }

    /**
     * Call this before the fragment is attached to override the default choice. onAttach only
     * fills mListener while it is still null.
     */
    public void setListener(SetPasswordAlertDialogListener mListener)
    {
        this.mListener = mListener;
    }

    @Override
    protected Dialog onCreateDialog(Bundle savedInstanceState,
                                    AlertDialog.Builder builder)
    {
        return null;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // A listener given through setListener wins. Otherwise the parent fragment is used if
            // there is one, else the activity.
            if (mListener == null)
            {
                if (getParentFragment() != null)
                {
                    mListener = (SetPasswordAlertDialogListener) getParentFragment();
                }
                else
                {
                    mListener = (SetPasswordAlertDialogListener) activity;
                }
            }
        }
        catch (final ClassCastException e)
        {
            // Rethrows the cast failure with the name of whichever host was tried, so the message
            // points at the class that must implement the interface.
            if (getParentFragment() != null)
            {
                throw new ClassCastException(getParentFragment().toString()
                                             + " must implement SetPasswordAlertDialogListener");
            }
            else
            {
                throw new ClassCastException(activity.toString()
                                             + " must implement SetPasswordAlertDialogListener");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        final ViewGroup rootView = getRootView(NO_CONTENT);

        final Bundle bundle = getArguments();
        if (bundle != null)
        {
            service = bundle.getString("service_name");
        }

        // The string resource is a format pattern whose placeholder receives the human-readable
        // service name.
        setMessage(String.format(getString(R.string.settings_password_missing_message),
            StringUtility.getServiceDisplayName(activity, service)));

        setPositiveButton(R.string.settings_password_set_title,
            new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Guards against a null listener, which is only possible if onAttach never ran.
                if (mListener != null)
                {
                    mListener.onSetPassword();
                }
            }
        }, true);
        // A null click listener means the cancel button only closes the dialog.
        setNegativeButton(R.string.dialog_cancel, null, true);

        return rootView;
    }
}
