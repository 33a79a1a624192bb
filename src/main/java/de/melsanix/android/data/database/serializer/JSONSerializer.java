/*
 * Stores a JSONObject column as its JSON text and parses the text back into a JSONObject on load,
 * passing null through unchanged.
 */
package de.melsanix.android.data.database.serializer;

import android.util.Log;

import com.activeandroid.serializer.TypeSerializer;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONSerializer extends TypeSerializer {

    public static final String TAG = JSONSerializer.class.getSimpleName();

    @Override
    public Class<?> getDeserializedType() {
        return JSONObject.class;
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
            // toString on a JSONObject gives compact JSON text, which the JSONObject(String)
            // constructor in deserialize reads back.
            serialized = data.toString();
            Log.d(TAG, "Serialized result: " + serialized);
        }
        return serialized;
    }

    @Override
    public Object deserialize(final Object data) {

        JSONObject info = null;

        if (data == null) {
            info = null;
        } else {
            try {
                // Text that fails to parse is logged and read back as null, the same result as a
                // null column, so callers cannot tell the two apart.
                info = new JSONObject((String) data);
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
