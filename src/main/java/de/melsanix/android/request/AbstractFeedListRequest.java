/*
 * Loads one page of reports from a feed endpoint with a GET request. A subclass names the path,
 * the update source and where the list is kept. This class builds the URL from whatever paging
 * values were set, writes the returned "feeds" array into storage through Report.updateList, and
 * hands the subclass's stored list to the listeners. The setters must run before the request is
 * queued, because getUrl reads mParams each time it is called.
 */
package de.melsanix.android.request;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.util.DateUtility;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractFeedListRequest extends BaseRequest<List<Report>> {
    protected static final String TAG = AbstractFeedListRequest.class.getSimpleName();

    public abstract String getPath();

    @Override
    public String getUrl() {
        // The paging values go into the query string and not the body, because Volley sends
        // getParams as a body only for methods such as POST and PUT. Each key is added only if a
        // setter stored it, so an unset bound is left out of the URL.
        Uri.Builder builder = getHostApiUrlBuilder();
        builder.path(getPath());

        if(mParams.containsKey("before")){
            builder.appendQueryParameter("before", mParams.get("before"));
        }

        if(mParams.containsKey("after")){
            builder.appendQueryParameter("after", mParams.get("after"));
        }

        if(mParams.containsKey("base_feed_id")){
            builder.appendQueryParameter("base_feed_id", mParams.get("base_feed_id"));
        }

        return builder.build().toString();
    }

    public abstract Report.ReportUpdateSource getUpdatesource();

    public AbstractFeedListRequest(Context context, Response.Listener<List<Report>> listener,
                                   Response.ErrorListener errorListener) {
        super(context, Method.GET, null, listener, errorListener);

        // Response caching is off, so each page is fetched from the network.
        setShouldCache(false);
    }

    @Override
    protected Response<List<Report>> parseNetworkResponse(
            NetworkResponse response) {
        Response<List<Report>> result;

        try {
            JSONObject jsonObject = getJSONObject(response);

            // A reply without "feeds" throws here, before clearReports runs, so a bad reply leaves
            // the stored list untouched and ends as a ParseError.
            JSONArray reportsJson = jsonObject.getJSONArray("feeds");

            // A request without "before" loads the newest page, so the old list is replaced
            if(!mParams.containsKey("before")){
                clearReports();
            }

            Report.updateList(reportsJson, getUpdatesource());

            // The list is read after updateList, so the delivered list includes the reports just
            // stored.
            List<Report> reports = getReports();
            Log.d(TAG, "feed reports: " + reports);

            result = Response.success(
                    reports,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }

        return result;
    }

    public abstract void clearReports();

    public abstract List<Report> getReports();

    public void setParams(Date before, Date after, String baseFeedId) {
        setBefore(before);
        setAfter(after);
        setBaseFeedId(baseFeedId);
    }

    public void setBefore(Date date){
        // Each setter overwrites its own key; the date is sent as the decimal string of
        // DateUtility.getUnixTime.
        mParams.put("before", Long.toString(DateUtility.getUnixTime(date)));
    }

    public void setAfter(Date date) {
        mParams.put("after", Long.toString(DateUtility.getUnixTime(date)));
    }

    public void setBaseFeedId(String id) {
        mParams.put("base_feed_id", id);
    }
}
