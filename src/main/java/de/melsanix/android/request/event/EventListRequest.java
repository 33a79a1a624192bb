/*
 * Lists sports events by supplying the general event-list URL to BaseEventListRequest. Parsing and
 * storage happen there, and the default filter is a no-op.
 */
package de.melsanix.android.request.event;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Response;

import de.melsanix.android.data.database.model.SportsEvent;

import java.util.List;

public class EventListRequest extends BaseEventListRequest {
    private static final String API_PATH_EVENT_LIST = "/v4/event/";

    public EventListRequest(Context context,
                                        Response.Listener<List<SportsEvent>> responseListener,
                                        Response.ErrorListener errorListener) {
        super(context, responseListener, errorListener);
    }

    @Override
    public String getUrl() {
        Uri.Builder builder = getHostApiUrlBuilder();
        // The fixed path replaces HOST's path and adds no query parameters.
        builder.path(API_PATH_EVENT_LIST);
        return builder.build().toString();
    }

}
