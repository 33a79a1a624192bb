/*
 * Fetches the route points of a report's performance data with an uncached GET.
 * RoutePoint.createRouteList turns the reply's "route" object into a list of RoutePoint, and any
 * decode, JSON or route parse failure reaches the error listener as a ParseError.
 */
package de.melsanix.android.request.report;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import de.melsanix.android.data.memory.RoutePoint;
import de.melsanix.android.request.BaseRequest;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RouteRequest extends BaseRequest<List<RoutePoint>> {

    /**
     * The first slot takes routeId and the second takes contentId; for example, 12 and 3 give
     * "/v4/report/12/performance_data/3/route".
     */
    private static final String LEMONADE_ROUTE = "/v4/report/%s/performance_data/%s/route";
    private static final String TAG = RouteRequest.class.getSimpleName();

    private int routeId = -1;
    private int contentId = -1;

    public RouteRequest(Context context, int routeId, int contentId, Response.Listener<List<RoutePoint>> listener, Response.ErrorListener errorListener) {
        super(context, Method.GET, null, listener, errorListener);
        this.routeId = routeId;
        this.contentId = contentId;
        setShouldCache(false);
    }

    @Override
    public String getUrl() {
        Uri.Builder builder = getHostApiUrlBuilder();
        builder.path(String.format(LEMONADE_ROUTE, routeId, contentId));
        return builder.build().toString();
    }

    @Override
    protected Response<List<RoutePoint>> parseNetworkResponse(NetworkResponse response) {
        try {
            JSONObject jsonRoute = getJSONObject(response).getJSONObject("route");
            List<RoutePoint> list = RoutePoint.createRouteList(jsonRoute);
            // The parsed list is logged in full before it is delivered.
            Log.d(TAG, list.toString());
            return Response.success(list, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        } catch (ParseException pe) {
            // A ParseException from createRouteList becomes a ParseError as well, in the same way
            // as decode and JSON errors.
            return Response.error(new ParseError(pe));
        }
    }
}
