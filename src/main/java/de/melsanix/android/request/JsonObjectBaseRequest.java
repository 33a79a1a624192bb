/*
 * Sends a request to a URL given by the caller and delivers the whole reply body as a JSONObject,
 * with the headers, listeners and token handling of BaseRequest.
 */
package de.melsanix.android.request;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectBaseRequest extends BaseRequest<JSONObject> {

    /**
     * The URL is kept here because BaseRequest makes getUrl abstract; the same value is also
     * passed to Volley's constructor.
     */
    private String url;

    @Override
    public String getUrl() {
    	return url;
    }

    public JsonObjectBaseRequest(Context context, int method, String url,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(context, method, url, listener, errorListener);
        this.url = url;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(
            NetworkResponse response) {
        Response<JSONObject> result;

        try {
            // The body is decoded with the Content-Type charset. Text that is not a JSON object,
            // such as a top-level array, makes the JSONObject constructor throw and ends as a
            // ParseError.
            String jsonString = new String(response.data,
            		HttpHeaderParser.parseCharset(response.headers));

            result = Response.success(
                    new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }

        return result;
    }

}
