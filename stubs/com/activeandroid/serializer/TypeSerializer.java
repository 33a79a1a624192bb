/* A working replacement of ActiveAndroid's TypeSerializer: converts a field type the database does not
 * hold (getDeserializedType) to one it does (getSerializedType: Long, String or a BLOB) and back. */
package com.activeandroid.serializer;

public abstract class TypeSerializer {
	public abstract Class<?> getDeserializedType();

	public abstract Class<?> getSerializedType();

	public abstract Object serialize(Object data);

	public abstract Object deserialize(Object data);
}
