/*
 * POSTs to the cancel path of the follow-request endpoint for a user id and updates that user from
 * the reply. getUrl formats the id into the path. parseNetworkResponse reads the "user" object,
 * gets its id through JSONUtil.getInt and passes both to User.updateUser, and the returned User
 * goes to the listener.
 */
package de.melsanix.android.request.me;

import android.content.Context;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import de.melsanix.android.data.database.model.User;
import de.melsanix.android.request.BaseRequest;
import de.melsanix.android.util.JSONUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/*
* POST /v4/request/follow/:user_id:/cancel
*/
public class CancelRequest extends BaseRequest<User> {

    private static final String LEMONADE_CANCEL = "/v4/request/follow/%s/cancel";

    private String id = "me";

    public CancelRequest(Context context, String id, Response.Listener<User> listener, Response.ErrorListener errorListener) {
        super(context, Request.Method.POST, null, listener, errorListener);
        this.id = id;

        setShouldCache(false);
    }

    @Override
    public String getUrl() {
        Uri.Builder builder = getHostApiUrlBuilder();
        // With id "42" the path is /v4/request/follow/42/cancel.
        builder.path(String.format(LEMONADE_CANCEL, id));
        return builder.build().toString();
    }

    @Override
    protected Response<User> parseNetworkResponse(NetworkResponse response) {
        Response result;

        try {
            JSONObject json = getJSONObject(response);
            // A missing "user" object throws JSONException here, so no user update happens and a
            // ParseError is returned.
            JSONObject userJson = json.getJSONObject("user");
            int userId = JSONUtil.getInt(userJson, "id", true, -1);
            User user = User.updateUser(userId, userJson);

            result = Response.success(user, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Both catch branches wrap the exception in a ParseError, so encoding and JSON
            // failures reach the error listener the same way.
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }
        return result;
    }
}
