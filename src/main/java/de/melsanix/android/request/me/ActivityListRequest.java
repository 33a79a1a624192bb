/*
 * Pages through one user's activity reports, or the current user's when no id is given, and keeps
 * them in local storage. Callers set optional before, after, base_report_id and limit values
 * through the setters, which fill mParams, and getUrl turns each value present into a query
 * parameter. parseNetworkResponse stores the returned reports, replacing the user's stored reports
 * unless a before value marks an older page. It then returns every stored report for that user.
 */
package de.melsanix.android.request.me;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.data.database.model.User;
import de.melsanix.android.request.BaseRequest;
import de.melsanix.android.util.DateUtility;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/*
 * GET /v4/user/:user_id:/report?
 * reports=[{...},{...}]
 *
 *   ?limit=<count>
 *   ?base_report_id=<report id>
 *   ?after=<unix time>
 *   ?before=<unix time>
 */
public class ActivityListRequest extends BaseRequest<List<Report>> {

    private static final String TAG = ActivityListRequest.class.getSimpleName();
    private static final String LEMONADE_USER_REPORT = "/v4/user/%s/report/";

    /**
     * -1 stands for the current user: getUrl then puts "me" in the path and parsing looks up
     * User.getMe().
     */
    private int id = -1;

    public ActivityListRequest(Context context, int id, Response.Listener<List<Report>> listener, Response.ErrorListener errorListener) {
        super(context, Request.Method.GET, null, listener, errorListener);

        this.id = id;

        // Don't use cache
        setShouldCache(false);
    }

    @Override
    public String getUrl() {
        Uri.Builder builder = getHostApiUrlBuilder();
        if (id == -1) {
            builder.path(String.format(LEMONADE_USER_REPORT, "me"));
        } else {
            // For id 42 the path is /v4/user/42/report/.
            builder.path(String.format(LEMONADE_USER_REPORT, id));
        }

        // add params
        if (mParams.containsKey("before")) {
            builder.appendQueryParameter("before", mParams.get("before"));
        }
        if (mParams.containsKey("after")) {
            builder.appendQueryParameter("after", mParams.get("after"));
        }
        if (mParams.containsKey("base_report_id")) {
            builder.appendQueryParameter("base_report_id", mParams.get("base_report_id"));
        }
        if (mParams.containsKey("limit")) {
            builder.appendQueryParameter("limit", mParams.get("limit"));
        }

        return builder.build().toString();
    }

    @Override
    protected Response<List<Report>> parseNetworkResponse(NetworkResponse response) {

        Response result;

        try {
            JSONArray reportsJson = getJSONObject(response).getJSONArray("reports");
            List<Report> reports = null;

            User user;
            if (id == -1) {
                user = User.getMe();
            } else {
                user = User.getUserByUserId(id);
            }

            // If no local user matches, nothing is written and the listener receives null instead
            // of a list.
            if (user != null) {

                // if 'before' exists, we append json content
                if (!mParams.containsKey("before")) {
                    // Without before this is a first or refreshed page, so the user's stored
                    // reports are cleared before the new ones are added.
                    Report.clearUserReportsById(user.getId());
                }
                Report.updateList(reportsJson, Report.ReportUpdateSource.ME_ACTIVITIES);

                // Read back from storage, so the list holds every report kept for the user,
                // including earlier pages when before was set.
                reports = Report.getAllUserReportsById(user.getId());
                Log.d(TAG, "reports: " + reports);
            }

            result = Response.success(reports, HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }
        return result;
    }

    /**
     * Sets the before, after, base_report_id and limit query parameters.
     */
    public void setParams(Date before, Date after, String baseReportId, int limit) {
        // All four values are always put, so every one of them ends up in the URL; use the single
        // setters to send fewer.
        setBefore(before);
        setAfter(after);
        setBaseReportId(baseReportId);
        setLimit(limit);
    }

    public void setBefore(Date before) {
        mParams.put("before", Long.toString(DateUtility.getUnixTime(before)));
    }

    public void setAfter(Date after) {
        mParams.put("after", Long.toString(DateUtility.getUnixTime(after)));
    }

    public void setBaseReportId(String baseReportId) {
        mParams.put("base_report_id", baseReportId);
    }

    public void setLimit(int limit) {
        mParams.put("limit", Integer.toString(limit));
    }
}
