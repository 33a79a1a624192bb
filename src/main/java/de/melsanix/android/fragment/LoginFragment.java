/*
 * Runs a login screen with three ways to sign in: an email and password form checked by a Saripaar
 * validator, a Facebook SDK session whose access token is sent to the server, and a Yahoo JP OIDC
 * request; a public method also logs in with a one-time token. Tapping login runs the validator,
 * and its listener callbacks either send a LoginRequest or show the first failed rule's message.
 * The Facebook session is created or restored in onCreate, its status callback is attached between
 * onStart and onStop, and the session is saved with the instance state. An OPENED or token-updated
 * state starts the token login. Each server login shown here displays progress, opens HomeActivity
 * on success and finishes the host activity, or on failure shows the error above the form and
 * reveals the password-reminder link.
 */
package de.melsanix.android.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.Session;
import com.facebook.SessionState;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.mobsandgeeks.saripaar.annotation.Regex;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.mobsandgeeks.saripaar.annotation.TextRule;

import de.melsanix.android.R;
import de.melsanix.android.activity.HomeActivity;
import de.melsanix.android.data.database.model.Setting;
import de.melsanix.android.fragment.dialog.PasswordReminderDialogFragment;
import de.melsanix.android.request.auth.LoginByFacebookTokenRequest;
import de.melsanix.android.request.auth.LoginByOneTimeTokenRequest;
import de.melsanix.android.request.auth.LoginRequest;
import de.melsanix.android.request.auth.YahooJpOidcLoginRequest;
import de.melsanix.android.util.GAnalyticsUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import roboguice.inject.InjectView;

@SuppressWarnings("deprecation")
public class LoginFragment extends BaseFragment implements Validator.ValidationListener {
    /**
     * Log tag for the Facebook session state messages written by SessionStatusCallback.
     */
    private static final String TAG = LoginFragment.class.getSimpleName();

    /**
     * Container that showErrorOnViewTop receives for both validation messages and server errors.
     */
    @InjectView(R.id.login_error_container)
    FrameLayout loginError;

    /**
     * The validator checks rules in ascending order across both fields: presence (1) and the email
     * regex (2) for the username, then password presence (3) and length (4). The first failing
     * rule goes to onValidationFailed.
     */
    @InjectView(R.id.login_username)
    @Required(messageResId = R.string.form_email_existence, order = 1)
    @Regex(patternResId = R.string.validation_regex_email, messageResId = R.string.form_email_format, order = 2)
    AutoCompleteTextView usernameEditText;

    @InjectView(R.id.login_password)
    @Password(messageResId = R.string.form_password_existence, order = 3)
    @TextRule(minLength = 6, messageResId = R.string.form_password_length, order = 4)
    EditText passwordEditText;

    @InjectView(R.id.login_facebook)
    ImageView loginFacebookButton;

    @InjectView(R.id.login_yahoo)
    ImageView loginYahooButton;

    @InjectView(R.id.login_password_reminder)
    TextView passwordReminderButton;

    @InjectView(R.id.login)
    Button loginButton;

    @InjectView(R.id.login_signup)
    Button signupButton;

    Validator validator;
    /**
     * Keys are device account names that match the email pattern, used as autocomplete
     * suggestions. Keying by name means an address held under two account types is suggested once,
     * and the value keeps the type seen last.
     */
    Map<String, String> uniqueEmailMap = new HashMap<String, String>();

