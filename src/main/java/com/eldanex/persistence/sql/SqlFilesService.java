package com.eldanex.persistence.sql;

import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.core.persistence.IFilesPersistenceService;
import com.eldanex.persistence.sql.service.ISQL;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Files (ISQL.TABLE_SPACE_FILES), folders and deleted-file records of spaces. The core passes the
 * space id where the interface names a table.
 * <p>
 * A file row holds its own STATUS (IFile.FILE_STATUS_*); a file announced by a peer waits as
 * PENDING_RECEIVE with OWNER/DEVICEID of the sender. A file is pending send to a member device of
 * its space while the device is not the one it came from and the outgoing transfer log holds no
 * FILE_STATUS_SENT entry of it for that device (as FileServiceImpl.isPendingSend checks).
 * URIID and PARENTURIID are the name UUIDs of the file's path and of its parent folder's path.
 */
class SqlFilesService extends SqlStore implements IFilesPersistenceService
{
	/**
	 * Column names accepted from callers; column() gives back the default for any other name.
	 */
	static final String[] COLUMNS = { "IDX", "SPACEID", "FILEID", "FILENAME", "SIZE", "URI", "URIID", "PARENTURIID", "CREATED",
			"MODIFIED", "OWNER", "DEVICEID", "STATUS", "STATUSSINCE", "INTERRUPTED_COUNT" };
	/**
	 * updateFolder skips keys that are not in this list.
	 */
	static final String[] FOLDER_COLUMNS = { "URI", "URIID", "PARENTURIID", "COUNT", "SIZE", "MODIFIED", "STATUS" };

	private static final String F = ISQL.TABLE_SPACE_FILES;
	private static final String FOLDERS = ISQL.TABLE_SPACE_FOLDERS;
	private static final String DELETED = ISQL.TABLE_SPACE_FILES_DELETED;

	/** Rows F (file) x M (member device) of files still to be sent; append further conditions with AND. */
	private static final String UNSENT = " FROM " + F + " F JOIN " + ISQL.TABLE_SPACE_MEMBERS + " M ON M.SPACEID = F.SPACEID"
			+ " WHERE F.STATUS NOT IN (" + IFile.FILE_STATUS_PENDING_RECEIVE + ", " + IFile.FILE_STATUS_RECEIVING + ", "
			+ IFile.FILE_STATUS_RECEIVE_FAILED + ") AND (F.DEVICEID IS NULL OR F.DEVICEID <> M.DEVICEID)"
			+ " AND NOT EXISTS (SELECT 1 FROM " + ISQL.TABLE_SPACE_XFERLOG_OUT + " X WHERE X.SPACEID = F.SPACEID"
			+ " AND X.FILEID = F.FILEID AND X.USERID = M.USERID AND X.DEVICEID = M.DEVICEID AND X.STATUS = "
			+ IFile.FILE_STATUS_SENT + ")";

	/** Files waiting to be received. */
	private static final String PENDING_RECEIVE = " STATUS IN (" + IFile.FILE_STATUS_PENDING_RECEIVE + ", "
			+ IFile.FILE_STATUS_RECEIVING + ")";

	SqlFilesService(JdbcDatabaseService db) {
		super(db);
	}

	/**
	 * A name-based UUID of the path bytes in the platform's default charset: the same path always
	 * gives the same id, and a null path gives null.
	 */
	static String uriId(String path) {
		return path == null ? null : UUID.nameUUIDFromBytes(path.getBytes()).toString();
	}

	/**
	 * The parent is split off by java.io.File on the platform's name separator. Example:
	 * "docs/a.txt" gives uriId("docs"), while "a.txt" has no parent and gives null.
	 */
	static String parentUriId(String path) {
		String parent = path == null ? null : new File(path).getParent();
		return parent == null ? null : uriId(parent);
	}

	// ---- files

