/*
 * Shows the list of users a given user follows, filled by a followees request sent when the view
 * is created and again on each pull-to-refresh. onCreate picks the user from the user_id argument
 * or falls back to the current user, and builds one adapter over followeeList that stays with the
 * fragment. Row buttons call into unFollowListener, which sends follow, cancel or unfollow
 * requests and, on a reply, redraws the rows and asks the hosting activity to update its tabs.
 * Unfollowing first asks for confirmation in a dialog, and only on one's own list does it remove
 * the row and lower the stored followee count.
 */
package de.melsanix.android.fragment.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.melsanix.android.R;
import de.melsanix.android.activity.BaseTabActivity;
import de.melsanix.android.activity.MeActivity;
import de.melsanix.android.data.database.model.User;
import de.melsanix.android.fragment.BaseFragment;
import de.melsanix.android.fragment.dialog.UnfollowAlertDialog;
import de.melsanix.android.request.me.CancelRequest;
import de.melsanix.android.request.me.FollowRequest;
import de.melsanix.android.request.me.FolloweesRequest;
import de.melsanix.android.request.me.UnFollowRequest;
import de.melsanix.android.util.GAnalyticsUtility;
import de.melsanix.android.view.FollowButton;
import de.melsanix.android.view.adapter.FolloweeAdapter;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Acts as the list's item click listener and as the pull-to-refresh listener, both registered in
 * onViewCreated.
 */
public class FollowingListFragment extends BaseFragment implements AdapterView.OnItemClickListener, OnRefreshListener  {

    public static final String TAG = FollowingListFragment.class.getSimpleName();

    /* Views */
    @InjectView(R.id.me_follow_list_layout)
    PullToRefreshLayout followListLayout;

    @InjectView(R.id.me_follow_list)
    private ListView followeeListView;

    /**
     * Made visible only when the last refresh returned null or no users; its wording depends on
     * whose list is shown (see setupEmptyText).
     */
    @InjectView(R.id.me_follow_empty_textview)
    protected TextView emptyTextView;

    /* Data */
    private User user;
    /**
     * This list backs the positions used in onItemClick. It is the adapter's own list, so each
     * refresh and removal keeps it in step with the rows.
     */
    private List<User> followeeList;
    /**
     * Built once in onCreate with followeeList and unFollowListener; every request callback in
     * this class redraws through it.
     */
    private FolloweeAdapter followeeAdapter;

    /* Listener for unFollowed User */
    public FollowButton.OnFollowClickListener unFollowListener = new FollowButton.OnFollowClickListener() {

        // Follow, send request and resend request all go through the same follow call and differ
        // only in the analytics event they log.
        @Override
        public void onFollowButtonClick(int followeeId) {
            follow(followeeId);
            GAnalyticsUtility.trackEvent(getActivity(), R.array.E170301);
        }

        @Override
        public void onSendRequestButtonClick(int followeeId) {
            follow(followeeId);
            GAnalyticsUtility.trackEvent(getActivity(), R.array.E170302);

        }

        @Override
        public void onResendRequestButtonClick(int followeeId) {
            follow(followeeId);
            GAnalyticsUtility.trackEvent(getActivity(), R.array.E170303);
        }

        // Unlike the other buttons this one receives the id of a sent request, not of a user,
        // turned into its decimal string for CancelRequest.
        @Override
        public void onCancelRequestButtonClick(int sentRequestId) {
            cancel(String.valueOf(sentRequestId));
            GAnalyticsUtility.trackEvent(getActivity(), R.array.E170304);

        }

        @Override
        public void onUnfollowButtonClick(final int userId, String name) {
            // Nothing is sent until the user confirms in the dialog; onCancel does nothing, so
            // dismissing it leaves the row as it is.
            final UnfollowAlertDialog dialog = UnfollowAlertDialog.newInstance(name);
            dialog.setListener(new UnfollowAlertDialog.UnfollowAlertDialogListener() {
                @Override
                public void onUnfollow() {
                    // The User from the reply, not a row looked up by userId, is what gets removed
                    // from the adapter further down.
                    final UnFollowRequest unFollowRequest = new UnFollowRequest(
                                    getActivity(),
                                    String.valueOf(userId),
                            new Response.Listener<User>() {
                                @Override
                                public void onResponse(User user) {
                                    Log.d(TAG, "Following list before: " + String.valueOf(followeeList));
                                    // A null reply changes nothing, not even the tabs, but the
                                    // analytics event is still logged.
                                    if(user != null) {
                                        // Rows are removed only on one's own list; on someone
                                        // else's list the unfollowed user stays listed and the row
                                        // is only redrawn.
                                        if(FollowingListFragment.this.user.isMyself()) {
                                            followeeAdapter.remove(user);
                                        }
                                        followeeAdapter.notifyDataSetChanged();

                                        if(FollowingListFragment.this.user.isMyself()) {
                                            // The count is lowered and saved locally so the tabs
                                            // show it without a refetch; for example 12 becomes
                                            // 11.
                                            FollowingListFragment.this.user.followeesCount--;
                                            FollowingListFragment.this.user.save();
                                        }

                                        if(listener != null) {
                                            listener.updateTabs();
                                        }
                                    }
                                    Log.d(TAG, "Following list after: " + String.valueOf(followeeList));
                                    GAnalyticsUtility.trackEvent(getActivity(), R.array.E180201);
                                }},
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                }
                            });

                    doRequest(unFollowRequest, false, false, networkErrorListener);
                }

                @Override
                public void onCancel() {

                }
            });

