package com.eldanex.persistence.sql;

import com.eldanex.base.service.IFile;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.core.persistence.IXferLogPersistenceService;
import com.eldanex.persistence.sql.service.ISQL;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Transfer history, split by direction: receive statuses go to ISQL.TABLE_SPACE_XFERLOG_IN, send
 * statuses to ISQL.TABLE_SPACE_XFERLOG_OUT. USERID and DEVICEID of a row are the peer (the sender
 * of a received file, the recipient of a sent one); CREATED is the transfer date. A device id
 * of "%" matches any device.
 */
class SqlXferLogService extends SqlStore implements IXferLogPersistenceService
{
	/**
	 * Sort fields are checked against this list because they go into the SQL text.
	 */
	private static final String[] COLUMNS = { "IDX", "SPACEID", "FILEID", "STATUS", "FROMUSERID", "FROMDEVICEID", "TOUSERID",
			"TODEVICEID", "USERID", "DEVICEID", "CREATED", "SIZE", "SPEED", "FILENAME", "URI", "SUBJECT", "SIZE_COMPRESSED" };

	SqlXferLogService(JdbcDatabaseService db) {
		super(db);
	}

	static boolean isIncoming(byte status) {
		// Only these four statuses are incoming. Every other status, including an unknown one,
		// goes to the outgoing table.
		return status == IFile.FILE_STATUS_PENDING_RECEIVE || status == IFile.FILE_STATUS_RECEIVING
				|| status == IFile.FILE_STATUS_RECEIVED || status == IFile.FILE_STATUS_RECEIVE_FAILED;
	}

	static String table(byte status) {
		return isIncoming(status) ? ISQL.TABLE_SPACE_XFERLOG_IN : ISQL.TABLE_SPACE_XFERLOG_OUT;
	}

	/**
	 * Called as addXferLog(spaceId, fileId, status, from, fromDeviceId, fromIP, to, toDeviceId,
	 * toIP, date, size, speed, filename, uri, subject, compressedSize).
	 */
	@Override
	public void addXferLog(String spaceId, String fileId, byte status, String from, String fromDeviceId, String fromIP,
			String to, String toDeviceId, String toIP, Date date, long size, int speed, String filename, String uri,
			String subject, long compressedSize) {
		boolean in = isIncoming(status);
		// USERID and DEVICEID take the sender on a receive and the recipient on a send. A null
		// date is stored as the current time.
		exec("INSERT INTO " + table(status) + " (SPACEID, FILEID, STATUS, FROMUSERID, FROMDEVICEID, FROMIP, TOUSERID, TODEVICEID,"
				+ " TOIP, USERID, DEVICEID, CREATED, SIZE, SPEED, FILENAME, URI, SUBJECT, SIZE_COMPRESSED)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", spaceId, fileId, status, from, fromDeviceId,
				fromIP, to, toDeviceId, toIP, in ? from : to, in ? fromDeviceId : toDeviceId,
				(date == null ? new Date() : date).getTime(), size, speed, filename, uri, subject, compressedSize);
	}

	@Override
	public void deleteXferLogs(String spaceId) {
		// Both tables are cleared, as no status says which one holds the rows.
		for (String t : new String[] { ISQL.TABLE_SPACE_XFERLOG_IN, ISQL.TABLE_SPACE_XFERLOG_OUT })
			exec("DELETE FROM " + t + " WHERE SPACEID = ?", spaceId);
	}

	/** Called as deleteXferLogs(spaceId, fileId). */
	@Override
	public void deleteXferLogs(String spaceId, String fileId) {
		for (String t : new String[] { ISQL.TABLE_SPACE_XFERLOG_IN, ISQL.TABLE_SPACE_XFERLOG_OUT })
			exec("DELETE FROM " + t + " WHERE SPACEID = ? AND FILEID = ?", spaceId, fileId);
	}

	/** Called as deleteXferLogs(spaceId, fileId, deviceId). */
	@Override
	public void deleteXferLogs(String spaceId, String fileId, String deviceId) {
		for (String t : new String[] { ISQL.TABLE_SPACE_XFERLOG_IN, ISQL.TABLE_SPACE_XFERLOG_OUT })
			exec("DELETE FROM " + t + " WHERE SPACEID = ? AND FILEID = ? AND DEVICEID LIKE ?", spaceId, fileId, deviceId);
	}

	/** Called as isAlreadyXfered(spaceId, fileId, peerUserId, peerDeviceId, status). */
	@Override
	public boolean isAlreadyXfered(String spaceId, String fileId, String userId, String deviceId, byte status) {
		return getFileXfersLogsCountByKey(spaceId, fileId, userId, deviceId, status) > 0;
	}

