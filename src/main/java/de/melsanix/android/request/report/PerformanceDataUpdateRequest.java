/*
 * Sends a PUT that updates a report's performance data from sport type, times and display flags,
 * and stores the report returned by the server. The report and content identifiers are strings
 * that default to "-1": isValid requires a report identifier, isReady a content identifier, and
 * update can fill the content identifier from the locally stored report. serialize and the JSON
 * constructor save and restore the identifiers and mParams so a request can be rebuilt later.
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
import de.melsanix.android.request.BaseRetryPolicy;
import de.melsanix.android.util.DateUtility;
import de.melsanix.android.util.JSONUtil;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PerformanceDataUpdateRequest extends BaseRequest<Report> {
  private static final String TAG = PerformanceDataUpdateRequest.class.getSimpleName();
  private static final String PERFORMANCE_DATA_UPDATE =
      "/v4/report/%s/performance_data/%s";

  protected static final Pattern PATTERN_ID = Pattern.compile(
      "^.*?" + String.format(PERFORMANCE_DATA_UPDATE, "([0-9]+)", "([0-9]+)"));

  /**
   * The content segment also accepts decimals because update replaces contentId with the numeric
   * performanceContentId.
   */
  protected static final Pattern PATTERN_UID = Pattern.compile(
      "^.*?" + String.format(PERFORMANCE_DATA_UPDATE,
                             "([0-9a-f]{40})", "([0-9a-f]{40}|[0-9]+)"));

  public String getUrl() {
    Uri.Builder builder = getHostApiUrlBuilder();
    builder.path(String.format(PERFORMANCE_DATA_UPDATE, reportId, contentId));
    return builder.build().toString();
  }


  /**
   * "-1" marks an identifier not yet known; isValid and isReady compare against the same string.
   */
  private String reportId = Integer.toString(-1);
  private String contentId = String.valueOf(-1);

  public PerformanceDataUpdateRequest(Context context, String reportUid,
                                      String contentUid,
                                      Response.Listener<Report> listener,
                                      Response.ErrorListener errorListener) {
    super(context, Method.PUT, null, listener, errorListener);
    setRetryPolicy(new BaseRetryPolicy(180000));
    // update looks reportId up with getReportByUid, so it is expected to hold a report uid.
    this.reportId = reportUid;
    this.contentId = contentUid;
    setShouldCache(false);
  }

  public PerformanceDataUpdateRequest(
      JSONObject json) throws JSONException {
    // Restores serialize output with the application context and no listeners; the method is
    // always PUT here, and only mParams is filled.
    this(LemonadeApplication.getAppContext(),
         json.getString("report_id"), json.getString("content_id"),
         null, null);
    JSONObject params = json.getJSONObject("params");
    Iterator<String> keys = params.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      mParams.put(key, params.getString(key));
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  protected Response<Report> parseNetworkResponse(NetworkResponse
                                                                      response) {
    Response r;
    try {
      JSONObject json = getJSONObject(response);
      JSONObject reportJson = json.getJSONObject("report");
      // object_id from the reply selects the local report to update with source OTHER, and that
      // report is delivered.
      int id = JSONUtil.getInt(reportJson, "object_id", true, 0);

      Report report = Report.updateReport(
          id, reportJson, Report.ReportUpdateSource.OTHER);
      Log.d(TAG, "report: " + report);
      r = Response.success(
          report,
          HttpHeaderParser.parseCacheHeaders(response));
    } catch (UnsupportedEncodingException e) {
      r = Response.error(new ParseError(e));
    } catch (JSONException e) {
      r = Response.error(new ParseError(e));
    }
    return r;
  }

  /**
   * Times become ISO 8601 strings via DateUtility, timedelta is the time zone offset in minutes,
   * and each flag is stored as "true" or "false".
   */
  public void setParams(int sportType,
                        Date startTime, Date endTime,
                        boolean displayMap, boolean displayGraph,
                        boolean displayStats, boolean geofence) {
    mParams.put("sports_type", String.valueOf(sportType));
    mParams.put("start_time", DateUtility.getIso8601DateTimeString(startTime));
    mParams.put("end_time", DateUtility.getIso8601DateTimeString(endTime));
    mParams.put("timedelta", String.valueOf(DateUtility.getMinutesTimeZoneOffset()));
    setDisplayMap(displayMap);
    setDisplayGraph(displayGraph);
    setDisplayStats(displayStats);
    setGeofence(geofence);
  }

  public void setDisplayMap(boolean displayMap) {
    mParams.put("display_map", Boolean.toString(displayMap));
  }

  public void setDisplayGraph(boolean displayGraph) {
    mParams.put("display_graph", Boolean.toString(displayGraph));
  }

  public void setDisplayStats(boolean displayStats) {
    mParams.put("display_stats", Boolean.toString(displayStats));
  }

  public void setGeofence(boolean geofence) {
    mParams.put("geofence", Boolean.toString(geofence));
  }

  @Override
  public boolean isValid() {
    return !reportId.equals(String.valueOf(-1));
  }

  @Override
  public boolean isReady() {
    // A request with a known report but content id "-1" is valid but not ready until update finds
    // a content id.
    return !contentId.equals(String.valueOf(-1));
  }

  /**
   * Does nothing when no report has this uid or it has no performance data yet, leaving isReady
   * false while contentId is "-1"; e.g. performanceContentId 9 sets contentId to "9".
   */
  public void update() {
    Report report = Report.getReportByUid(reportId);
    if (report != null && report.performanceData() != null) {
      contentId = String.valueOf(report.performanceData().performanceContentId);
    }
  }

  public JSONObject serialize() {
    JSONObject json = new JSONObject();
    try {
      json.put("type", PerformanceDataUpdateRequest.class.getSimpleName());
      // The method is saved along with the identifiers and all of mParams; a JSONException is only
      // logged.
      json.put("method", getMethod());
      json.put("report_id", reportId);
      json.put("content_id", contentId);
      JSONObject params = new JSONObject();
      for (String key : mParams.keySet()) {
        params.put(key, mParams.get(key));
      }
      json.put("params", params);
    } catch (JSONException e) {
      Log.d(TAG, e.getMessage());
    }
    return json;
  }

  /**
   * Tries decimal segments first, then a 40-character hex report uid. Returns null if neither pattern
   * matches the whole URL or no report is found.
   */
  @Override
  public Report getTargetModel() {
    Report report = null;
    Matcher m = PATTERN_ID.matcher(getUrl());
    if (m.matches()) {
      report = Report.getReportById(Integer.valueOf(m.group(1)));
    } else {
      m = PATTERN_UID.matcher(getUrl());
      if (m.matches()) {
        report = Report.getReportByUid(m.group(1));
      }
    }
    return report;
  }
}
