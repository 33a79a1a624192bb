/*
 * Uploads a cover picture as a multipart POST and applies the returned settings to the Setting
 * held locally. The caller must call setParams with the file after construction so the entity
 * exists before the request runs. parseNetworkResponse loads the current Setting first, updates it
 * from the reply's "setting" object and passes that same object to the listener.
 */
package de.melsanix.android.request.me;

import android.content.Context;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import de.melsanix.android.data.database.model.Setting;
import de.melsanix.android.request.MultiEntityRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

/*
* POST /v4/setting/picture/cover
* {
*   picture: <file>
* }
 */
public class CoverPictureRequest extends MultiEntityRequest<Setting> {

    private static final String LEMONADE_COVER = "/v4/setting/picture/cover";

    @Override
    public String getUrl() {
        Uri.Builder builder = getHostApiUrlBuilder();
        builder.path(LEMONADE_COVER);
        return builder.build().toString();
    }

    public CoverPictureRequest(Context context, Response.Listener<Setting> listener, Response.ErrorListener errorListener) {
        super(context, Request.Method.POST, null, listener, errorListener);
    }

    @Override
    protected Response<Setting> parseNetworkResponse(NetworkResponse response) {
        // Fetched before parsing, so on success the listener gets the same Setting instance that
        // updateSetting changed rather than a new one.
        Setting setting = Setting.getSetting();
        Response result;

        try {
            JSONObject json = getJSONObject(response);
            JSONObject settingJson = json.getJSONObject("setting");
            setting.updateSetting(settingJson);

            result = Response.success(setting, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }
        return result;
    }

    public void setParams(File picture) {
        // The file is wrapped in a FileBody under the field name "picture" and added before build,
        // so it is part of httpEntity.
        multipartEntityBuilder.addPart("picture", new FileBody(picture));

        httpEntity = multipartEntityBuilder.build();
    }
}
