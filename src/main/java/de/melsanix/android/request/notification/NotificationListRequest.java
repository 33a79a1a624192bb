/*
 * Fetches one page of notifications with a GET, merges it into the locally stored notifications
 * and delivers the whole stored list to the listener. Paging is driven by mParams: callers set
 * before_id and limit, getUrl turns them into query parameters, and parseNetworkResponse treats a
 * request without before_id as the first page and wipes the stored list before merging.
 */
package de.melsanix.android.request.notification;

import android.content.Context;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import de.melsanix.android.data.database.model.Notification;
import de.melsanix.android.request.BaseRequest;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationListRequest extends BaseRequest<List<Notification>> {
  private static final String LEMONADE_NOTIFICATION = "/v4/notification/";

  private static final int EMPTY_PARAMETER = -1;

  /**
   * Only keys already in mParams become query parameters; after setParams(120, 20) the path ends
   * in /v4/notification/?before_id=120&limit=20, and with neither key set no query is added.
   */
  public String getUrl() {
    Uri.Builder builder = getHostApiUrlBuilder();
    builder.path(LEMONADE_NOTIFICATION);
    if (mParams.containsKey("before_id")) {
      builder.appendQueryParameter("before_id", mParams.get("before_id"));
    }
    if (mParams.containsKey("limit")) {
      builder.appendQueryParameter("limit", mParams.get("limit"));
    }
    return builder.build().toString();
  }

  public NotificationListRequest(Context context,
                                 Response.Listener<List<Notification>> listener,
                                 Response.ErrorListener errorListener) {
    super(context, Method.GET, null, listener , errorListener);
    setShouldCache(false);
  }

  @Override
  protected Response<List<Notification>> parseNetworkResponse(NetworkResponse
                                                                      response) {
    Response r;
    try {
      JSONObject json = getJSONObject(response);
      // clear data for the first page
      if (!mParams.containsKey("before_id")) {
        Notification.clearNotifications();
      }
      // update notification list
      Notification.updateNotifications(json.getJSONArray("notifications"));
      // Reads back every stored notification rather than only this page, so pages fetched earlier
      // with before_id stay in the delivered list.
      List<Notification> notifications = Notification.getAllNotifications();
      r = Response.success(notifications,
                           HttpHeaderParser.parseCacheHeaders(response));
    } catch (UnsupportedEncodingException e) {
      // Each of the three parse failures becomes a ParseError, so it reaches the error listener
      // instead of the success listener.
      r = Response.error(new ParseError(e));
    } catch (JSONException e) {
      r = Response.error(new ParseError(e));
    } catch (ParseException e) {
      r = Response.error(new ParseError(e));
    }
    return r;
  }

  public void setParams(int beforeId, int limit) {
    setBeforeId(beforeId);
    setLimit(limit);
  }

  public void setBeforeId(int beforeId) {
    mParams.put("before_id", Integer.toString(beforeId));
  }

  public void setLimit(int limit) {
    mParams.put("limit", Integer.toString(limit));
  }
}
