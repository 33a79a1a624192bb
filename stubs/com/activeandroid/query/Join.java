/* A working replacement of ActiveAndroid's Join: an INNER JOIN waiting for its ON condition. */
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

public final class Join {
	private final From mFrom;
	private final Class<? extends Model> mTable;

	Join(From from, Class<? extends Model> table) {
		mFrom = from;
		mTable = table;
	}

	public From on(String on) {
		return mFrom.join(" INNER JOIN \"" + mTable.getAnnotation(Table.class).name() + "\" ON " + on);
	}
}
