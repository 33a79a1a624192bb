/*
 * Collects email, password, confirmation and name for registration and sends them to the server.
 * Field annotations give the validator its rules, which are checked by their order numbers, from
 * email presence first to name presence last. Clicking the signup button runs validation, and the
 * validator calls back onValidationSucceeded or onValidationFailed. On success a SignupRequest is
 * sent behind a progress dialog; a response opens HomeActivity, while an error is shown above the
 * form. Email addresses of accounts on the device are offered as autocomplete suggestions, and
 * newInstance can prefill the email and password.
 */
package de.melsanix.android.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.mobsandgeeks.saripaar.annotation.Regex;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.mobsandgeeks.saripaar.annotation.TextRule;

import de.melsanix.android.R;
import de.melsanix.android.activity.HomeActivity;
import de.melsanix.android.data.database.model.Setting;
import de.melsanix.android.request.auth.SignupRequest;
import de.melsanix.android.util.GAnalyticsUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import roboguice.inject.InjectView;

public class SignupFragment extends BaseFragment implements Validator.ValidationListener {

    private static final String TAG = SignupFragment.class.getSimpleName();

    private static final String EMAIL = "email";
    private static final String PASSWORD = "password";

    Validator validator;
    /**
     * Keyed by account name, so an address held under several account types appears once in the
     * suggestions; the value holds the type of the last such account seen.
     */
    Map<String, String> uniqueEmailMap = new HashMap<String, String>();

    @Regex(order = 2, patternResId = R.string.validation_regex_email, messageResId = R.string.form_email_format)
    @Required(order = 1, messageResId = R.string.form_email_existence)
    @InjectView(R.id.signup_email_edittext)
    AutoCompleteTextView emailEditText;

    /**
     * The password must be present and at least six characters long, so a five-character entry
     * fails rule 4.
     */
    @Password(order = 3, messageResId = R.string.form_password_existence)
    @TextRule(order = 4, minLength = 6, messageResId = R.string.form_password_length)
    @InjectView(R.id.signup_password_edittext)
    EditText passwordEditText;

    @Required(order = 5, messageResId = R.string.form_confirmation_password_existence)
    @ConfirmPassword(order = 6, messageResId = R.string.form_password_match)
    @InjectView(R.id.signup_password_confirmation_edittext)
    EditText passwordConfirmationEditText;

    @Required(order = 7, messageResId = R.string.form_name_existence)
    @InjectView(R.id.signup_name_edittext)
    EditText nameEditText;

    @InjectView(R.id.signup_button)
    Button signupButton;

    @InjectView(R.id.register_error_container)
    FrameLayout registerError;

    /**
     * The arguments are read in onViewCreated to prefill the email and password fields; a fragment
     * created without them starts with empty fields.
     */
    public static SignupFragment newInstance(String email, String password) {
        SignupFragment fragment = new SignupFragment();
        Bundle args = new Bundle();
        args.putString(EMAIL, email);
        args.putString(PASSWORD, password);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        validator = new Validator(this);
        validator.setValidationListener(this);

        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        // Reading accounts in onCreate, before the view exists, lets onViewCreated build the
        // suggestion adapter from the filled map. Only names that match the platform email pattern
        // are kept.
        Account[] accounts = AccountManager.get(activity).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                uniqueEmailMap.put(account.name, account.type);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_signup, container,
                false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setCustomActionBarTitle(R.layout.custom_action_bar_text,
                R.id.text_action_bar_textview, R.string.register_title);
        showActionBarIcon(false);
        nameEditText.setOnEditorActionListener(editorActionListener);
        emailEditText.setOnEditorActionListener(editorActionListener);
        passwordEditText.setOnEditorActionListener(editorActionListener);
        passwordConfirmationEditText
                .setOnEditorActionListener(editorActionListener);
        signupButton.setOnClickListener(onSignup);
        if (getArguments() != null) {
            emailEditText.setText(getArguments().getString(EMAIL));
            passwordEditText.setText(getArguments().getString(PASSWORD));
        }
        // The suggestions come from a new ArrayList copy of the key set, and their order follows
        // HashMap iteration rather than the order of the device's accounts.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_1,
                new ArrayList<String>(uniqueEmailMap.keySet()));
        emailEditText.setAdapter(adapter);
    }

    private View.OnClickListener onSignup = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            validator.validate();
        }

    };

    @Override
    public void onValidationSucceeded() {
        // The two passwords are compared again after the validator has passed. On a mismatch no
        // request is sent, and the match message appears above the form instead.
        if (passwordEditText.getText().toString()
                .equals(passwordConfirmationEditText.getText().toString())) {
            // The progress dialog is dismissed in both the success listener and the error
            // listener.
            showProgress(R.string.dialog_progress_signup, false);
            SignupRequest signupRequest = new SignupRequest(getActivity(),
                    new Response.Listener<Setting>() {

                        @Override
                        public void onResponse(final Setting response) {

                            GAnalyticsUtility.trackEvent(getActivity(),
                                    R.array.E020101);
                            dismissProgress();
                            Intent intent = new Intent(getActivity(),
                                    HomeActivity.class);
                            startActivity(intent);
                        }

                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            activity.showErrorOnViewTop(registerError, error,
                                    Toast.LENGTH_SHORT);
                            dismissProgress();
                        }

                    });
            // The field text is read only after validation succeeds, so the request carries the
            // values that were checked.
            signupRequest.setParams(emailEditText.getText().toString(),
                    passwordEditText.getText().toString(), nameEditText
                            .getText().toString());
            doRequest(signupRequest, true, false);

        } else {
            activity.showErrorOnViewTop(registerError,
                    R.string.form_password_match, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onValidationFailed(View view, Rule<?> failedRule) {
        // The failed rule supplies the text from its messageResId, such as form_password_length
        // when the password is shorter than six characters.
        String message = failedRule.getFailureMessage();
        activity.showErrorOnViewTop(registerError, message, Toast.LENGTH_SHORT);
    }

}