    /**
     * Shared by both fields, so an edit in either one re-evaluates whether login can be pressed.
     */
    public TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before,
                final int count) {
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count,
                final int after) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
            // Only checks for non-empty text. For example, username "a" with password "x" enables
            // the button, and the format and length rules are enforced later by validate().
            loginButton.setEnabled(usernameEditText.getText().length() > 0
                    && passwordEditText.getText().length() > 0);
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // validate() is called only from the onLogin click, so the rules run only when the user
        // presses login.
        validator = new Validator(this);
        validator.setValidationListener(this);

        // An existing active session is reused. Otherwise one is restored from saved state,
        // created fresh if that fails, and made active so onStart, onStop and the Facebook click
        // can fetch it. statusCallback is a field initializer, so it is already set when this
        // runs.
        Session session = Session.getActiveSession();

        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(activity, null, this.statusCallback, savedInstanceState);
            }

            if (session == null) {
                session = new Session(activity);
            }

            Session.setActiveSession(session);
        }

        // Accounts are read once per fragment creation, so accounts added later appear only after
        // the fragment is recreated.
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(activity).getAccounts();

        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                uniqueEmailMap.put(account.name, account.type);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Stays hidden until a validation failure or a failed server login makes it visible.
        passwordReminderButton.setVisibility(View.GONE);
        setCustomActionBar(R.layout.custom_action_bar_logo);
        showActionBarIcon(false);

        usernameEditText.setOnEditorActionListener(editorActionListener);
        passwordEditText.setOnEditorActionListener(editorActionListener);
        loginFacebookButton.setOnClickListener(onFacebookLogin);
        loginYahooButton.setOnClickListener(onYahooLogin);
        loginButton.setOnClickListener(onLogin);
        signupButton.setOnClickListener(onSignup);
        passwordReminderButton.setOnClickListener(onReminder);

        // The adapter gets a snapshot list of the map's keys taken at view creation.
        final ArrayAdapter emailAdapter = new ArrayAdapter(activity,
                android.R.layout.simple_list_item_1, new ArrayList(uniqueEmailMap.keySet()));
        usernameEditText.setAdapter(emailAdapter);
        usernameEditText.addTextChangedListener(textWatcher);
        passwordEditText.addTextChangedListener(textWatcher);
    }

    @Override
    public void onValidationSucceeded() {
        // Progress is shown before the request is sent, and both callbacks dismiss it first.
        showProgress(R.string.dialog_progress_login, false);
        LoginRequest loginRequest = new LoginRequest(getActivity(), new Response.Listener<Setting>() {

            @Override
            public void onResponse(final Setting response) {
                dismissProgress();
                // The response can arrive after the fragment is detached, in which case
                // getActivity() is null and nothing navigates.
                if (getActivity() != null) {
                    GAnalyticsUtility.trackEvent(getActivity(), R.array.E010301);
                    Intent intent = new Intent(getActivity(), HomeActivity.class);
                    startActivity(intent);
                    // Unlike goToHome, this path starts HomeActivity without intent flags.
                    activity.finish();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(final VolleyError error) {
                dismissProgress();
                showErrorOnViewTop(loginError, error, Toast.LENGTH_SHORT);
                passwordReminderButton.setVisibility(View.VISIBLE);
            }
        });
        // Sends the raw field text as typed, without trimming.
        loginRequest.setParams(usernameEditText.getText().toString(), passwordEditText
                .getText().toString());
        doRequest(loginRequest, true, false);
    }

    @Override
    public void onValidationFailed(final View failedView, final Rule<?> failedRule) {
        // Saripaar reports a single failed rule. An empty username yields the form_email_existence
        // message (order 1) rather than the format message.
        String message = failedRule.getFailureMessage();
        showErrorOnViewTop(loginError, message, Toast.LENGTH_SHORT);
        passwordReminderButton.setVisibility(View.VISIBLE);
    }

    /**
     * Picks one of three actions from the session state. A session neither opened nor closed, such
     * as a fresh one from onCreate, is opened for reading with the login permissions. An opened
     * session lacking the email permission requests new read permissions. In any other case, such
     * as a closed session or one that already has the email permission, openActiveSession is
     * called with login UI allowed.
     */
    private View.OnClickListener onFacebookLogin = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {
            Session session = Session.getActiveSession();
            String emailPermission = getResources().getString(R.string.facebook_email_permission);
            String[] loginPermissions = getResources().getStringArray(R.array.facebook_login_permissions);

            if (!session.isOpened() && !session.isClosed()) {
                session.openForRead(new Session.OpenRequest(activity)
                    .setCallback(statusCallback)
                    .setPermissions(loginPermissions));
            } else if (session.isOpened() && !session.isPermissionGranted(emailPermission)) {
                // When granted, the SDK reports OPENED_TOKEN_UPDATED, which reaches
                // authFacebookToken with reauthenticate false.
                session.requestNewReadPermissions(new Session.NewPermissionsRequest(activity, loginPermissions));
            } else {
                Session.openActiveSession(activity, true, Arrays.asList(loginPermissions), statusCallback);
            }
        }
    };

    private View.OnClickListener onYahooLogin = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {
            // The Yahoo request runs its own flow; this fragment shows no progress and registers
            // no callbacks for it.
            YahooJpOidcLoginRequest yahooJpOidcLoginRequest = new YahooJpOidcLoginRequest(activity);
            yahooJpOidcLoginRequest.doRequest();
        }
    };

    private View.OnClickListener onReminder = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            activity.showDialogFragment(new PasswordReminderDialogFragment(),
                    "registerTag", true);
        }
    };

    private View.OnClickListener onLogin = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            validator.validate();
        }
    };

    private View.OnClickListener onSignup = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            // Passes the typed email and password to SignupFragment so the user need not retype
            // them.
            GAnalyticsUtility.trackEvent(getActivity(), R.array.E010401);
            activity.replaceFragment(
                    R.id.container,
                    SignupFragment.newInstance(usernameEditText.getText().toString(),
                            passwordEditText.getText().toString()), "signupTag", true);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // The status callback is attached only while the fragment is started and removed again in
        // onStop.
        Session.getActiveSession().addCallback(statusCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
        Session.getActiveSession().removeCallback(statusCallback);
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Session session = Session.getActiveSession();
        // Stores the session so that restoreSession in onCreate can rebuild it after the fragment
        // is recreated.
        Session.saveSession(session, savedInstanceState);
    }

    /**
     * Only OPENED and OPENED_TOKEN_UPDATED trigger a server login; OPENING, CLOSED and
     * CLOSED_LOGIN_FAILED are only logged, and any other state is ignored.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(final Session session, final SessionState state, final Exception exception) {
            if (state.equals(SessionState.OPENED)) {
                Log.i(TAG, "Session opened...");
                // A first open passes true, so a server rejection refreshes the session's
                // permissions. A token update passes false and skips that refresh.
                authFacebookToken(session.getAccessToken(), true);
            }
            else if (state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                Log.i(TAG, "Session opened token updated...");
                authFacebookToken(session.getAccessToken(), false);
            }
            else if (state.equals(SessionState.OPENING)) {
                Log.i(TAG, "Session opening...");
            }
            else if (state.equals(SessionState.CLOSED)) {
                Log.i(TAG, "Session closed...");
            }
            else if (state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
                Log.i(TAG, "Session closed login failed...");
            }
        }
    }

    private Session.StatusCallback statusCallback = new SessionStatusCallback();

    /**
     * Exchanges a Facebook access token for a server login, with the same progress, navigation and
     * error handling as the password path but using goToHome.
     */
    private void authFacebookToken(final String facebookAccessToken, final boolean reauthenticate) {
        showProgress(R.string.dialog_progress_login, false);
        LoginByFacebookTokenRequest loginByFacebookTokenRequest = new LoginByFacebookTokenRequest(getActivity(), new Response.Listener<Setting>() {

            @Override
            public void onResponse(final Setting response) {
                dismissProgress();
                if (getActivity() != null) {
                    GAnalyticsUtility.trackEvent(getActivity(), R.array.E010101);
                    goToHome();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(final VolleyError error) {
                dismissProgress();
                showErrorOnViewTop(loginError, error, Toast.LENGTH_SHORT);
                passwordReminderButton.setVisibility(View.VISIBLE);

                Session session = Session.getActiveSession();
                // Refreshes permissions only for logins from a fresh open and only while the
                // session is not closed.
                if (reauthenticate && !session.isClosed()) {
                    session.refreshPermissions();
                }
            }
        });
        loginByFacebookTokenRequest.setParams(facebookAccessToken);
        doRequest(loginByFacebookTokenRequest, true, false);
    }

    /**
     * Public entry point for logging in with a one-time token. Unlike the password and Facebook
     * paths, it records no analytics event on success.
     */
    public void authOnetimeToken(final String token) {
        showProgress(R.string.dialog_progress_login, false);
        LoginByOneTimeTokenRequest loginByOneTimeTokenRequest = new LoginByOneTimeTokenRequest(getActivity(), new Response.Listener<Setting>() {

            @Override
            public void onResponse(final Setting response) {
                dismissProgress();
                if (getActivity() != null) {
                    goToHome();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(final VolleyError error) {
                dismissProgress();
                showErrorOnViewTop(loginError, error, Toast.LENGTH_SHORT);
                passwordReminderButton.setVisibility(View.VISIBLE);
            }
        });
        loginByOneTimeTokenRequest.setParams(token);
        doRequest(loginByOneTimeTokenRequest, true, false);
    }

    public void goToHome() {
        Intent intent = new Intent(this.activity, HomeActivity.class);
        // CLEAR_TOP removes activities above an existing HomeActivity in the task, and the host
        // activity is then finished so that back does not return to login.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
        this.activity.finish();
    }
}
