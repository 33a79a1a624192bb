/* A working replacement of ActiveAndroid's Delete: starts a DELETE of a table's rows. */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
	public From from(Class<? extends Model> table) {
		return new From(table, "DELETE FROM ");
	}
}
