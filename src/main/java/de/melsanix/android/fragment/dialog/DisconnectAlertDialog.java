/*
 * Shows a confirmation dialog for disconnecting a service, using the service name from the
 * arguments in the message. The listener comes from setListener or, if none was set before attach,
 * from the parent fragment or the activity. Confirming calls onDisconnect with that service name
 * and closes the dialog; cancel only closes it.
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

/***
 * 
 * In dieser Klasse wird ein Dialog zur Bestätigung des Disconnects erzeugt.
 * Nach Bestätigung wird mittels einer Listener-Klasse die Disconnect Funktion
 * aufgerufen.
 * 
 */
public class DisconnectAlertDialog extends LemonadeDialogFragment {

	public interface DisconnectAlertDialogListener {
		public void onDisconnect(String service);
	}

	public static DisconnectAlertDialog newInstance(String serviceName) {
		DisconnectAlertDialog d = new DisconnectAlertDialog();

		Bundle data = new Bundle();
		data.putString("service_name", serviceName);
		d.setArguments(data);

		return d;
	}

	private DisconnectAlertDialogListener mListener;

	/**
	 * Must be called before onAttach for the automatic lookup to be skipped.
	 */
	public void setListener(DisconnectAlertDialogListener listener) {
		mListener = listener;
	}

	@Override
	protected Dialog onCreateDialog(Bundle savedInstanceState,
			AlertDialog.Builder builder) {
		return null;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// checks if the parent fragment or activity is
		// implementing the DisconnectAlertDialogListener
		// throws an exception if it isnt implementing it
		if (mListener == null) {
			try {
				if (getParentFragment() != null) {
					mListener = (DisconnectAlertDialogListener) getParentFragment();
				} else {
					mListener = (DisconnectAlertDialogListener) activity;
				}
			} catch (ClassCastException e) {
				if (getParentFragment() != null) {
					throw new ClassCastException(getParentFragment().toString()
							+ " must implement DisconnectAlertDialogListener");
				} else {
					throw new ClassCastException(activity.toString()
							+ " must implement DisconnectAlertDialogListener");
				}
			}
		}
	}

	private String service;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = getRootView(NO_CONTENT);

		Bundle data = getArguments();

		// Without arguments service stays null, and the null is passed on to the display-name
		// lookup and to onDisconnect.
		if (data != null) {
			service = data.getString("service_name");
		}

		// The message string is a format pattern filled with the readable name of the service
		// rather than its raw key.
		setMessage(String.format(
				getString(R.string.dialog_message_disconnect_confirmation),
				StringUtility.getServiceDisplayName(activity, service)));

		setPositiveButton(R.string.settings_disconnect_button,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The button still auto-dismisses even when no listener is present.
						if (mListener != null) {
							mListener.onDisconnect(service);
						}
					}
				}, true);
		setNegativeButton(R.string.dialog_cancel, null, true);
		return rootView;
	}

}
