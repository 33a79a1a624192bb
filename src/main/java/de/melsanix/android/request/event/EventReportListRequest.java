/*
 * Loads the report feed of one sports event through AbstractFeedListRequest. parseNetworkResponse
 * reads the "reports" array and clears the stored event reports unless mParams holds "before". It
 * then stores the received reports and delivers the event's reports read back from local storage.
 * The clear and read steps run only for a real event id.
 */
package de.melsanix.android.request.event;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.request.AbstractFeedListRequest;
import de.melsanix.android.util.ConstUtility;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class EventReportListRequest extends AbstractFeedListRequest {
    protected static final String TAG = EventReportListRequest.class.getSimpleName();
    /**
     * %s takes the int event id: 12 gives "/v4/event/12/report/".
     */
    private static final String LEMONADE_TIMELINE = "/v4/event/%s/report/";
    /**
     * -1 is the default before the constructor assigns the caller's id.
     */
    private int eventId = -1;

    public EventReportListRequest(Context context,
							  int eventId,
							  Response.Listener<List<Report>> responseListener,
                              Response.ErrorListener errorListener) {
		super(context, responseListener, errorListener);
        this.eventId = eventId;
	}

    @Override
    public String getPath() {
        return String.format(LEMONADE_TIMELINE, eventId);
    }

    @Override
    public Report.ReportUpdateSource getUpdatesource() {
        return Report.ReportUpdateSource.EVENT_LIST;
    }

    @Override
    public void clearReports() {
        // Ids equal to LEMONADE_INVALID_ID or NO_EVENT_ID leave stored reports untouched.
        if (eventId != ConstUtility.LEMONADE_INVALID_ID && eventId != ConstUtility.NO_EVENT_ID) {
            Report.clearEventReports(eventId);
        }
    }

    @Override
    public List<Report> getReports() {
        if (eventId != ConstUtility.LEMONADE_INVALID_ID && eventId != ConstUtility.NO_EVENT_ID) {
            return Report.getEventReports(eventId);
        } else {
            // For those ids the response succeeds with a null list.
            return null;
        }
    }

    @Override
    protected Response<List<Report>> parseNetworkResponse(NetworkResponse response) {
        Response<List<Report>> ret;
        try {
            JSONArray jsonArray = getJSONObject(response).getJSONArray("reports");
            // Without a "before" parameter the received reports replace the stored ones. With it,
            // they are added without clearing.
            if (!mParams.containsKey("before")) {
                clearReports();
            }
            Report.updateList(jsonArray, getUpdatesource());
            // The delivered list is read back from storage after the update, so it can hold more
            // than the reports in this response.
            List<Report> trips = getReports();
            Log.d(TAG, "event reports: " + trips);

            ret = Response.success(trips, HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            // Both failures are delivered as ParseError that wraps the cause.
            ret = Response.error(new ParseError(e));
        } catch (JSONException je) {
            ret = Response.error(new ParseError(je));
        }
        return ret;
    }
}
