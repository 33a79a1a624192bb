/*
 * Shows and edits the account settings screen: the email and password rows, distance units, a
 * protected-account switch, and toggles that connect or disconnect social services. Each server
 * reply of type Setting goes into updateSettings, which stores it in the setting field and redraws
 * every widget with the listeners detached, then reattaches them, so redrawing does not send new
 * requests. User actions go out as Volley requests through doRequest. The social toggles are
 * flipped back at once and only show their new state once a reply redraws them, while error
 * handlers redraw from the last stored setting. Facebook connects through an SDK session callback
 * that posts the access token, and every disconnect goes through a confirmation dialog that calls
 * back into onDisconnect.
 */
package de.melsanix.android.fragment.setting;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.Session;
import com.facebook.SessionState;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.Setting;
import de.melsanix.android.data.database.model.SocialSetting;
import de.melsanix.android.fragment.BaseFragment;
import de.melsanix.android.fragment.dialog.DisconnectAlertDialog;
import de.melsanix.android.fragment.dialog.SetPasswordAlertDialog;
import de.melsanix.android.request.auth.InstagramAssociateRequest;
import de.melsanix.android.request.auth.RunkeeperAssociateRequest;
import de.melsanix.android.request.auth.StravaAssociateRequest;
import de.melsanix.android.request.auth.TwitterAssociateRequest;
import de.melsanix.android.request.auth.YahooJpOidcAssociateRequest;
import de.melsanix.android.request.setting.SettingsRequest;
import de.melsanix.android.request.setting.SocialSettingsRequest;
import de.melsanix.android.util.ConstUtility;
import de.melsanix.android.util.GAnalyticsUtility;

import java.util.Arrays;

import roboguice.inject.InjectView;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Serves as the pull-to-refresh listener and as the listener for both dialogs it opens: the
 * set-password dialog reports back through onSetPassword, and the disconnect dialog through
 * onDisconnect.
 */
