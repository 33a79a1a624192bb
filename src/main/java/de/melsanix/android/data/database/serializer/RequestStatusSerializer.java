/*
 * Stores a request status enum as its ordinal number and maps the number back by position in
 * values(), passing null through.
 */
package de.melsanix.android.data.database.serializer;

import android.util.Log;

import com.activeandroid.serializer.TypeSerializer;

import de.melsanix.android.data.database.model.RequestModel;

public class RequestStatusSerializer extends TypeSerializer {

    public static final String TAG = RequestStatusSerializer.class.getSimpleName();

    @Override
    public Class<?> getDeserializedType() {
        return RequestModel.StatusType.class;
    }

    @Override
    public Class<?> getSerializedType() {
        return Long.class;
    }

    @Override
    public Object serialize(final Object data) {
        Integer serialized = null;

        if (data == null) {
            serialized = null;
        } else {
            // Ordinals follow declaration order, so reordering StatusType constants, or inserting
            // new ones before existing ones, changes what stored numbers mean.
            serialized = ((RequestModel.StatusType) data).ordinal();
            Log.d(TAG, "Serialized result: " + serialized);
        }

        return serialized;
    }

    @Override
    public Object deserialize(final Object data) {
        RequestModel.StatusType info = null;

        if (data == null) {
            info = null;
        } else {
            // A stored 2 becomes values()[2]; a number at or beyond the count of constants throws
            // ArrayIndexOutOfBoundsException.
            info = RequestModel.StatusType.values()[((Long) data).intValue()];
            Log.d(TAG, "Deserialized result : " + info);
        }

        return info;
    }
}
