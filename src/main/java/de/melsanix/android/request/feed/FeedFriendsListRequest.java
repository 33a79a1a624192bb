/*
 * Configures the shared feed-list request for the timeline of followed users. Each override hands
 * AbstractFeedListRequest one piece: the path, the FOLLOWING update source, and the calls that
 * clear and read the following reports.
 */
package de.melsanix.android.request.feed;

import android.content.Context;

import com.android.volley.Response;

import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.request.AbstractFeedListRequest;

import java.util.List;

public class FeedFriendsListRequest extends AbstractFeedListRequest {

    private static final String LEMONADE_TIMELINE = "/v4/timeline/";

    @Override
    public String getPath() {
        return LEMONADE_TIMELINE;
    }

    public FeedFriendsListRequest(Context context,
                                  Response.Listener<List<Report>> listener,
                                  Response.ErrorListener errorListener) {
        super(context, listener, errorListener);
    }

    @Override
    public Report.ReportUpdateSource getUpdatesource() {
        // Kept in step with clearReports and getReports below, which both work on the following
        // reports.
        return Report.ReportUpdateSource.FOLLOWING;
    }

    @Override
    public void clearReports() {
        Report.clearFollowingReports();
    }

    @Override
    public List<Report> getReports() {
        return Report.getFollowingReports();
    }
}
