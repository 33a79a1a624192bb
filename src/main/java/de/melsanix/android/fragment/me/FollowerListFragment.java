/*
 * Shows the followers of one user in a pull-to-refresh list whose rows carry follow buttons: the
 * signed-in user by default, or the user named by the "user_id" argument. onCreate resolves the
 * user and builds the adapter over followerList. onViewCreated wires up the list and pull layout
 * and sends the first load, and each pull reloads the list. Row buttons send follow, cancel or,
 * after a confirmation dialog, unfollow requests; successes redraw the adapter, and most also ask
 * the host activity, held as an UpdateTabsListener from onAttach, to update its tabs. The user's
 * follower count is rewritten from each loaded list.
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
import de.melsanix.android.request.me.FollowersRequest;
import de.melsanix.android.request.me.UnFollowRequest;
import de.melsanix.android.util.GAnalyticsUtility;
import de.melsanix.android.view.FollowButton;
import de.melsanix.android.view.adapter.FollowerAdapter;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class FollowerListFragment extends BaseFragment implements AdapterView.OnItemClickListener, OnRefreshListener {

    public static final String TAG = FollowerListFragment.class.getSimpleName();

    @InjectView(R.id.me_follow_list)
    ListView followerListView;

    /**
     * Backing list passed to the adapter; onItemClick reads rows from it by position, so its order
     * must match the adapter's rows.
     */
    private List<User> followerList;
    private FollowerAdapter<User> followerAdapter;

    /**
     * The host activity, which must implement UpdateTabsListener; set in onAttach.
     */
    private BaseTabActivity.UpdateTabsListener listener;
    /**
     * The user whose followers are listed; resolved in onCreate and used for the empty text, the
     * request id and the count updates.
     */
    private User user;

    @InjectView(R.id.me_follow_empty_textview)
    protected TextView emptyTextView;

    @InjectView(R.id.me_follow_list_layout)
    PullToRefreshLayout followListLayout;

    /**
     * Stores userId under "user_id"; a value of zero or less makes onCreate fall back to the
     * signed-in user.
     */
    public static FollowerListFragment newInstance(int userId) {
        FollowerListFragment followerListFragment = new FollowerListFragment();

        Bundle bundle  = new Bundle();
        bundle.putInt("user_id", userId);
        followerListFragment.setArguments(bundle);
        return followerListFragment;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host without the interface fails at attach time, with the activity named in the
        // message, not later when tabs are updated.
        try {
            listener = (BaseTabActivity.UpdateTabsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement UpdateTabsListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = this.getArguments();
        if (args != null) {
            Log.d(TAG, "USERID " + args.getInt("user_id"));
        }
        // Example: user_id 42 loads or creates user 42; a missing key, or user_id 0 or -5, selects
        // the signed-in user.
        if (args != null && args.containsKey("user_id") && args.getInt("user_id") > 0) {
            int userId = args.getInt("user_id");
            user = User.getOrCreateUser(userId);
        } else {
            user = User.getMe();
        }

        followerList = new ArrayList<User>();
        // followListener is a field initializer, so it already exists when the adapter receives it
        // here.
        followerAdapter = new FollowerAdapter<User>(activity, getChildFragmentManager(), followerList, followListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_me_follow_list, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Needs user, which onCreate sets before the view is created.
        setupEmptyText();

        followerListView.setAdapter(followerAdapter);
        followerListView.setOnItemClickListener(this);

        // Now setup the PullToRefreshLayout
        ActionBarPullToRefresh.SetupWizard setup = ActionBarPullToRefresh.from(activity);

        Options.Builder optionsBuilder = Options.create();
        optionsBuilder.refreshOnUp(true);
        // Every child of the layout can start the pull, and refreshOnUp starts the refresh when
        // the pull is released.
        setup.allChildrenArePullable()
                .listener(this)
                .options(optionsBuilder.build())
                .setup(followListLayout);

        // The indicator stays on until the request sent next calls back with a success or an
        // error.
        followListLayout.setRefreshing(true);


        refreshFollowerList();
    }

    public void setupEmptyText() {
        // EMPTY LAYOUT
        if (user != null && !user.isMyself()) {
            // Another user gets a message formatted with their name; the signed-in user, or a null
            // user, gets the plain default text.
            emptyTextView.setText(String.format(getString(R.string.default_followers_other), user.name));
        } else {
            emptyTextView.setText(R.string.default_followers);
        }
    }

    //////////////////
    // LISTENER
    //////////////////

    // FOLLOW CLICK LISTENER
    public FollowButton.OnFollowClickListener followListener = new FollowButton.OnFollowClickListener() {
        @Override
        public void onFollowButtonClick(int userId) {
            // Follow, send and resend all go through the same follow request and differ only in
            // the tracked event.
            follow(userId);
            GAnalyticsUtility.trackEvent(getActivity(), R.array.E170301);
        }

        @Override
        public void onSendRequestButtonClick(int userId) {
            follow(userId);
            GAnalyticsUtility.trackEvent(getActivity(), R.array.E170302);
        }

        @Override
        public void onResendRequestButtonClick(int userId) {
            follow(userId);
            GAnalyticsUtility.trackEvent(getActivity(), R.array.E170303);
        }

        @Override
        public void onCancelRequestButtonClick(int sentRequestId) {
            // The sent request's id goes out as a string.
            cancel(String.valueOf(sentRequestId));
            GAnalyticsUtility.trackEvent(getActivity(), R.array.E170304);
        }

        @Override
        public void onUnfollowButtonClick(final int userId, String userName) {
            // Create and show the dialog.
            UnfollowAlertDialog dialog = UnfollowAlertDialog.newInstance(userName);
            // The unfollow request is sent only when the dialog reports confirmation; onCancel
            // sends nothing.
            dialog.setListener(new UnfollowAlertDialog.UnfollowAlertDialogListener() {
                @Override
                public void onUnfollow() {
                    UnFollowRequest unFollowRequest = new UnFollowRequest(
                            getActivity(), String.valueOf(userId), new Response.Listener<User>() {
                        @Override
                        public void onResponse(User response) {
                            Log.d(TAG, "Follower list before: " + String.valueOf(followerList));
                            if (response != null) {
                                // Removes the returned user from the adapter; a null response
                                // leaves the list and the tabs unchanged.
                                followerAdapter.remove(response);
                                followerAdapter.notifyDataSetChanged();

                                if (user.isMyself()) {

                                }
                                if (listener != null) {
                                    listener.updateTabs();
                                }
                                GAnalyticsUtility.trackEvent(getActivity(), R.array.E180201);
                            }
                            Log.d(TAG, "Follower list after: " + String.valueOf(followerList));
                        }
                    }, new Response.ErrorListener() {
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

    // ITEM CLICK LISTENER
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Launch the Profile screen
        Intent intent = new Intent(activity, MeActivity.class);
        // Opens the tapped follower's profile and passes their id under the same "user_id" key
        // this fragment reads.
        intent.putExtra("user_id", followerList.get(position).userId);
        activity.startActivity(intent);
    }

    // FOLLOWER LIST
    public void refreshFollowerList() {
        FollowersRequest followersRequest = getFollowersRequest();
        // Gives the request the tag "followersRequest" in the request queue.
        followersRequest.setTag("followersRequest");
        doRequest(followersRequest, true, false, networkErrorListener);

    }

    public FollowersRequest getFollowersRequest() {
        // Sends -1 for the signed-in user or a null user, and the real id only for someone else.
        int id = -1;
        if (user != null && !user.isMyself()) {
            id = user.userId;
        }
        return new FollowersRequest(
                activity, id, new Response.Listener<List<User>>() {
            @Override
            public void onResponse(List<User> response) {
                Log.d(TAG, "Follower list before: " + String.valueOf(followerList));

                // Clearing first means a null response empties the list; the count and the tabs
                // are updated only when a list arrives.
                followerAdapter.clear();
                if (response != null) {
                    followerAdapter.addAll(response);

                    // update count
                    user.followersCount = response.size();
                    user.save();

                    if (listener != null) {
                        listener.updateTabs();
                    }
                }

                if (response != null && !response.isEmpty()) {
                    emptyTextView.setVisibility(View.GONE);
                } else {
                    emptyTextView.setVisibility(View.VISIBLE);
                }

                Log.d(TAG, "Activity list after: " + String.valueOf(followerList));

                followListLayout.setRefreshComplete();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failure only stops the indicator; rows and count keep their previous values.
                followListLayout.setRefreshComplete();
            }
        });
    }

    //////////////////////
    // LIFECYCLE
    //////////////////////

    @Override
    public void onResume() {
        super.onResume();
    }

    public void follow(final int userId) {
        FollowRequest followRequest = new FollowRequest(
                getActivity(), String.valueOf(userId), new Response.Listener<User>() {
            @Override
            public void onResponse(User response) {
                Log.d(TAG, "Follower list before: " + String.valueOf(followerList));
                // Only redraws the rows; no item is added or removed here.
                followerAdapter.notifyDataSetChanged();

                // Following someone raises the followee count only when the viewed user is the
                // signed-in one, e.g. 5 becomes 6 and is saved.
                if (user.isMyself()) {
                    user.followeesCount++;
                    user.save();
                }
                if (listener != null) {
                    listener.updateTabs();
                }
                Log.d(TAG, "Follower list after: " + String.valueOf(followerList));
            }
        }, null);
        doRequest(followRequest, false, false, networkErrorListener);
    }

    private void cancel(String sentRequestId) {
        CancelRequest cancelRequest = new CancelRequest(
                getActivity(), sentRequestId, new Response.Listener<User>() {
            @Override
            public void onResponse(User response) {
                Log.d(TAG, "Follower list before: " + String.valueOf(followerList));
                // A successful cancel only redraws the rows; counts and tabs are not touched.
                followerAdapter.notifyDataSetChanged();
                Log.d(TAG, "Follower list after: " + String.valueOf(followerList));
            }
        }, null);
        doRequest(cancelRequest, networkErrorListener);
    }

    //////////////////////
    // REFRESH LISTENER
    //////////////////////

    @Override
    public void onRefreshStarted(View view) {

        refreshFollowerList();

        // Tracked only for pulls, not for the first load from onViewCreated.
        GAnalyticsUtility.trackEvent(getActivity(), R.array.E170201);
    }

    @Override
    public int getErrorViewId() {
        return R.id.me_follow_list;
    }


}
