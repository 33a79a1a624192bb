/*
 * A plain stand-in for the device's media store of images, the provider of the authority "media" (Robolectric's
 * own refuses the _data column, by which the app registers its photos): a table on SQLite with the columns
 * that the app inserts and queries (_id, _data, _display_name, datetaken, mime_type). insert stores a row and
 * returns its content://media/.../<id> URI; query reads the collection, or one row by such a URI. It keeps no
 * thumbnails and serves no files.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

public class MediaStoreProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, datetaken INTEGER, mime_type TEXT)");
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert("images", null, values));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		String id = uri.getLastPathSegment();
		if (TextUtils.isDigitsOnly(id)) {
			selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
			args = DatabaseUtils.appendSelectionArgs(args, new String[] {id});
		}
		return db.query("images", projection, selection, args, null, null, order);
	}

	/** It serves no files, so no type: the thumbnails that the app asks for (through files) are not to be had. */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}
}
