/*
 * Fetches a picture as a Bitmap from the main host, not the API host, with Volley's cache turned
 * on.
 */
package de.melsanix.android.request;

import android.graphics.Bitmap;
import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

public class PictureRequest extends ImageRequest {

	private static final String LEMONADE_PICTURE = "/picture/%s/trim/000000/%sx%s/%s.jpg";

	/**
	 * Example: type "user", 100, 80 and "abc" give the host with the path
	 * /picture/user/trim/000000/100x80/abc.jpg; path replaces any path that HOST already has.
	 */
	public static String buildUrl(String type, int width, int height , String fileName) {
		Uri.Builder builder = BaseRequest.getHostUrlBuilder();
		builder.path(String.format(LEMONADE_PICTURE, type, width, height, fileName));
		return builder.build().toString();
	}

	public PictureRequest(String type, int width, int height, String fileName,
			Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {
		super(buildUrl(type, width, height, fileName), listener, width, height,
				Bitmap.Config.ARGB_8888, errorListener);

		setShouldCache(true);
	}
}
