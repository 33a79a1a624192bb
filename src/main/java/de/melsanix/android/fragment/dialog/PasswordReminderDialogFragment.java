/*
 * Asks for an email address and sends a password-reset request for it. The field is checked by
 * Saripaar annotations: the field must not be empty, and then it must match the email regex. The
 * positive button only starts validation. On success a progress indicator appears and a
 * PasswordReminderRequest goes out with the typed text. A response records an analytics event and
 * closes the dialog. An error shows a message over the error container and leaves the dialog open.
 * Suggestions for the field come from device accounts whose names look like email addresses.
 */
package de.melsanix.android.fragment.dialog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Regex;
import com.mobsandgeeks.saripaar.annotation.Required;

import de.melsanix.android.R;
import de.melsanix.android.request.auth.PasswordReminderRequest;
import de.melsanix.android.util.GAnalyticsUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

import roboguice.inject.InjectView;

public class PasswordReminderDialogFragment extends LemonadeDialogFragment implements Validator.ValidationListener {
	
	/**
	 * Maps account name to account type. Using the name as the key removes duplicate names, and
	 * for a repeated name the later type replaces the earlier one.
	 */
	Map<String, String> uniqueEmailMap = new HashMap<String, String>();
	Validator validator;

	/**
	 * order 1 and 2 make the Required rule run before the Regex rule. An empty field therefore
	 * reports the existence message, not the format message.
	 */
	@Regex(patternResId = R.string.validation_regex_email, order = 2, messageResId = R.string.form_email_format)
	@Required(order = 1, messageResId = R.string.form_email_existence)
	@InjectView(R.id.password_reminder_edittext)
	AutoCompleteTextView reminderEditText;	
	
	@InjectView(R.id.password_reminder_error_container)
	FrameLayout errorView;

	@Override
	protected Dialog onCreateDialog(Bundle savedInstanceState, AlertDialog.Builder builder) {
		return super.onCreateDialog(savedInstanceState, builder);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The validator is bound to this fragment and reports results back to it. Validation only
		// runs on a button click, after the views have been injected.
		validator = new Validator(this);
		validator.setValidationListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = getRootView(R.layout.fragment_password_reminder);
		// A click on the positive button goes to onReminder, which only starts validation.
		setPositiveButton(R.string.dialog_password_reminder_reset, onReminder, false);
		setMessage(R.string.password_reminder_description);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		reminderEditText.setOnEditorActionListener(editorActionListener);

		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(activity).getAccounts();
		for (Account account : accounts) {
			// Only account names that match Android's email pattern become suggestions.
			if (emailPattern.matcher(account.name).matches()) {
				uniqueEmailMap.put(account.name, account.type);
			}
		}

		// The adapter gets a snapshot of the keys; HashMap gives no fixed order for the
		// suggestions.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>(uniqueEmailMap.keySet()));
		reminderEditText.setAdapter(adapter);
	}

	private View.OnClickListener onReminder = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			validator.validate();
		}
	};

	@Override
	public void onValidationSucceeded() {
		// The progress indicator is shown before the request is built and sent; both response
		// paths dismiss it.
		showProgress(R.string.dialog_progress_send, false);

		PasswordReminderRequest reminderRequest = new PasswordReminderRequest(getActivity(), new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				GAnalyticsUtility.trackEvent(getActivity(), R.array.E010501);

				dismissProgress();
				// Only a successful response closes the dialog; the error path keeps it open so
				// the user can try again.
				dismiss();
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				activity.showErrorOnViewTop(errorView, error, Toast.LENGTH_SHORT);

				dismissProgress();
			}
		});
		// Sends the field's current text, which has just passed both rules.
		reminderRequest.setParams(reminderEditText.getText().toString());

		doRequest(reminderRequest, false, false, networkErrorListener);
	}

	@Override
	public void onValidationFailed(View view, Rule<?> rule) {
		// The message comes from the rule that failed.
		String message = rule.getFailureMessage();
		activity.showErrorOnViewTop(errorView, message, Toast.LENGTH_SHORT);
	}
}
