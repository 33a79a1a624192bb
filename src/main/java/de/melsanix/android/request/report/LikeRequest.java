package de.melsanix.android.request.report;

import android.content.Context;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import de.melsanix.android.data.database.model.Like;
import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.request.BaseRequest;
import de.melsanix.android.request.BaseRetryPolicy;
import de.melsanix.android.util.ConstUtility;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads or changes likes at /v4/like/<type>/<id>, with the HTTP method chosen by the caller.
 */
public class LikeRequest extends BaseRequest<List<Like>> {

  private static final String LEMONADE_LIKE = "/v4/like/%s/%s";

  public String getUrl() {
    Uri.Builder builder = getHostApiUrlBuilder();
    builder.path(String.format(LEMONADE_LIKE, type.type(), id));
    return builder.build().toString();
  }

  private ConstUtility.LIKE_TYPE type;
  private int id;

  public LikeRequest(Context context,
                     int method,
                     ConstUtility.LIKE_TYPE type,
                     int id,
                     Response.Listener<List<Like>> listener,
                     Response.ErrorListener errorListener) {
    super(context, method, null, listener, errorListener);
    setRetryPolicy(new BaseRetryPolicy(180000));
    this.type = type;
    this.id = id;
    setShouldCache(false);
  }

  @Override
  protected Response<List<Like>> parseNetworkResponse(NetworkResponse
                                                                  response) {
    Response r;
    try {
      JSONObject json = getJSONObject(response);
      JSONArray likesJsonArray =
          json.getJSONObject("like").getJSONArray("users");
      List<Like> likes;
      // Only REPORT stores likes. Other types still need like.users in the body, or a ParseError
      // results, but they return an empty list.
      switch (type) {
        case REPORT:
          // The report must already be in the local store.
          Report report = Report.getReportById(id);
          report.clearCachedValues();
          // Clearing first makes the stored likes match the server's users list, so likes removed
          // on the server vanish locally too.
          Like.clearLikes(report);
          likes = Like.updateLikes(report, likesJsonArray);
          break;
        default:
          likes = new ArrayList<Like>();
          break;
      }
      r = Response.success(
          likes,
          HttpHeaderParser.parseCacheHeaders(response));
    } catch (UnsupportedEncodingException e) {
      r = Response.error(new ParseError(e));
    } catch (JSONException e) {
      r = Response.error(new ParseError(e));
    }
    return r;
  }

}
