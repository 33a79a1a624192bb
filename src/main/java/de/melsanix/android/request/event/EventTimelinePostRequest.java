/*
 * Uploads a new timeline post for a sports event as a multipart body holding a message, an
 * optional picture and, when known, the device's last GPS position. The constructor sets a longer
 * retry policy and takes the location once. The caller must then call setParams to build the
 * entity before the request runs. getUrl fills the event id into the path, and
 * parseNetworkResponse only checks for status 200, passing null to the listener.
 */
package de.melsanix.android.request.event;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import de.melsanix.android.data.database.model.SportsEvent;
import de.melsanix.android.data.database.model.SportsEventFeed;
import de.melsanix.android.request.BaseRetryPolicy;
import de.melsanix.android.request.MultiEntityRequest;
import de.melsanix.android.util.ConstUtility;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpStatus;
import org.apache.http.entity.mime.content.FileBody;

/*
 * POST /v4/event/:sports_event_id:/timeline/
 */
public class EventTimelinePostRequest extends MultiEntityRequest<SportsEventFeed> {

    private static final String API_PATH_EVENT_TIMELINE = "/v4/event/?/timeline/";
    private SportsEvent sportsEvent;
    /**
     * Read once in the constructor and may be null when the GPS provider has no last fix; a fix
     * obtained after construction is not picked up.
     */
    private Location lastLocation;

    public EventTimelinePostRequest(Context context, SportsEvent sportsEvent, Response.Listener<SportsEventFeed> listener, Response.ErrorListener errorListener) {
        super(context, Request.Method.POST, null, listener, errorListener);

        setRetryPolicy(new BaseRetryPolicy(ConstUtility.REQUEST_UPLOAD_TIMEOUT_MS)); // 3 mins

        this.sportsEvent = sportsEvent;

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    @Override
    public String getUrl() {
        Uri.Builder builder = getHostApiUrlBuilder();
        // With sportsEventId 7 the path becomes /v4/event/7/timeline/; sportsEvent must be
        // non-null by the time this runs.
        String url = API_PATH_EVENT_TIMELINE.replace("?", String.valueOf(sportsEvent.sportsEventId));
        builder.path(url);
        return builder.build().toString();
    }

    public void setParams(String message, File picture) throws UnsupportedEncodingException {

        multipartEntityBuilder.addTextBody("message", message);

        // optional param
        // picture
        if (picture != null) {
            multipartEntityBuilder.addPart("picture", new FileBody(picture));
        }

        // latitude, longitude
        if (lastLocation != null) {
            // Coordinates go out as decimal text from String.valueOf, so a latitude of 52.5 is
            // sent as "52.5".
            multipartEntityBuilder.addTextBody("latitude", String.valueOf(lastLocation.getLatitude()));
            multipartEntityBuilder.addTextBody("longitude", String.valueOf(lastLocation.getLongitude()));
        }

        // Building comes last so the message, picture and coordinates added above are all in the
        // stored entity; parts added to the builder after this call are not in httpEntity.
        httpEntity = multipartEntityBuilder.build();
    }

    @Override
    protected Response<SportsEventFeed> parseNetworkResponse(NetworkResponse response) {

        if (response.statusCode != HttpStatus.SC_OK) {
            return Response.error(new VolleyError("invalid timeline feed post"));
        }

        return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
    }
}
