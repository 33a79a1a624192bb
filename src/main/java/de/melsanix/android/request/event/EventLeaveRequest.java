/*
 * Posts a leave for one sports event, with the URL built from the event's sportsEventId. Success
 * is judged only by the status code, and the listener receives null.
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

import org.apache.commons.lang3.ObjectUtils;

/**
 * ObjectUtils.Null serves only as the type argument; the delivered value is plain null, not
 * ObjectUtils.NULL.
 */
public class EventLeaveRequest extends BaseRequest<ObjectUtils.Null> {
    private SportsEvent sportsEvent;

    private static final String TAG = EventLeaveRequest.class.getSimpleName();
    private static final String API_PATH_EVENT_LEAVE = "/v4/event/?/leave";

    public EventLeaveRequest(Context context, SportsEvent sportsEvent,
                                          Response.Listener<ObjectUtils.Null> responseListener,
                                          Response.ErrorListener errorListener) {
        super(context, Request.Method.POST, null, responseListener, errorListener);
        this.sportsEvent = sportsEvent;
    }

    @Override
    public String getUrl() {
        Uri.Builder builder = getHostApiUrlBuilder();
        // The "?" becomes the event id: id 9 gives "/v4/event/9/leave".
        builder.path(API_PATH_EVENT_LEAVE.replace("?",
                String.valueOf(sportsEvent.sportsEventId)));
        return builder.build().toString();
    }

    @Override
    protected Response<ObjectUtils.Null> parseNetworkResponse(NetworkResponse response) {
        Log.d(TAG, new String(response.data));

        // Only status 200 counts as success. Every other code gets the message "invalid event id".
        if (response.statusCode != 200) {
            return Response.error(new VolleyError("invalid event id"));
        } else {
            return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
        }
    }

}