	/**
	 * Called as addFile(spaceId, fileId, filename, size, path, created, modified, owner,
	 * deviceId, status); false when the record could not be added.
	 */
	@Override
	public boolean addFile(String spaceId, String fileId, String filename, long size, String path, long created,
			long modified, String owner, String deviceId, byte status) {
		try {
			// True only when exactly one row went in. STATUSSINCE starts at the time of insert.
			return db.execute("INSERT INTO " + F + " (SPACEID, FILEID, FILENAME, SIZE, URI, URIID, PARENTURIID, CREATED, MODIFIED,"
					+ " OWNER, DEVICEID, STATUS, STATUSSINCE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", spaceId, fileId,
					filename, size, path, uriId(path), parentUriId(path), created, modified, owner, deviceId, status,
					System.currentTimeMillis()) == 1;
		} catch (Exception e) {
			// Any failure of the insert comes back as false and is not passed on.
			return false;
		}
	}

	/** Called as getFile(spaceId, column, value): the first file whose column holds value. */
	@Override
	public Map<String, String> getFile(String spaceId, String column, String value) {
		// An unknown column name falls back to FILEID.
		String col = column(column, "FILEID", COLUMNS);
		return one("SELECT * FROM " + F + " WHERE SPACEID = ? AND " + col + " = ? ORDER BY IDX", spaceId, value);
	}

	/** Called as updateFile(spaceId, fileId, column, value). */
	@Override
	public void updateFile(String spaceId, String fileId, String column, String value) {
		String col = column(column, null, COLUMNS);
		// IDX is never changed, and an unknown column changes nothing.
		if (col == null || col.equals("IDX"))
			return;
		// A new path also gets a new URIID and PARENTURIID, so both stay in step with URI.
		if (col.equals("URI"))
			exec("UPDATE " + F + " SET URI = ?, URIID = ?, PARENTURIID = ? WHERE SPACEID = ? AND FILEID = ?", value, uriId(value),
					parentUriId(value), spaceId, fileId);
		else
			exec("UPDATE " + F + " SET " + col + " = ? WHERE SPACEID = ? AND FILEID = ?", value, spaceId, fileId);
	}

	/** Called as deleteFile(spaceId, fileId). */
	@Override
	public void deleteFile(String spaceId, String fileId) {
		exec("DELETE FROM " + F + " WHERE SPACEID = ? AND FILEID = ?", spaceId, fileId);
		// Also drops the file's per-device transfer states.
		exec("DELETE FROM " + ISQL.TABLE_SPACE_FILES_STATUS + " WHERE SPACEID = ? AND FILEID = ?", spaceId, fileId);
	}

	@Override
	public void deleteFiles(String spaceId) {
		exec("DELETE FROM " + F + " WHERE SPACEID = ?", spaceId);
		exec("DELETE FROM " + ISQL.TABLE_SPACE_FILES_STATUS + " WHERE SPACEID = ?", spaceId);
	}

	@Override
	public int getFilesCount(String spaceId) {
		return count("SELECT COUNT(*) FROM " + F + " WHERE SPACEID = ?", spaceId);
	}

	/**
	 * Called as getFiles(spaceId, pageSize, uriPattern, all): the space's files in the order they
	 * were added, when uriPattern is given only those whose URI matches it (* and % as wildcards).
	 * All files are listed either way: the callers filter on the status themselves.
	 */
	@Override
	public IPagedResult getFiles(String spaceId, long pageSize, String uriPattern, boolean all) {
		// An empty pattern lists all files, the same as a null one.
		if (uriPattern == null || uriPattern.isEmpty())
			return paged("SELECT * FROM " + F + " WHERE SPACEID = ? ORDER BY IDX", pageSize, spaceId);
		// '*' becomes the LIKE wildcard '%'; '_' in the pattern still matches any single
		// character.
		return paged("SELECT * FROM " + F + " WHERE SPACEID = ? AND URI LIKE ? ORDER BY IDX", pageSize, spaceId,
				uriPattern.replace('*', '%'));
	}

	/** Called as getFiles(spaceId, orderBy, ascending). */
	@Override
	public List<Map<String, String>> getFiles(String spaceId, String orderBy, boolean ascending) {
		// An unknown orderBy falls back to IDX; IDX also breaks ties.
		return list("SELECT * FROM " + F + " WHERE SPACEID = ? ORDER BY " + column(orderBy, "IDX", COLUMNS)
				+ (ascending ? " ASC" : " DESC") + ", IDX", spaceId);
	}

