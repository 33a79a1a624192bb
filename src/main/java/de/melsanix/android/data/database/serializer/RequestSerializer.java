/*
 * Stores queued request objects as JSON text and rebuilds the matching BaseRequest subclass on
 * load. serialize takes the JSON from each request's own serialize method; deserialize reads its
 * "type" field and picks one of six subclass constructors by comparing that value with their
 * simple class names.
 */
package de.melsanix.android.data.database.serializer;

import android.util.Log;

import com.activeandroid.serializer.TypeSerializer;

import de.melsanix.android.request.BaseRequest;
import de.melsanix.android.request.event.EventMemberPositionPostRequest;
import de.melsanix.android.request.report.DeviceLogUploadRequest;
import de.melsanix.android.request.report.PerformanceDataUpdateRequest;
import de.melsanix.android.request.report.PhotoCreateRequest;
import de.melsanix.android.request.report.PhotoUpdateRequest;
import de.melsanix.android.request.report.ReportRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestSerializer extends TypeSerializer {

    public static final String TAG = RequestSerializer.class.getSimpleName();

    @Override
    public Class<?> getDeserializedType() {
        return BaseRequest.class;
    }

    @Override
    public Class<?> getSerializedType() {
        return String.class;
    }

    @Override
    public Object serialize(final Object data) {
        String serialized = null;

        if (data == null) {
            serialized = null;
        } else {
            // deserialize can restore this text only if the JSON it holds carries a "type" field
            // naming one of the six subclasses below.
            serialized = ((BaseRequest) data).serialize().toString();
            Log.d(TAG, "Serialized result: " + serialized);
        }
        return serialized;
    }

    @Override
    public Object deserialize(final Object data) {

        BaseRequest info = null;

        if (data == null) {
            info = null;
        } else {
            try {
                JSONObject json = new JSONObject((String) data);
                // getString throws JSONException when "type" is absent; the catch below logs it
                // and the result stays null.
                String type = json.getString("type");

                // Matching on simple class names means that renaming any of these classes leaves
                // rows written under the old name unreadable; a type matching none of them also
                // leaves info null.
                if (type.equals(DeviceLogUploadRequest.class.getSimpleName())) {
                    info = new DeviceLogUploadRequest(json);
                } else if (type.equals(PerformanceDataUpdateRequest.class.getSimpleName())) {
                    info = new PerformanceDataUpdateRequest(json);
                } else if (type.equals(PhotoCreateRequest.class.getSimpleName())) {
                    info = new PhotoCreateRequest(json);
                } else if (type.equals(PhotoUpdateRequest.class.getSimpleName())) {
                    info = new PhotoUpdateRequest(json);
                } else if (type.equals(ReportRequest.class.getSimpleName())) {
                    info = new ReportRequest(json);
                } else if (type.equals(EventMemberPositionPostRequest.class.getSimpleName())) {
                    info = new EventMemberPositionPostRequest(json);
                }
            } catch (JSONException e) {
                Log.d(TAG, "Deserialize error : " + e.getMessage());
            }

            if (info != null) {
                Log.d(TAG, "Deserialized result : " + info);
            } else {
                info = null;
                Log.d(TAG, "Could not deserialize :" + data);
            }
        }

        return info;
    }
}
