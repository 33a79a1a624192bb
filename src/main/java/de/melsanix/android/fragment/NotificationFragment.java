/*
 * Shows the locally stored notifications in a pull-to-refresh list and keeps them in step with the
 * server. onCreate loads the stored notifications into the adapter and sends a read request for
 * the first entry. onViewCreated wires up the pull gesture, item clicks and the scroll listener,
 * then starts a refresh. Every list response goes through the listener built by
 * getNotificationListRequest, which replaces notificationList and the adapter contents; this
 * covers the first load, a pull and reaching the bottom. onPause marks everything read locally and
 * redraws the list.
 */
package de.melsanix.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.Notification;
import de.melsanix.android.request.notification.NotificationListRequest;
import de.melsanix.android.request.notification.NotificationReadRequest;
import de.melsanix.android.util.GAnalyticsUtility;
import de.melsanix.android.view.adapter.NotificationAdapter;

import java.util.List;

import org.json.JSONObject;

import roboguice.inject.InjectView;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class NotificationFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, OnRefreshListener {

    private static final String TAG = NotificationFragment.class
            .getSimpleName();

    @InjectView(R.id.notification_empty_textview)
    TextView emptyTextView;

    @InjectView(R.id.notification_layout)
    PullToRefreshLayout notificationLayout;

    @InjectView(R.id.notification_list)
    ListView notificationListView;

    private NotificationAdapter notificationAdapter;

    /**
     * Starts as the stored notifications and is swapped for each non-null server response.
     * markNotificationsRead reads its first entry and loadNextNotificationsSet reads its last, so
     * both depend on its current order.
     */
    List<Notification> notificationList;

    /**
     * Latch that keeps onScroll from firing more than one request while the list stays scrolled to
     * the bottom. It reopens once the last row leaves the screen.
     */
    private boolean loadingNextBatch = false;

    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

            // The bottom is reached when the first visible index plus the visible count equals the
            // total. With 20 rows and rows 12 to 19 shown, 12 + 8 = 20. An empty list also gives 0
            // + 0 = 0, but loadNextNotificationsSet returns early on an empty list.
            if ( (firstVisibleItem + visibleItemCount) == totalItemCount
                    && !loadingNextBatch) {
                Log.d(TAG, "At the bottom grab next batch");
                loadNextNotificationsSet();
                // Set after the call so that later onScroll callbacks at the same position do not
                // repeat the request.
                loadingNextBatch = true;
            } else if ((firstVisibleItem + visibleItemCount) != totalItemCount) {
                loadingNextBatch = false;
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notificationList = Notification.getAllNotifications();
        notificationAdapter = new NotificationAdapter(activity,
                getChildFragmentManager(), notificationList);
        // Runs after notificationList is filled because it reads from that list; with no stored
        // notifications nothing is sent.
        markNotificationsRead();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notification,
                container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Options.Builder optionBuilder = Options.create();
        optionBuilder.refreshOnUp(true);
        ActionBarPullToRefresh.from(activity).allChildrenArePullable()
                .listener(this).options(optionBuilder.build())
                .setup(notificationLayout);
        notificationListView.setAdapter(notificationAdapter);
        notificationListView.setOnItemClickListener(this);
        notificationListView.setOnScrollListener(scrollListener);
        // Shows the refresh indicator before the first load; the list request listeners clear it
        // with setRefreshComplete on both success and error.
        notificationLayout.setRefreshing(true);
        refreshNotifications();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Notification notification = notificationAdapter.getItem(position);
        Log.d(TAG, "Clicked notificaiton: " + notification.url);
        Intent intent = new Intent();
        // prepareToNextTransition fills the empty intent and returns whether an activity should
        // start; the analytics event below is tracked either way.
        if(notification.prepareToNextTransition(activity, intent)){
            Log.d(TAG, "Intent extra: " + intent.getIntExtra("report_id", 0));
            startActivity(intent);
        }
        GAnalyticsUtility.trackEvent(getActivity(), R.array.E080101);

    }

    public void markNotificationsRead() {
        if (!notificationList.isEmpty()) {
            NotificationReadRequest notificationRequest = new NotificationReadRequest(
                    activity, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(TAG,
                                    "Notifications marked as read : "
                                            + response);
                        }

                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }

                    });

            // Only the id of the first entry is sent with the read request.
            notificationRequest.setParams(notificationList.get(0).notificationId);
            doRequest(notificationRequest, true, true, networkErrorListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the stored notifications read locally whether or not the read request sent in
        // onCreate succeeded, then redraws the rows.
        Notification.markAllRead();
        notificationAdapter.notifyDataSetChanged();
    }

    public void loadNextNotificationsSet() {
        if (notificationList != null && !notificationList.isEmpty()) {
            notificationLayout.setRefreshing(true);
            NotificationListRequest notificationRequest = getNotificationListRequest();
            // The id of the last entry is passed as the before-id. The shared response listener
            // then clears the adapter and replaces the list with that response.
            notificationRequest
                    .setBeforeId(notificationList
                            .get(notificationList.size() - 1).notificationId);
            doRequest(notificationRequest, true, false, networkErrorListener);
        }
    }

    public void refreshNotifications() {
        NotificationListRequest notificationRequest = getNotificationListRequest();
        doRequest(notificationRequest, true, false, networkErrorListener);
    }

    /**
     * Each call builds a fresh request around the same listener logic, so refresh, pull and
     * next-batch loads all update the view in the same way.
     */
    public NotificationListRequest getNotificationListRequest() {
        return new NotificationListRequest(activity,
                new Response.Listener<List<Notification>>() {
                    @Override
                    public void onResponse(List<Notification> response) {
                        Log.d(TAG, "Notifications list before: "
                                + notificationList);
                        notificationAdapter.clear();
                        // A null response keeps the previous notificationList, while the already
                        // cleared adapter stays empty and the empty text is shown.
                        if (response != null) {
                            notificationList = response;
                            notificationAdapter.addAll(notificationList);
                        }
                        if (response == null || response.isEmpty()) {
                            emptyTextView.setVisibility(View.VISIBLE);
                        } else {
                            emptyTextView.setVisibility(View.GONE);
                        }
                        Log.d(TAG, "Notifications list after: "
                                + notificationList);
                        notificationLayout.setRefreshComplete();
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        notificationLayout.setRefreshComplete();
                    }

                });
    }

    /**
     * Listener for Pull down to refresh.
     */
    @Override
    public void onRefreshStarted(View view) {
        refreshNotifications();
        GAnalyticsUtility.trackEvent(getActivity(), R.array.E080201);
    }

    @Override
    public int getErrorViewId() {
        return R.id.notification_list;
    }
}
