/*
 * Sends one text profile field with PUT and returns the updated Setting. The PROFILE_UPDATE value
 * given to the constructor drives both the path segment in getUrl and the parameter name in
 * setParams, so one class serves every field type. The reply's "setting" object is written into
 * the instance from Setting.getSetting, and that instance is what the listener receives.
 */
package de.melsanix.android.request.me;

import android.content.Context;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import de.melsanix.android.data.database.model.Setting;
import de.melsanix.android.request.BaseRequest;
import de.melsanix.android.util.ConstUtility;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * プロフィール更新リクエスト
 */
public class ProfileUpdateTextRequest extends
		BaseRequest<Setting> {
	/**
	 * レモネードAPI（プロフィール更新）
	 */
	private final static String LEMONADE_PROFILE_UPDATE = "/v4/setting/profile/%s";

	/**
	 * getUrl and setParams both dereference this, so it must not be null.
	 */
	private ConstUtility.PROFILE_UPDATE updateType;

	@Override
	public String getUrl() {
		// プロトコル/ホスト
		final Uri.Builder uri = this.getHostApiUrlBuilder();
		// パス
		uri.path(String.format(LEMONADE_PROFILE_UPDATE, this.updateType.getUrl()));
		return uri.build().toString();
	}

	public ProfileUpdateTextRequest(final Context context,
			final ConstUtility.PROFILE_UPDATE type,
			final Response.Listener<Setting> listener,
			final Response.ErrorListener errorListener) {
		// Unlike the GET requests in this package, there is no setShouldCache(false) call here.
		super(context, Method.PUT, null, listener, errorListener);
		this.updateType = type;
	}

	@Override
	protected Response<Setting> parseNetworkResponse(
			final NetworkResponse response) {
		Response<Setting> result;

		// The instance is fetched before the try so that updateSetting can write into it. On a
		// ParseError it is not delivered.
		final Setting setting = Setting.getSetting();

		try {
			final JSONObject jsonSetting = this.getJSONObject(response)
					.getJSONObject("setting");

			// 更新してから取得
			setting.updateSetting(jsonSetting);

			result = Response.success(setting,
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (final UnsupportedEncodingException e) {
			result = Response.error(new ParseError(e));
		} catch (final JSONException je) {
			result = Response.error(new ParseError(je));
		}
		return result;
	}

	/**
	 * リクエストパラメータのセット
	 * @param params 更新する値
	 */
	public void setParams(final String params) {
		// This only stores the value in mParams under the type's parameter name. A second call for
		// the same type puts under the same key.
		this.mParams.put(this.updateType.getParameter(), params);
	}
}
