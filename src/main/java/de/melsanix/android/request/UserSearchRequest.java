/*
 * Searches users by keyword with a POST and returns the list that User.updateUsers builds from the
 * reply's "users" array.
 */
package de.melsanix.android.request;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import de.melsanix.android.data.database.model.User;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSearchRequest extends BaseRequest<List<User>> {

    private static final String TAG = UserSearchRequest.class.getSimpleName();

    private static final String API_PATH_USER_SEARCH = "/v4/user/search";

    public UserSearchRequest(Context context, Response.Listener<List<User>> listener,
                             Response.ErrorListener errorListener) {
        super(context, Method.POST, null, listener, errorListener);
    }

    @Override
    public String getUrl() {
        Uri.Builder builder = getHostApiUrlBuilder();
        builder.path(API_PATH_USER_SEARCH);

        return builder.build().toString();
    }

    public void setParams(String keyword) {
        // The keyword is sent as the keyword form field; set it before the request is queued.
        mParams.put("keyword", keyword);
    }

    @Override
    protected Response<List<User>> parseNetworkResponse(
            NetworkResponse response) {
        try {
            JSONObject jsonObject = getJSONObject(response);
            // Only a status of exactly "success" yields a result. Any other status, a missing key
            // or a decode failure falls through to a plain VolleyError with no cause, so listeners
            // cannot tell these cases apart.
            if (jsonObject.getString("status").equals("success")) {
                JSONArray usersJson = jsonObject.getJSONArray("users");
                return Response.success(User.updateUsers(usersJson),
                        HttpHeaderParser.parseCacheHeaders(response));

            }
        } catch (UnsupportedEncodingException e) {
            // Failures are only logged at debug level before the generic error below is returned.
            Log.d(TAG, "JSONERROR: " + e.getMessage());
        } catch (JSONException e) {
            Log.d(TAG, "JSONERROR: " + e.getMessage());
        }
        return Response.error(new VolleyError());
    }
}
