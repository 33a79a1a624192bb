/*
 * Shows the timeline of posts for one sports event in a pull-to-refresh list. The list reloads
 * from the server each time the screen resumes, when the user pulls it, after the form dialog
 * sends a post, and after a delete. The event comes from the fragment arguments or a stored
 * preference, and the adapter is built from that event's timeline. Long-pressing one of the user's
 * own posts offers edit, which reopens the form, or delete, which confirms in a dialog that calls
 * back into this fragment as its target. Follow buttons in rows send follow or cancel requests,
 * and tapping a post with a URL opens it in another app.
 */
package de.melsanix.android.fragment.event;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.melsanix.android.R;
import de.melsanix.android.activity.TrackerActivity;
import de.melsanix.android.data.database.model.SportsEvent;
import de.melsanix.android.data.database.model.SportsEventFeed;
import de.melsanix.android.data.database.model.User;
import de.melsanix.android.fragment.BaseFragment;
import de.melsanix.android.fragment.dialog.EventTimelineFeedFormDialog;
import de.melsanix.android.fragment.dialog.LemonadeDialogFragment;
import de.melsanix.android.fragment.dialog.LemonadeProgressDialog;
import de.melsanix.android.mytracks.util.PreferencesUtils;
import de.melsanix.android.request.event.EventTimelineDeleteRequest;
import de.melsanix.android.request.event.EventTimelineRequest;
import de.melsanix.android.request.me.CancelRequest;
import de.melsanix.android.request.me.FollowRequest;
import de.melsanix.android.util.GAnalyticsUtility;
import de.melsanix.android.view.FollowButton;
import de.melsanix.android.view.adapter.event.EventTimelineFeedAdapter;

import java.util.List;

