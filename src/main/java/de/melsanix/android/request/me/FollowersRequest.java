/*
 * Builds a GET request for a user's follower list and returns it as User objects. The id given to
 * the constructor chooses between the "me" path and a numeric path in getUrl, and caching is
 * switched off. parseNetworkResponse takes the "followers" array from the decoded body and passes
 * it to User.updateUsers. The list that call returns goes to the success listener.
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
 * フォロワー一覧取得リクエスト
 */
public class FollowersRequest extends BaseRequest<List<User>> {
	private static final String TAG = FollowersRequest.class.getSimpleName();

	/**
	 * レモネードAPI（フォロワー一覧）
	 */
	private final static String LEMONADE_USER_FOLLWERS = "/v4/user/%s/follower/";

	/**
	 * The constructor always replaces this default, so callers pass -1 themselves to address the
	 * "me" path.
	 */
	private int id = -1;

	public FollowersRequest(final Context context, final int id,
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
			// With id -1 the path becomes "/v4/user/me/follower/".
			uri.path(String.format(LEMONADE_USER_FOLLWERS, "me"));
		} else {
			// For id 42 the decimal value fills %s, giving "/v4/user/42/follower/".
			uri.path(String.format(LEMONADE_USER_FOLLWERS, this.id));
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
			// Either checked exception, from decoding the body or from a missing "followers" key,
			// turns into a ParseError, so the error listener fires and no list is delivered.
			final JSONArray jsonFollowers = this.getJSONObject(response)
					.getJSONArray("followers");

			// ユーザーを更新して取得
			final List<User> followers = User.updateUsers(jsonFollowers);

			Log.d(TAG, "followers: " + followers);

			// With caching disabled in the constructor, the parsed cache entry is not written to
			// Volley's cache.
			result = Response.success(followers,
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (final UnsupportedEncodingException e) {
			result = Response.error(new ParseError(e));
		} catch (final JSONException je) {
			result = Response.error(new ParseError(je));
		}
		return result;
	}
}