            showDialogFragment(dialog, "unfollowDialog", true);
        }
    };

    /**
     * Stores the id under user_id; an id of 0 or below makes onCreate fall back to the current
     * user.
     */
    public static FollowingListFragment newInstance(final int userId) {
        final FollowingListFragment fragment = new FollowingListFragment();
        final Bundle args = new Bundle();
        args.putInt("user_id", userId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The hosting activity, cast in onAttach; told to update its tabs after follow changes and
     * after each refresh that returns a list.
     */
    private BaseTabActivity.UpdateTabsListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails at attach time with a message naming the activity, so a host without the
        // interface is found before any request callback needs it.
        try {
            listener = (BaseTabActivity.UpdateTabsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + BaseTabActivity.UpdateTabsListener.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if(args != null) {
            Log.d(TAG, "USERID " + String.valueOf(args.getInt("user_id")));
        }
        // Example: user_id 42 loads or creates user 42, while a missing argument or user_id 0
        // shows the current user's list.
        if(args != null && args.containsKey("user_id") && args.getInt("user_id") > 0) {
            final int userId = args.getInt("user_id");
            user = User.getOrCreateUser(userId);
        }
        else {
            user = User.getMe();
        }

        // The list and adapter are made here rather than in onViewCreated, so they stay with the
        // fragment when its view is recreated.
        followeeList = new ArrayList<>();
        followeeAdapter = new FolloweeAdapter(activity, getChildFragmentManager(), followeeList, unFollowListener);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_me_follow_list, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The empty text is set before the first refresh so it is ready if that refresh finds no
        // users.
        setupEmptyText();
        followeeListView.setAdapter(followeeAdapter);
        followeeListView.setOnItemClickListener(this);
        final Options.Builder optionsBuilder = Options.create();
        optionsBuilder.refreshOnUp(true);
        // Registers this fragment as the refresh listener for every child of the layout;
        // refreshOnUp starts the refresh when the finger lifts.
        ActionBarPullToRefresh.from(activity)
                .allChildrenArePullable()
                .listener(this)
                .options(optionsBuilder.build())
                .setup(followListLayout);
        // The spinner is turned on by hand because this first load is not started by a pull; both
        // callbacks of the followees request turn it off.
        followListLayout.setRefreshing(true);
        refreshFolloweesList();
    }

    /**
     * Another user's list gets a message formatted with that user's name; one's own list, or no
     * user at all, gets the default text.
     */
    public void setupEmptyText(){
        if(user != null) {
            if(!user.isMyself()) {
                final String emptyText = String.format(getString(R.string.default_following_other), user.name);
                emptyTextView.setText(emptyText);
            }
            else {
                emptyTextView.setText(R.string.default_following);
            }
        }
        else {
            emptyTextView.setText(R.string.default_following);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position indexes followeeList directly, so the list must match the rows shown for
        // the right profile to open.
        final Intent intent = new Intent(activity, MeActivity.class);
        intent.putExtra("user_id", followeeList.get(position).userId);
        activity.startActivity(intent);
    }

    public void refreshFolloweesList() {
        final FolloweesRequest followeesRequest = getFolloweesRequest();
        followeesRequest.setTag("refreshFolloweesList");
        doRequest(followeesRequest, true, false, networkErrorListener);
    }

    /**
     * Sends -1 when the user is missing or is the current user, otherwise that user's id; for
     * example viewing user 42 sends 42 and viewing yourself sends -1.
     */
    public FolloweesRequest getFolloweesRequest() {
        int userId = -1;
        if(user != null && !user.isMyself()) {
            userId = user.userId;
        }

        return new FolloweesRequest(
                activity,
                userId,
                new Response.Listener<List<User>>() {
                    @Override
                    public void onResponse(List<User> userList) {
                        Log.d(TAG, "Follower list before: " + String.valueOf(followeeList));
                        // Rows are cleared before the null check, so a null reply empties the list
                        // and shows the empty text.
                        followeeAdapter.clear();
                        if(userList != null) {
                            followeeAdapter.addAll(userList);
                            // The stored count follows the fetched list, for example 7 users set
                            // followeesCount to 7, and is saved before the tabs are told to
                            // update.
                            FollowingListFragment.this.user.followeesCount = userList.size();
                            FollowingListFragment.this.user.save();
                            //update follow and follower tabs
                            if(listener != null) {
                                listener.updateTabs();
                            }
                        }
                        if(userList == null || userList.isEmpty()) {
                            emptyTextView.setVisibility(View.VISIBLE);
                        }
                        else {
                            emptyTextView.setVisibility(View.GONE);
                        }
                        Log.d(TAG, "Activity list after: " + String.valueOf(followeeList));
                        followListLayout.setRefreshComplete();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed refresh keeps the rows already shown and only stops the
                        // spinner.
                        followListLayout.setRefreshComplete();
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On any reply only the rows are redrawn and the tabs updated; unlike unfollow, no row is
     * added or removed and the stored count is left alone.
     */
    public void follow(int userId) {
        final FollowRequest followRequest = new FollowRequest(
                        getActivity(),
                        String.valueOf(userId),
                        new Response.Listener<User>() {
                            @Override
                            public void onResponse(User user) {
                                Log.d(TAG, "Following list before: " + String.valueOf(followeeList));
                                followeeAdapter.notifyDataSetChanged();
                                if (FollowingListFragment.this.user.isMyself()) {
                                }
                                if(listener != null) {
                                    listener.updateTabs();
                                }
                                Log.d(TAG, "Following list after: " + String.valueOf(followeeList));
                            }
                        },
                        null);
        doRequest(followRequest, false, false, networkErrorListener);
    }

    /**
     * Withdraws a sent follow request by its id; on a reply only the rows are redrawn, and the
     * tabs are not updated.
     */
    private void cancel(String sentRequestId) {
        final CancelRequest cancelRequest = new CancelRequest(
                getActivity(),
                sentRequestId,
                new Response.Listener<User>() {
                    @Override
                    public void onResponse(User user) {
                        Log.d(TAG, "Following list before: " + String.valueOf(followeeList));
                        followeeAdapter.notifyDataSetChanged();
                        Log.d(TAG, "Following list after: " + String.valueOf(followeeList));
                    }
                },
                null);

        // Uses the two-argument doRequest, unlike follow and unfollow, which pass two extra false
        // flags.
        doRequest(cancelRequest, networkErrorListener);
    }

    @Override
    public void onRefreshStarted(View view) {
        // Reuses the same request as the first load, whose callbacks end the spinner on success or
        // failure.
        refreshFolloweesList();
        GAnalyticsUtility.trackEvent(getActivity(), R.array.E180101);
    }

    @Override
    public int getErrorViewId() {
        // Gives the base class the followee list view's id as its error view.
        return R.id.me_follow_list;
    }
}
