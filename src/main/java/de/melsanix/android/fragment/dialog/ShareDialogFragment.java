/*
 * Lets the user choose where a report is shared: friends, world, and the social services Facebook
 * and Twitter. onCreate loads the report by its id from the arguments and makes sure a Facebook
 * Session is active, restoring it from saved state when possible. onViewCreated fills the switches
 * from the report and wires their listeners, and the listeners keep the switches consistent: world
 * implies friends, and the social switches are usable only while world is on. Turning a social
 * switch on first resets it to off and starts a connect flow. For Facebook, SessionStatusCallback
 * and authFacebookToken later send the token to the server and check the switch once publish
 * permission is present. The share button sends a ShareRequest built from the four switch states.
 */
package de.melsanix.android.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.Session;
import com.facebook.SessionState;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.data.database.model.Setting;
import de.melsanix.android.data.database.model.SocialSetting;
import de.melsanix.android.request.ShareRequest;
import de.melsanix.android.request.auth.TwitterAssociateRequest;
import de.melsanix.android.request.setting.SocialSettingsRequest;
import de.melsanix.android.util.GAnalyticsUtility;
import de.melsanix.android.util.StringUtility;

import java.util.Arrays;

import roboguice.inject.InjectView;

public class ShareDialogFragment extends LemonadeDialogFragment
{
    public static final String TAG = ShareDialogFragment.class.getSimpleName();

    @InjectView (R.id.share_facebook_switch)
    Switch shareFacebookSwitch;
    @InjectView (R.id.share_twitter_switch)
    Switch shareTwitterSwitch;
    @InjectView (R.id.share_lemonade_friends_switch)
    Switch shareFriendsSwitch;
    @InjectView (R.id.share_lemonade_world_switch)
    Switch shareWorldSwitch;

    /**
     * Filled from the "report_id" argument in onCreate and used again when the ShareRequest is
     * built.
     */
    private int reportId = -1;

    private Report report;
    private SocialSetting facebookSetting;
    private SocialSetting twitterSetting;

