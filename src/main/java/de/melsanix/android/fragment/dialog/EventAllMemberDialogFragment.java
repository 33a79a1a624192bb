/*
 * Shows a dialog that lists an event's members, each row with a follow button whose clicks become
 * follow or cancel requests. newInstance stores the member list in the arguments. onCreateDialog
 * reads that list back and hands it, together with followListener, to an EventAllMemberAdapter
 * kept in a field. Follow, send-request and resend-request clicks go through follow, and cancel
 * clicks go through cancelRequest. Both send a request through doRequest and, on success, make the
 * shared adapter redraw its rows, while failures are only logged.
 */
package de.melsanix.android.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.User;
import de.melsanix.android.request.me.CancelRequest;
import de.melsanix.android.request.me.FollowRequest;
import de.melsanix.android.util.GAnalyticsUtility;
import de.melsanix.android.view.FollowButton;
import de.melsanix.android.view.adapter.event.EventAllMemberAdapter;

import java.util.ArrayList;
import java.util.List;

public class EventAllMemberDialogFragment extends LemonadeDialogFragment {

    public static final String TAG = EventAllMemberDialogFragment.class.getSimpleName();

    private EventAllMemberAdapter eventAllMemberAdapter;

    public static EventAllMemberDialogFragment newInstance(List<User> eventMembers) {
        EventAllMemberDialogFragment fragment = new EventAllMemberDialogFragment();
        Bundle bundle = new Bundle();
        // The cast requires the caller to pass an ArrayList; any other List implementation throws
        // ClassCastException here.
        bundle.putSerializable("event_members", (ArrayList<User>)eventMembers);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(Bundle savedInstanceState, AlertDialog.Builder builder) {
        View contentView = getRootView(R.layout.dialog_event_all_member);
        builder.setView(contentView);

        // Reads back the list that newInstance stored under the same key; a fragment made without
        // newInstance has no arguments and fails here.
        List<User> eventMembers = (ArrayList<User>)getArguments().getSerializable("event_members");

        ListView list = (ListView)contentView.findViewById(R.id.dialog_event_all_member_list);
        // The adapter receives followListener, so every follow button in the list reports back to
        // this fragment. The field is kept so the request callbacks can refresh the list.
        eventAllMemberAdapter = new EventAllMemberAdapter(activity, getChildFragmentManager(), eventMembers, followListener);
        list.setAdapter(eventAllMemberAdapter);

        setNeutralButton(R.string.dialog_close, null, true);

        return builder.create();
    }

    /**
     * Three of the five callbacks lead to the same follow call and differ only in the analytics
     * event they track; the unfollow callback does nothing here.
     */
    public FollowButton.OnFollowClickListener followListener = new FollowButton.OnFollowClickListener() {
        @Override
        public void onFollowButtonClick(int userId) {
            follow(String.valueOf(userId));
            GAnalyticsUtility.trackEvent(getActivity(), R.array.E120201);
        }

        @Override
        public void onUnfollowButtonClick(int userId, String userName) {
            // UNUSED
        }

        @Override
        public void onSendRequestButtonClick(int userId) {
            follow(String.valueOf(userId));
            GAnalyticsUtility.trackEvent(getActivity(), R.array.E120202);
        }

        @Override
        public void onResendRequestButtonClick(int userId) {
            follow(String.valueOf(userId));
            GAnalyticsUtility.trackEvent(getActivity(), R.array.E120203);
        }

        @Override
        public void onCancelRequestButtonClick(int sentRequestId) {
            // The value passed on is the sent request's id rather than a user id, even though
            // cancelRequest calls its parameter userId.
            cancelRequest(String.valueOf(sentRequestId));
            GAnalyticsUtility.trackEvent(getActivity(), R.array.E120204);
        }
    };

    private void follow(String userId) {
        Log.d(TAG, "follow: UserId = " + userId);

        FollowRequest request = new FollowRequest(
                getActivity(),
                userId,
                new Response.Listener<User>() {
                    @Override
                    public void onResponse(User response) {
                        // The returned User is not used; the call only makes the list redraw its
                        // rows from the adapter's current items.
                        eventAllMemberAdapter.notifyDataSetChanged();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failures are only logged, so no row changes and the user sees no message
                        // from this method.
                        Log.e(TAG, "VolleyError: " + error);
                    }
                }
        );
        doRequest(request);
    }

    /**
     * Works like follow but sends a CancelRequest, and its argument comes from
     * onCancelRequestButtonClick as a sent request id.
     */
    private void cancelRequest(String userId) {
        CancelRequest request = new CancelRequest(
                getActivity(),
                userId,
                new Response.Listener<User>() {
                    @Override
                    public void onResponse(User response) {
                        eventAllMemberAdapter.notifyDataSetChanged();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "VolleyError: " + error);
                    }
                }
        );
        doRequest(request);
    }
}
