/*
 * Shows a non-cancelable message dialog about geotagging whose single OK button stores a
 * preference so the notice is not shown again.
 */
package de.melsanix.android.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.melsanix.android.R;
import de.melsanix.android.util.PreferenceUtility;

public class GeotagAlertDialog extends LemonadeDialogFragment {

    @Override
    protected Dialog onCreateDialog(Bundle savedInstanceState, AlertDialog.Builder alertDialog) {
        return null;
    }

    public static GeotagAlertDialog newInstance() {
        GeotagAlertDialog mDialog = new GeotagAlertDialog();
        Bundle args = new Bundle();
        mDialog.setArguments(args);

        return mDialog;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = getRootView(NO_CONTENT);
        // Back presses and touches outside the dialog do not close it.
        setCancelable(false);
        setMessage(R.string.dialog_geotag_message);

        setPositiveButton(R.string.dialog_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = PreferenceUtility.getEditor();
                // Writing false under this key is the only effect of the OK button; commit()
                // writes synchronously and its success result is ignored here.
                editor.putBoolean("camera_show_geotag_dialog_key", false);
                editor.commit();
            }
        }, true);

        return rootView;
    }
}
