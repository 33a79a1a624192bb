/* A working replacement of ActiveAndroid's From: the rest of a SELECT or DELETE. where/and add a condition
 * with AND, or with OR, without parentheses; arguments are bound as strings, booleans as 1/0. */
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

public final class From {
	private final Class<? extends Model> mType;
	private final StringBuilder mSql;
	private final StringBuilder mWhere = new StringBuilder();
	private final List<String> mArgs = new ArrayList<String>();
	private String mOrderBy;
	private int mLimit;

	From(Class<? extends Model> type, String start) {
		mType = type;
		mSql = new StringBuilder(start).append('"').append(type.getAnnotation(Table.class).name()).append('"');
	}

	From join(String join) {
		mSql.append(join);
		return this;
	}

	public Join innerJoin(Class<? extends Model> table) {
		return new Join(this, table);
	}

	public From where(String clause, Object... args) {
		return add(" AND ", clause, args);
	}

	public From and(String clause, Object... args) {
		return add(" AND ", clause, args);
	}

	public From or(String clause, Object... args) {
		return add(" OR ", clause, args);
	}

	public From orderBy(String orderBy) {
		mOrderBy = orderBy;
		return this;
	}

	public From limit(int limit) {
		mLimit = limit;
		return this;
	}

	/** The rows of a SELECT; a DELETE gives null. */
	@SuppressWarnings("unchecked")
	public <T extends Model> List<T> execute() {
		String sql = mSql + (mWhere.length() > 0 ? " WHERE " + mWhere : "");
		String[] args = mArgs.toArray(new String[mArgs.size()]);
		if (sql.startsWith("DELETE")) {
			ActiveAndroid.getDatabase().execSQL(sql, args);
			return null;
		}
		sql += (mOrderBy != null ? " ORDER BY " + mOrderBy : "") + (mLimit > 0 ? " LIMIT " + mLimit : "");
		return (List<T>) (List<?>) Model.load(mType, ActiveAndroid.getDatabase().rawQuery(sql, args));
	}

	public <T extends Model> T executeSingle() {
		mLimit = 1;
		List<T> models = execute();
		return models.isEmpty() ? null : models.get(0);
	}

	private From add(String operator, String clause, Object[] args) {
		mWhere.append(mWhere.length() > 0 ? operator : "").append(clause);
		for (Object arg : args) {
			mArgs.add(arg instanceof Boolean ? ((Boolean) arg ? "1" : "0") : arg == null ? null : arg.toString());
		}
		return this;
	}
}
