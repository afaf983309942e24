package com.eldanex.persistence.sql;

import com.eldanex.base.service.LogService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.PagedResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Shared query helpers of the SQL persistence services: lookups that fail give empty results,
 * writes that fail are logged.
 */
abstract class SqlStore
{
	/** Default page size of the paged results. */
	static final int PAGE_SIZE = 100;

	protected final JdbcDatabaseService db;

	SqlStore(JdbcDatabaseService db) {
		this.db = db;
	}

	protected List<Map<String, String>> list(String sql, Object... params) {
		try {
			return db.query(sql, params);
		} catch (Exception e) {
			LogService.log("! query failed: " + sql + " because " + e.getMessage(), Level.WARNING);
			// A failure gives an empty, modifiable list, so callers cannot tell it from no rows.
			// The SQL is logged.
			return new ArrayList<Map<String, String>>(0);
		}
	}

	/** The first row, or an empty map when none. */
	protected Map<String, String> one(String sql, Object... params) {
		List<Map<String, String>> l = list(sql, params);
		return l.isEmpty() ? new HashMap<String, String>() : l.get(0);
	}

	protected int count(String sql, Object... params) {
		try {
			Object v = db.scalar(sql, params);
			// No row or a NULL result counts as 0. Any other result must be a Number.
			return v == null ? 0 : ((Number) v).intValue();
		} catch (Exception e) {
			LogService.log("! count failed: " + sql + " because " + e.getMessage(), Level.WARNING);
			return 0;
		}
	}

	protected int exec(String sql, Object... params) {
		try {
			return db.execute(sql, params);
		} catch (Exception e) {
			LogService.log("! update failed: " + sql + " because " + e.getMessage(), Level.WARNING);
			// A failed write returns 0, the same as a write that changed no rows.
			return 0;
		}
	}

	/** Pages through a query with ? parameters; the query must hold WHERE or ORDER BY. */
	protected IPagedResult paged(String sql, long pageSize, Object... params) {
		// A page size of 0 or below falls back to PAGE_SIZE.
		return new PagedResult(db.bound(params), sql, pageSize <= 0 ? PAGE_SIZE : pageSize);
	}

	/** A column name from a caller, accepted only when it is one of the given columns. */
	protected static String column(String name, String fallback, String... allowed) {
		if (name != null)
			for (String a : allowed)
				if (a.equalsIgnoreCase(name))
					return a;
		return fallback;
	}

	/** "?, ?, ?" for an IN list of the given values (at least one, so "IN (NULL)" when empty). */
	protected static String in(Collection<?> values, List<Object> params) {
		if (values == null || values.isEmpty())
			return "NULL";
		StringBuilder b = new StringBuilder();
		for (Object v : values) {
			b.append(b.length() == 0 ? "?" : ", ?");
			// Values go into params in iteration order, matching the placeholders.
			params.add(v);
		}
		return b.toString();
	}

	/** Parses a long, or def. */
	protected static long toLong(String s, long def) {
		try {
			// Null and empty strings both throw here and give def.
			return Long.parseLong(s);
		} catch (Exception e) {
			return def;
		}
	}
}
