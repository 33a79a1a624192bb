/*
 * Asks the server to stop following a user through a POST that sets no body parameters here, and
 * returns that user as the reply reports them. The constructor stores the target id as a string
 * and turns caching off, and getUrl formats that id into the path. parseNetworkResponse takes the
 * "user" object and its "id" field and passes both to User.updateUser. The User that call returns
 * goes to the success listener.
 */
package de.melsanix.android.request.me;

import android.content.Context;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import de.melsanix.android.data.database.model.User;
import de.melsanix.android.request.BaseRequest;
import de.melsanix.android.util.JSONUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザーのフォロー解除リクエスト
 */
public class UnFollowRequest extends BaseRequest<User> {
	/**
	 * レモネードAPI（ユーザーのアンフォロー）
	 */
	private static final String LEMONADE_UNFOLLOW = "/v4/user/%s/unfollow";
	/**
	 * The constructor always overwrites "me" with its argument, which is inserted verbatim, so
	 * "15" yields "/v4/user/15/unfollow".
	 */
	private String id = "me";

	public UnFollowRequest(final Context context, final String id, final Response.Listener<User> listener, final Response.ErrorListener errorListener) {
		super(context, Method.POST, null, listener, errorListener);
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
		// パス
		uri.path(String.format(LEMONADE_UNFOLLOW, this.id));
		return uri.build().toString();
	}

	/* (非 Javadoc)
	 * @see de.melsanix.android.request.BaseRequest#parseNetworkResponse(com.android.volley.NetworkResponse)
	 */
	@Override
	protected Response<User> parseNetworkResponse(final NetworkResponse response) {
		Response<User> result;
		try {
			final JSONObject jsonUnFollow = this.getJSONObject(response).getJSONObject("user");

			// フォロー解除したユーザーのIDを取得して参照
			final int userId = JSONUtil.getInt(jsonUnFollow, "id", true, -1);

			// ユーザーを更新して取得
			final User user = User.updateUser(userId, jsonUnFollow);

			result = Response.success(user, HttpHeaderParser.parseCacheHeaders(response));
		} catch (final UnsupportedEncodingException e) {
			// Decoding errors and a missing "user" key both end as a ParseError, so no User
			// reaches the success listener.
			result = Response.error(new ParseError(e));
		} catch (final JSONException je) {
			result = Response.error(new ParseError(je));
		}
		return result;
	}
}
