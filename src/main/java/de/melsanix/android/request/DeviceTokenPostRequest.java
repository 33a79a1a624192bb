/*
 * Posts the device's push registration id at low priority. setParams must run before the request
 * is queued, and the reply body is not parsed.
 */
package de.melsanix.android.request;

import android.content.Context;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

public class DeviceTokenPostRequest extends BaseRequest<Void> {

	protected static final String API_PATH_DEVICE_TOKEN = "/v4/auth/push_device_token";

	public DeviceTokenPostRequest(Context context,
			Response.Listener listener, Response.ErrorListener errorListener) {
		super(context, Method.POST, null, listener, errorListener);
		
	}

	@Override
	public String getUrl() {
		Uri.Builder builder = getHostApiUrlBuilder();
    	builder.path(API_PATH_DEVICE_TOKEN);

        return builder.build().toString();
	}

    public void setParams(String registerationId){
        // The id is sent as the push_device_token form field through getParams.
        mParams.put("push_device_token", registerationId);
    }
	
	@Override
	protected Response parseNetworkResponse(NetworkResponse response) {
        return Response.success(response,
                HttpHeaderParser.parseCacheHeaders(response));
	}
	
	@Override
    public Request.Priority getPriority() {
        // Volley's queue serves higher-priority requests first, so this one waits behind NORMAL
        // requests.
        return Request.Priority.LOW;
    }

}
