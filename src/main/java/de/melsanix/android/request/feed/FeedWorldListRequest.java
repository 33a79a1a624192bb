/*
 * Configures the shared feed-list request for the discover timeline. Each override hands
 * AbstractFeedListRequest one piece: the path, the EVERYONE update source, and the calls that
 * clear the everyone reports and read the world reports.
 */
package de.melsanix.android.request.feed;

import android.content.Context;

import com.android.volley.Response;

import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.request.AbstractFeedListRequest;

import java.util.List;

public class FeedWorldListRequest extends AbstractFeedListRequest {

    private static final String LEMONADE_DISCOVER = "/v4/timeline/discover/";

    @Override
    public String getPath() {
        return LEMONADE_DISCOVER;
    }

    public FeedWorldListRequest(Context context,
                                Response.Listener<List<Report>> listener,
                                Response.ErrorListener errorListener) {
        super(context, listener, errorListener);
    }

    @Override
    public Report.ReportUpdateSource getUpdatesource() {
        // Kept in step with clearReports and getReports below, which work on the everyone and
        // world reports.
        return Report.ReportUpdateSource.EVERYONE;
    }

    @Override
    public void clearReports() {
        Report.clearEveryoneReports();
    }

    @Override
    public List<Report> getReports() {
        return Report.getWorldReports();
    }
}