	/** Called as getFilesByKeyword(spaceId, keywords, lowerIdx): file names holding the words. */
	@Override
	public IPagedResult getFilesByKeyword(String spaceId, String keywords, long lowerIdx) throws Exception {
		// Both sides are lower-cased, so the match ignores case. The keywords form one substring,
		// and null matches every name. Only rows after lowerIdx are returned.
		return paged("SELECT * FROM " + F + " WHERE SPACEID = ? AND LOWER(FILENAME) LIKE ? AND IDX > ? ORDER BY IDX", PAGE_SIZE,
				spaceId, "%" + (keywords == null ? "" : keywords.toLowerCase()) + "%", lowerIdx);
	}

	/** Called as getFilesByParentURIID(spaceId, parentUriId, pageSize). */
	@Override
	public IPagedResult getFilesByParentURIID(String spaceId, String parentUriId, int pageSize) {
		return paged("SELECT * FROM " + F + " WHERE SPACEID = ? AND PARENTURIID = ? ORDER BY IDX", pageSize, spaceId, parentUriId);
	}

	/**
	 * Called as getFileFromComments(spaceId, path): the file with that path in the space or in one
	 * of its comment spaces.
	 */
	@Override
	public Map<String, String> getFileFromComments(String spaceId, String path) {
		// With the path in more than one of these spaces, the most recently added row wins.
		return one("SELECT * FROM " + F + " WHERE URI = ? AND (SPACEID = ? OR SPACEID IN (SELECT SPACEID FROM " + ISQL.TABLE_SPACES
				+ " WHERE PARENTSPACEID = ? AND TYPE = ?)) ORDER BY IDX DESC", path, spaceId, spaceId, ISpace.SPACE_TYPE_COMMENT);
	}

	/** Called as getFilesFromComments(spaceId, minIdx, descending): files of its comment spaces. */
	@Override
	public IPagedResult getFilesFromComments(String spaceId, long minIdx, boolean descending) {
		// minIdx itself is excluded.
		return paged("SELECT * FROM " + F + " WHERE IDX > ? AND SPACEID IN (SELECT SPACEID FROM " + ISQL.TABLE_SPACES
				+ " WHERE PARENTSPACEID = ? AND TYPE = ?) ORDER BY IDX" + (descending ? " DESC" : " ASC"), PAGE_SIZE, minIdx,
				spaceId, ISpace.SPACE_TYPE_COMMENT);
	}

	// ---- transfer state

	/**
	 * Called as handleFileStatusChanged(spaceId, fileId, peerUserId, peerDeviceId, status): keeps
	 * the status per peer device; a receive status is also the file's own, and a failed receive
	 * counts as an interruption.
	 */
	@Override
	public void handleFileStatusChanged(String spaceId, String fileId, String userId, String deviceId, byte status) {
		long now = System.currentTimeMillis();
		// MERGE ... KEY updates the row with that key or inserts one, so each (space, file, peer
		// user, device) keeps a single state.
		exec("MERGE INTO " + ISQL.TABLE_SPACE_FILES_STATUS + " (SPACEID, FILEID, USERID, DEVICEID, STATUS, STATUSSINCE)"
				+ " KEY (SPACEID, FILEID, USERID, DEVICEID) VALUES (?, ?, ?, ?, ?, ?)", spaceId, fileId, userId, deviceId, status, now);
		// Only incoming statuses are copied onto the file row. A failed receive adds 1 to
		// INTERRUPTED_COUNT and any other adds 0, so the count never falls.
		if (SqlXferLogService.isIncoming(status))
			exec("UPDATE " + F + " SET STATUS = ?, STATUSSINCE = ?, INTERRUPTED_COUNT = INTERRUPTED_COUNT + ? WHERE SPACEID = ?"
					+ " AND FILEID = ?", status, now, status == IFile.FILE_STATUS_RECEIVE_FAILED ? 1 : 0, spaceId, fileId);
	}

