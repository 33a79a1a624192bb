/*
 * GET variant of the member-position request. It inherits the URL, the parameters and the parsing
 * from BaseEventMemberPositionRequest.
 */
package de.melsanix.android.request.event;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;

import de.melsanix.android.data.database.model.SportsEventMemberPosition;

import java.util.List;

public class EventMemberPositionRequest extends BaseEventMemberPositionRequest {
    public EventMemberPositionRequest(Context context,
                                     int sportsEventId,
                                          Response.Listener<List<SportsEventMemberPosition>> responseListener,
                                          Response.ErrorListener errorListener) {
        super(context, Request.Method.GET, sportsEventId, responseListener, errorListener);
    }
}
