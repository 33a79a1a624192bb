/*
 * POSTs to a user's block path and refreshes that user from the reply. getUrl puts the id into the
 * path. parseNetworkResponse reads the "user" object, gets its id via JSONUtil.getInt and hands
 * both to User.updateUser, whose returned User reaches the listener.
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
* POST /v4/user/:user_id:/block
*/
public class BlockRequest extends BaseRequest<User> {

    private static final String LEMONADE_BLOCK = "/v4/user/%s/block";

    private String id = "me";

    public BlockRequest(Context context, String id, Response.Listener<User> listener, Response.ErrorListener errorListener) {
        super(context, Request.Method.POST, null, listener, errorListener);
        this.id = id;

        setShouldCache(false);
    }

    @Override
    public String getUrl() {
        Uri.Builder builder = getHostApiUrlBuilder();
        // With id "42" the path is /v4/user/42/block.
        builder.path(String.format(LEMONADE_BLOCK, id));
        return builder.build().toString();
    }

    @Override
    protected Response<User> parseNetworkResponse(NetworkResponse response) {
        Response result;

        try {
            JSONObject json = getJSONObject(response);
            // If the reply lacks a "user" object, JSONException is thrown here and the error
            // listener gets a ParseError instead of a result.
            JSONObject userJson = json.getJSONObject("user");
            int userId = JSONUtil.getInt(userJson, "id", true, -1);
            // The User passed on is whatever updateUser returns for this id and JSON, not a new
            // object built here.
            User user = User.updateUser(userId, userJson);

            result = Response.success(user, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }
        return result;
    }
}
