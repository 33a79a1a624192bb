/*
 * Uploads a device performance log file as a multipart POST to a report's performance-data path
 * and stores the report returned by the server. Parameters live in mParams as strings and
 * setupEntity turns them into the multipart body, so a request has a body only after setParams or
 * the JSON constructor has run. serialize and the JSON constructor round-trip the uids and
 * mParams, so a request can be saved and rebuilt later; getTargetModel maps the URL back to the
 * local Report it concerns.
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

public class DeviceLogUploadRequest extends
    MultiEntityRequest<Report> {

  private static final String TAG = DeviceLogUploadRequest.class.getSimpleName();

  private static final String DEVICELOG_UPLOAD =
      "/v4/report/%s/performance_data/%s";

  /**
   * "^.*?" skips scheme and host so that matches() can cover the whole URL. PATTERN_ID accepts
   * only decimal segments, and PATTERN_UID only 40 lowercase hex characters. Group 1 is the report
   * part.
   */
  protected static final Pattern PATTERN_ID = Pattern.compile(
      "^.*?" + String.format(DEVICELOG_UPLOAD, "([0-9]+)", "([0-9]+)"));

  protected static final Pattern PATTERN_UID = Pattern.compile(
      "^.*?" + String.format(DEVICELOG_UPLOAD,
                             "([0-9a-f]{40})", "([0-9a-f]{40})"));

  /**
   * Both uids are inserted as given, e.g. report uid 15 and content uid 3 give
   * /v4/report/15/performance_data/3; the patterns above read them back from this URL.
   */
  public String getUrl() {
    Uri.Builder builder = getHostApiUrlBuilder();
    String path = String.format(DEVICELOG_UPLOAD, reportUid, contentUid);
    builder.path(path);
    return builder.build().toString();
  }

  private String reportUid;
  private String contentUid;

  public DeviceLogUploadRequest(Context context, String reportUid,
                                String contentUid,
                                Response.Listener<Report> listener,
                                Response.ErrorListener errorListener) {
    super(context, Method.POST, null, listener, errorListener);
    setRetryPolicy(new BaseRetryPolicy(ConstUtility.REQUEST_UPLOAD_TIMEOUT_MS));
    this.reportUid = reportUid;
    this.contentUid = contentUid;
  }

  /**
   * Rebuilds a request written by serialize, with the application context and no listeners. Every
   * saved param is copied back before setupEntity, which needs log, sports_type, start_time,
   * end_time and timedelta and adds event only if it was saved.
   */
  public DeviceLogUploadRequest(JSONObject json) throws JSONException {
    this(LemonadeApplication.getAppContext(),
         json.getString("report_uid"),
         json.getString("content_uid"),
         null, null);
    JSONObject params = json.getJSONObject("params");
    Iterator<String> keys = params.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      mParams.put(key, params.getString(key));
    }
    setupEntity();
  }

  public void setParams(String performanceLogPath,
                        int sportType,
                        Date startTime,
                        Date endTime,
                        int sportsEventId) {
    // Stored before delegating because the four-argument overload ends with setupEntity, which
    // adds event only if the key is already present.
    mParams.put("event", String.valueOf(sportsEventId));
    setParams(performanceLogPath, sportType, startTime, endTime);
  }

  public void setParams(String performanceLogPath,
                        int sportType,
                        Date startTime,
                        Date endTime) {
    // The value is a file path; setupEntity wraps it in a FileBody under the part name log.
    mParams.put("log", performanceLogPath);
    mParams.put("sports_type", String.valueOf(sportType));
    mParams.put("start_time", DateUtility.getIso8601DateTimeString(startTime));
    mParams.put("end_time", DateUtility.getIso8601DateTimeString(endTime));
    // timedelta is the device's time zone offset in minutes as given by DateUtility.
    mParams.put("timedelta", String.valueOf(DateUtility.getMinutesTimeZoneOffset()));
    setupEntity();
  }

  private void setupEntity() {
    multipartEntityBuilder.addPart(
        "log", new FileBody(new File(mParams.get("log"))));
    multipartEntityBuilder.addTextBody("sports_type", mParams.get("sports_type"));
    multipartEntityBuilder.addTextBody("start_time", mParams.get("start_time"));
    multipartEntityBuilder.addTextBody("end_time", mParams.get("end_time"));
    multipartEntityBuilder.addTextBody("timedelta", mParams.get("timedelta"));
    if (mParams.containsKey("event")) {
      multipartEntityBuilder.addTextBody("event", mParams.get("event"));
    }
    // httpEntity is replaced by a body built from every part added to multipartEntityBuilder so
    // far.
    httpEntity = multipartEntityBuilder.build();
  }



  @SuppressWarnings("unchecked")
  @Override
  protected Response<Report> parseNetworkResponse(NetworkResponse
                                                                      response) {
    Response r;
    try {
      JSONObject json = getJSONObject(response);
      JSONObject reportJson = json.getJSONObject("report");
      // The reply's object_id picks the local report to update, written with
      // ReportUpdateSource.OTHER, and that stored report is delivered.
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

  @Override
  public boolean isValid() {
    return !reportUid.isEmpty() && !contentUid.isEmpty();
  }

  /**
   * Writes the simple class name as type, both uids and a copy of mParams; a JSONException is only
   * logged, so a partly filled object may be returned.
   */
  public JSONObject serialize() {
    JSONObject json = new JSONObject();
    try {
      json.put("type", DeviceLogUploadRequest.class.getSimpleName());
      json.put("report_uid", reportUid);
      json.put("content_uid", contentUid);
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

  @Override
  public Report getTargetModel() {
    Report report = null;
    // Decimal segments are tried first: for .../v4/report/15/performance_data/3 group 1 is "15"
    // and the report is looked up by id 15; URLs with 40-character hex uids fall through to a
    // lookup by uid, and anything else returns null.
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
