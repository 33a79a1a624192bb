/*
 * Asks the user to confirm unfollowing someone and reports the answer through
 * UnfollowAlertDialogListener. newInstance stores the username in the arguments, and onCreateView
 * uses it in the message, falling back to a generic text when it is missing. onAttach resolves the
 * listener in this order: one set through setListener, then the parent fragment, then the host
 * activity. Both buttons call into that listener.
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

public class UnfollowAlertDialog extends LemonadeDialogFragment
{

    /**
     * onUnfollow is called for the confirm button and onCancel for the cancel button. Neither
     * receives the username, so the implementer has to keep track of who is being unfollowed.
     */
    public interface UnfollowAlertDialogListener
    {
        public void onUnfollow();

        public void onCancel();
    }

    private UnfollowAlertDialogListener mListener;

    /**
     * The username travels in the arguments bundle so it is still there after fragment
     * re-creation.
     */
    public static UnfollowAlertDialog newInstance(String username)
    {
        final UnfollowAlertDialog alertDialog = new UnfollowAlertDialog();

        final Bundle args = new Bundle();
        args.putString("user_name", username);
        alertDialog.setArguments(args);

        return alertDialog;
    }

    /**
     * Takes effect over the default choice only if called before attach, since onAttach assigns
     * mListener only while it is null.
     */
    public void setListener(UnfollowAlertDialogListener mListener)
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
            // Parent fragment first, activity otherwise. A host that does not implement the
            // interface gets a ClassCastException naming it.
            if (mListener == null)
            {
                if (getParentFragment() != null)
                {
                    mListener = (UnfollowAlertDialogListener) getParentFragment();
                }
                else
                {
                    mListener = (UnfollowAlertDialogListener) activity;
                }
            }
        }
        catch (final ClassCastException e)
        {
            if (getParentFragment() != null)
            {
                throw new ClassCastException(getParentFragment().toString()
                                             + " must implement UnfollowAlertDialogListener");
            }
            else
            {
                throw new ClassCastException(activity.toString()
                                             + " must implement UnfollowAlertDialogListener");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        final ViewGroup rootView = getRootView(NO_CONTENT);

        final Bundle bundle = getArguments();
        // Either missing arguments or a missing "user_name" falls back to the plain confirmation
        // message without a name.
        if (bundle == null)
        {
            setMessage(R.string.dialog_title_unfollow_confirmation);
        }
        else
        {
            final String username = bundle.getString("user_name");
            if (username == null)
            {
                setMessage(R.string.dialog_title_unfollow_confirmation);
            }
            else
            {
                // The resource is a format pattern, and its placeholder receives the username.
                final String message = getResources().getString(R.string.dialog_message_unfollow_confirmation);
                setMessage(String.format(message, username));
            }
        }

        // Both buttons call mListener directly, relying on onAttach having resolved it.
        setPositiveButton(R.string.follow_button_unfollow,
            new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mListener.onUnfollow();
            }
        }, true);
        setNegativeButton(R.string.dialog_cancel, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mListener.onCancel();
            }
        }, true);

        return rootView;
    }
}
