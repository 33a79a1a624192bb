/*
 * Uploads one picture to an existing report as a multipart POST and stores the report that the
 * server returns. A caller sets the picture path, posting time and time-zone offset through
 * setParams, which fills mParams and then builds the multipart entity. serialize saves a queued
 * copy, and the JSONObject constructor rebuilds it by refilling mParams from the saved "params"
 * and building the entity again. On success the report's stored photos are cleared, and the report
 * is rewritten from the "report" object in the reply. getTargetModel finds the local report from
 * the id or uid inside the URL.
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
import de.melsanix.android.request.BaseRetryPolicy;
import de.melsanix.android.request.MultiEntityRequest;
import de.melsanix.android.util.ConstUtility;
import de.melsanix.android.util.DateUtility;
import de.melsanix.android.util.JSONUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result is the Report rewritten from the server reply, which is handed to the listener.
 */
public class PhotoCreateRequest extends MultiEntityRequest<Report> {

    private static final String CREATE_PHOTO = "/v4/report/%s/moment/";
    private static final String TAG = PhotoCreateRequest.class.getSimpleName();
    /**
     * The report id in the URL is either decimal digits or a 40-character lower-case hex uid, so
     * two patterns are needed. The leading "^.*?" skips scheme and host. For example,
     * ".../v4/report/123/moment/" matches PATTERN_ID with group 1 = "123".
     */
    protected static final Pattern PATTERN_ID = Pattern.compile("^.*?" + String.format(CREATE_PHOTO, "([0-9]+)"));
    protected static final Pattern PATTERN_UID = Pattern.compile("^.*?" + String.format(CREATE_PHOTO, "([0-9a-f]{40})"));

    /**
     * "-1" marks a request with no report id, and isValid rejects a request whose id is still this
     * string.
     */
    private String reportId = Integer.toString(-1);

    public PhotoCreateRequest(Context context, String reportId, Response.Listener<Report> listener, Response.ErrorListener errorListener) {
        super(context, Method.POST, null, listener, errorListener);
        // Retries use the upload timeout from ConstUtility.
        setRetryPolicy(new BaseRetryPolicy(ConstUtility.REQUEST_UPLOAD_TIMEOUT_MS));
        this.reportId = reportId;
    }

    @Override
    public String getUrl() {
        Uri.Builder builder = getHostApiUrlBuilder();
        // The id goes into the path as given, so "123" gives "/v4/report/123/moment/", and a
        // 40-character uid takes the same place.
        builder.path(String.format(CREATE_PHOTO, reportId));
        return builder.build().toString();
    }

    public PhotoCreateRequest(JSONObject jsonObject) throws JSONException {
        // Rebuilds a request saved by serialize. "report_id" becomes the path id, and both
        // listeners are null, so a replayed upload has no callbacks.
        this(LemonadeApplication.getAppContext(), jsonObject.getString("report_id"), null, null);
        JSONObject params = jsonObject.getJSONObject("params");
        Iterator keys = params.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            // Each saved value is read back as a string, the same form in which setParams stored
            // it.
            mParams.put(key, params.getString(key));
        }
        // setupEntity reads "picture", "posted_at" and "timedelta" from mParams, so the saved
        // params must hold all three.
        setupEntity();
    }

    @Override
    protected Response<Report> parseNetworkResponse(NetworkResponse response) {
        try {
            JSONObject jsonReport = getJSONObject(response).getJSONObject("report");
            // The id comes from "object_id" of the returned report, with 0 passed to JSONUtil as
            // the fallback.
            int id = JSONUtil.getInt(jsonReport, "object_id", true, 0);
            Report reportInDatabase = Report.getReportById(id);
            // The local copy's photos are cleared before updateReport writes the server's report,
            // so the clear acts on the state from before this reply.
            ReportPictureContent.clearReportPhotos(reportInDatabase);
            Report report = Report.updateReport(id, jsonReport, Report.ReportUpdateSource.OTHER);
            return Response.success(report, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    public void setParams(String picture, Date postedAt) {
        // The value is a local file path, which setupEntity opens as a File and sends as the
        // "picture" part.
        mParams.put("picture", picture); // image path

        mParams.put("posted_at", DateUtility.getIso8601DateTimeString(postedAt));

        // The offset in minutes is sent as text; for example, an offset of 120 becomes "120".
        int minutes = DateUtility.getMinutesTimeZoneOffset();
        mParams.put("timedelta", String.valueOf(minutes));
        // The entity is built last, after all three params are in mParams, because setupEntity
        // reads them from there.
        setupEntity();
    }

    /**
     * Builds the multipart body from mParams: the picture file goes in as a file part, and
     * posted_at and timedelta go in as text parts. The finished entity is stored in httpEntity.
     */
    private void setupEntity() {
        FileBody fileBody = new FileBody(new File(mParams.get("picture")));
        multipartEntityBuilder.addPart("picture", fileBody);
        multipartEntityBuilder.addTextBody("posted_at", mParams.get("posted_at"));
        multipartEntityBuilder.addTextBody("timedelta", mParams.get("timedelta"));

        httpEntity = multipartEntityBuilder.build();
    }

    @Override
    public boolean isValid() {
        return !reportId.equals(String.valueOf(-1));
    }

    @Override
    public JSONObject serialize() {
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("type", PhotoCreateRequest.class.getSimpleName());
            jsonRequest.put("report_id", reportId);
            JSONObject params = new JSONObject();
            // Every entry of mParams is copied, so the saved form carries what the JSON
            // constructor needs in order to call setupEntity again.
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
        // matches() requires the whole URL to fit, so the path must end right after "/moment/".
        // Digit ids are tried first; for example, ".../v4/report/7/moment/" finds report 7 by id.
        Matcher matcher = PATTERN_ID.matcher(getUrl());
        if (matcher.matches()) {
            report = Report.getReportById(Integer.valueOf(matcher.group(1)));
        } else {
            // The 40-hex uid form is tried only when the id is not all digits; any other id leaves
            // the result null.
            matcher = PATTERN_UID.matcher(getUrl());
            if (matcher.matches()) {
                report = Report.getReportByUid(String.valueOf(matcher.group(1)));
            }
        }
        return report;
    }
}
