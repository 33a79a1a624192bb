/*
 * Base for GET requests that return a list of sports events. parseNetworkResponse reads the
 * "events" array and stores it through SportsEvent. It then passes the stored list to the
 * filterSportsEvents hook before delivering it. Subclasses supply only the URL, plus a filter if
 * they need one.
 */
package de.melsanix.android.request.event;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import de.melsanix.android.data.database.model.SportsEvent;
import de.melsanix.android.request.BaseRequest;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

abstract public class BaseEventListRequest extends BaseRequest<List<SportsEvent>> {
    public BaseEventListRequest(Context context,
                                        Response.Listener<List<SportsEvent>> responseListener,
                                        Response.ErrorListener errorListener) {
        super(context, Request.Method.GET, null, responseListener, errorListener);
        // Responses are kept out of Volley's cache, so each list request goes to the network.
        setShouldCache(false);
    }

    private static final String TAG = BaseEventListRequest.class.getSimpleName();

    /**
     * Runs once on the parsed list before delivery, and only on the success path. It may receive
     * whatever storeSportsEvent returned, including an empty list.
     */
    protected void filterSportsEvents(List<SportsEvent> sportsEvents) {
        // do nothing
    }

    @Override
    protected Response<List<SportsEvent>> parseNetworkResponse(
            NetworkResponse response) {
        List<SportsEvent> sportsEvents = null;
        try {
            // The log decodes the body with the charset from the response headers. An unknown
            // charset throws UnsupportedEncodingException here, and that exception turns the whole
            // response into an error.
            Log.d(TAG, "EventList response = "
                    + new String(response.data, HttpHeaderParser.parseCharset(response.headers)));
            // A body with no "events" array throws JSONException, which becomes an error response
            // carrying the cause.
            JSONArray eventJson = getJSONObject(response).getJSONArray("events");
            sportsEvents = SportsEvent.storeSportsEvent(eventJson);

        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
            return Response.error(new VolleyError(e));
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, e.getMessage());
            return Response.error(new VolleyError(e));

        }
        filterSportsEvents(sportsEvents);
        return Response.success(sportsEvents, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    abstract public String getUrl();
}
