/*
 * Builds and parses the DELETE call that removes one timeline feed entry from a sports event. The
 * constructor stores both ids, getUrl splices them into the path template each time it runs, and
 * parseNetworkResponse looks only at the status code, handing the listener null on success.
 */
package de.melsanix.android.request.event;

import android.content.Context;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import de.melsanix.android.data.database.model.SportsEventFeed;
import de.melsanix.android.request.BaseRequest;

import org.apache.http.HttpStatus;

/*
 * DELETE /v4/event/:sports_event_id:/timeline/:timeline_store_feed_id:
 */
public class EventTimelineDeleteRequest extends BaseRequest<SportsEventFeed> {

    /**
     * s1 and s2 are placeholders that getUrl replaces; with eventId "12" and feedId "34" the path
     * becomes /v4/event/12/timeline/34.
     */
    private static final String API_PATH_EVENT_TIMELINE = "/v4/event/s1/timeline/s2";

    private String eventId;
    private String feedId;

    public EventTimelineDeleteRequest(Context context, String eventId, String feedId, Response.Listener<SportsEventFeed> listener, Response.ErrorListener errorListener) {
        super(context, Request.Method.DELETE, null, listener, errorListener);
        this.eventId = eventId;
        this.feedId = feedId;
    }

    @Override
    public String getUrl() {
        Uri.Builder builder = getHostApiUrlBuilder();
        String url = API_PATH_EVENT_TIMELINE.replace("s1", eventId).replace("s2", feedId);
        builder.path(url);
        return builder.build().toString();
    }

    @Override
    protected Response<SportsEventFeed> parseNetworkResponse(NetworkResponse response) {

        // status code 200 means delete success
        if (response.statusCode != HttpStatus.SC_OK) {
            // Any other status, for example 204, becomes an error whose message carries the code.
            return Response.error(new VolleyError("Status code = " + response.statusCode));
        }

        return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
    }
}
