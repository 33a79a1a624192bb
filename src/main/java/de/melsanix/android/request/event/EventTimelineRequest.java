/*
 * Fetches a sports event's timeline feeds and mirrors them into local storage.
 * parseNetworkResponse reads the "feeds" array from the response, clears the event's stored feeds,
 * stores the new ones and hands the stored list to the listener. getUrl only fills the event id
 * into the path. Encoding and JSON failures become a VolleyError instead of a result.
 */
package de.melsanix.android.request.event;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import de.melsanix.android.data.database.model.SportsEvent;
import de.melsanix.android.data.database.model.SportsEventFeed;
import de.melsanix.android.request.BaseRequest;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * GET /v4/event/:sports_event_id:/timeline/
 */
public class EventTimelineRequest extends BaseRequest<List<SportsEventFeed>> {

    private static final String TAG = EventTimelineRequest.class.getSimpleName();

    private static final String API_PATH_EVENT_TIMELINE = "/v4/event/?/timeline/";

    private SportsEvent sportsEvent;

    public EventTimelineRequest(Context context, SportsEvent sportsEvent, Response.Listener<List<SportsEventFeed>> listener, Response.ErrorListener errorListener) {
        super(context, Request.Method.GET, null, listener, errorListener);

        this.sportsEvent = sportsEvent;
    }

    @Override
    public String getUrl() {
        Uri.Builder builder = getHostApiUrlBuilder();
        // With sportsEventId 7 this yields /v4/event/7/timeline/.
        String url = API_PATH_EVENT_TIMELINE.replace("?", String.valueOf(sportsEvent.sportsEventId));
        builder.path(url);
        return builder.build().toString();
    }

    @Override
    protected Response<List<SportsEventFeed>> parseNetworkResponse(NetworkResponse response) {
        JSONArray feeds = null;
        List<SportsEventFeed> sportsEventFeeds = null;
        String jsonString = null;
        try {
            JSONObject jsonResponse = getJSONObject(response);

            // update db
            feeds = jsonResponse.getJSONArray("feeds");
            SportsEventFeed.clearAll(sportsEvent);
            sportsEventFeeds = SportsEventFeed.storeSportsEventFeed(sportsEvent, feeds);

        } catch (UnsupportedEncodingException e) {
            // Both failure kinds are logged at debug level with the exception message before being
            // turned into an error response.
            Log.d(TAG, e.getMessage());
            return Response.error(new VolleyError("invalid json: " + jsonString));
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
            return Response.error(new VolleyError("invalid json: " + jsonString));
        }

        // The listener receives the list returned by storeSportsEventFeed, not the raw JSON array.
        return Response.success(sportsEventFeeds, HttpHeaderParser.parseCacheHeaders(response));
    }
}
