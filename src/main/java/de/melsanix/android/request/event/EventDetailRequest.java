/*
 * Fetches one sports event's detail with GET. parseNetworkResponse stores the "event" object
 * through SportsEvent.storeSportsEventDetail and delivers the stored entity. A missing body field
 * or an encoding failure becomes an error carrying the cause.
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
import de.melsanix.android.request.BaseRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDetailRequest extends BaseRequest<SportsEvent>{
    private int sports_event_id;
    private static final String TAG = EventDetailRequest.class.getSimpleName();
    /**
     * There is no trailing slash: id 7 gives "/v4/event/7".
     */
    private static final String API_PATH_EVENT_DETAIL = "/v4/event/?";

    public EventDetailRequest(Context context, int sports_event_id,
                                     Response.Listener<SportsEvent> responseListener,
                                     Response.ErrorListener errorListener) {
        super(context, Request.Method.GET, null, responseListener, errorListener);
        this.sports_event_id = sports_event_id;
    }

    @Override
    public String getUrl() {
        Uri.Builder builder = getHostApiUrlBuilder();
        builder.path(API_PATH_EVENT_DETAIL.replace("?",
                String.valueOf(sports_event_id)));

        return builder.build().toString();
    }


    @Override
    protected Response<SportsEvent> parseNetworkResponse(NetworkResponse response) {

        // This log decodes with the platform default charset, while getJSONObject handles the
        // actual parsing.
        Log.d(TAG, new String(response.data));
        SportsEvent sportsEvent = null;
        try {
            JSONObject eventJson = getJSONObject(response).getJSONObject("event");
            // The listener receives the entity returned by the store call, not a copy built from
            // the JSON.
            sportsEvent = SportsEvent.storeSportsEventDetail(eventJson);

        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, e.getMessage());
            return Response.error(new VolleyError(e));
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
            return Response.error(new VolleyError(e));
        }

        return Response.success(sportsEvent, HttpHeaderParser.parseCacheHeaders(response));
    }

}
