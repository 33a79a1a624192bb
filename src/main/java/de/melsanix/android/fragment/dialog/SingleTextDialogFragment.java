package de.melsanix.android.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.melsanix.android.R;

/**
 * Edits one text, pre-filled with the text given to newInstance. OK hands the entered text to the
 * listener; Cancel only closes.
 */
public class SingleTextDialogFragment extends LemonadeDialogFragment {

	private EditText editText;

	/**
	 * Kept only in this instance, so a recreated dialog has no listener.
	 */
	private SingleTextListener listener;

	public interface SingleTextListener {
		void onSingleTextSave(String text);
	}

	public static SingleTextDialogFragment newInstance(String text) {
		SingleTextDialogFragment dialog = new SingleTextDialogFragment();
		Bundle args = new Bundle();
		args.putString("text", text);
		dialog.setArguments(args);
		return dialog;
	}

	public void setListener(SingleTextListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = getRootView(NO_CONTENT);

		editText = new EditText(activity);
		editText.setText(getArguments().getString("text"));
		editText.setSelection(editText.getText().length());
		setContent(editText);

		setNegativeButton(R.string.dialog_cancel, null, true);
		setPositiveButton(R.string.dialog_ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onSingleTextSave(editText.getText().toString());
				}
			}
		}, true);
		return rootView;
	}
}
