/*
 * Changes the account email address. The screen shows the current address from the stored setting.
 * When confirm is tapped, Saripaar annotations check the new email and the password. A validator
 * built in onCreate with this fragment as listener calls back into onValidationSucceeded or
 * onValidationFailed. On success, a PUT settings request carries the new email and the password. A
 * successful response shows a notice and pops this screen off the back stack, while a failed one
 * shows the error and keeps the form open.
 */
package de.melsanix.android.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.mobsandgeeks.saripaar.annotation.Regex;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.mobsandgeeks.saripaar.annotation.TextRule;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.Setting;
import de.melsanix.android.fragment.BaseFragment;
import de.melsanix.android.request.setting.SettingsRequest;
import de.melsanix.android.util.GAnalyticsUtility;

import roboguice.inject.InjectView;

public class EmailSettingsFragment extends BaseFragment implements Validator.ValidationListener {

    private static final String TAG = EmailSettingsFragment.class.getSimpleName();

    Setting setting;

    /**
     * The order values set the sequence in which rules run across both fields: presence of the
     * email, then its format, then password presence, then length. onValidationFailed receives a
     * single failing view and rule.
     */
    @InjectView(R.id.settings_email_new)
    @Required(messageResId = R.string.form_email_existence, order = 1)
    @Regex(messageResId = R.string.form_email_format, patternResId = R.string.validation_regex_email, order = 2)
    EditText newEmail;

    /**
     * Requires the password and at least 6 characters. For example, "abc12" fails rule 4 with
     * form_password_length.
     */
    @InjectView(R.id.settings_email_password)
    @Password(messageResId = R.string.form_password_existence, order = 3)
    @TextRule(messageResId = R.string.form_password_length, minLength = 6, order = 4)
    EditText password;

    @InjectView(R.id.settings_email_current_email)
    TextView currentEmail;

    @InjectView(R.id.settings_email_confirm)
    Button confirm;

    @InjectView(R.id.email_error_container)
    FrameLayout emailError;

    Validator validator;

    @Override
    public void onCreate(Bundle savedInstancestate) {
        super.onCreate(savedInstancestate);
        // The setting is read once at creation. currentEmail shows this snapshot, not the result
        // of a later request.
        setting = Setting.getSetting();
        // The validator reads the Saripaar annotations on this fragment's fields, so it is built
        // here before any confirm click can call validate().
        validator = new Validator(this);
        validator.setValidationListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_email, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        newEmail.setOnEditorActionListener(editorActionListener);
        password.setOnEditorActionListener(editorActionListener);
        confirm.setOnClickListener(confirmClicked);
        currentEmail.setText(setting.email);
    }

    private View.OnClickListener confirmClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            validator.validate();
        }
    };

    @Override
    public void onValidationSucceeded() {
        // The progress dialog opens before the request is sent. Each response listener dismisses
        // it.
        showProgress(R.string.dialog_progress_update, true);

        SettingsRequest settingsRequest = new SettingsRequest(activity, Request.Method.PUT,
                new Response.Listener<Setting>() {
                    @Override
                    public void onResponse(Setting response) {
                        GAnalyticsUtility.trackEvent(
                                getActivity(), R.array.E050101);
                        dismissProgress();
                        // The confirmation text goes through the same on-view message area that
                        // errors use. It is shown before this fragment is popped.
                        activity.showErrorOnViewTop(emailError, R.string.form_email_confirm_sent, Toast.LENGTH_SHORT);
                        activity.getSupportFragmentManager().popBackStackImmediate();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                activity.showErrorOnViewTop(emailError, error, Toast.LENGTH_SHORT);
                dismissProgress();
            }
        });

        // Both values are read from the fields at this point, after validation passed and before
        // the request is queued.
        settingsRequest.setEmailParams(newEmail.getText().toString(), password.getText().toString());
        doRequest(settingsRequest);
    }

    @Override
    public void onValidationFailed(View failedView, Rule<?> failedRule) {
        // The text comes from the messageResId on the first annotation that failed.
        String message = failedRule.getFailureMessage();

        activity.showErrorOnViewTop(emailError, message, Toast.LENGTH_SHORT);
    }
}
