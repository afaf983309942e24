package com.eldanex.persistence.sql;

import com.eldanex.base.util.IPagedResult;
import com.eldanex.core.persistence.IErrorsPersistenceService;
import com.eldanex.persistence.sql.service.ISQL;

/**
 * Transfer errors in ISQL.TABLE_ERRORS. The core records them as add(spaceId, fileId, from,
 * fromDeviceId, to, toDeviceId, error, errorDetails, timestamp) and clears them with
 * delete(spaceId, fileId, deviceId, otherDeviceId) once the file went through.
 */
class SqlErrorsService extends SqlStore implements IErrorsPersistenceService
{
	/**
	 * Names the key, orderBy and column arguments are checked against; only these ever reach the
	 * SQL text.
	 */
	private static final String[] COLUMNS = { "IDX", "SPACEID", "FILEID", "FROMUSERID", "FROMDEVICEID", "TOUSERID",
			"TODEVICEID", "CODE", "DETAILS", "CREATED" };

	SqlErrorsService(JdbcDatabaseService db) {
		super(db);
	}

	@Override
	public void add(String spaceId, String fileId, String from, String fromDeviceId, String to, String toDeviceId,
			String error, String details, long created) throws Exception {
		db.execute("INSERT INTO " + ISQL.TABLE_ERRORS + " (SPACEID, FILEID, FROMUSERID, FROMDEVICEID, TOUSERID, TODEVICEID,"
				+ " CODE, DETAILS, CREATED) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", spaceId, fileId, from, fromDeviceId, to,
				toDeviceId, error, details, created);
	}

	/** All errors ordered by the given column (CREATED when it is not one of the table's). */
	@Override
	public IPagedResult getAll(String orderBy, boolean ascending) throws Exception {
		// IDX breaks ties among equal values, so the order stays the same from page to page.
		return paged("SELECT * FROM " + ISQL.TABLE_ERRORS + " ORDER BY " + column(orderBy, "CREATED", COLUMNS)
				+ (ascending ? " ASC" : " DESC") + ", IDX", PAGE_SIZE);
	}

	/** Errors whose column key holds value, newest first; a null key gives all errors. */
	@Override
	public IPagedResult get(String key, String value) throws Exception {
		// A key outside COLUMNS, or a null key, gives null and so the list of all errors.
		String col = column(key, null, COLUMNS);
		if (col == null)
			return paged("SELECT * FROM " + ISQL.TABLE_ERRORS + " ORDER BY CREATED DESC, IDX", PAGE_SIZE);
		return paged("SELECT * FROM " + ISQL.TABLE_ERRORS + " WHERE " + col + " = ? ORDER BY CREATED DESC, IDX", PAGE_SIZE,
				value);
	}

	/** Errors created from start to end (epoch milliseconds). */
	@Override
	public IPagedResult get(long start, long end) throws Exception {
		// Both bounds are inclusive.
		return paged("SELECT * FROM " + ISQL.TABLE_ERRORS + " WHERE CREATED >= ? AND CREATED <= ? ORDER BY CREATED, IDX",
				PAGE_SIZE, start, end);
	}

	@Override
	public void deleteAll() {
		exec("DELETE FROM " + ISQL.TABLE_ERRORS);
	}

	@Override
	public void deleteByKey(String key, String value) {
		// An unknown key deletes nothing, rather than every row.
		String col = column(key, null, COLUMNS);
		if (col != null)
			exec("DELETE FROM " + ISQL.TABLE_ERRORS + " WHERE " + col + " = ?", value);
	}

	/**
	 * Called as delete(spaceId, fileId, deviceId, otherDeviceId) (the two devices in either
	 * order): removes that file's errors between those devices.
	 */
	@Override
	public void delete(String spaceId, String fileId, String deviceId, String otherDeviceId) {
		// The device pair is bound both ways round, so the caller's order of the two devices does
		// not matter.
		exec("DELETE FROM " + ISQL.TABLE_ERRORS + " WHERE SPACEID = ? AND FILEID = ? AND ((FROMDEVICEID = ? AND TODEVICEID = ?)"
				+ " OR (FROMDEVICEID = ? AND TODEVICEID = ?))", spaceId, fileId,
				deviceId, otherDeviceId, otherDeviceId, deviceId);
	}
}