	/** Members are read when the pending sends are looked up, so a new member needs no rows here. */
	@Override
	public void handleMemberAdded(String spaceId, String userId, String deviceId) {
	}

	/** Called as getUnsentFiles(userId, deviceId, max): files of any space still to be sent to that device. */
	@Override
	public List<Map<String, String>> getUnsentFiles(String userId, String deviceId, long max) {
		// No DISTINCT is needed here: addMember merges on (SPACEID, USERID, DEVICEID), so one user
		// and device give at most one M row per space.
		return list("SELECT F.*" + UNSENT + " AND M.USERID = ? AND M.DEVICEID = ? ORDER BY F.IDX LIMIT ?", userId, deviceId, max);
	}

	/**
	 * Called as getUnsentFiles(afterFileId, deviceId, spaceId, max): the space's files after the
	 * given one (from the first when it is null) still to be sent to the device.
	 */
	@Override
	public List<Map<String, String>> getUnsentFiles(String afterFileId, String deviceId, String spaceId, long max) {
		// A null or unknown afterFileId finds no row, and toLong's default of 0 starts the list at
		// the space's first file.
		long after = toLong(one("SELECT IDX FROM " + F + " WHERE SPACEID = ? AND FILEID = ?", spaceId, afterFileId).get("IDX"), 0);
		// DISTINCT because M is narrowed by device only: a device listed under several users would
		// otherwise repeat each file.
		return list("SELECT DISTINCT F.*" + UNSENT + " AND F.SPACEID = ? AND M.DEVICEID = ? AND F.IDX > ? ORDER BY F.IDX LIMIT ?",
				spaceId, deviceId, after, max);
	}

	/** Called as isPendingSend(spaceId, userId, deviceId). */
	@Override
	public boolean isPendingSend(String spaceId, String userId, String deviceId) {
		return count("SELECT COUNT(*)" + UNSENT + " AND F.SPACEID = ? AND M.USERID = ? AND M.DEVICEID = ?", spaceId, userId,
				deviceId) > 0;
	}

	/** Called as isPendingSend(spaceId, fileId): some member device still waits for the file. */
	@Override
	public boolean isPendingSend(String spaceId, String fileId) {
		return count("SELECT COUNT(*)" + UNSENT + " AND F.SPACEID = ? AND F.FILEID = ?", spaceId, fileId) > 0;
	}

	@Override
	public boolean hasNextPendingSend(String spaceId, String userId, String deviceId) {
		return isPendingSend(spaceId, userId, deviceId);
	}

	/** Called as isPendingReceive(spaceId, fileId). */
	@Override
	public boolean isPendingReceive(String spaceId, String fileId) {
		// PENDING_RECEIVE starts with a space, so it can follow "AND" directly.
		return count("SELECT COUNT(*) FROM " + F + " WHERE SPACEID = ? AND FILEID = ? AND" + PENDING_RECEIVE, spaceId, fileId) > 0;
	}

	/** Called as hasNextPendingReceive(spaceId, fileId). */
	@Override
	public boolean hasNextPendingReceive(String spaceId, String fileId) {
		return isPendingReceive(spaceId, fileId);
	}

	/** Called as hasNextPendingReceive(spaceId, fromUserId, fromDeviceId). */
	@Override
	public boolean hasNextPendingReceive(String spaceId, String userId, String deviceId) {
		return count("SELECT COUNT(*) FROM " + F + " WHERE SPACEID = ? AND OWNER = ? AND DEVICEID = ? AND" + PENDING_RECEIVE,
				spaceId, userId, deviceId) > 0;
	}

	/** Called as hasNextPendingReceive(maxRetries, spaceId, fromDeviceId): pending receives not yet given up. */
	@Override
	public boolean hasNextPendingReceive(int maxRetries, String spaceId, String deviceId) {
		// Counts only files with fewer failed receives than maxRetries. Example: with 3, files
		// failed 0, 1 or 2 times count, and one failed 3 times does not.
		return count("SELECT COUNT(*) FROM " + F + " WHERE SPACEID = ? AND DEVICEID = ? AND INTERRUPTED_COUNT < ? AND"
				+ PENDING_RECEIVE, spaceId, deviceId, maxRetries) > 0;
	}

