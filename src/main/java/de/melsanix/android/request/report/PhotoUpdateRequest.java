/*
 * Sends a request with a caller-chosen HTTP method to one moment of a report, addressed by report
 * id and content id, and stores the report from the reply. Only the method, report id and content
 * id are kept, so serialize and the JSONObject constructor round-trip exactly those three values.
 * isReady can fill in a missing content id (-1) from the local report's performance data before
 * the request runs. The reply is handled in two steps: the report's stored photos are cleared, and
 * then the report is rewritten from the returned JSON.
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
import de.melsanix.android.data.database.model.ReportPictureContent;
import de.melsanix.android.request.BaseRequest;
import de.melsanix.android.request.BaseRetryPolicy;
import de.melsanix.android.util.JSONUtil;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * No body params are set; the method and the two ids in the path carry the whole request.
 */
public class PhotoUpdateRequest extends BaseRequest<Report> {

    private static final String UPDATE_PHOTO = "/v4/report/%s/moment/%s";
    private static final String TAG = PhotoUpdateRequest.class.getSimpleName();
    /**
     * Both groups accept digits only, with group 1 as the report id and group 2 as the content id;
     * for example, ".../v4/report/5/moment/9" gives 5 and 9.
     */
    protected static final Pattern PATTERN_ID = Pattern.compile("^.*?" + String.format(UPDATE_PHOTO, "([0-9]+)", "([0-9]+)"));

    /**
     * "-1" is the no-report marker that isValid checks.
     */
    private String reportId = Integer.toString(-1);
    /**
     * A value of -1 means the content id is not yet known, and isReady then looks it up.
     */
    private int contentId;

    public PhotoUpdateRequest(Context context, int method, String reportId, int contentId, Response.Listener<Report> listener, Response.ErrorListener errorListener) {
        super(context, method, null, listener, errorListener);
        // Retries use this fixed timeout value passed to BaseRetryPolicy.
        setRetryPolicy(new BaseRetryPolicy(180000));
        this.reportId = reportId;
        this.contentId = contentId;
        setShouldCache(false);
    }

    @Override
    public String getUrl() {
        Uri.Builder builder = getHostApiUrlBuilder();
        // The int contentId is formatted by %s, so a value of -1 would appear as "-1" in the path;
        // isReady is the step that replaces it.
        builder.path(String.format(UPDATE_PHOTO, reportId, contentId));
        return builder.build().toString();
    }

    public PhotoUpdateRequest(JSONObject jsonObject) throws JSONException {
        // Restores the method and both ids saved by serialize, with null listeners.
        this(LemonadeApplication.getAppContext(), jsonObject.getInt("method"), jsonObject.getString("report_id"), jsonObject.getInt("content_id"), null, null);
    }

    @Override
    protected Response<Report> parseNetworkResponse(NetworkResponse response) {
        try {
            JSONObject jsonReport = getJSONObject(response).getJSONObject("report");
            // The id is taken from "object_id", with 0 as the fallback passed to JSONUtil.
            int id = JSONUtil.getInt(jsonReport, "object_id", true, 0);
            Report reportInDatabase = Report.getReportById(id);
            // The report's stored photos are cleared before updateReport applies the reply.
            ReportPictureContent.clearReportPhotos(reportInDatabase);
            Report report = Report.updateReport(id, jsonReport, Report.ReportUpdateSource.OTHER);
            return Response.success(report, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    public boolean isValid() {
        return !reportId.equals(String.valueOf(-1));
    }

    @Override
    public boolean isReady() {
        // Here reportId is treated as a uid, and the content id is taken from the report's
        // performanceData(). If no report has that uid, the request is not ready and contentId
        // stays -1 for a later try.
        if (contentId == -1) {
            Report report = Report.getReportByUid(reportId);
            if (report != null) {
                contentId = report.performanceData().performanceContentId;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public JSONObject serialize() {
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("type", PhotoUpdateRequest.class.getSimpleName());
            jsonRequest.put("method", getMethod());
            jsonRequest.put("report_id", reportId);
            jsonRequest.put("content_id", contentId);
        } catch (JSONException je) {
            Log.d(TAG, je.getMessage());
        }
        return jsonRequest;
    }

    @Override
    public Report getTargetModel() {
        Report report = null;
        Matcher matcher = PATTERN_ID.matcher(getUrl());
        // Only a numeric report id matches, so a uid in the path gives null.
        if (matcher.matches()) {
            report = Report.getReportById(Integer.valueOf(matcher.group(1)));
        }
        return report;
    }
}
