/*
 * Posts a share of one report, with privacy and to_share form fields, to that report's share
 * endpoint and returns the updated report. The reply's "report" object is written into storage
 * through Report.updateReport, and the listener gets the model that call returns.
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

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareRequest extends BaseRequest<Report> {

    private static final String TAG = ShareRequest.class.getSimpleName();

    private static final String LEMONADE_REPORT_SHARE = "/v4/report/%s/share";

    /**
     * The field holds -1 only until the constructor sets it, and it is used only to build the URL.
     */
    private int id = -1;

    public ShareRequest(Context context, int id, Response.Listener<Report> listener,
                        Response.ErrorListener errorListener) {
        super(context, Method.POST, null, listener, errorListener);

        this.id = id;

        setShouldCache(false);
    }

    public String getUrl() {
        Uri.Builder builder = getHostApiUrlBuilder();
        // A report id of 42 gives the path /v4/report/42/share on the API host.
        builder.path(String.format(LEMONADE_REPORT_SHARE, id));

        return builder.build().toString();
    }

    @Override
    protected Response<Report> parseNetworkResponse(
            NetworkResponse response) {
        Response<Report> result;

        try {
            JSONObject jsonObject = getJSONObject(response);

            JSONObject reportJson = jsonObject.getJSONObject("report");

            // This id comes from the reply's object_id and not from the field. A reply missing
            // "report" or "object_id" ends as a ParseError.
            int id = reportJson.getInt("object_id");

            Report report = Report.updateReport(id, reportJson, Report.ReportUpdateSource.OTHER);
            Log.d(TAG, "report: " + report);
            result = Response.success(
                    report,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }

        return result;
    }
    
    /**
     * Both values go into mParams and are sent as form fields of the POST body, so call this
     * before queueing.
     */
    public void setParams(String privacy, String sharePath) {
    	setPrivacy(privacy);
    	setToShare(sharePath);
    }

    public void setPrivacy(String privacy){
        mParams.put("privacy", privacy);
    }

    public void setToShare(String toShare){
        mParams.put("to_share", toShare);
    }
}