    /**
     * Single callback instance, so the same object can be registered in onStart and removed in
     * onStop.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();

    public static ShareDialogFragment newInstance(int reportId)
    {
        final ShareDialogFragment shareDialogFragment = new ShareDialogFragment();

        final Bundle args = new Bundle();
        args.putInt("report_id", reportId);
        shareDialogFragment.setArguments(args);

        return shareDialogFragment;
    }

    @Override
    protected Dialog onCreateDialog(Bundle savedInstanceState,
                                    AlertDialog.Builder builder)
    {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Bundle.getInt returns 0 when the key is absent.
        reportId = getArguments().getInt("report_id");
        report = Report.getReportById(reportId);

        // dismiss() does not stop the rest of onCreate, so the Session setup still runs.
        // onViewCreated checks report again for that reason.
        if (report == null)
        {
            dismiss();
        }

        Session session = Session.getActiveSession();

        // Only creates a Session when none is active. A session saved by onSaveInstanceState is
        // preferred, and a fresh unopened one is the fallback.
        if (session == null)
        {
            if (savedInstanceState != null)
            {
                session = Session.restoreSession(activity,
                    null,
                    statusCallback,
                    savedInstanceState);
            }
            if (session == null)
            {
                session = new Session(activity);
            }
            // Making it active here lets onStart, onStop and the switch listeners call
            // Session.getActiveSession() without a null check.
            Session.setActiveSession(session);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        final ViewGroup rootView = getRootView(R.layout.dialog_share);

        // The share action sits on the neutral button and is handled by shareOnClickListener.
        setNeutralButton(R.string.share_button, shareOnClickListener, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (report == null)
        {
            return;
        }

        // Initial states are set before the listeners are attached, so restoring them triggers
        // none of the cross-switch logic.
        shareFriendsSwitch.setChecked(report.isSharedFriends());
        shareWorldSwitch.setChecked(report.isSharedWorld());

        shareFacebookSwitch.setOnCheckedChangeListener(facebookChecked);
        shareTwitterSwitch.setOnCheckedChangeListener(twitterChecked);
        shareFriendsSwitch.setOnCheckedChangeListener(friendsChecked);
        shareWorldSwitch.setOnCheckedChangeListener(worldChecked);

        // Looked up once per view creation. facebookChecked and twitterChecked read isConnected()
        // from these to choose between connecting and just toggling.
        facebookSetting = SocialSetting.getSocialSettingByService("facebook");
        twitterSetting = SocialSetting.getSocialSettingByService("twitter");

        // Applies the world rule to the social switches right away: for a report not shared with
        // the world, they start disabled and unchecked.
        updateSocialSwitches(shareWorldSwitch.isChecked());
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registered only while the fragment is started, so session state changes reach the
        // switches only when the view is live.
        Session.getActiveSession().addCallback(statusCallback);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Session.getActiveSession().removeCallback(statusCallback);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        // Stored under the SDK's own keys, which Session.restoreSession in onCreate reads back
        // after re-creation.
        Session.saveSession(session, outState);
    }

    /**
     * Routes Facebook session state changes. Only the two opened states lead to a server call, and
     * the others are only logged.
     */
    private class SessionStatusCallback implements Session.StatusCallback
    {
        @Override
        public void call(Session session, SessionState state, Exception exception)
        {
            if (state.equals(SessionState.OPENED))
            {
                Log.i(TAG, "Session opened...");
                // A freshly opened session came from a user action in facebookChecked, so
                // changeSwitch is true. A failed server call may then trigger a permission
                // refresh.
                authFacebookToken(session.getAccessToken(), true);
            }
            else if (state.equals(SessionState.OPENED_TOKEN_UPDATED))
            {
                Log.i(TAG, "Session opened token updated...");
                // A token update only re-sends the new token, so a failure does not refresh
                // permissions.
                authFacebookToken(session.getAccessToken(), false);
            }
            else if (state.equals(SessionState.OPENING))
            {
                Log.i(TAG, "Session opening...");
            }
            else if (state.equals(SessionState.CLOSED))
            {
                Log.i(TAG, "Session closed...");
            }
            else if (state.equals(SessionState.CLOSED_LOGIN_FAILED))
            {
                Log.i(TAG, "Session closed login failed...");
            }
        }
    }

