/*
 * Shows a pull-to-refresh list of sports events: every event, or only those the user joined when
 * the "event_my_list" argument is true. onCreate fills the adapter from locally stored SportsEvent
 * data. onViewCreated binds the adapter to the list and turns on the refresh indicator. onResume
 * and each pull call getEventList, which sends a request. On a response the adapter is refilled
 * from stored SportsEvent queries, the empty hint is shown or hidden, and the indicator is
 * stopped. isMyEventlistView decides both the query and which request is sent.
 */
package de.melsanix.android.fragment.event;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.SportsEvent;
import de.melsanix.android.fragment.BaseFragment;
import de.melsanix.android.request.event.EventListRequest;
import de.melsanix.android.request.event.EventMyListRequest;
import de.melsanix.android.util.CompatibleUtility;
import de.melsanix.android.util.GAnalyticsUtility;
import de.melsanix.android.view.adapter.event.EventsListAdapter;

import java.util.List;

import roboguice.inject.InjectView;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class EventsFragment extends BaseFragment implements OnRefreshListener {

    private static final String TAG = EventsFragment.class.getSimpleName();

    private ListView eventsList;
    private EventsListAdapter eventsListAdapter;

    @InjectView(R.id.event_list_refresh_layout)
    PullToRefreshLayout pullToRefreshLayout;

    @InjectView(R.id.event_empty_textview)
    protected TextView emptyTextView;

    /**
     * Set once in onCreate from the "event_my_list" argument; it stays false when there are no
     * arguments or the key is absent, since Bundle.getBoolean defaults to false.
     */
    private boolean isMyEventlistView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts with the active events as the default list, which is replaced below by the joined
        // events only when the my-list flag is true.
        List<SportsEvent> events = SportsEvent.getActiveSportsEvent();

        if (getArguments() != null) {
            isMyEventlistView = getArguments().getBoolean("event_my_list");
            if (isMyEventlistView) {
                events = SportsEvent.getJoinedSportsEvent();
            }
        }
        // The adapter is created before any view exists so onViewCreated can attach it; at first
        // it holds whatever the stored data had at creation time.
        eventsListAdapter = new EventsListAdapter(getActivity(), R.layout.list_event_item, events);

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_events, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get the ListView and set the Adapter
        eventsList = (ListView) view.findViewById(R.id.event_list);
        eventsList.setAdapter(eventsListAdapter);

        // Now setup the PullToRefreshLayout
        ActionBarPullToRefresh.SetupWizard setup = ActionBarPullToRefresh.from(activity);

        Options.Builder optionsBuilder = Options.create();
        optionsBuilder.refreshOnUp(true);
        setup.listener(this)
                .options(optionsBuilder.build())
                .setup(pullToRefreshLayout);

        // Shows the indicator right away; it stays until getEventList, first called from onResume,
        // gets a success or error callback.
        pullToRefreshLayout.setRefreshing(true);


    }

    //////////////////
    // LIFECYCLE
    //////////////////

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning to the fragment always sends a fresh request.
        getEventList();
    }

    //////////////////
    // LISTENER
    //////////////////

    // EVENT LIST
    public void getEventList() {
        Response.Listener<List<SportsEvent>> successListener = new Response.Listener<List<SportsEvent>>() {
            @Override
            public void onResponse(List<SportsEvent> response) {
                // Callbacks can arrive after the host activity is gone; the response is dropped
                // then, so no views of a dead screen are touched.
                if (activity == null || CompatibleUtility.isActivityDestroyed(activity)) {
                    return;
                }
                Log.d(TAG, "sports_event length = " + SportsEvent.getAllSportsEvents().size());
                // The response list is not read; the adapter is cleared and refilled from stored
                // SportsEvent queries, joined events for the my-list view and all events
                // otherwise.
                eventsListAdapter.clear();
                if (isMyEventlistView) {
                    eventsListAdapter.addAll(SportsEvent.getJoinedSportsEvent());
                } else {
                    eventsListAdapter.addAll(SportsEvent.getAllSportsEvents());
                }

                eventsListAdapter.notifyDataSetChanged();

                // The empty hint follows the adapter's count after the refill, e.g. zero joined
                // events shows it, and one or more hides it.
                if (eventsListAdapter.isEmpty()) {
                    emptyTextView.setVisibility(View.VISIBLE);
                } else {
                    emptyTextView.setVisibility(View.GONE);
                }

                // Notify PullToRefreshLayout that the refresh has finished
                pullToRefreshLayout.setRefreshComplete();
            }
        };

        Response.ErrorListener eventErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (activity == null || CompatibleUtility.isActivityDestroyed(activity)) {
                    return;
                }

                // On failure only the indicator stops; the list and the empty hint keep their
                // previous state.
                pullToRefreshLayout.setRefreshComplete();
            }
        };

        // The empty text is set before sending, so it already matches the mode when a response
        // makes it visible.
        if (isMyEventlistView) {
            emptyTextView.setText(R.string.default_my_events);
            EventMyListRequest request = new EventMyListRequest(getActivity(), successListener, eventErrorListener);
            doRequest(request, networkErrorListener);
        } else {
            emptyTextView.setText(R.string.default_events);
            EventListRequest request = new EventListRequest(getActivity(), successListener, eventErrorListener);
            doRequest(request, networkErrorListener);
        }


    }

    @Override
    public void onRefreshStarted(View view) {
        // Do work to refresh the list here.
        getEventList();

        // Only pulls by the user are tracked; the automatic load from onResume is not.
        GAnalyticsUtility.trackEvent(getActivity(), R.array.E100301);
    }

    @Override
    public int getErrorViewId() {
        return R.id.event_list;
    }


}
