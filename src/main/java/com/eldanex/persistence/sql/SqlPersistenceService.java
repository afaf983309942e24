package com.eldanex.persistence.sql;

import com.eldanex.base.impl.EldanexPreferences;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.LogService;
import com.eldanex.core.persistence.IErrorsPersistenceService;
import com.eldanex.core.persistence.IFilesPersistenceService;
import com.eldanex.core.persistence.IMembersPersistenceService;
import com.eldanex.core.persistence.IMessagesPersistenceService;
import com.eldanex.core.persistence.IPersistenceService;
import com.eldanex.core.persistence.IPreferencesPersistenceService;
import com.eldanex.core.persistence.ISpacePersistenceService;
import com.eldanex.core.persistence.IXferLogPersistenceService;
import com.eldanex.core.service.ICompressionSavingsService;
import com.eldanex.persistence.sql.service.ISQL;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * The SQL (H2) persistence: one database file per account under the system directory,
 * opened by init(userId, password) as the core calls it, with one service object per area.
 */
public class SqlPersistenceService implements IPersistenceService
{
	private final File directory;
	private JdbcDatabaseService db;
	private SqlSpaceService spaces;
	private SqlMembersService members;
	private SqlFilesService files;
	private SqlXferLogService xferLogs;
	private SqlMessagesService messages;
	private SqlPreferencesService preferences;
	private SqlErrorsService errors;
	private SqlCompressionSavingsService savings;

	/** Keeps the database files in the "db" folder of the system directory as it is when init runs. */
	public SqlPersistenceService() {
		this(null);
	}

	/** Keeps the database files in the given directory instead of the system directory. */
	public SqlPersistenceService(File directory) {
		this.directory = directory;
	}

	/**
	 * The core calls this as init(userId, password) (the Lite login passes its access URL first):
	 * the database file is named after that first argument, so each account has its own file.
	 */
	@Override
	public synchronized void init(String userId, String password) throws Exception {
		// Closes a database left open by an earlier init, so a second login switches files rather
		// than keeping both open.
		close();
		String name = ISQL.DATABASE_PREFIX + "_" + (userId == null ? "default" : userId);
		// Characters other than letters, digits, "_", "." and "-" become "_". For example, user "a
		// b@c" gives DATABASE_PREFIX + "_a_b_c". A null user gets the shared "default" file.
		name = name.replaceAll("[^A-Za-z0-9_.-]", "_");
		// The system directory is read here, when init runs, not when the object is built.
		db = new JdbcDatabaseService(directory != null ? directory : new File(DownloadService.getSystemDirectory(), "db"));
		db.init(userId, name);
		// Tables are created before any service object exists, so the services built below can
		// query at once.
		for (String ddl : ISQL.CREATE_TABLES)
			db.ddl(ddl);
		spaces = new SqlSpaceService(db);
		members = new SqlMembersService(db);
		files = new SqlFilesService(db);
		xferLogs = new SqlXferLogService(db);
		messages = new SqlMessagesService(db);
		preferences = new SqlPreferencesService(db);
		errors = new SqlErrorsService(db);
		// Takes the preferences service, so it must be built after it.
		savings = new SqlCompressionSavingsService(db, preferences);
	}

	@Override
	public synchronized void close() {
		if (db != null)
			db.close();
	}

	@Override
	public ICompressionSavingsService getCompressionSavingsService() {
		return savings;
	}

	@Override
	public IErrorsPersistenceService getErrorsService() {
		return errors;
	}

	@Override
	public ISpacePersistenceService getSpacesService() {
		return spaces;
	}

	@Override
	public IMembersPersistenceService getMembersService() {
		return members;
	}

	@Override
	public IPreferencesPersistenceService getPreferencesService() {
		return preferences;
	}

	@Override
	public IXferLogPersistenceService getXferLogService() {
		return xferLogs;
	}

	@Override
	public IMessagesPersistenceService getMessageService() {
		return messages;
	}

	@Override
	public IFilesPersistenceService getFilesService() {
		return files;
	}

	@Override
	public long getSize() {
		// 0 before init.
		return db == null ? 0 : db.getSize();
	}

	/** Rows of the table (an ISQL.TABLE_* name), summed over the tables whose name starts with it. */
	@Override
	public int getRecordsCount(String table) {
		int total = 0;
		for (String t : EldanexPreferences.listTables(table, db))
			if (t.equalsIgnoreCase(table))
				total += db.sqlRecordCount(t);
		return total;
	}

	@Override
	public String getDatabaseProfilerData() {
		return db == null ? "" : db.getDatabaseProfilerData();
	}

	@Override
	public void printTable(String tablePrefix, int limit) {
		for (String t : EldanexPreferences.listTables(tablePrefix, db))
			log(t, db.sqlRecordCount(t), EldanexPreferences.queryRecords(ISQL.select + " * " + ISQL.from + " " + t
					+ " LIMIT " + Math.max(0, limit), db));
	}

	@Override
	public void printTableWithSpaceId(String tablePrefix, String spaceId, int limit) {
		for (String t : EldanexPreferences.listTables(tablePrefix, db)) {
			// A table without a SPACEID column fails here. It is logged and the remaining tables
			// are still printed.
			try {
				log(t, -1, db.query(ISQL.select + " * " + ISQL.from + " " + t + " WHERE SPACEID = ? LIMIT ?", spaceId,
						Math.max(0, limit)));
			} catch (Exception e) {
				LogService.log("! cannot print " + t + ": " + e.getMessage(), Level.WARNING);
			}
		}
	}

	private static void log(String table, int total, List<Map<String, String>> rows) {
		// A total of -1 leaves the row count out of the header.
		StringBuilder b = new StringBuilder("[table ").append(table).append(total >= 0 ? ", rows " + total : "").append("\n");
		int k = 0;
		for (Map<String, String> r : rows)
			b.append(++k).append(r).append("\n");
		LogService.log(b.append("]").toString(), Level.WARNING);
	}
}