	/**
	 * Called as getNextPendingReceivesPagedResult(channel, fromUserId, fromDeviceId, pageSize,
	 * orderBy, true): the files of every space waiting to be received from that device. The two
	 * receive workers per device (channels 0 and 1) take alternate rows.
	 */
	@Override
	public IPagedResult getNextPendingReceivesPagedResult(int channel, String userId, String deviceId, long pageSize,
			String orderBy, boolean byDevice) {
		List<Object> p = new ArrayList<Object>();
		return paged(pendingReceives(channel, userId, deviceId, orderBy, p), pageSize, p.toArray());
	}

	@Override
	public List<Map<String, String>> getNextPendingReceives(int channel, String userId, String deviceId, long max,
			String orderBy, boolean byDevice) {
		List<Object> p = new ArrayList<Object>();
		// The LIMIT placeholder is added last, so max must come after all parameters that
		// pendingReceives added.
		String sql = pendingReceives(channel, userId, deviceId, orderBy, p) + " LIMIT ?";
		p.add(max);
		return list(sql, p.toArray());
	}

	private static String pendingReceives(int channel, String userId, String deviceId, String orderBy, List<Object> p) {
		// Rows of every space are read; only the sending user and device narrow them.
		String sql = "SELECT * FROM " + F + " WHERE OWNER = ? AND DEVICEID = ? AND" + PENDING_RECEIVE;
		p.add(userId);
		p.add(deviceId);
		// Channels 0 and 1 split the rows by the parity of IDX: IDX 8 goes to channel 0 and IDX 7
		// to channel 1. Any other channel gets all rows.
		if (channel == 0 || channel == 1) {
			sql += " AND MOD(IDX, 2) = ?";
			p.add(channel);
		}
		// An unknown orderBy falls back to IDX, and IDX breaks ties.
		return sql + " ORDER BY " + column(orderBy, "IDX", COLUMNS) + ", IDX";
	}

	/**
	 * Called as getFilesByStatus(spaceId, ascending, status, lowerIdx): FILE_STATUS_PENDING_SEND
	 * gives the files still to be sent, once per member user (its USERID), other statuses the files
	 * with that status.
	 */
	@Override
	public IPagedResult getFilesByStatus(String spaceId, boolean ascending, byte status, long lowerIdx) throws Exception {
		return byStatus(spaceId, ascending, null, null, status, lowerIdx);
	}

	/** As above, for one peer device (the recipient, or for receive statuses the sender); a null space means all spaces. */
	@Override
	public IPagedResult getFilesByStatus(String spaceId, boolean ascending, String deviceId, byte status, long lowerIdx)
			throws Exception {
		return byStatus(spaceId, ascending, deviceId, null, status, lowerIdx);
	}

	@Override
	public IPagedResult getFilesByStatus(String spaceId, byte status, String deviceId, String fileId, long lowerIdx)
			throws Exception {
		return byStatus(spaceId, true, deviceId, fileId, status, lowerIdx);
	}

	private IPagedResult byStatus(String spaceId, boolean ascending, String deviceId, String fileId, byte status, long lowerIdx) {
		List<Object> p = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder();
		if (status == IFile.FILE_STATUS_PENDING_SEND) {
			// One row per file and member user. M.USERID tells which user it goes to, and DISTINCT
			// folds that user's several devices into one row.
			sql.append("SELECT DISTINCT F.*, M.USERID").append(UNSENT);
			if (deviceId != null) {
				sql.append(" AND M.DEVICEID = ?");
				p.add(deviceId);
			}
		} else {
			// For the other statuses F.DEVICEID is the device the file came from.
			sql.append("SELECT F.* FROM ").append(F).append(" F WHERE F.STATUS = ?");
			p.add(status);
			if (deviceId != null) {
				sql.append(" AND F.DEVICEID = ?");
				p.add(deviceId);
			}
		}
		if (spaceId != null) {
			sql.append(" AND F.SPACEID = ?");
			p.add(spaceId);
		}
		if (fileId != null) {
			sql.append(" AND F.FILEID = ?");
			p.add(fileId);
		}
		// lowerIdx is excluded in both directions, since the condition is IDX > lowerIdx even when
		// sorting descending.
		sql.append(" AND F.IDX > ? ORDER BY F.IDX").append(ascending ? " ASC" : " DESC");
		p.add(lowerIdx);
		return paged(sql.toString(), PAGE_SIZE, p.toArray());
	}

