/*
 * Posts a join for one sports event. The URL is built from the event's sportsEventId. setParams
 * adds the chosen course id to the inherited parameter map. Success is judged only by the status
 * code, and no body is parsed.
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
import de.melsanix.android.data.database.model.SportsEventCourse;
import de.melsanix.android.request.BaseRequest;

public class EventJoinRequest extends BaseRequest {
    private SportsEvent sportsEvent;
    private SportsEventCourse sportsEventCourse;

    private static final String TAG = EventJoinRequest.class.getSimpleName();
    /**
     * The "?" becomes the event id: id 9 gives "/v4/event/9/join", with no trailing slash.
     */
    private static final String API_PATH_EVENT_JOIN = "/v4/event/?/join";

    public EventJoinRequest(Context context, SportsEvent sportsEvent,
                                          Response.Listener responseListener,
                                          Response.ErrorListener errorListener) {
        super(context, Request.Method.POST, null, responseListener, errorListener);
        this.sportsEvent = sportsEvent;
    }

    @Override
    public String getUrl() {
        Uri.Builder builder = getHostApiUrlBuilder();
        builder.path(API_PATH_EVENT_JOIN.replace("?",
                String.valueOf(sportsEvent.sportsEventId)));
        return builder.build().toString();
    }

    /**
     * Puts the course's courseId under "course_id" in mParams. A null course throws
     * NullPointerException here.
     */
    public void setParams(SportsEventCourse sportsEventCourse) {
      mParams.put("course_id", String.valueOf(sportsEventCourse.courseId));
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        Log.d(TAG, new String(response.data));

        // Any status other than exactly 200 yields the message "invalid event id", whatever the
        // real cause.
        if (response.statusCode != 200) {
            return Response.error(new VolleyError("invalid event id"));
        } else {
            // The listener receives null on success; only the callback itself signals that the
            // join went through.
            return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
        }
    }

}
