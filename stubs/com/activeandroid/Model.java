/* A working replacement of ActiveAndroid's Model: a row of the table named by the subclass's @Table, whose
 * columns are its @Column fields (inherited and private ones too) next to the key "Id". Date is kept as epoch
 * milliseconds, boolean as 1/0, a Model field as the other row's Id (loaded on read), and a type with a
 * registered TypeSerializer through it. While a model is in use, loading its row again gives the same object. */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.serializer.TypeSerializer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Model {
	private static final Map<Class<?>, List<Field>> COLUMNS = new HashMap<Class<?>, List<Field>>();
	/** The models in use, by table and Id. */
	private static final Map<String, WeakReference<Model>> LIVE = new HashMap<String, WeakReference<Model>>();

	private Long mId;

	public final Long getId() {
		return mId;
	}

	public final void save() {
		ContentValues values = new ContentValues();
		for (Field field : columns(getClass())) {
			String name = "\"" + field.getAnnotation(Column.class).name() + "\"";
			Object value = get(field);
			TypeSerializer serializer = ActiveAndroid.SERIALIZERS.get(field.getType());
			if (serializer != null && value != null) {
				value = serializer.serialize(value);
			}
			if (value instanceof Model) {
				value = ((Model) value).mId;
			} else if (value instanceof Date) {
				value = ((Date) value).getTime();
			} else if (value instanceof Boolean) {
				value = (Boolean) value ? 1L : 0L;
			}
			if (value == null) {
				values.putNull(name);
			} else if (value instanceof Float || value instanceof Double) {
				values.put(name, ((Number) value).doubleValue());
			} else if (value instanceof Number) {
				values.put(name, ((Number) value).longValue());
			} else if (value instanceof byte[]) {
				values.put(name, (byte[]) value);
			} else {
				values.put(name, value.toString());
			}
		}
		String table = "\"" + table(getClass()) + "\"";
		if (mId == null) {
			long id = ActiveAndroid.getDatabase().insert(table, null, values);
			if (id != -1) {
				mId = id;
				remember(this);
			}
		} else {
			ActiveAndroid.getDatabase().update(table, values, "Id=?", new String[] { mId.toString() });
		}
	}

	public final void delete() {
		ActiveAndroid.getDatabase().delete("\"" + table(getClass()) + "\"", "Id=?", new String[] { mId.toString() });
		synchronized (LIVE) {
			LIVE.remove(key(getClass(), mId));
		}
	}

	/** The rows of type whose column foreignKey holds this model's Id. */
	protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
		return new Select().from(type).where("\"" + table(type) + "\"." + foreignKey + "=?", getId()).execute();
	}

	@Override
	public boolean equals(Object other) {
		if (mId == null || !(other instanceof Model)) {
			return this == other;
		}
		Model model = (Model) other;
		return mId.equals(model.mId) && table(getClass()).equals(table(model.getClass()));
	}

	@Override
	public int hashCode() {
		return mId == null ? super.hashCode() : 31 * table(getClass()).hashCode() + mId.hashCode();
	}

	/** Turns the rows of a query on type's table into models, and closes the cursor. */
	public static List<Model> load(Class<? extends Model> type, Cursor cursor) {
		List<Model> models = new ArrayList<Model>();
		try {
			int idColumn = cursor.getColumnIndexOrThrow("Id");
			while (cursor.moveToNext()) {
				long id = cursor.getLong(idColumn);
				Model model = live(type, id);
				if (model == null) {
					Constructor<? extends Model> constructor = type.getDeclaredConstructor();
					constructor.setAccessible(true);
					model = constructor.newInstance();
					model.mId = id;
					remember(model);
				}
				model.read(cursor);
				models.add(model);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} finally {
			cursor.close();
		}
		return models;
	}

	private void read(Cursor cursor) throws IllegalAccessException {
		for (Field field : columns(getClass())) {
			int i = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
			Class<?> type = field.getType();
			TypeSerializer serializer = ActiveAndroid.SERIALIZERS.get(type);
			if (serializer != null) {
				type = serializer.getSerializedType();
			}
			Object value;
			if (cursor.isNull(i)) {
				if (type.isPrimitive()) {
					continue;
				}
				value = null;
			} else if (Model.class.isAssignableFrom(type)) {
				long id = cursor.getLong(i);
				value = live(type, id);
				if (value == null) {
					value = new Select().from(type.asSubclass(Model.class)).where("Id=?", id).executeSingle();
				}
			} else if (type == int.class || type == Integer.class) {
				value = cursor.getInt(i);
			} else if (type == long.class || type == Long.class) {
				value = cursor.getLong(i);
			} else if (type == float.class || type == Float.class) {
				value = cursor.getFloat(i);
			} else if (type == double.class || type == Double.class) {
				value = cursor.getDouble(i);
			} else if (type == boolean.class || type == Boolean.class) {
				value = cursor.getLong(i) != 0;
			} else if (type == Date.class) {
				value = new Date(cursor.getLong(i));
			} else if (type == byte[].class) {
				value = cursor.getBlob(i);
			} else {
				value = cursor.getString(i);
			}
			if (serializer != null && value != null) {
				value = serializer.deserialize(value);
			}
			field.set(this, value);
		}
	}

	private Object get(Field field) {
		try {
			return field.get(this);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	static synchronized List<Field> columns(Class<?> type) {
		List<Field> fields = COLUMNS.get(type);
		if (fields == null) {
			fields = new ArrayList<Field>();
			for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (field.isAnnotationPresent(Column.class)) {
						field.setAccessible(true);
						fields.add(field);
					}
				}
			}
			COLUMNS.put(type, fields);
		}
		return fields;
	}

	static String sqlType(Class<?> type) {
		TypeSerializer serializer = ActiveAndroid.SERIALIZERS.get(type);
		if (serializer != null) {
			type = serializer.getSerializedType();
		}
		if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
			return "REAL";
		} else if (type == byte[].class) {
			return "BLOB";
		} else if (type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Boolean.class
				|| type == Date.class || Model.class.isAssignableFrom(type)) {
			return "INTEGER";
		}
		return "TEXT";
	}

	static void forgetAll() {
		synchronized (LIVE) {
			LIVE.clear();
		}
	}

	private static String table(Class<?> type) {
		return type.getAnnotation(Table.class).name();
	}

	private static String key(Class<?> type, long id) {
		return table(type) + "#" + id;
	}

	private static Model live(Class<?> type, long id) {
		synchronized (LIVE) {
			WeakReference<Model> model = LIVE.get(key(type, id));
			return model == null ? null : model.get();
		}
	}

	/**
	 * Models are held only weakly here, so the garbage collector can drop a model that nothing
	 * else references. ActiveAndroid's own cache keeps entities strongly in a size-bounded LRU
	 * cache.
	 */
	private static void remember(Model model) {
		synchronized (LIVE) {
			LIVE.put(key(model.getClass(), model.mId), new WeakReference<Model>(model));
		}
	}
}
