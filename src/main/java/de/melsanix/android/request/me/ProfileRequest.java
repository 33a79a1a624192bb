/*
 * Fetches one user's profile, either the caller's own via "me" or another user's by numeric id,
 * and returns it as a User. The constructor stores the id and turns caching off, and getUrl builds
 * the path from that id. parseNetworkResponse pulls the "user" object, reads its "id" through
 * JSONUtil.getInt and passes both to User.updateUser. The result of that call goes to the success
 * listener.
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
 * 自分と友達のプロフィール取得リクエスト
 */
public class ProfileRequest extends BaseRequest<User> {
	/**
	 * レモネードAPI（自分と友達のプロフィール）
	 */
	private static final String LEMONADE_USER = "/v4/user/";

	/**
	 * The -1 default is always overwritten by the constructor argument. -1 selects "me", and any
	 * other value is used as a decimal path segment.
	 */
	private int id = -1;

	public ProfileRequest(final Context context, final int id,
			final Response.Listener<User> listener, final Response.ErrorListener errorListener) {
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
		uri.path(LEMONADE_USER);
		// appendPath adds one segment after "/v4/user/" without doubling the slash, so -1 gives
		// "/v4/user/me" and 7 gives "/v4/user/7".
		if (this.id == -1) {
			uri.appendPath("me");
		} else {
			uri.appendPath(Integer.toString(this.id));
		}
		return uri.build().toString();
	}

	/* (非 Javadoc)
	 * @see de.melsanix.android.request.BaseRequest#parseNetworkResponse(com.android.volley.NetworkResponse)
	 */
	@Override
	protected Response<User> parseNetworkResponse(final NetworkResponse response) {
		Response<User> result;
		try {
			// The id used below is read from the reply, not from this.id, so a "me" request is
			// still keyed by the user's numeric id.
			final JSONObject jsonUser = this.getJSONObject(response).getJSONObject("user");

			// ユーザーのIDを取得して参照
			final int userId = JSONUtil.getInt(jsonUser, "id", true, -1);

			// ユーザーを更新して取得
			final User user = User.updateUser(userId, jsonUser);

			result = Response.success(user,
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (final UnsupportedEncodingException e) {
			// Decoding or missing-key failures both become a ParseError, and no User is delivered.
			result = Response.error(new ParseError(e));
		} catch (final JSONException je) {
			result = Response.error(new ParseError(je));
		}
		return result;
	}
}
