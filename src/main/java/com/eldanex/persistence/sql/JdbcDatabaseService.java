package com.eldanex.persistence.sql;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.LogService;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * IDatabaseService over one embedded H2 database file reached through JDBC. Rows come back as
 * maps of upper-case column label to the value's string form (SQL NULL is left out of the map).
 * The query and execute overloads that take values bind them as statement parameters.
 */
public class JdbcDatabaseService implements IDatabaseService
{
	private final File directory;
	private String url;
	private Connection connection;
	/**
	 * Counted only by execute and query; scalar and ddl are left out.
	 */
	private long queries;
	private long queryMillis;

	public JdbcDatabaseService(File directory) {
		this.directory = directory;
	}

	/**
	 * Opens (creating if needed) the database file named database in the directory given at
	 * construction; accountId is only logged.
	 */
	@Override
	public synchronized void init(String accountId, String database) throws Exception {
		// Closing first lets init be called again to switch to another database file.
		close();
		directory.mkdirs();
		// H2 adds its own file extension to this path, e.g. "acct" becomes "acct.mv.db"; getSize
		// relies on that suffix.
		url = "jdbc:h2:" + new File(directory, database).getAbsolutePath();
		connection = DriverManager.getConnection(url, "sa", "");
		LogService.log("persistence opened for " + accountId + ": " + url, Level.INFO);
	}

	@Override
	public void sqlExecute(String query) throws Exception {
		execute(query);
	}

	/**
	 * The lock is held for the whole list, so no other statement runs in between. Under JDBC's
	 * default auto-commit each statement still commits on its own, so a failure leaves the earlier
	 * ones applied.
	 */
	@Override
	public synchronized void sqlExecute(List<String> queries) throws Exception {
		for (String q : queries)
			execute(q);
	}

	@Override
	public List<Map<String, String>> sqlQuery(String query) throws Exception {
		return query(query);
	}

	/**
	 * Removes rows that repeat the uniqueKeys columns of tableName, keeping per group the row
	 * with the highest (keepMostActive) or lowest activeKey; constraints, when given, is an extra
	 * condition on the rows considered.
	 */
	@Override
	public void sqlDeleteDuplicateRows(String tableName, String uniqueKeys, String activeKey, String incomingKey,
			String constraints, boolean keepMostActive) throws Exception {
		// The direction applies to the _ROWID_ tie-break too. With activeKey values 5, 9, 9 in
		// rowids 1, 2, 3, keeping the most active keeps rowid 3, and the least active keeps rowid
		// 1.
		String order = keepMostActive ? " DESC" : " ASC";
		// The same condition limits both the deleted rows and the ranked rows, so rows outside it
		// are never deleted and never count as duplicates.
		String where = constraints == null || constraints.isEmpty() ? "" : " WHERE " + constraints;
		// All the name and condition arguments are pasted into the SQL text as written.
		execute("DELETE FROM " + tableName + (where.isEmpty() ? " WHERE " : where + " AND ")
				+ "_ROWID_ NOT IN (SELECT R FROM (SELECT _ROWID_ AS R, ROW_NUMBER() OVER (PARTITION BY " + uniqueKeys
				+ " ORDER BY " + activeKey + order + ", _ROWID_" + order + ") AS RN FROM " + tableName + where
				+ ") X WHERE RN = 1)");
	}

	/**
	 * Takes either a table name or a whole SELECT count(*) query (as SqlPagedResult passes).
	 */
	@Override
	public int sqlRecordCount(String tablename) {
		try {
			String q = tablename.trim().toUpperCase().startsWith("SELECT") ? tablename : "SELECT COUNT(*) FROM " + tablename;
			Object v = scalar(q);
			// Any failure also yields 0, so 0 cannot tell an empty table from an error.
			return v == null ? 0 : ((Number) v).intValue();
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public synchronized void close() {
		try {
			if (connection != null)
				connection.close();
		} catch (Exception e) {
		}
		connection = null;
	}

	@Override
	public synchronized Connection getConnection() throws Exception {
		// Callers must have called init first; after close this throws too.
		if (connection == null || connection.isClosed())
			throw new IllegalStateException("database not initialised");
		return connection;
	}

	/** Size in bytes of the database file(s). */
	@Override
	public long getSize() {
		long size = 0;
		File[] files = directory.listFiles();
		// Before init, url is null and the size is 0.
		if (files != null && url != null) {
			String name = new File(url.substring("jdbc:h2:".length())).getName();
			for (File f : files)
				if (f.getName().startsWith(name + "."))
					size += f.length();
		}
		return size;
	}

	@Override
	public String getDatabaseProfilerData() {
		return "queries=" + queries + ", millis=" + queryMillis + ", url=" + url;
	}

	public synchronized int execute(String sql, Object... params) throws Exception {
		long s = System.currentTimeMillis();
		try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
			bind(ps, params);
			return ps.executeUpdate();
		} finally {
			// Runs in finally, so failed statements are counted and timed too.
			count(s);
		}
	}

	public synchronized List<Map<String, String>> query(String sql, Object... params) throws Exception {
		long s = System.currentTimeMillis();
		try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
			bind(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
				while (rs.next()) {
					Map<String, String> row = new LinkedHashMap<String, String>();
					for (int i = 1; i <= md.getColumnCount(); ++i) {
						String v = rs.getString(i);
						// SQL NULL is left out, so get returns null for a NULL column just as for
						// a missing one; labels are upper-cased, e.g. alias "name" becomes "NAME".
						if (v != null)
							row.put(md.getColumnLabel(i).toUpperCase(), v);
					}
					rows.add(row);
				}
				return rows;
			}
		} finally {
			count(s);
		}
	}

	public synchronized Object scalar(String sql, Object... params) throws Exception {
		try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
			bind(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	/** Runs DDL that takes no values (CREATE TABLE ...). */
	public synchronized void ddl(String sql) throws Exception {
		try (Statement st = getConnection().createStatement()) {
			st.execute(sql);
		}
	}

	/**
	 * A view of this database whose sqlQuery binds the given values, so a SqlPagedResult can page
	 * a query with ? parameters (it only appends LIMIT/OFFSET).
	 */
	public IDatabaseService bound(final Object... params) {
		final JdbcDatabaseService db = this;
		// The view opens no connection of its own. Its other inherited methods reach db's
		// connection through the overridden getConnection, but they lock and count on the view,
		// not on db.
		return new JdbcDatabaseService(directory) {
			@Override
			public List<Map<String, String>> sqlQuery(String q) throws Exception {
				// The same values are bound on every call, so each query must use exactly those
				// placeholders.
				return db.query(q, params);
			}

			@Override
			public int sqlRecordCount(String q) {
				try {
					Object v = db.scalar(q, params);
					return v == null ? 0 : ((Number) v).intValue();
				} catch (Exception e) {
					return 0;
				}
			}

			@Override
			public Connection getConnection() throws Exception {
				return db.getConnection();
			}
		};
	}

	private void count(long start) {
		++queries;
		queryMillis += System.currentTimeMillis() - start;
	}

	private static void bind(PreparedStatement ps, Object... params) throws Exception {
		// Null params bind nothing; JDBC parameter positions start at 1.
		for (int i = 0; params != null && i < params.length; ++i)
			ps.setObject(i + 1, params[i]);
	}
}