    /**
     * Sends the Facebook access token to the server as a POST SocialSettingsRequest for
     * "facebook". The switch is turned on only when the server accepts the token and the session
     * holds the publish permission. With just read permission, the account gets connected but the
     * switch stays off.
     */
    private void authFacebookToken(String token, boolean changeSwitch)
    {
        // The progress indicator is closed in both the success and the error listener.
        showProgress(R.string.dialog_progress_connect, true);

        final SocialSettingsRequest settingsRequest = new SocialSettingsRequest(activity,
            "facebook",
            Request.Method.POST,
            new Response.Listener<Setting>()
        {
            @Override
            public void onResponse(final Setting response)
            {
                final String publish_actions = getResources().getString(R.string.facebook_publish_actions_permission);
                final Session session = Session.getActiveSession();
                if (session.isPermissionGranted(publish_actions))
                {
                    // Listener detached while checking, so facebookChecked does not run its
                    // connect flow for a change made by code.
                    shareFacebookSwitch.setOnCheckedChangeListener(null);
                    shareFacebookSwitch.setChecked(true);
                    shareFacebookSwitch.setOnCheckedChangeListener(facebookChecked);
                }

                // do not update twitter switch because there is no connect
                // twitter action here

                dismissProgress();
                Log.d(TAG, "Settings updated: " + response.toString());
            }
        },
            new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                dismissProgress();
                showErrorOnViewTop(shareFacebookSwitch, error, Toast.LENGTH_SHORT);
                Log.d(TAG, "Show error for auth failed: " + error.getMessage());

                final Session session = Session.getActiveSession();

                // Only for a user-started login: unless the session is closed, it asks the SDK to
                // reload the granted permissions after the server rejected the token.
                if (changeSwitch)
                {
                    if (!session.isClosed())
                    {
                        session.refreshPermissions();
                    }
                }
            }
        });
        // The token goes into the request parameters before the request is queued.
        settingsRequest.setTokenParams(token);

        doRequest(settingsRequest, false, false, networkErrorListener);
    }

    /**
     * Reacts only to turning the switch on. Turning it off needs no server call. The switch is
     * first forced back to off, and it becomes checked later by authFacebookToken, or right away
     * below when publish permission is already held.
     */
    public CompoundButton.OnCheckedChangeListener facebookChecked = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (isChecked)
            {
                // display system default state first
                buttonView.setOnCheckedChangeListener(null);
                buttonView.setChecked(false);
                buttonView.setOnCheckedChangeListener(this);

                final Session session = Session.getActiveSession();
                final String publish_actions = getResources().getString(R.string.facebook_publish_actions_permission);
                final String fbConnectPermissions[] = getResources().getStringArray(R.array.facebook_connect_permissions);
                final String fbPublishPermissions[] = getResources().getStringArray(R.array.facebook_publish_permissions);

                // Not yet connected on the server side: log in with the read permissions first.
                // The resulting OPENED callback sends the token to the server.
                if (!facebookSetting.isConnected())
                {
                    // A session that is neither opened nor closed has never been opened, so it can
                    // be opened in place. Otherwise openActiveSession is used with login UI
                    // allowed.
                    if ((!session.isOpened() && !session.isClosed()))
                    {
                        session.openForRead(new Session.OpenRequest(activity)
                                                .setCallback(statusCallback)
                                                .setPermissions(fbConnectPermissions));
                    }
                    else
                    {
                        Session.openActiveSession(activity,
                            true,
                            Arrays.asList(fbConnectPermissions),
                            statusCallback);
                    }
                }
                else
                {
                    // Connected, but publishing needs the extra permission. How to ask depends on
                    // the session state: open an unopened session for publish, request new
                    // permissions on an open session, or replace a closed session with a new one.
                    if (!session.isPermissionGranted(publish_actions))
                    {
                        if (!session.isOpened() && !session.isClosed())
                        {
                            session.openForPublish(new Session.OpenRequest(activity)
                                                       .setCallback(statusCallback)
                                                       .setPermissions(fbPublishPermissions));
                        }
                        else if (session.isOpened()
                            && !session.isPermissionGranted(publish_actions))
                        {
                            session.requestNewPublishPermissions(new Session.NewPermissionsRequest(activity,
                                fbPublishPermissions));
                        }
                        else
                        {
                            // A closed Session cannot be reopened, so a new one is opened for
                            // publish and made the active session. Later getActiveSession calls
                            // then see it.
                            final Session newSession = new Session(activity);
                            newSession.openForPublish(new Session.OpenRequest(activity)
                                                          .setCallback(statusCallback)
                                                          .setPermissions(fbPublishPermissions));
                            Session.setActiveSession(newSession);
                        }
                    }
                    else
                    {
                        // show user's intend if session state is good, display
                        // server error if request fails
                        buttonView.setOnCheckedChangeListener(null);
                        buttonView.setChecked(true);
                        buttonView.setOnCheckedChangeListener(this);
                    }
                }
            }
        }
    };

    /**
     * Only the not-connected case needs work. When Twitter is already connected, the user's check
     * simply stays.
     */
    public CompoundButton.OnCheckedChangeListener twitterChecked = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (isChecked)
            {
                // The switch is forced back to off, and the association request is started with
                // the activity's return intent string. Nothing in this listener checks the switch
                // afterwards.
                if (!twitterSetting.isConnected())
                {
                    // display system default state first
                    buttonView.setOnCheckedChangeListener(null);
                    buttonView.setChecked(false);
                    buttonView.setOnCheckedChangeListener(this);

                    final TwitterAssociateRequest settingsRequest = new TwitterAssociateRequest(activity,
                        activity.getReturnIntentString(),
                        new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            Log.d(TAG,
                                "Show error for twitter failed: "
                                    + error.getMessage());
                        }
                    });
                    // The only error handling here is logging. networkErrorListener is passed
                    // separately for network failures.
                    doRequest(settingsRequest, true, false, networkErrorListener);
                }
            }
        }
    };

    /**
     * Keeps the rule that world sharing requires friends sharing: unchecking friends while world
     * is on also turns world off.
     */
    public CompoundButton.OnCheckedChangeListener friendsChecked = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // World is unchecked with its listener detached, so worldChecked does not run. That is
            // why updateSocialSwitches is called here by hand.
            if (!isChecked && shareWorldSwitch.isChecked())
            {
                shareWorldSwitch.setOnCheckedChangeListener(null);
                shareWorldSwitch.setChecked(false);
                shareWorldSwitch.setOnCheckedChangeListener(worldChecked);
                // update checkboxes for social media
                updateSocialSwitches(false);
            }
        }
    };

    /**
     * Turning world on also forces friends on, quietly, so friendsChecked does not react. Every
     * change, on or off, updates the social switches.
     */
    public CompoundButton.OnCheckedChangeListener worldChecked = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (isChecked)
            {
                if (!shareFriendsSwitch.isChecked())
                {
                    shareFriendsSwitch.setOnCheckedChangeListener(null);
                    shareFriendsSwitch.setChecked(true);
                    shareFriendsSwitch.setOnCheckedChangeListener(friendsChecked);
                }
            }
            updateSocialSwitches(isChecked);
        }
    };

    /**
     * Enables the Facebook and Twitter switches only while world sharing is on. When it is off,
     * both are also unchecked without firing their listeners, so no connect flow starts. Example:
     * world off disables both switches and clears them; world on only enables them and leaves
     * their checked state as it was.
     */
    public void updateSocialSwitches(boolean shared_world)
    {
        shareFacebookSwitch.setEnabled(shared_world);
        shareTwitterSwitch.setEnabled(shared_world);

        if (!shared_world)
        {
            shareFacebookSwitch.setOnCheckedChangeListener(null);
            shareFacebookSwitch.setChecked(false);
            shareFacebookSwitch.setOnCheckedChangeListener(facebookChecked);

            shareTwitterSwitch.setOnCheckedChangeListener(null);
            shareTwitterSwitch.setChecked(false);
            shareTwitterSwitch.setOnCheckedChangeListener(twitterChecked);
        }
    }

    /**
     * Reads all four switches at click time. friends and world become the privacy string, and
     * facebook and twitter become the to-share string, both formatted by StringUtility.
     */
    public View.OnClickListener shareOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            final ShareRequest request = getShareRequest();

            final String privacyStr = StringUtility.createPrivacyString(shareFriendsSwitch.isChecked(),
                shareWorldSwitch.isChecked());
            request.setPrivacy(privacyStr);

            final String toShareStr = StringUtility.createToShareString(shareFacebookSwitch.isChecked(),
                shareTwitterSwitch.isChecked());
            request.setToShare(toShareStr);

            doRequest(request, true, false, networkErrorListener);
        }
    };

    /**
     * Builds the share call for reportId. On success it tracks one analytics event per checked
     * switch and closes the dialog. On failure it only logs and closes the dialog too, so the user
     * gets no in-dialog error.
     */
    public ShareRequest getShareRequest()
    {
        final ShareRequest request = new ShareRequest(activity,
            reportId,
            new Response.Listener()
        {
            @Override
            public void onResponse(Object response)
            {
                Log.d(TAG, "Shared");
                // The switches are read again at response time, so the events reflect their state
                // when the server answered.
                if (shareFriendsSwitch.isChecked())
                {
                    GAnalyticsUtility.trackEvent(ShareDialogFragment.this.getActivity(), R.array.E210701);
                }
                if (shareWorldSwitch.isChecked())
                {
                    GAnalyticsUtility.trackEvent(ShareDialogFragment.this.getActivity(), R.array.E210702);
                }
                if (shareFacebookSwitch.isChecked())
                {
                    GAnalyticsUtility.trackEvent(ShareDialogFragment.this.getActivity(), R.array.E210703);
                }
                if (shareTwitterSwitch.isChecked())
                {
                    GAnalyticsUtility.trackEvent(ShareDialogFragment.this.getActivity(), R.array.E210704);
                }
                dismiss();
            }
        },
            new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.d(TAG, "Could not share");
                dismiss();
            }
        });

        return request;
    }
}
