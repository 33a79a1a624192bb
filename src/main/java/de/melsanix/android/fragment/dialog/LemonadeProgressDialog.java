/*
 * A progress dialog fragment that can be configured before its views exist: title, message and
 * indeterminate mode are kept in fields and applied in onCreateView, while progress and maximum
 * setters act only once the root view is built. The circle flag travels in the arguments Bundle
 * and picks one of two layouts. In circle mode the message goes into the layout's own text view
 * rather than through the base dialog's setMessage.
 */
package de.melsanix.android.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.melsanix.android.LemonadeApplication;
import de.melsanix.android.R;

public class LemonadeProgressDialog extends LemonadeDialogFragment {

    public static final String CIRCLE = "circle";
    public static final String NONE = "";

    /**
     * NONE marks a title or message that was never set, so onCreateView skips applying it.
     */
    protected String mTitle = NONE;
    protected String mMessage = NONE;
    protected boolean mIndeterminate = true;
    protected boolean mIsCircle = false;

    private ProgressBar mProgressBar;
    private TextView mProgressMessage;
    private TextView mProgressText;

    private ViewGroup mRootView;


    public static LemonadeProgressDialog newInstance(boolean isCircle) {
        LemonadeProgressDialog mDialog = new LemonadeProgressDialog();

        Bundle args = new Bundle();
        args.putBoolean(CIRCLE, isCircle);
        mDialog.setArguments(args);

        return mDialog;
    }

    @Override
    protected Dialog onCreateDialog(Bundle savedInstanceState, AlertDialog.Builder alertDialog) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getArguments() != null) {
            mIsCircle = getArguments().getBoolean(CIRCLE);
        }

        if (mIsCircle) {
            mRootView = getRootView(R.layout.progress_dialog_circle);
        }
        else {
            mRootView = getRootView(R.layout.progress_dialog);
        }

        mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progress_bar);
        mProgressMessage = (TextView) mRootView.findViewById(R.id.progress_message);
        mProgressText = (TextView) mRootView.findViewById(R.id.progress_text);

        // Applies state set before the view existed, e.g. setIndeterminate(false) called right
        // after newInstance.
        mProgressBar.setIndeterminate(mIndeterminate);
        updateCountVisibility();
        // The maximum is reset to 100 each time the view is created, so a setMax call made earlier
        // does not carry over.
        setMax(100);

        if (!mTitle.equals(NONE)) {
            setTitle(mTitle);
        }

        if (!mMessage.equals(NONE)) {
            if (mIsCircle) {
                mProgressMessage.setText(mMessage);
            }
            else {
                setMessage(mMessage);
            }
        }

        return mRootView;
    }


    /**
     * Calls made before onCreateView are dropped rather than stored, unlike title and message; the
     * count text reads e.g. 40/100.
     */
    public void setProgress(int progress) {
        if (mRootView != null) {
            mProgressBar.setProgress(progress);
            mProgressText.setText((progress) + "/" + (mProgressBar.getMax() / 1));
        }
    }

    public void setMax(int max) {
        if (mRootView != null) {
            mProgressBar.setMax(max);
        }
    }

    public int getMax() {
        // Reports 100 until the view exists, matching the maximum onCreateView sets.
        return mRootView != null ? mProgressBar.getMax() : 100;
    }

    /**
     * Keeps the resolved string so that onCreateView can apply it when the view is created later.
     */
    public void setTitle(int resId) {
        super.setTitle(resId);
        mTitle = LemonadeApplication.getAppContext().getResources().getString(resId);
    }

    /**
     * Keeps the resolved string for onCreateView, which places it according to the circle flag.
     */
    public void setMessage(int resId) {
        super.setMessage(resId);
        mMessage = LemonadeApplication.getAppContext().getResources().getString(resId);
    }

    public void setTitle(String title) {
        super.setTitle(title);
        mTitle = title;
    }

    public void setMessage(String message) {
        super.setMessage(message);
        mMessage = message;
    }

    public void setIndeterminate(boolean value) {
        mIndeterminate = value;

        if (mRootView != null) {
            mProgressBar.setIndeterminate(value);
            updateCountVisibility();
        }
    }

    /**
     * The count text is visible only in determinate mode and hidden in indeterminate mode.
     */
    private void updateCountVisibility() {
        if (mRootView != null) {
            if (mIndeterminate) {
                mProgressText.setVisibility(View.GONE);
            }
            else {
                mProgressText.setVisibility(View.VISIBLE);
            }
        }
    }
}