	/** Called as getXfersLogsCount(spaceId, peerUserId, peerDeviceId, status). */
	@Override
	public int getXfersLogsCount(String spaceId, String userId, String deviceId, byte status) {
		// DISTINCT FILEID counts a file once, however often it was logged with that status for the
		// peer.
		return count("SELECT COUNT(DISTINCT FILEID) FROM " + table(status) + " WHERE SPACEID = ? AND USERID = ?"
				+ " AND DEVICEID LIKE ? AND STATUS = ?", spaceId, userId, deviceId, status);
	}

	@Override
	public int getXfersLogsCount(String spaceId, byte status) {
		return count("SELECT COUNT(*) FROM " + table(status) + " WHERE SPACEID = ? AND STATUS = ?", spaceId, status);
	}

	/** Called as getFileXfersLogsCountByKey(spaceId, fileId, peerUserId, peerDeviceId, status). */
	@Override
	public int getFileXfersLogsCountByKey(String spaceId, String fileId, String userId, String deviceId, byte status) {
		return count("SELECT COUNT(*) FROM " + table(status) + " WHERE SPACEID = ? AND FILEID = ? AND USERID = ?"
				+ " AND DEVICEID LIKE ? AND STATUS = ?", spaceId, fileId, userId, deviceId, status);
	}

	/**
	 * Called as getXferLogs(spaceId, peerUserId, peerDeviceId, from, to, status, sortField,
	 * ascending, startFrom); null filters match all, startFrom is the offset of the first row.
	 */
	@Override
	public IPagedResult getXferLogs(String spaceId, String userId, String deviceId, Date from, Date to, byte status,
			String sortField, boolean ascending, int startFrom) throws Exception {
		List<Object> p = new ArrayList<Object>();
		// The status picks the table and is also the first parameter, so it is added before the
		// optional ones.
		String sql = "SELECT * FROM " + table(status) + " WHERE STATUS = ?";
		p.add(status);
		if (spaceId != null) {
			sql += " AND SPACEID = ?";
			p.add(spaceId);
		}
		sql += peerAndDates(userId, deviceId, from, to, p);
		// IDX breaks ties so rows with equal sort values keep a fixed order across pages.
		IPagedResult r = paged(sql + " ORDER BY " + column(sortField, "CREATED", COLUMNS) + (ascending ? " ASC" : " DESC")
				+ ", IDX", PAGE_SIZE, p.toArray());
		// A negative startFrom starts at the first row.
		r.setOffset(Math.max(0, startFrom));
		return r;
	}

	/** Called as getXferLogs(peerUserId, status, peerDeviceId, from, to), across spaces. */
	@Override
	public List<Map<String, String>> getXferLogs(String userId, byte status, String deviceId, Date from, Date to) {
		List<Object> p = new ArrayList<Object>();
		p.add(status);
		return list("SELECT * FROM " + table(status) + " WHERE STATUS = ?" + peerAndDates(userId, deviceId, from, to, p)
				+ " ORDER BY CREATED DESC, IDX", p.toArray());
	}

	/** Called as getXferLogs(status, spaceId, from, to). */
	@Override
	public List<Map<String, String>> getXferLogs(byte status, String spaceId, Date from, Date to) {
		List<Object> p = new ArrayList<Object>();
		p.add(status);
		String sql = "SELECT * FROM " + table(status) + " WHERE STATUS = ?";
		if (spaceId != null) {
			sql += " AND SPACEID = ?";
			p.add(spaceId);
		}
		// A null peer leaves only the date filters.
		return list(sql + peerAndDates(null, null, from, to, p) + " ORDER BY CREATED DESC, IDX", p.toArray());
	}

	private static String peerAndDates(String userId, String deviceId, Date from, Date to, List<Object> p) {
		StringBuilder b = new StringBuilder();
		if (userId != null) {
			// LIKE lets "%" match any peer. Values are appended in placeholder order, after those
			// the caller already put in p.
			b.append(" AND USERID LIKE ?");
			p.add(userId);
		}
		if (deviceId != null) {
			b.append(" AND DEVICEID LIKE ?");
			p.add(deviceId);
		}
		if (from != null) {
			b.append(" AND CREATED >= ?");
			p.add(from.getTime());
		}
		if (to != null) {
			b.append(" AND CREATED <= ?");
			p.add(to.getTime());
		}
		return b.toString();
	}
}
