/*
 * An ActiveAndroid type serializer that stores Date fields as Long epoch milliseconds. The two
 * type methods tell the library which Java type it converts and which column type it writes, and
 * serialize and deserialize convert in each direction.
 */
package de.melsanix.android.data.database.serializer;

import com.activeandroid.serializer.TypeSerializer;

import java.util.Date;

/**
 * Stores a Date as epoch milliseconds. Null passes through unchanged.
 */
public class DateToLongSerializer extends TypeSerializer {

    @Override
    public Class<?> getDeserializedType() {
        return Date.class;
    }

    @Override
    public Class<?> getSerializedType() {
        return Long.class;
    }

    @Override
    public Object serialize(Object data) {
        return (data == null)? null : ((Date)data).getTime();
    }

    @Override
    public Object deserialize(Object data) {
        return (data == null)? null : new Date((Long)data);
    }
}
