/*
 * Base for the app's dialog fragments: applies a no-title light style and offers subclasses a hook
 * that builds their dialog from a themed AlertDialog.Builder, falling back to the plain base
 * dialog when the hook returns null.
 */
package de.melsanix.android.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import de.melsanix.android.R;

public abstract class LemonadeDialogFragment extends BaseDialogFragment {

    /**
     * Passed to getRootView by dialogs that supply no content layout of their own.
     */
    protected static final int NO_CONTENT = -1;

    protected LayoutInflater layoutInflater;


    protected Dialog onCreateDialog(Bundle savedInstanceState, AlertDialog.Builder dialogBuilder) {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle only takes effect when called before the dialog is created, which is why it is
        // done in onCreate.
        setStyle(BaseDialogFragment.STYLE_NO_TITLE, R.style.Lemonade_Dialog_Light);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Keep a layout inflater for subclasses
        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Lemonade_Dialog_Transparent));
        // A null result from the subclass hook falls back to the base dialog, and the builder then
        // goes unused.
        Dialog dialog = onCreateDialog(savedInstanceState, dialogBuilder);
        if (dialog == null) {
            dialog = super.onCreateDialog(savedInstanceState);
        }
        return dialog;
    }

    public boolean isShowing() {
        return getDialog() != null ? getDialog().isShowing() : false;
    }

    /**
     * Closes the Dialog object directly, if there is one, before the fragment's own dismiss.
     */
    public void dismiss() {
        Dialog dlg = getDialog();
        if (dlg != null) {
            dlg.dismiss();
        }

        super.dismiss();
    }
}
