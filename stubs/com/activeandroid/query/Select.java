/* A working replacement of ActiveAndroid's Select: starts a SELECT of the given columns (all when none). */
package com.activeandroid.query;

import android.text.TextUtils;

import com.activeandroid.Model;

public final class Select {
	private final String mColumns;

	public Select(String... columns) {
		mColumns = columns.length == 0 ? "*" : TextUtils.join(", ", columns);
	}

	public From from(Class<? extends Model> table) {
		return new From(table, "SELECT " + mColumns + " FROM ");
	}
}
