/*
 * Reads, changes or deletes one report at "/v4/report/{id}", with the HTTP method chosen by the
 * caller and an id that may be a number or a uid. Field values for a change go into mParams
 * through the setters or setParams. serialize saves the method, the id and those params, and the
 * JSONObject constructor rebuilds them. When a reply has a "report" object, the local report is
 * updated, tagged as a report-detail update for GET and as OTHER otherwise. For DELETE, the local
 * report is deleted and returned.
 */
package de.melsanix.android.request.report;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import de.melsanix.android.LemonadeApplication;
import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.request.BaseRequest;
import de.melsanix.android.util.DateUtility;
import de.melsanix.android.util.JSONUtil;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result is the updated or deleted Report, or null when the reply has no "report" and the
 * method is not DELETE.
 */
public class ReportRequest extends BaseRequest<Report> {

    private static final String REPORT_UPDATE = "/v4/report/%s";
    private static final String TAG = ReportRequest.class.getSimpleName();
    protected static final Pattern PATTERN_ID = Pattern.compile("^.*?" + String.format(REPORT_UPDATE, "([0-9]+)"));
    /**
     * A uid is 40 lower-case hex characters, as HashUtility makes them; anything else only matches PATTERN_ID if all digits.
     */
    protected static final Pattern PATTERN_UID = Pattern.compile("^.*?" + String.format(REPORT_UPDATE, "([0-9a-f]{40})"));

    /**
     * "-1" is the marker that isValid rejects.
     */
    private String reportId = Integer.toString(-1);

    public ReportRequest(Context context, int method, String reportId, Response.Listener<Report> listener, Response.ErrorListener errorListener) {
        super(context, method, null, listener, errorListener);
        this.reportId = reportId;
        // Volley does not cache the responses, so each GET asks the server.
        setShouldCache(false);
    }

    @Override
    public String getUrl() {
        Uri.Builder builder = getHostApiUrlBuilder();
        // The id is placed as given; for example, "42" gives "/v4/report/42".
        builder.path(String.format(REPORT_UPDATE, reportId));
        return builder.build().toString();
    }

    public ReportRequest(JSONObject jsonObject) throws JSONException {
        // Restores the method and id saved by serialize, with null listeners; the loop below
        // brings back the params.
        this(LemonadeApplication.getAppContext(), jsonObject.getInt("method"), jsonObject.getString("report_id"), null, null);
        JSONObject params = jsonObject.getJSONObject("params");
        Iterator keys = params.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            // Params come back as strings, the form the setters store.
            mParams.put(key, params.getString(key));
        }
    }

    @Override
    protected Response<Report> parseNetworkResponse(NetworkResponse response) {
        try {
            JSONObject jsonObject = getJSONObject(response);
            Log.d(TAG, jsonObject.toString());
            Report report = null;
            // A reply without "report" leaves the result null here, and after that only the DELETE
            // branch can set it.
            if (jsonObject.has("report")) {
                JSONObject jsonReport = jsonObject.getJSONObject("report");
                int id = JSONUtil.getInt(jsonReport, "object_id", true, 0);
                Report.ReportUpdateSource source = Report.ReportUpdateSource.OTHER;
                // The source depends on the method: GET marks the update as coming from report
                // detail, and every other method uses OTHER.
                if (getMethod() == Method.GET) {
                    source = Report.ReportUpdateSource.REPORT_DETAIL;
                }
                report = Report.updateReport(id, jsonReport, source);
            }
            // For DELETE, the deleted local report replaces any report updated above, so the
            // listener receives the deleted one.
            if (getMethod() == Method.DELETE) {
                report = deleteReport();
            }
            Log.d(TAG, "report: " + report);
            return Response.success(report, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    /**
     * Sets all six fields in order, and each setter overwrites any earlier value under its key.
     */
    public void setParams(String title, String note, Date postedAt, int timeDelta, String privacy, String toShare) {
        setTitle(title);
        setNote(note);
        setPostedAt(postedAt);
        setTimeDelta(timeDelta);
        setPrivacy(privacy);
        setToShare(toShare);
    }

    /**
     * Looks the report up by numeric id when reportId parses as an int, and by uid otherwise. For
     * example, "42" leads to getReportById(42), while a 40-character hex uid fails parsing and
     * goes to getReportByUid.
     */
    private Report deleteReport() {
        Report report;
        try {
            int idInt = Integer.parseInt(reportId);
            report = Report.getReportById(idInt);
        } catch (NumberFormatException e) {
            report = Report.getReportByUid(reportId);
        }
        report.delete();
        return report;
    }

    public void setTitle(String title) {
        mParams.put("title", title);
    }

    public void setNote(String note) {
        mParams.put("note", note);
    }

    public void setPostedAt(Date postedAt) {
        // Stored as the ISO 8601 text that DateUtility produces.
        mParams.put("posted_at", DateUtility.getIso8601DateTimeString(postedAt));
    }

    public void setTimeDelta(int timeDelta) {
        // Stored as decimal text; for example, -60 becomes "-60".
        mParams.put("timedelta", Integer.toString(timeDelta));
    }

    public void setPrivacy(String privacy) {
        mParams.put("privacy", privacy);
    }

    public void setToShare(String toShare) {
        mParams.put("to_share", toShare);
    }

    @Override
    public boolean isValid() {
        return !reportId.equals(String.valueOf(-1));
    }

    @Override
    public JSONObject serialize() {
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("type", ReportRequest.class.getSimpleName());
            jsonRequest.put("method", getMethod());
            jsonRequest.put("report_id", reportId);
            JSONObject params = new JSONObject();
            // Every param is copied, so the JSON constructor can restore them all.
            for (String key : mParams.keySet()) {
                params.put(key, mParams.get(key));
            }
            jsonRequest.put("params", params);
        } catch (JSONException je) {
            Log.d(TAG, je.getMessage());
        }
        return jsonRequest;
    }

    @Override
    public Report getTargetModel() {
        Report report = null;
        // Digits are tried first; for example, ".../v4/report/42" finds report 42 by id. The uid
        // pattern is tried only if that fails, and any other id gives null.
        Matcher matcher = PATTERN_ID.matcher(getUrl());
        if (matcher.matches()) {
            report = Report.getReportById(Integer.valueOf(matcher.group(1)));
        } else {
            matcher = PATTERN_UID.matcher(getUrl());
            if (matcher.matches()) {
                report = Report.getReportByUid(String.valueOf(matcher.group(1)));
            }
        }
        return report;
    }
}
