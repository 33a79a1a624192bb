/* A working replacement of ActiveAndroid's ActiveAndroid: opens the SQLite database, creates the tables of the
 * models and registers the serializers that the application's meta-data AA_MODELS and AA_SERIALIZERS name
 * (comma-separated class names; a leading dot stands for the application's package), and runs transactions,
 * which nest and belong to the calling thread. */
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.serializer.TypeSerializer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ActiveAndroid {
	/**
	 * The database name is fixed here, whereas ActiveAndroid reads it from the AA_DB_NAME
	 * meta-data and falls back to Application.db only when that entry is absent.
	 */
	private static final String DATABASE_NAME = "Application.db";

	/** Serializers by the field type they take. */
	static final Map<Class<?>, TypeSerializer> SERIALIZERS = new HashMap<Class<?>, TypeSerializer>();

	private static SQLiteDatabase sDatabase;

	private ActiveAndroid() {
	}

	public static synchronized void initialize(Context context) {
		if (sDatabase != null) {
			return;
		}
		try {
			Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			// Only the serializers named in AA_SERIALIZERS are registered here, without the
			// built-in date, calendar and file serializers that ActiveAndroid adds by itself.
			for (String name : names(context, meta, "AA_SERIALIZERS")) {
				TypeSerializer serializer = (TypeSerializer) Class.forName(name).newInstance();
				SERIALIZERS.put(serializer.getDeserializedType(), serializer);
			}
			SQLiteDatabase db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
			db.setForeignKeyConstraintsEnabled(true);
			db.beginTransaction();
			try {
				// When AA_MODELS is absent, no table is created here, whereas ActiveAndroid then
				// scans the application's classes for models.
				for (String name : names(context, meta, "AA_MODELS")) {
					createTable(db, Class.forName(name));
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			sDatabase = db;
		} catch (Exception e) {
			throw new IllegalStateException("ActiveAndroid could not start", e);
		}
	}

	public static synchronized void dispose() {
		if (sDatabase != null) {
			sDatabase.close();
			sDatabase = null;
		}
		SERIALIZERS.clear();
		Model.forgetAll();
	}

	public static SQLiteDatabase getDatabase() {
		return sDatabase;
	}

	public static void beginTransaction() {
		sDatabase.beginTransaction();
	}

	public static void setTransactionSuccessful() {
		sDatabase.setTransactionSuccessful();
	}

	public static void endTransaction() {
		sDatabase.endTransaction();
	}

	public static boolean inTransaction() {
		return sDatabase.inTransaction();
	}

	private static List<String> names(Context context, Bundle meta, String key) {
		List<String> names = new ArrayList<String>();
		String list = meta == null ? null : meta.getString(key);
		for (String name : list == null ? new String[0] : list.split(",")) {
			name = name.trim();
			if (name.length() > 0) {
				names.add(name.startsWith(".") ? context.getPackageName() + name : name);
			}
		}
		return names;
	}

	private static void createTable(SQLiteDatabase db, Class<?> type) {
		String table = type.getAnnotation(Table.class).name();
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + table
				+ "\" (\"Id\" INTEGER PRIMARY KEY AUTOINCREMENT");
		List<String> indexes = new ArrayList<String>();
		for (Field field : Model.columns(type)) {
			Column column = field.getAnnotation(Column.class);
			Class<?> fieldType = field.getType();
			sql.append(", \"").append(column.name()).append("\" ").append(Model.sqlType(fieldType));
			if (column.unique()) {
				sql.append(" UNIQUE");
			}
			if (Model.class.isAssignableFrom(fieldType)) {
				sql.append(" REFERENCES \"").append(fieldType.getAnnotation(Table.class).name())
						.append("\"(\"Id\") ON DELETE ").append(column.onDelete().name().replace('_', ' '))
						.append(" ON UPDATE ").append(column.onUpdate().name().replace('_', ' '));
			}
			if (column.index()) {
				indexes.add("CREATE INDEX IF NOT EXISTS \"index_" + table + "_" + column.name() + "\" ON \""
						+ table + "\" (\"" + column.name() + "\")");
			}
		}
		db.execSQL(sql.append(')').toString());
		for (String index : indexes) {
			db.execSQL(index);
		}
	}
}
