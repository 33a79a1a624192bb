/*
 * Shows a message announcing a completed challenge, built from a string resource with the
 * challenge name from the arguments, and a single OK button that only dismisses the dialog.
 * newInstance stores the name, and onCreateView reads it back when building the frame through the
 * inherited getRootView.
 */
package de.melsanix.android.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.melsanix.android.R;

public class ChallengeCompleteDialog extends LemonadeDialogFragment {

	public static ChallengeCompleteDialog newInstance(String challengeName) {
		ChallengeCompleteDialog d = new ChallengeCompleteDialog();

		Bundle data = new Bundle();
		data.putString(PARAM_CHALLENGE_NAME, challengeName);
		d.setArguments(data);
		return d;
	}

	/**
	 * Android recreates fragments through a public no-argument constructor, which is why the name
	 * travels in the arguments bundle and not in a field.
	 */
	public ChallengeCompleteDialog() {
	}

	public static final String NONE = "";
	public static final String PARAM_CHALLENGE_NAME = "challenge_name";

	protected String mTitle = NONE;
	protected String mMessage = NONE;

	protected boolean mIndeterminate = true;
	protected boolean mIsCircle = false;

	@Override
	protected Dialog onCreateDialog(Bundle savedInstanceState,
			AlertDialog.Builder builder) {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// NO_CONTENT means only the message and the button are shown, with no extra layout.
		ViewGroup rootView = getRootView(NO_CONTENT);

		Bundle data = getArguments();

		String challengeName = data.getString(PARAM_CHALLENGE_NAME);

		setMessage(getString(R.string.challenge_complete_dialog_message, challengeName));
		// The empty listener does nothing; passing true for autoDismiss is what closes the dialog
		// on OK.
		setPositiveButton(R.string.dialog_ok,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				}, true);
		return rootView;
	}



}