public class HomeSettingsFragment extends BaseFragment implements
        OnRefreshListener,
        SetPasswordAlertDialog.SetPasswordAlertDialogListener,
        DisconnectAlertDialog.DisconnectAlertDialogListener {
    /**
     * Log tag for every message this fragment writes.
     */
    private static final String TAG = HomeSettingsFragment.class.getSimpleName();

    /**
     * Last Setting that updateSettings applied. Error handlers redraw from it to put widgets back
     * on the server state, and the unlink branches read usablePassword from it. It stays null
     * until the first non-null setting arrives, but the handlers from setChangeListeners are only
     * attached after it is assigned, so none of them can run while it is null.
     */
    Setting setting;

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // UI References
    //////////////////////////////////////////////////////////////////////////////////////////////////
    @InjectView(R.id.settings_home_layout)
    PullToRefreshLayout settingsHomeLayout;

    /**
     * Acts as a button as well as a label: setChangeListeners gives it emailClicked.
     */
    @InjectView(R.id.settings_account_email)
    TextView accountEmail;
    /**
     * Shows a default or "unset" text depending on usablePassword, and acts as the button for
     * passwordClicked, which onSetPassword also triggers through performClick.
     */
    @InjectView(R.id.settings_account_password)
    TextView accountPassword;

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Notifications Row
    //////////////////////////////////////////////////////////////////////////////////////////////////
    @InjectView(R.id.settings_notification_layout)
    LinearLayout notificationLayout;
    @InjectView(R.id.settings_notification_title)
    TextView notificationTitle;
    /**
     * setSettings reads only this button to choose the unit it sends: "km" when checked, otherwise
     * "mi".
     */
    @InjectView(R.id.settings_units_metric)
    RadioButton unitsMetric;
    @InjectView(R.id.settings_units_imperial)
    RadioButton unitsImperial;
    /**
     * Its checked state is sent as the protected flag together with the units in setSettings.
     */
    @InjectView(R.id.settings_protected)
    Switch protectedCheck;

    /**
     * Each social toggle mirrors isConnected() for one service string in updateSettings, and it
     * only changes once a server reply is applied.
     */
    @InjectView(R.id.settings_social_facebook)
    ToggleButton socialFacebook;

    @InjectView(R.id.settings_social_yahoo)
    ToggleButton socialYahoo;

    @InjectView(R.id.settings_social_twitter)
    ToggleButton socialTwitter;

    @InjectView(R.id.settings_social_instagram)
    ToggleButton socialInstagram;

    @InjectView(R.id.settings_social_runkeeper)
    ToggleButton socialRunkeeper;

    @InjectView(R.id.settings_social_strava)
    ToggleButton socialStrava;

    /**
     * Enabled only while the strava service is connected; its checked state mirrors that service's
     * socialPrivate value.
     */
    @InjectView(R.id.settings_social_strava_privacy)
    Switch socialStravaPrivacy;

    /**
     * A single shared instance. It is passed to restoreSession, openForRead and openActiveSession,
     * and is added and removed in onStart and onStop, so the same object receives every session
     * transition.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();

    /**
     * Only the two opened states do any work. A fresh open posts the token with refresh set to
     * true, and a token update posts it with false. That flag decides whether a failed post in
     * authFacebookToken triggers refreshPermissions. The other states are only logged.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state,
                         Exception exception) {
            if(state.equals(SessionState.OPENED)) {
                Log.i(TAG, "Session opened...");
                authFacebookToken(session.getAccessToken(), true);
            } else if(state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                Log.i(TAG, "Session opened token updated...");
                authFacebookToken(session.getAccessToken(), false);
            } else if(state.equals(SessionState.OPENING)) {
                Log.i(TAG, "Session opening...");
            } else if(state.equals(SessionState.CLOSED)) {
                Log.i(TAG, "Session closed...");
            } else if(state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
                Log.i(TAG, "Session closed login failed...");
            }
        }
    }

    /**
     * Replaces the content of R.id.container with the email editor under the tag emailSettings,
     * then logs its event.
     */
    private View.OnClickListener emailClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            activity.replaceFragment(
                    R.id.container,
                    new EmailSettingsFragment(),
                    "emailSettings", true);
            GAnalyticsUtility.trackEvent(getActivity(), R.array.E040101);
        }
    };
    /**
     * Opens the password editor the same way. onSetPassword also reaches this handler, by
     * simulating a click on the password row.
     */
    private View.OnClickListener passwordClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            activity.replaceFragment(
                    R.id.container,
                    new PasswordSettingsFragment(),
                    "passwordSettings", true);
            GAnalyticsUtility.trackEvent(getActivity(), R.array.E040102);
        }
    };
    /**
     * A click listener runs after the radio button has become checked, so setSettings sees the new
     * choice. For example, tapping metric leaves unitsMetric checked and sends "km".
     */
    private View.OnClickListener unitsMetricChecked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GAnalyticsUtility.trackEvent(getActivity(), R.array.E040201);
            setSettings();
        }
    };
    /**
     * setSettings takes the unit from unitsMetric alone, so this tap sends "mi" only if
     * unitsMetric is no longer checked at that point.
     */
    private View.OnClickListener unitsImperialChecked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GAnalyticsUtility.trackEvent(getActivity(), R.array.E040202);
            setSettings();
        }
    };
    /**
     * Because this is a checked-change listener, resetChangeListeners detaches it while
     * updateSettings redraws the switch. The switch is not reverted first, and if the PUT fails,
     * the error handler in setSettings redraws it from the stored setting. The event is chosen by
     * the switch's state after the change.
     */
    private CompoundButton.OnCheckedChangeListener protectedChecked = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setSettings();
            if (protectedCheck.isChecked())
                GAnalyticsUtility.trackEvent(getActivity(), R.array.E040301);
            else
                GAnalyticsUtility.trackEvent(getActivity(), R.array.E040302);
        }
    };
    // Social Toggle listeners
    private CompoundButton.OnCheckedChangeListener facebookCheckedChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // User clicked on social
            // Revert user input on change, until result
            buttonView.setOnCheckedChangeListener(null);
            // Flipping the toggle back while its listener is detached keeps it on the server state
            // without re-entering this method. Reattaching the listener restores handling for the
            // next tap. The toggle only shows the new state when a later updateSettings applies a
            // reply.
            buttonView.setChecked(!isChecked);
            buttonView.setOnCheckedChangeListener(this);

            if (isChecked) {
                Session session = Session.getActiveSession();
                String[] connectPermissions = getResources().getStringArray(R.array.facebook_connect_permissions);

                // A session that has been created but is neither opened nor closed is opened in
                // place with the connect permissions. An opened or closed session is instead
                // replaced through openActiveSession with the login UI allowed. In both cases the
                // outcome arrives at statusCallback, which posts the token.
                if (!session.isOpened() && !session.isClosed()) {
                    session.openForRead(new Session.OpenRequest(activity)
                            .setCallback(statusCallback)
                            .setPermissions(connectPermissions));
                } else {
                    Session.openActiveSession(
                            activity,
                            true,
                            Arrays.asList(connectPermissions),
                            statusCallback);
                }
                // Logged when the connect attempt starts, not when it succeeds.
                GAnalyticsUtility.trackEvent(getActivity(), R.array.E040401);
            } else {
                // Special case for users with no password
                if (setting.usablePassword) {
                    socialDelete("facebook");
                } else {
                    // Without a usable password, no disconnect is started. The set-password dialog
                    // appears instead, and the toggle stays on because it was already reverted
                    // above.
                    showSetPasswordDialog("facebook");
                }
            }
        }
    };
    private CompoundButton.OnCheckedChangeListener stravaCheckedChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // User clicked on social
            // Revert user input on change, until result
            buttonView.setOnCheckedChangeListener(null);
            buttonView.setChecked(!isChecked);
            buttonView.setOnCheckedChangeListener(this);

            if (isChecked) {
                // Only an error listener is given to the request here. On failure the stored
                // setting is redrawn, which also resets this toggle. doRequest additionally
                // receives the inherited networkErrorListener.
                StravaAssociateRequest settingsRequest =
                        new StravaAssociateRequest(activity,
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        updateSettings(setting);
                                        Log.d(TAG, "Show error for delete failed: " + error.getMessage());
                                    }
                                });
                doRequest(settingsRequest, networkErrorListener);
                GAnalyticsUtility.trackEvent(getActivity(), R.array.E040409);
            } else {
                // Unlike facebook and yahoojp, there is no password check here: the disconnect
                // goes straight to the confirmation dialog.
                socialDelete("strava");
            }
        }
    };
    private CompoundButton.OnCheckedChangeListener instagramCheckedChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // User clicked on social
            // Revert user input on change, until result
            buttonView.setOnCheckedChangeListener(null);
            buttonView.setChecked(!isChecked);
            buttonView.setOnCheckedChangeListener(this);

            if (isChecked) {
                // Same revert-then-request pattern as the strava toggle. The event is logged when
                // the request is sent.
                InstagramAssociateRequest settingsRequest =
                        new InstagramAssociateRequest(activity,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            updateSettings(setting);
                            Log.d(TAG, "Show error for delete failed: " + error.getMessage());
                        }
                    });
                doRequest(settingsRequest, networkErrorListener);
                GAnalyticsUtility.trackEvent(getActivity(), R.array.E040405);
            } else {
                // Goes straight to the disconnect confirmation, with no password check.
                socialDelete("instagram");
            }
        }
    };
    private CompoundButton.OnCheckedChangeListener runkeeperCheckedChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // User clicked on social
            // Revert user input on change, until result
            buttonView.setOnCheckedChangeListener(null);
            buttonView.setChecked(!isChecked);
            buttonView.setOnCheckedChangeListener(this);

            if (isChecked) {
                // Same revert-then-request pattern. On failure the toggle is redrawn from the
                // stored setting.
                RunkeeperAssociateRequest settingsRequest =
                        new RunkeeperAssociateRequest(activity,
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        updateSettings(setting);
                                        Log.d(TAG, "Show error for delete failed: " + error.getMessage());
                                    }
                                });
                doRequest(settingsRequest, networkErrorListener);
                GAnalyticsUtility.trackEvent(getActivity(), R.array.E040407);
            } else {
                // Goes straight to the disconnect confirmation, with no password check.
                socialDelete("runkeeper");
            }
        }
    };
    private CompoundButton.OnCheckedChangeListener twitterCheckedChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // User clicked on social
            // Revert user input on change, until result
            buttonView.setOnCheckedChangeListener(null);
            buttonView.setChecked(!isChecked);
            buttonView.setOnCheckedChangeListener(this);

            if (isChecked) {
                // This associate request also carries ConstUtility.REDIRECT_URL_SETTINGS, unlike
                // the other associate requests here.
                TwitterAssociateRequest settingsRequest =
                        new TwitterAssociateRequest(activity,
                                ConstUtility.REDIRECT_URL_SETTINGS,
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        updateSettings(setting);
                                        Log.d(TAG, "Show error for twitter failed: " + error.getMessage());
                                    }
                                });
                doRequest(settingsRequest, networkErrorListener);
                GAnalyticsUtility.trackEvent(getActivity(), R.array.E040403);
            } else {
                // Goes straight to the disconnect confirmation, with no password check.
                socialDelete("twitter");
            }
        }
    };
    private CompoundButton.OnCheckedChangeListener yahooCheckedChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // User clicked on social
            // Revert user input on change, until result
            buttonView.setOnCheckedChangeListener(null);
            buttonView.setChecked(!isChecked);
            buttonView.setOnCheckedChangeListener(this);

            if (isChecked) {
                // For this service an event is logged only in the error handler. Sending the
                // request logs nothing.
                YahooJpOidcAssociateRequest settingsRequest =
                        new YahooJpOidcAssociateRequest(activity, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                updateSettings(setting);
                                Log.d(TAG, "Show error for yahoo failed: " + error.getMessage());
                                GAnalyticsUtility.trackEvent(getActivity(), R.array.E040413);
                            }
                        });
                doRequest(settingsRequest, networkErrorListener);
            } else {
                // Special case for users with no password
                if (setting.usablePassword) {
                    socialDelete("yahoojp");
                } else {
                    // As with facebook, a user without a usable password gets the set-password
                    // dialog instead of the disconnect dialog.
                    showSetPasswordDialog("yahoojp");
                }
            }
        }
    };
    private CompoundButton.OnCheckedChangeListener stravaPrivacyCheckedChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                final boolean isChecked) {
            // Update the privacy of the social
            settingsHomeLayout.setRefreshing(true);
            // Unlike the social toggles, this switch keeps the user's new state while the PUT
            // runs. On success it redraws from the reply and logs the event matching isChecked,
            // which is captured as final for the callback. On failure it redraws from the stored
            // setting, which returns the switch to the saved socialPrivate value.
            SocialSettingsRequest settingsRequest =
                    new SocialSettingsRequest(activity, "strava", Request.Method.PUT,
                        new Response.Listener<Setting>() {
                            @Override
                            public void onResponse(final Setting response) {
                                updateSettings(response);
                                if (isChecked) {
                                    GAnalyticsUtility.trackEvent(getActivity(), R.array.E040411);
                                } else {
                                    GAnalyticsUtility.trackEvent(getActivity(), R.array.E040412);
                                }
                                settingsHomeLayout.setRefreshComplete();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                updateSettings(setting);
                                settingsHomeLayout.setRefreshComplete();
                                Log.d(TAG, "Show error for delete failed: " + error.getMessage());
                            }
                        });
            // isChecked is the switch's state after the change, so turning the switch on requests
            // private.
            settingsRequest.setPrivateParams(isChecked);
            doRequest(settingsRequest, networkErrorListener);
        }
    };

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Fragment Lifecycle
    //////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // restore the session
        Session session = Session.getActiveSession();
        // Makes sure an active session exists before onStart, onStop and onSaveInstanceState,
        // which call getActiveSession() without a null check. An existing active session is kept.
        // Otherwise, one saved in the bundle is restored with statusCallback attached, and if
        // there is none, a new unopened session is created.
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(activity, null, statusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(activity);
            }
            Session.setActiveSession(session);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_settings_home, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup the Pull Event
        Options.Builder optionsBuilder = Options.create();
        optionsBuilder.refreshOnUp(true);
        // Every child of settingsHomeLayout can start a pull, and a pull reports to
        // onRefreshStarted on this fragment.
        ActionBarPullToRefresh.from(activity)
                .allChildrenArePullable()
                .listener(this)
                .options(optionsBuilder.build())
                .setup(settingsHomeLayout);

        // Check if we have cached settings, update the view; then also request new ones.
        Setting initialSetting = Setting.getSetting();
        // Cached settings are drawn only when they carry a non-empty email. With a null or empty
        // email, the widgets keep their layout defaults and have no listeners until getSettings
        // returns.
        if (initialSetting != null && initialSetting.email != null) {
            if (!initialSetting.email.isEmpty()) {
                updateSettings(initialSetting);
            }
        }

        // Attached once here, not in setChangeListeners, so the notification row works even before
        // any settings have loaded.
        notificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.replaceFragment(
                        R.id.container,
                        new NotificationSettingsFragment(),
                        "notificationFragment", true);
                GAnalyticsUtility.trackEvent(getActivity(), R.array.E040103);
            }
        });

        // Fresh settings are always fetched after the cache is drawn, so the screen ends up on the
        // server's state.
        getSettings();
    }

    @Override
    public void onRefreshStarted(View view) {
        // getSettings turns the spinner on and ends it in both of its callbacks, so the pull
        // gesture always completes.
        getSettings();
        GAnalyticsUtility.trackEvent(getActivity(), R.array.E040413);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The callback is registered only between onStart and onStop, so session changes while the
        // fragment is stopped are not delivered here.
        Session.getActiveSession().addCallback(statusCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
        Session.getActiveSession().removeCallback(statusCallback);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the active session into the bundle so that onCreate can restore it when the
        // fragment is recreated.
        Session session = Session.getActiveSession();
        Session.saveSession(session, savedInstanceState);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Internals
    //////////////////////////////////////////////////////////////////////////////////////////////////

    public void updateSettings(Setting setting) {
        // Nothing to show yet, e.g. no cached settings and the first request failed
        if (setting == null) {
            return;
        }
        // Listeners come off before any setChecked call, so redrawing does not fire the protected,
        // social or privacy handlers and send requests. setChangeListeners puts them back at the
        // end.
        resetChangeListeners();
        this.setting = setting;
        accountEmail.setText(this.setting.email);

        if (this.setting.usablePassword) {
            accountPassword.setText(R.string.settings_account_password_default);
        } else {
            accountPassword.setText(R.string.settings_account_password_unset);
        }

        // Only the exact string "mi" selects imperial; "km" or any other value shows metric. The
        // radios' click listeners are not fired by setChecked, so redrawing the units never sends
        // a PUT.
        if (this.setting.measure.equals("mi")) {
            unitsImperial.setChecked(true);
        } else {
            unitsMetric.setChecked(true);
        }
        protectedCheck.setChecked(this.setting.isProtected);

        // A service missing from socialSettings() leaves its toggle as it was, and any service
        // string not matched below is ignored.
        for (SocialSetting socialSetting : this.setting.socialSettings()) {
            if (socialSetting.service.equals("facebook")) {
                socialFacebook.setChecked(socialSetting.isConnected());
            } else if (socialSetting.service.equals("yahoojp")) {
                socialYahoo.setChecked(socialSetting.isConnected());
            } else if (socialSetting.service.equals("twitter")) {
                socialTwitter.setChecked(socialSetting.isConnected());
            } else if (socialSetting.service.equals("instagram")) {
                socialInstagram.setChecked(socialSetting.isConnected());
            } else if (socialSetting.service.equals("runkeeper")) {
                socialRunkeeper.setChecked(socialSetting.isConnected());
            } else if (socialSetting.service.equals("strava")) {
                // Privacy can only be changed while strava is connected, but its checked state is
                // still copied from socialPrivate when the switch is disabled.
                boolean containsStrava = socialSetting.isConnected();
                socialStrava.setChecked(containsStrava);
                socialStravaPrivacy.setEnabled(containsStrava);
                socialStravaPrivacy.setChecked(socialSetting.socialPrivate);
            }
        }
        // Reattached only after every widget holds its new state, so none of these assignments
        // reached a handler.
        setChangeListeners();
    }

    /**
     * Reloads all settings with a GET. Success redraws from the reply. Failure redraws from the
     * previous setting, which does nothing if none has loaded yet. Both paths end the spinner.
     */
    public void getSettings() {
        settingsHomeLayout.setRefreshing(true);
        SettingsRequest settingsRequest =
                new SettingsRequest(activity, Request.Method.GET,
                        new Response.Listener<Setting>() {
                            @Override
                            public void onResponse(final Setting response) {
                                updateSettings(response);
                                settingsHomeLayout.setRefreshComplete();
                                Log.d(TAG, "Settings: " + response.toString());
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                updateSettings(setting);
                                settingsHomeLayout.setRefreshComplete();
                                Log.d(TAG,
                                        "Show error screen and block settings access Get settings failed: " + error.getMessage());
                            }
                        });
        doRequest(settingsRequest, networkErrorListener);
    }

    /**
     * Sends the current widget state, not the stored setting. The unit comes from unitsMetric and
     * the flag from the protected switch; for example, metric checked and the switch off sends
     * ("km", false). The reply replaces the stored setting, and a failure redraws the old one.
     */
    public void setSettings() {
        settingsHomeLayout.setRefreshing(true);
        SettingsRequest settingsRequest =
                new SettingsRequest(activity, Request.Method.PUT,
                        new Response.Listener<Setting>() {
                            @Override
                            public void onResponse(final Setting response) {
                                updateSettings(response);
                                settingsHomeLayout.setRefreshComplete();
                                Log.d(TAG, "Settings updated: " + response.toString());
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                updateSettings(setting);
                                settingsHomeLayout.setRefreshComplete();
                                Log.d(TAG, "Show error for settings failed: " + error.getMessage());
                            }
                        });
        settingsRequest.setAccountParams(
            unitsMetric.isChecked() ? "km" : "mi",
            protectedCheck.isChecked());
        doRequest(settingsRequest, true, networkErrorListener);
    }

    /**
     * Deletes nothing by itself. It only asks for confirmation, and the dialog reports the choice
     * through onDisconnect with the same service string.
     */
    public void socialDelete(final String service) {
        DisconnectAlertDialog disconnectAlertDialog = DisconnectAlertDialog.newInstance(service);
        disconnectAlertDialog.setListener(this);
        showDialogFragment(disconnectAlertDialog, "disconnectDialog", true);
    }

    // Disconnect social alert dialog listener
    @Override
    public void onDisconnect(final String service) {
        // Disconnect the social
        settingsHomeLayout.setRefreshing(true);
        // Sends a DELETE for the named service. The reply carries the whole updated Setting, so
        // the toggle only turns off after success. The disconnect event is logged only on success,
        // and a failure just redraws the stored setting and ends the spinner.
        SocialSettingsRequest settingsRequest =
                new SocialSettingsRequest(activity,
                        service,
                        Request.Method.DELETE,
                        new Response.Listener<Setting>() {
                            @Override
                            public void onResponse(final Setting response) {
                                updateSettings(response);
                                settingsHomeLayout.setRefreshComplete();
                                trackDisconnectEvent(service);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                updateSettings(setting);
                                settingsHomeLayout.setRefreshComplete();
                            }
                        });
        doRequest(settingsRequest, networkErrorListener);
    }

    /**
     * Detaches the handlers from the widgets that updateSettings redraws, so that setText and
     * setChecked calls can run without sending anything.
     */
    public void resetChangeListeners() {
        accountEmail.setOnClickListener(null);
        accountPassword.setOnClickListener(null);
        unitsImperial.setOnCheckedChangeListener(null);
        unitsMetric.setOnCheckedChangeListener(null);
        protectedCheck.setOnCheckedChangeListener(null);
        socialFacebook.setOnCheckedChangeListener(null);
        socialYahoo.setOnCheckedChangeListener(null);
        socialTwitter.setOnCheckedChangeListener(null);
        socialInstagram.setOnCheckedChangeListener(null);
        socialRunkeeper.setOnCheckedChangeListener(null);
        socialStrava.setOnCheckedChangeListener(null);
        socialStravaPrivacy.setOnCheckedChangeListener(null);
    }

    /**
     * Called only at the end of updateSettings, after setting has been assigned. This is what
     * keeps setting non-null whenever these handlers run.
     */
    public void setChangeListeners() {
        accountEmail.setOnClickListener(emailClicked);
        accountPassword.setOnClickListener(passwordClicked);
        unitsImperial.setOnClickListener(unitsImperialChecked);
        unitsMetric.setOnClickListener(unitsMetricChecked);
        protectedCheck.setOnCheckedChangeListener(protectedChecked);
        socialFacebook.setOnCheckedChangeListener(facebookCheckedChanged);
        socialYahoo.setOnCheckedChangeListener(yahooCheckedChanged);
        socialTwitter.setOnCheckedChangeListener(twitterCheckedChanged);
        socialInstagram.setOnCheckedChangeListener(instagramCheckedChanged);
        socialRunkeeper.setOnCheckedChangeListener(runkeeperCheckedChanged);
        socialStrava.setOnCheckedChangeListener(stravaCheckedChanged);
        socialStravaPrivacy.setOnCheckedChangeListener(stravaPrivacyCheckedChanged);
    }

    /**
     * Connects Facebook by POSTing the session's access token, and shows a progress dialog instead
     * of the pull spinner. On failure the stored setting is redrawn, the error is shown over the
     * Facebook toggle, and permissions are refreshed only for a freshly opened session (refresh
     * true) that is not closed.
     */
    private void authFacebookToken(String token, final boolean refresh) {
        // Connect the social
        showProgress(R.string.dialog_progress_connect, true);
        SocialSettingsRequest settingsRequest =
                new SocialSettingsRequest(activity,
                        "facebook",
                        Request.Method.POST,
                        new Response.Listener<Setting>() {
                            @Override
                            public void onResponse(final Setting response) {
                                updateSettings(response);
                                dismissProgress();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                updateSettings(setting);
                                dismissProgress();
                                showErrorOnViewTop(socialFacebook, error, Toast.LENGTH_SHORT);
                                Log.d(TAG, "Show error for post facebook signup " + error.getMessage());

                                Session session = Session.getActiveSession();
                                if (refresh && !session.isClosed()) {
                                    session.refreshPermissions();
                                }
                            }
                        });
        settingsRequest.setTokenParams(token);
        doRequest(settingsRequest, networkErrorListener);
    }

    /***
     * Shows the Set Password Dialog fragment
     */
    public void showSetPasswordDialog(String service) {
        // Create the fragment and show it as a dialog
        SetPasswordAlertDialog setPasswordDialog = SetPasswordAlertDialog.newInstance(service);
        // Setting the listener routes the dialog's confirmation back to onSetPassword.
        setPasswordDialog.setListener(this);

        // Show set password dialog with tag
        showDialogFragment(setPasswordDialog, "setPasswordDialog", true);
    }

    @Override
    public void onSetPassword() {
        // Simulates a tap on the password row, which opens PasswordSettingsFragment through
        // passwordClicked. This only has an effect once setChangeListeners has attached that
        // listener.
        accountPassword.performClick();
    }

    /**
     * Maps each of the six service strings to its own disconnect event. Null or any other string
     * logs nothing.
     */
    private void trackDisconnectEvent(String service) {
        if (service != null) {
            if ("facebook".equals(service)) {
                GAnalyticsUtility.trackEvent(getActivity(), R.array.E040402);
            } else if ("twitter".equals(service)) {
                GAnalyticsUtility.trackEvent(getActivity(), R.array.E040404);
            } else if ("instagram".equals(service)) {
                GAnalyticsUtility.trackEvent(getActivity(), R.array.E040406);
            } else if ("runkeeper".equals(service)) {
                GAnalyticsUtility.trackEvent(getActivity(), R.array.E040408);
            } else if ("strava".equals(service)) {
                GAnalyticsUtility.trackEvent(getActivity(), R.array.E040410);
            } else if ("yahoojp".equals(service)) {
                GAnalyticsUtility.trackEvent(getActivity(), R.array.E040414);
            }
        }
    }
}
