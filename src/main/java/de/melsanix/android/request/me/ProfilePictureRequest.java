/*
 * Uploads a profile picture as a multipart POST and returns the Setting parsed from the reply.
 * Callers construct the request and then call setParams with the image file, so that httpEntity
 * holds the multipart body before the request is queued. parseNetworkResponse reads the "setting"
 * object into the instance from Setting.getSetting and delivers that same instance.
 */
package de.melsanix.android.request.me;

import android.content.Context;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import de.melsanix.android.data.database.model.Setting;
import de.melsanix.android.request.MultiEntityRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * プロフィール写真アップロードリクエスト
 */
public class ProfilePictureRequest extends
		MultiEntityRequest<Setting> {
	@Override
	public String getUrl() {
		// プロトコル/ホスト
		final Uri.Builder uri = this.getHostApiUrlBuilder();
		// パス
		uri.path(LEMONADE_PORTRAIT);
		return uri.build().toString();
	}

	/**
	 * レモネードAPI（プロフィール写真アップロード）
	 */
	private final static String LEMONADE_PORTRAIT = "/v4/setting/picture/portrait";

	public ProfilePictureRequest(final Context context,
			final Response.Listener<Setting> listener,
			final Response.ErrorListener errorListener) {
		super(context, Method.POST, null, listener, errorListener);
	}

	@Override
	protected Response<Setting> parseNetworkResponse(
			final NetworkResponse response) {
		Response<Setting> result;

		// The instance is obtained before parsing so the reply can be written into it. On a parse
		// error it is not delivered.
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
	 * @param pictureFile プロフィール写真
	 */
	public void setParams(final File pictureFile) {
		// The builder keeps earlier parts, so calling this twice adds a second "picture" part and
		// the rebuilt entity carries both.
		this.multipartEntityBuilder.addPart("picture", new FileBody(pictureFile));
		// The entity is rebuilt after every addPart, so it always reflects all the parts added so
		// far.
		this.httpEntity = this.multipartEntityBuilder.build();
	}
}