import roboguice.inject.InjectView;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class EventTimelineFragment extends BaseFragment implements OnRefreshListener,
        EventTimelineFeedFormDialog.PostEventTimelineFeedCallback, FollowButton.OnFollowClickListener,
        AdapterView.OnItemClickListener {

    private static final String TAG = EventTimelineFragment.class.getSimpleName();
    /**
     * Keys for the delete dialog's string arguments; onCreate reads an int under the same text
     * "event_id" from this fragment's own arguments.
     */
    private static final String ARG_EVENT_ID = "event_id";
    private static final String ARG_FEED_ID = "feed_id";

    /**
     * Every context menu item goes in this group; onContextItemSelected chooses by item id, 10 for
     * edit and 11 for delete.
     */
    private static final int CONTEXT_MENU_GROUP_ID_FEED_EDIT = 1;
    private static final int CONTEXT_MENU_ITEM_ID_EDIT = 10;
    private static final int CONTEXT_MENU_ITEM_ID_DELETE = 11;


    /**
     * Set to the hosting activity in onCreate and passed to the adapter and the timeline request.
     */
    private Context context;

    @InjectView(R.id.event_timeline_refresh_layout)
    private PullToRefreshLayout eventTimelineLayout;
    @InjectView(R.id.event_timeline_post_button)
    private Button eventPostButton;
    @InjectView(R.id.event_timeline_listview)
    private ListView eventTimelineListView;
    @InjectView(R.id.event_timeline_empty_textview)
    protected TextView emptyTextView;

    /**
     * Stays null when the event is not found, and onViewCreated then skips all view setup.
     */
    private EventTimelineFeedAdapter eventTimelineFeedAdapter;
    /**
     * Null when the lookup in onCreate failed; getSportsEventTimeline then returns without a
     * request.
     */
    private SportsEvent sportsEvent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        // -1 marks "no id": the argument is used when present, otherwise the preference, and -1
        // from both ends in the exception below.
        int eventId;
        Bundle args = getArguments();
        if (args != null && args.containsKey("event_id")) {
            eventId = args.getInt("event_id", -1);
        } else {
            eventId = PreferencesUtils.getInt(context,
                    R.string.event_key_event_id, -1);
        }

        if (eventId == -1) {
            throw new RuntimeException("program error");
        }

        sportsEvent = SportsEvent.getSportsEventById(eventId);

        // A missing event finishes the activity and leaves the adapter null, which later methods
        // check.
        if (sportsEvent == null) {
            getActivity().finish();
        } else {
            eventTimelineFeedAdapter = new EventTimelineFeedAdapter(context, sportsEvent.getTimeline());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_event_timeline, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A null adapter means onCreate finished the activity, so nothing is wired to the views.
        if (eventTimelineFeedAdapter == null) {
            return;
        }

        eventTimelineListView.setOnItemClickListener(this);
        eventTimelineListView.setAdapter(eventTimelineFeedAdapter);
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(eventTimelineListView);

        eventTimelineFeedAdapter.setOnFollowButtonClickListener(this);

        // Posting is only offered inside TrackerActivity; elsewhere the button is hidden and the
        // layout is measured again with its current measured size.
        if (!isAttachedToTrackerFragment()) {
            eventPostButton.setVisibility(View.GONE);
            eventTimelineLayout.measure(eventTimelineLayout.getMeasuredWidth(),
                    eventTimelineLayout.getMeasuredHeight());
        } else {
            eventPostButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // A null feed opens the form for a new post; the edit menu item passes an
                    // existing post instead.
                    showTimelineFeedForm(null);
                }
            });
        }

        // With refreshOnUp the refresh starts when the finger is lifted after a pull, and it calls
        // onRefreshStarted.
        Options.Builder optionsBuilder = Options.create();
        optionsBuilder.refreshOnUp(true);
        ActionBarPullToRefresh.from(activity)
                .allChildrenArePullable().listener(this)
                .options(optionsBuilder.build())
                .setup(eventTimelineLayout);
    }

    @Override
    public void onResume() {
        // Reloading here refreshes the list each time the screen becomes visible again, including
        // the first time.
        super.onResume();
        getSportsEventTimeline();
    }

    private void getSportsEventTimeline() {
        if (sportsEvent == null) {
            return;
        }
        // The spinner runs until either listener below calls setRefreshComplete.
        eventTimelineLayout.setRefreshing(true);

        EventTimelineRequest request =
                new EventTimelineRequest(context, sportsEvent,
                        new Response.Listener<List<SportsEventFeed>>() {
                    @Override
                    public void onResponse(List<SportsEventFeed> sportsEventFeeds) {

                        Log.d(TAG, "sportsEventFeeds = " + sportsEventFeeds);

                        // A null or empty response empties the list and shows the empty text.
                        if (sportsEventFeeds == null || sportsEventFeeds.isEmpty()) {
                            emptyTextView.setVisibility(View.VISIBLE);
                            eventTimelineFeedAdapter.clear();
                        } else {
                             // The list is cleared and the new posts are added one by one, so it
                             // holds only the latest response, in server order.
                             emptyTextView.setVisibility(View.GONE);

                           eventTimelineFeedAdapter.clear();
                            eventTimelineFeedAdapter.notifyDataSetChanged();

                            for (SportsEventFeed feed : sportsEventFeeds) {
                                eventTimelineFeedAdapter.add(feed);
                            }
                            eventTimelineFeedAdapter.notifyDataSetChanged();
                        }

                        // Runs after both branches, so the spinner stops on an empty or a full
                        // response alike.
                        eventTimelineLayout.setRefreshComplete();

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A failed load only stops the spinner; the list keeps whatever it showed
                        // before.
                        eventTimelineLayout.setRefreshComplete();
                    }
                });
       doRequest(request, networkErrorListener);
    }

    /**
     * The dialog is given this fragment as callback, so a successful post reaches
     * onPostEventTimelineFeed and reloads the list.
     */
    private void showTimelineFeedForm(SportsEventFeed feed) {
        EventTimelineFeedFormDialog dialog = EventTimelineFeedFormDialog
                .newInstance(sportsEvent.sportsEventId, feed);
        dialog.setOnPostEventTimelineFeedCallback(this);
        dialog.show(getChildFragmentManager(), "form");
    }

    /**
     * True only when the activity field can be cast to TrackerActivity; a null field also casts
     * without error and gives true.
     */
    private boolean isAttachedToTrackerFragment() {
        boolean ret = false;
        try {
            TrackerActivity activity = (TrackerActivity) this.activity;
            ret = true;
        } catch (ClassCastException e) {

        }

        return ret;
    }

    @Override
    public void onRefreshStarted(View view) {
        // Analytics is recorded here only, so the reload from onResume is not counted as a user
        // refresh.
        getSportsEventTimeline();

        GAnalyticsUtility.trackEvent(getActivity(), R.array.E091001);
    }

    @Override
    public void onPostEventTimelineFeed() {
        getSportsEventTimeline();
    }

    /**
     * Sends a follow request for the user; on success the list is redrawn, and a failure is only
     * logged.
     */
    private void follow(String userId) {
        Log.d(TAG, "follow: UserId = " + userId);
        FollowRequest request = new FollowRequest(getActivity(),
                userId, new Response.Listener<User>() {
            @Override
            public void onResponse(User response) {
                eventTimelineFeedAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(TAG, "VolleyError: " + volleyError.getMessage());
            }
        });
        doRequest(request, networkErrorListener);
    }

    /**
     * Takes the id of a sent follow request, not a user id; on success the list is redrawn, and a
     * failure is only logged.
     */
    private void cancelRequest(String userId) {
        CancelRequest request = new CancelRequest(getActivity(),
                userId, new Response.Listener<User>() {
            @Override
            public void onResponse(User response) {
                eventTimelineFeedAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(TAG, "VolleyError: " + volleyError.getMessage());
            }
        });
        doRequest(request, networkErrorListener);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only the timeline list gets items; the long-pressed position is looked up in the event's
        // timeline list.
        switch (v.getId()) {
            case R.id.event_timeline_listview:
                AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
                final SportsEventFeed feed = sportsEvent.getTimeline().get(adapterMenuInfo.position);

                // Edit and delete appear only for the user's own posts; for anyone else's post no
                // item is added and the menu is closed.
                if (feed.user.isMyself()) {
                    menu.add(CONTEXT_MENU_GROUP_ID_FEED_EDIT,
                            CONTEXT_MENU_ITEM_ID_EDIT,
                            0,
                            R.string.event_timeline_feed_context_menu_edit);
                    menu.add(CONTEXT_MENU_GROUP_ID_FEED_EDIT,
                            CONTEXT_MENU_ITEM_ID_DELETE,
                            0,
                            R.string.event_timeline_feed_context_menu_delete);
                } else {
                    menu.close();
                }

                break;

            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Edit and delete are handled here and return true; any other id is left to the
        // superclass.
        boolean ret = true;

        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        SportsEventFeed feed = sportsEvent.getTimeline().get(menuInfo.position);

        switch (item.getItemId()) {

            case CONTEXT_MENU_ITEM_ID_EDIT:
                showTimelineFeedForm(feed);
                break;

            case CONTEXT_MENU_ITEM_ID_DELETE:
                // The event id is turned into a string because the dialog carries both ids as
                // string arguments.
                showDeleteDialog(String.valueOf(sportsEvent.sportsEventId), feed.feed_id);
                break;

            default:
                ret = super.onContextItemSelected(item);
                break;
        }

        return ret;
    }

    /**
     * The ids go in arguments and this fragment is set as target, so a recreated dialog can still
     * call delete; it is shown in the activity's fragment manager.
     */
    private void showDeleteDialog(final String eventId, final String feedId) {
        LemonadeDialogFragment dialog = new DeleteDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EVENT_ID, eventId);
        args.putString(ARG_FEED_ID, feedId);
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 0);

        dialog.show(getActivity().getSupportFragmentManager(), null);
    }

    private void delete(String eventId, String feedId) {
        // A non-cancelable progress dialog blocks the screen until the request ends, and both
        // listeners dismiss it.
        final LemonadeProgressDialog progress =
                LemonadeProgressDialog.newInstance(true);
        progress.setMessage(R.string.dialog_progress_default);
        progress.setCancelable(false);
        progress.show(getActivity().getSupportFragmentManager(), null);

        EventTimelineDeleteRequest request =
                new EventTimelineDeleteRequest(
                        getActivity(),
                        eventId,
                        feedId,
                        new Response.Listener<SportsEventFeed>() {
                            @Override
                            public void onResponse(SportsEventFeed feed) {
                                // On success the delete is recorded in analytics and the list is
                                // reloaded so the post disappears.
                                GAnalyticsUtility.trackEvent(getActivity(),
                                        R.array.E090801);
                                progress.dismiss();
                                getSportsEventTimeline();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                // On failure the progress is dismissed, the error is logged and
                                // the list is left unchanged.
                                progress.dismiss();
                                Log.e(TAG, "VolleyError: " + volleyError.getMessage());
                            }
                        });

        doRequest(request, networkErrorListener);
    }

    @Override
    public int getErrorViewId() {
        return R.id.event_timeline_listview;
    }

    @Override
    public void onFollowButtonClick(int userId) {
        follow(String.valueOf(userId));
        GAnalyticsUtility.trackEvent(getActivity(), R.array.E090901);
    }

    @Override
    public void onSendRequestButtonClick(int userId) {
        follow(String.valueOf(userId));
        GAnalyticsUtility.trackEvent(getActivity(), R.array.E090902);
    }

    @Override
    public void onResendRequestButtonClick(int userId) {
        follow(String.valueOf(userId));
        GAnalyticsUtility.trackEvent(getActivity(), R.array.E090903);
    }

    @Override
    public void onCancelRequestButtonClick(int sentRequestId) {
        cancelRequest(String.valueOf(sentRequestId));
        GAnalyticsUtility.trackEvent(getActivity(), R.array.E090904);
    }

    @Override
    public void onUnfollowButtonClick(int userId, String userName) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The post is taken from the adapter at the tapped position; a null or empty URL does
        // nothing.
        SportsEventFeed feed = eventTimelineFeedAdapter.getItem(position);

        String movieUrl = feed.url;
        if (movieUrl != null && !movieUrl.isEmpty()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(movieUrl));

            // Opens the URL with any app that handles it; if none is installed the exception is
            // caught and the tap does nothing.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Nothing to do
            }
        }
    }

    /**
     * Asks whether to delete a post. A named class with the ids in its arguments, so that the
     * fragment manager can create it again when the screen is rebuilt; it deletes through its
     * target, this fragment.
     */
    public static class DeleteDialogFragment extends LemonadeDialogFragment {

        @Override
        protected Dialog onCreateDialog(Bundle savedInstanceState,
                AlertDialog.Builder builder) {
            // Both ids come from the arguments set in showDeleteDialog, so they are still there
            // after the dialog is rebuilt.
            final String eventId = getArguments().getString(ARG_EVENT_ID);
            final String feedId = getArguments().getString(ARG_FEED_ID);

            ViewGroup rootView = getRootView(ViewGroup.LayoutParams.MATCH_PARENT);
            builder.setView(rootView);
            setTitle(R.string.event_timeline_feed_dialog_delete_title);
            setMessage(R.string.event_timeline_feed_dialog_delete_message);
            // OK casts the target fragment to this class, runs its delete with the two ids, then
            // dismisses the dialog.
            setPositiveButton(R.string.dialog_ok,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ((EventTimelineFragment) getTargetFragment()).delete(eventId, feedId);
                            getDialog().dismiss();
                        }
                    },
                    true);

            // Cancel only dismisses; nothing is sent and the list is not reloaded.
            setNegativeButton(R.string.dialog_cancel,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            getDialog().dismiss();
                        }
                    },
                    true);

            return builder.create();
        }
    }
}