	/**
	 * Called as getPendingCount(spaceId, status) (a null space counts all spaces): for
	 * FILE_STATUS_PENDING_SEND the (file, member device) pairs still to be sent, else the files
	 * with that status.
	 */
	@Override
	public int getPendingCount(String spaceId, byte status) {
		// Counts (file, member device) pairs, so a file still owed to three devices counts 3.
		if (status == IFile.FILE_STATUS_PENDING_SEND)
			return spaceId == null ? count("SELECT COUNT(*)" + UNSENT) : count("SELECT COUNT(*)" + UNSENT + " AND F.SPACEID = ?",
					spaceId);
		return spaceId == null ? count("SELECT COUNT(*) FROM " + F + " WHERE STATUS = ?", status)
				: count("SELECT COUNT(*) FROM " + F + " WHERE STATUS = ? AND SPACEID = ?", status, spaceId);
	}

	/** Drops the space's files still waiting to be received and its per-device transfer states. */
	@Override
	public void deletePending(String spaceId) {
		// Removes only files still waiting to be received, but every per-device state of the
		// space.
		exec("DELETE FROM " + F + " WHERE SPACEID = ? AND" + PENDING_RECEIVE, spaceId);
		exec("DELETE FROM " + ISQL.TABLE_SPACE_FILES_STATUS + " WHERE SPACEID = ?", spaceId);
	}

	/** Called as deletePending(spaceId, userId, deviceId): the same, for one peer device. */
	@Override
	public void deletePending(String spaceId, String userId, String deviceId) {
		exec("DELETE FROM " + F + " WHERE SPACEID = ? AND OWNER = ? AND DEVICEID = ? AND" + PENDING_RECEIVE, spaceId, userId,
				deviceId);
		exec("DELETE FROM " + ISQL.TABLE_SPACE_FILES_STATUS + " WHERE SPACEID = ? AND USERID = ? AND DEVICEID = ?", spaceId,
				userId, deviceId);
	}

	/** Called as deletePendingFile(spaceId, fileId, fromUserId, fromDeviceId, status). */
	@Override
	public void deletePendingFile(String spaceId, String fileId, String userId, String deviceId, byte status) {
		// Removes the row only while it still has the given status, so a file that has moved on
		// stays.
		exec("DELETE FROM " + F + " WHERE SPACEID = ? AND FILEID = ? AND OWNER = ? AND DEVICEID = ? AND STATUS = ?", spaceId,
				fileId, userId, deviceId, status);
	}

	// ---- folders

	/** Called as addFolder(spaceId, uriId, uri, count, size, modified, status); replaces a folder with the same uriId. */
	@Override
	public void addFolder(String spaceId, String uriId, String uri, long count, long size, long modified, byte status) {
		// Delete first, then insert, so a folder's uriId is held by at most one row per space.
		exec("DELETE FROM " + FOLDERS + " WHERE SPACEID = ? AND URIID = ?", spaceId, uriId);
		exec("INSERT INTO " + FOLDERS + " (SPACEID, URI, URIID, PARENTURIID, COUNT, SIZE, MODIFIED, STATUS)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", spaceId, uri, uriId, parentUriId(uri), count, size, modified, status);
	}

	/** Called as updateFolder(spaceId, uriId, column values). */
	@Override
	public void updateFolder(String spaceId, String uriId, Map<String, Object> values) {
		for (Map.Entry<String, Object> v : values.entrySet()) {
			// Each accepted column is written by its own UPDATE; other keys are skipped.
			String col = column(v.getKey(), null, FOLDER_COLUMNS);
			if (col != null)
				exec("UPDATE " + FOLDERS + " SET " + col + " = ? WHERE SPACEID = ? AND URIID = ?", v.getValue(), spaceId, uriId);
		}
	}

