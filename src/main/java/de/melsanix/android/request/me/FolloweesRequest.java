/*
 * Builds a GET request for a user's followee list and turns the JSON reply into User objects. The
 * constructor fixes the target id and turns off Volley's response cache. getUrl picks the path
 * from that id. parseNetworkResponse reads the "followees" array and hands it to User.updateUsers,
 * and the list that call returns is what the success listener receives.
 */
package de.melsanix.android.request.me;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import de.melsanix.android.data.database.model.User;
import de.melsanix.android.request.BaseRequest;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * フォローユーザー一覧取得リクエスト
 */
public class FolloweesRequest extends BaseRequest<List<User>> {
	private static final String TAG = FolloweesRequest.class.getSimpleName();

	/**
	 * レモネードAPI（フォローユーザー一覧）
	 */
	private final static String LEMONADE_USER_FOLLWEES = "/v4/user/%s/followee/";

	/**
	 * The -1 default is always overwritten by the constructor, so a caller passing -1 is what
	 * selects the "me" path.
	 */
	private int id = -1;

	public FolloweesRequest(final Context context, final int id,
			final Response.Listener<List<User>> listener, final Response.ErrorListener errorListener) {
		super(context, Method.GET, null, listener, errorListener);
		this.id = id;
		// キャッシュを使わない
		this.setShouldCache(false);
	}

	/* (非 Javadoc)
	 * @see de.melsanix.android.request.BaseRequest#getUrl()
	 */
	@Override
	public String getUrl() {
		// プロトコル/ホスト
		final Uri.Builder uri = this.getHostApiUrlBuilder();
		// パス（-1 の場合は自分）
		if (this.id == -1) {
			// With id -1 the path becomes "/v4/user/me/followee/".
			uri.path(String.format(LEMONADE_USER_FOLLWEES, "me"));
		} else {
			// The int fills %s in decimal form, so id 42 gives "/v4/user/42/followee/".
			uri.path(String.format(LEMONADE_USER_FOLLWEES, this.id));
		}
		return uri.build().toString();
	}

	/* (非 Javadoc)
	 * @see de.melsanix.android.request.BaseRequest#parseNetworkResponse(com.android.volley.NetworkResponse)
	 */
	@Override
	protected Response<List<User>> parseNetworkResponse(
			final NetworkResponse response) {
		Response<List<User>> result;
		try {
			// A body that getJSONObject cannot decode, or a reply with no "followees" key, throws
			// and ends in a ParseError for the error listener instead of a success.
			final JSONArray jsonFollowees = this.getJSONObject(response)
					.getJSONArray("followees");

			// ユーザーを更新して取得
			final List<User> followees = User.updateUsers(jsonFollowees);
			Log.d(TAG, "followees: " + followees);

			// Cache headers are still parsed here, but because shouldCache is false Volley does
			// not store the entry.
			result = Response.success(followees,
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (final UnsupportedEncodingException e) {
			result = Response.error(new ParseError(e));
		} catch (final JSONException je) {
			result = Response.error(new ParseError(je));
		}
		return result;
	}
}
