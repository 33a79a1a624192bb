/*
 * Supplies the world feed to the shared feed list base class. It pairs the locally stored world
 * reports with a request whose success callback replaces the adapter's items with the response.
 * Both callbacks stop the pull-to-refresh indicator, and only a success clears the first-load
 * flag.
 */
package de.melsanix.android.fragment.feed;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.fragment.AbstractFeedListFragment;
import de.melsanix.android.fragment.listener.CommentListChangedListener;
import de.melsanix.android.request.AbstractFeedListRequest;
import de.melsanix.android.request.feed.FeedWorldListRequest;

import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class FeedWorldListFragment extends AbstractFeedListFragment implements AdapterView.OnItemClickListener, OnRefreshListener, CommentListChangedListener {

    public static final String TAG = FeedWorldListFragment.class.getSimpleName();

    /**
     * Sets an empty argument Bundle, so getArguments is non-null for the new fragment.
     */
    public static FeedWorldListFragment newInstance() {
        FeedWorldListFragment feedWorldListFragment = new FeedWorldListFragment();

        Bundle bundle  = new Bundle();
        feedWorldListFragment.setArguments(bundle);
        return feedWorldListFragment;
    }

    @Override
    public List<Report> getReports() {
        return Report.getWorldReports();
    }

    @Override
    public AbstractFeedListRequest getFeedListRequest() {
        FeedWorldListRequest feedWorldListRequest = new FeedWorldListRequest(
                activity, new Response.Listener<List<Report>>() {
            @Override
            public void onResponse(List<Report> response) {
                Log.d(TAG, "Feed list before: " + String.valueOf(feedList));
                // Clears before adding, so a null response leaves the feed empty instead of
                // keeping the old items.
                feedAdapter.clear();
                if (response != null) {
                    feedAdapter.addAll(response);
                }

                // Null and empty responses both count as empty; unlike the friends feed, the hint
                // is made visible with blank text.
                if (response != null && !response.isEmpty()) {
                    emptyTextView.setVisibility(View.GONE);
                } else {
                    emptyTextView.setVisibility(View.VISIBLE);
                    emptyTextView.setText("");
                }

                Log.d(TAG, "Feed list after: " + String.valueOf(feedList));
                feedListLayout.setRefreshComplete();
                // Runs only after a success, so a failed first load keeps the first-load flag set.
                setFirstLoad(false);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Failure leaves the current items and the empty hint as they were.
                feedListLayout.setRefreshComplete();
            }
        });
        return feedWorldListRequest;
    }
}
