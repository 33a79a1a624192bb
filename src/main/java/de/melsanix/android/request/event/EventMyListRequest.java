/*
 * Lists events from the "/v4/user/me/event/" endpoint through BaseEventListRequest. Its filter
 * hook marks every returned event as joined and saves it before the list reaches the listener.
 */
package de.melsanix.android.request.event;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Response;

import de.melsanix.android.data.database.model.SportsEvent;

import java.util.List;

/**
 * Every event in the user event-list response is marked as joined.
 */
public class EventMyListRequest extends BaseEventListRequest {
    private static final String API_PATH_MY_EVENT_LIST = "/v4/user/me/event/";

    public EventMyListRequest(Context context,
                                      Response.Listener<List<SportsEvent>> responseListener,
                                      Response.ErrorListener errorListener) {
        super(context, responseListener, errorListener);
    }

    @Override
    public void filterSportsEvents(List<SportsEvent> sportsEvents) {
        // A null or empty list skips the loop; every other event gets isJoined = true and is saved
        // one by one.
        if (sportsEvents != null && sportsEvents.size() > 0) {
            for (SportsEvent sportsEvent : sportsEvents) {
                sportsEvent.isJoined = true;
                sportsEvent.save();
            }
        }
    }

    @Override
    public String getUrl() {
        Uri.Builder builder = getHostApiUrlBuilder();
        builder.path(API_PATH_MY_EVENT_LIST);
        return builder.build().toString();
    }
}
