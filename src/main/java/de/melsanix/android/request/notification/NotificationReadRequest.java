/*
 * POSTs to /v4/notification/read with latest_id kept in mParams and caching switched off; the
 * reply reaches the listener as a JSONObject.
 */
package de.melsanix.android.request.notification;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Response;

import de.melsanix.android.request.JsonObjectBaseRequest;

import org.json.JSONObject;

public class NotificationReadRequest extends JsonObjectBaseRequest {
  private static final String LEMONADE_NOTIFICATION = "/v4/notification/read";

  public String getUrl() {
    Uri.Builder builder = getHostApiUrlBuilder();
    builder.path(LEMONADE_NOTIFICATION);
    return builder.build().toString();
  }

  public NotificationReadRequest(Context context,
                                 Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener) {
    super(context, Method.POST, null, listener, errorListener);
    setShouldCache(false);
  }

  public void setParams(int latestId) {
    // The id is stored as a decimal string, e.g. 57 becomes "57".
    mParams.put("latest_id", Integer.toString(latestId));
  }
}
