/*
 * Base for requests on the member-position endpoint of one event; subclasses choose GET or POST.
 * The setParams overloads fill the inherited mParams map with location, track statistics and
 * timestamp fields. parseNetworkResponse stores the returned "members" positions under the locally
 * stored event. It then delivers that event's full member-position list.
 */
package de.melsanix.android.request.event;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import de.melsanix.android.data.database.model.SportsEvent;
import de.melsanix.android.data.database.model.SportsEventMemberPosition;
import de.melsanix.android.data.database.model.Track;
import de.melsanix.android.mytracks.stats.TripStatistics;
import de.melsanix.android.request.BaseRequest;
import de.melsanix.android.util.DateUtility;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

abstract public class BaseEventMemberPositionRequest extends BaseRequest<List<SportsEventMemberPosition>> {
    /**
     * The event id is substituted into the path and used to find the stored event when the
     * response is parsed.
     */
    protected int sportsEventId;
    private static final String TAG = BaseEventMemberPositionRequest.class.getSimpleName();
    /**
     * The "?" is replaced by the event id: id 42 gives "/v4/event/42/member/position/".
     */
    protected static final String API_PATH_EVENT_MEMBER_POSITION = "/v4/event/?/member/position/";

    public BaseEventMemberPositionRequest(Context context, int method,
                                          int sportsEventId,
                                          Response.Listener<List<SportsEventMemberPosition>> responseListener,
                                          Response.ErrorListener errorListener) {
        super(context, method, null, responseListener, errorListener);
        this.sportsEventId = sportsEventId;
    }

    @Override
    public String getUrl() {
        Uri.Builder builder = getHostApiUrlBuilder();
        builder.path(API_PATH_EVENT_MEMBER_POSITION.replace("?",
                String.valueOf(sportsEventId)));

        return builder.build().toString();
    }

    /**
     * Adds nothing unless the location, the track and its trip statistics are all present.
     * Otherwise mParams is left as it was.
     */
    public void setParams(Location location,
                                 String checkState,
                                 Track track,
                                 Date postedAt) {
        if (location != null && track != null && track.getTripStatistics() != null) {
            TripStatistics trackTripStatistics = track.getTripStatistics();
            long elapsedTime = trackTripStatistics.getTotalTime();
            double distance = trackTripStatistics.getTotalDistance();

            mParams.put("longitude", String.valueOf(location.getLongitude()));
            mParams.put("latitude", String.valueOf(location.getLatitude()));
            mParams.put("altitude", String.valueOf(location.getAltitude()));
            mParams.put("status", checkState);
            mParams.put("device", "android");
            mParams.put("horizontal_accuracy",
                    String.valueOf(location.getAccuracy()));

            // Integer division truncates: a total time of 61999 is sent as "61".
            mParams.put("elapsedtime", String.valueOf(elapsedTime / 1000));
            // The cast drops the fraction: 1234.9 becomes "1234".
            mParams.put("distance", String.valueOf((int)distance));
            mParams.put("posted_at", DateUtility.getIso8601DateTimeString(postedAt));
        }
    }

    /**
     * checkpoint_id is added even when the base overload skipped every other field.
     */
    public void setParams(Location location,
                                 String checkState,
                                 Track track,
                                 int checkPointId,
                                 Date postedAt) {
        setParams(location, checkState, track, postedAt);
    		mParams.put("checkpoint_id", String.valueOf(checkPointId));
    }

    @Override
    protected Response<List<SportsEventMemberPosition>> parseNetworkResponse(
            NetworkResponse response) {
        try {
            JSONArray postitionJson = getJSONObject(response).getJSONArray("members");
            Log.d(TAG, "event position response = " + postitionJson);

            // The result comes from the stored event's member positions after storing, not
            // directly from the parsed array.
            SportsEvent sportsEvent = SportsEvent.getSportsEventById(sportsEventId);
            SportsEventMemberPosition.storeMemberPositions(sportsEvent, postitionJson);
            return Response.success(sportsEvent.getMemberPositions(),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, e.getMessage());
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }
        // Both exception paths fall through to here, producing a VolleyError with no cause
        // attached.
        return Response.error(new VolleyError());
    }

}
