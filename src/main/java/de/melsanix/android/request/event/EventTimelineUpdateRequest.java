/*
 * Sends a PUT that edits an existing timeline feed entry of a sports event, carrying a new message
 * and optionally a picture id. The constructor stores the ids and fills mParams at once, so the
 * parameters are fixed at construction. getUrl splices the two ids into the path, and
 * parseNetworkResponse treats only status 200 as success, passing null on.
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
 * PUT /v4/event/:sports_event_id:/timeline/:timeline_store_feed_id:
 */
public class EventTimelineUpdateRequest extends BaseRequest<SportsEventFeed> {

    /**
     * With sportsEventId "5" and feedId "9" the path becomes /v4/event/5/timeline/9.
     */
    private static final String API_PATH_EVENT_TIMELINE = "/v4/event/:event_id:/timeline/:feed_id:";

    private String sportsEventId;
    private String feedId;
    private String message;
    private String pictureId;

    public EventTimelineUpdateRequest(Context context, String sportsEventId, String feedId, String message, String pictureId, Response.Listener<SportsEventFeed> listener, Response.ErrorListener errorListener) {
        super(context, Request.Method.PUT, null, listener, errorListener);

        this.sportsEventId = sportsEventId;
        this.feedId = feedId;
        this.message = message;
        this.pictureId = pictureId;

        setParams(this.message, this.pictureId);
    }

    @Override
    public String getUrl() {
        Uri.Builder builder = getHostApiUrlBuilder();
        String url = API_PATH_EVENT_TIMELINE.replace(":event_id:", sportsEventId).replace(":feed_id:", feedId);
        builder.path(url);
        return builder.build().toString();
    }

    private void setParams(String message, String pictureId) {
        mParams.put("message", message);
        // A null or empty pictureId leaves picture_id out of mParams, so only the message is put.
        if (pictureId != null && !pictureId.isEmpty()) {
            mParams.put("picture_id", pictureId);
        }
    }

    @Override
    protected Response<SportsEventFeed> parseNetworkResponse(NetworkResponse response) {

        // status code 200 means update success
        if (response.statusCode != HttpStatus.SC_OK) {
            // Unlike the delete request, this error carries no message or status code.
            return Response.error(new VolleyError());
        }

        return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
    }
}
