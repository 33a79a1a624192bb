/*
 * Mirrors six notification checkboxes (push and email for follows, comments and likes) against the
 * stored setting and sends all six states to the server on every user change. onViewCreated fills
 * the boxes from Setting.getSetting() before it attaches the change listeners. After that, each
 * user toggle sends a PUT with every current state and logs an analytics event. The
 * pull-to-refresh indicator spins until the response arrives. The updatingSettings flag is shared
 * between updateSettings and the change listener, so that checkbox changes made by code are not
 * sent back to the server.
 */
package de.melsanix.android.fragment.setting;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.NotificationSetting;
import de.melsanix.android.data.database.model.Setting;
import de.melsanix.android.fragment.BaseFragment;
import de.melsanix.android.request.setting.SettingsRequest;
import de.melsanix.android.util.GAnalyticsUtility;

import roboguice.inject.InjectView;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class NotificationSettingsFragment extends BaseFragment {

    private static final String TAG = NotificationSettingsFragment.class.getSimpleName();

    /**
     * Holds the last setting applied to the checkboxes. updateSettings replaces it with each
     * successful response, so a later failure rolls back to the newest server state.
     */
    Setting setting;

    /**
     * True only while updateSettings runs. The finally block resets it even if the loop throws, so
     * later user toggles are never silently swallowed.
     */
    private boolean updatingSettings;

    @InjectView(R.id.settings_notification_follower_push)
    CheckBox notificationFollowerPush;

    @InjectView(R.id.settings_notification_follower_email)
    CheckBox notificationFollowerEmail;

    @InjectView(R.id.settings_notification_comment_push)
    CheckBox notificationCommentPush;

    @InjectView(R.id.settings_notification_comment_email)
    CheckBox notificationCommentEmail;

    @InjectView(R.id.settings_notification_like_push)
    CheckBox notificationLikePush;

    @InjectView(R.id.settings_notification_like_email)
    CheckBox notificationLikeEmail;

    @InjectView(R.id.settings_notification_layout)
    PullToRefreshLayout settingsNotificationLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_notification, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // In this class the layout serves as a busy indicator, driven by setRefreshing in
        // setSettings and by setRefreshComplete in both response listeners.
        ActionBarPullToRefresh.from(activity).setup(settingsNotificationLayout);
        // Fills the boxes before the listeners exist. Even in the reverse order, the
        // updatingSettings guard would keep these changes from sending requests.
        updateSettings(Setting.getSetting());
        setChangeListeners();
    }

    /**
     * Settings are matched by their type string. Unknown types are ignored, and a checkbox whose
     * type is absent keeps its current state. This also runs from both response listeners while
     * change listeners are attached. A setChecked made here is ignored by notificationCheckChanged
     * and sends no request.
     */
    public void updateSettings(Setting setting) {
        this.setting = setting;
        updatingSettings = true;
        try {
        for (NotificationSetting notificationSetting : this.setting.notificationSettings()) {
            if (notificationSetting.type.equals("notify_followed")) {
                notificationFollowerEmail.setChecked(notificationSetting.sendEmail);
                notificationFollowerPush.setChecked(notificationSetting.sendPush);
            } else if (notificationSetting.type.equals("notify_comment_add")) {
                notificationCommentEmail.setChecked(notificationSetting.sendEmail);
                notificationCommentPush.setChecked(notificationSetting.sendPush);
            } else if (notificationSetting.type.equals("notify_like_liked")) {
                notificationLikeEmail.setChecked(notificationSetting.sendEmail);
                notificationLikePush.setChecked(notificationSetting.sendPush);
            }
        }
        } finally {
            updatingSettings = false;
        }
    }

    /**
     * Sends the full set of six states, not just the box that changed. For example, unchecking
     * comment email sends (followerEmail, followerPush, false, commentPush, likeEmail, likePush)
     * in the argument order of setNotificationParams.
     */
    public void setSettings() {
        settingsNotificationLayout.setRefreshing(true);
        SettingsRequest settingsRequest = new SettingsRequest(activity, Request.Method.PUT,
                new Response.Listener<Setting>() {
                    @Override
                    public void onResponse(Setting response) {
                        // Applies the server's copy, which also becomes the rollback point for the
                        // next failed request.
                        updateSettings(response);
                        settingsNotificationLayout.setRefreshComplete();
                        Log.d(TAG, "Settings updated: " + response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Restores the checkboxes from the last setting applied. Any box that differs
                // flips back without sending another request.
                updateSettings(setting);
                settingsNotificationLayout.setRefreshComplete();
                Log.d(TAG, "Show error for settings failed: " + error.getMessage());
            }
        });

        // onCheckedChanged fires after the box has changed, so the toggled box already reports its
        // new state here.
        settingsRequest.setNotificationParams(
                notificationFollowerEmail.isChecked(), notificationFollowerPush.isChecked(),
                notificationCommentEmail.isChecked(), notificationCommentPush.isChecked(),
                notificationLikeEmail.isChecked(), notificationLikePush.isChecked());
        doRequest(settingsRequest, true, networkErrorListener);
    }

    public void setChangeListeners() {
        notificationFollowerPush.setOnCheckedChangeListener(notificationCheckChanged);
        notificationFollowerEmail.setOnCheckedChangeListener(notificationCheckChanged);

        notificationCommentPush.setOnCheckedChangeListener(notificationCheckChanged);
        notificationCommentEmail.setOnCheckedChangeListener(notificationCheckChanged);

        notificationLikePush.setOnCheckedChangeListener(notificationCheckChanged);
        notificationLikeEmail.setOnCheckedChangeListener(notificationCheckChanged);
    }

    private CompoundButton.OnCheckedChangeListener notificationCheckChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Skips changes made by updateSettings, including the rollback after a failed request,
            // so a restore cannot trigger another request.
            if (updatingSettings) {
                return;
            }
            // The request is queued before the analytics event, and each user toggle produces its
            // own request.
            setSettings();
            trackEvent(buttonView, isChecked);
        }
    };

    /**
     * Maps the checkbox id and its new state to one of twelve analytics event arrays, an on and an
     * off event for each of the six boxes. An id that is not listed logs nothing.
     */
    private void trackEvent(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId())
        {
            case R.id.settings_notification_follower_push:
                if(isChecked) {
                    GAnalyticsUtility.trackEvent(
                            getActivity(), R.array.E070101);
                } else {
                    GAnalyticsUtility.trackEvent(
                            getActivity(), R.array.E070102);
                }
                break;
            case R.id.settings_notification_follower_email:
                if(isChecked) {
                    GAnalyticsUtility.trackEvent(
                            getActivity(), R.array.E070103);
                } else {
                    GAnalyticsUtility.trackEvent(
                            getActivity(), R.array.E070104);
                }
                break;
            case R.id.settings_notification_comment_push:
                if(isChecked) {
                    GAnalyticsUtility.trackEvent(
                            getActivity(), R.array.E070201);
                } else {
                    GAnalyticsUtility.trackEvent(
                            getActivity(), R.array.E070202);
                }
                break;
            case R.id.settings_notification_comment_email:
                if(isChecked) {
                    GAnalyticsUtility.trackEvent(
                            getActivity(), R.array.E070203);
                } else {
                    GAnalyticsUtility.trackEvent(
                            getActivity(), R.array.E070204);
                }
                break;
            case R.id.settings_notification_like_push:
                if(isChecked) {
                    GAnalyticsUtility.trackEvent(
                            getActivity(), R.array.E070301);
                } else {
                    GAnalyticsUtility.trackEvent(
                            getActivity(), R.array.E070302);
                }
                break;
            case R.id.settings_notification_like_email:
                if(isChecked) {
                    GAnalyticsUtility.trackEvent(
                            getActivity(), R.array.E070303);
                } else {
                    GAnalyticsUtility.trackEvent(
                            getActivity(), R.array.E070304);
                }
                break;
        }
    }
}