	/** Called as getFolder(spaceId, uriId); the folder's uri is accepted as well. */
	@Override
	public Map<String, String> getFolder(String spaceId, String uriId) {
		// The one argument is matched against both URIID and URI.
		return one("SELECT * FROM " + FOLDERS + " WHERE SPACEID = ? AND (URIID = ? OR URI = ?)", spaceId, uriId, uriId);
	}

	/** The first folder of the space with that status. */
	@Override
	public Map<String, String> getFolder(String spaceId, byte status) {
		return one("SELECT * FROM " + FOLDERS + " WHERE SPACEID = ? AND STATUS = ? ORDER BY IDX", spaceId, status);
	}

	@Override
	public IPagedResult getFolders(String spaceId, byte status) {
		return paged("SELECT * FROM " + FOLDERS + " WHERE SPACEID = ? AND STATUS = ? ORDER BY IDX", PAGE_SIZE, spaceId, status);
	}

	@Override
	public IPagedResult getFolders(String spaceId) {
		return paged("SELECT * FROM " + FOLDERS + " WHERE SPACEID = ? ORDER BY IDX", PAGE_SIZE, spaceId);
	}

	@Override
	public List<Map<String, String>> getFoldersByParentURIID(String spaceId, String parentUriId) {
		// Subfolders come sorted by path.
		return list("SELECT * FROM " + FOLDERS + " WHERE SPACEID = ? AND PARENTURIID = ? ORDER BY URI", spaceId, parentUriId);
	}

	/** Called as deleteFolder(spaceId, uri). */
	@Override
	public void deleteFolder(String spaceId, String uri) {
		// Either the uri or the uriId is accepted.
		exec("DELETE FROM " + FOLDERS + " WHERE SPACEID = ? AND (URI = ? OR URIID = ?)", spaceId, uri, uri);
	}

	@Override
	public void deleteFolders(String spaceId) {
		exec("DELETE FROM " + FOLDERS + " WHERE SPACEID = ?", spaceId);
	}

	// ---- deleted files (one record per member device that is to learn of the deletion)

	/** Called as addDeletedFile(spaceId, uri, deviceId, since). */
	@Override
	public void addDeletedFile(String spaceId, String uri, String deviceId, long since) {
		// Removing first keeps one record per (space, uri, device), with the latest time.
		deleteDeletedFile(spaceId, uri, deviceId);
		exec("INSERT INTO " + DELETED + " (SPACEID, URI, DEVICEID, STATUSSINCE) VALUES (?, ?, ?, ?)", spaceId, uri, deviceId, since);
	}

	@Override
	public void deleteDeletedFile(String spaceId, String uri, String deviceId) {
		exec("DELETE FROM " + DELETED + " WHERE SPACEID = ? AND URI = ? AND DEVICEID = ?", spaceId, uri, deviceId);
	}

	@Override
	public void deleteDeletedFiles(String spaceId) {
		exec("DELETE FROM " + DELETED + " WHERE SPACEID = ?", spaceId);
	}

	/** Called as getDeletedFile(spaceId, uri). */
	@Override
	public Map<String, String> getDeletedFile(String spaceId, String uri) {
		// With several devices recorded, the oldest record is returned.
		return one("SELECT * FROM " + DELETED + " WHERE SPACEID = ? AND URI = ? ORDER BY IDX", spaceId, uri);
	}

	/** Called as getDeletedFilesByDeviceId(deviceId, pageSize). */
	@Override
	public IPagedResult getDeletedFilesByDeviceId(String deviceId, int pageSize) {
		return paged("SELECT * FROM " + DELETED + " WHERE DEVICEID = ? ORDER BY IDX", pageSize, deviceId);
	}

	/** Called as getDeletedFilesBySpaceId(spaceId, pageSize). */
	@Override
	public IPagedResult getDeletedFilesBySpaceId(String spaceId, int pageSize) {
		return paged("SELECT * FROM " + DELETED + " WHERE SPACEID = ? ORDER BY IDX", pageSize, spaceId);
	}
}
