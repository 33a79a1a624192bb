/*
 * Changes an existing password, or sets a first one when the account has none. initView reads
 * usablePassword from the stored setting. When it is true, the old-password row is shown and the
 * title reads as a change. When it is false, the row is hidden and its validation rules are
 * removed, so the form can pass without it. Tapping save runs the Saripaar validator. After the
 * rules pass, the two new entries are compared again, and a PUT settings request sends the old and
 * new passwords. A successful response shows a notice and pops the screen.
 */
package de.melsanix.android.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.mobsandgeeks.saripaar.annotation.TextRule;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.Setting;
import de.melsanix.android.fragment.BaseFragment;
import de.melsanix.android.request.setting.SettingsRequest;
import de.melsanix.android.util.GAnalyticsUtility;

import roboguice.inject.InjectView;

public class PasswordSettingsFragment extends BaseFragment implements Validator.ValidationListener {

    private static final String TAG = PasswordSettingsFragment.class.getSimpleName();

    Setting setting;

    /**
     * The old password is checked first: presence, then at least 6 characters. initView removes
     * both rules when the user has no usable password.
     */
    @InjectView(R.id.settings_password_old)
    @Required(messageResId = R.string.form_password_existence, order = 1)
    @TextRule(messageResId = R.string.form_password_length, minLength = 6, order = 2)
    EditText oldPassword;

    @InjectView(R.id.settings_password_new)
    @Password(messageResId = R.string.form_password_existence, order = 3)
    @TextRule(messageResId = R.string.form_password_length, minLength = 6, order = 4)
    EditText newPassword;

    @InjectView(R.id.settings_password_confirm)
    @Required(messageResId = R.string.form_confirmation_password_existence, order = 5)
    @ConfirmPassword(messageResId = R.string.form_password_match, order = 6)
    EditText confirmPassword;

    @InjectView(R.id.settings_password_title)
    TextView titleTextView;

    @InjectView(R.id.settings_password_old_layout)
    LinearLayout oldPasswordLayout;

    @InjectView(R.id.settings_password_save)
    Button save;

    @InjectView(R.id.password_error)
    FrameLayout passwordError;

    Validator validator;

    @Override
    public void onCreate(Bundle savedInstancestate) {
        super.onCreate(savedInstancestate);
        // This setting snapshot decides the layout in initView. The validator must exist before
        // initView, because initView may remove rules from it.
        setting = Setting.getSetting();
        validator = new Validator(this);
        validator.setValidationListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_password, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    public void initView() {
        if (setting.usablePassword) {
            oldPasswordLayout.setVisibility(View.VISIBLE);
            titleTextView.setText(R.string.settings_password_change_title);
        } else {
            oldPasswordLayout.setVisibility(View.GONE);
            titleTextView.setText(R.string.settings_password_set_title);
            // Without this call, the hidden and empty old-password field would fail @Required, and
            // saving could never succeed for an account without a password.
            validator.removeRulesFor(oldPassword);
        }

        oldPassword.setOnEditorActionListener(editorActionListener);
        newPassword.setOnEditorActionListener(editorActionListener);
        confirmPassword.setOnEditorActionListener(editorActionListener);
        save.setOnClickListener(saveClicked);
    }

    private View.OnClickListener saveClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            validator.validate();
        }
    };

    @Override
    public void onValidationSucceeded() {
        // Compares the raw text of both new entries. On a mismatch, form_password_match is shown
        // and no request is sent.
        if (newPassword.getText().toString().equals(confirmPassword.getText().toString()))
        {
            showProgress(R.string.dialog_progress_update, true);

            SettingsRequest settingsRequest = new SettingsRequest(activity, Request.Method.PUT,
                    new Response.Listener<Setting>() {
                        @Override
                        public void onResponse(Setting response) {
                            GAnalyticsUtility.trackEvent(
                                    getActivity(), R.array.E060101);
                            // The notice is shown first, and only then is the progress dismissed
                            // and the screen popped.
                            activity.showErrorOnViewTop(passwordError, R.string.form_password_changed, Toast.LENGTH_SHORT);
                            dismissProgress();
                            activity.getSupportFragmentManager().popBackStackImmediate();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    activity.showErrorOnViewTop(passwordError, error, Toast.LENGTH_SHORT);
                    dismissProgress();
                }
            });

            // When the old-password row is hidden, its value is still read from the hidden field
            // and sent along.
            settingsRequest.setPasswordParams(oldPassword.getText().toString(), newPassword.getText().toString());
            doRequest(settingsRequest);
        } else {
            activity.showErrorOnViewTop(passwordError, R.string.form_password_match, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onValidationFailed(View failedView, Rule<?> failedRule) {
        // The text comes from the messageResId on the first rule that failed, following the order
        // values on the fields.
        String message = failedRule.getFailureMessage();

        activity.showErrorOnViewTop(passwordError, message, Toast.LENGTH_SHORT);
    }
}
