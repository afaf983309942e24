package com.eldanex.persistence.sql;

import com.eldanex.core.persistence.IMembersPersistenceService;
import com.eldanex.persistence.sql.service.ISQL;

import java.util.List;
import java.util.Map;

/**
 * Space members (SPACEID, USERID, DEVICEID) in ISQL.TABLE_SPACE_MEMBERS. The core passes the space
 * id where the interface names a table.
 */
class SqlMembersService extends SqlStore implements IMembersPersistenceService
{
	/** Device id that stands for "any device of the user" until the real one is known. */
	static final String DEFAULT_DEVICE = "default";

	SqlMembersService(JdbcDatabaseService db) {
		super(db);
	}

	/** Called as addMember(spaceId, userId, deviceId). */
	@Override
	public void addMember(String spaceId, String userId, String deviceId) {
		// A null device is stored as DEFAULT_DEVICE. MERGE on the full key makes a repeated add
		// change nothing.
		exec("MERGE INTO " + ISQL.TABLE_SPACE_MEMBERS + " (SPACEID, USERID, DEVICEID) KEY (SPACEID, USERID, DEVICEID)"
				+ " VALUES (?, ?, ?)", spaceId, userId, deviceId == null ? DEFAULT_DEVICE : deviceId);
	}

	@Override
	public void deleteMember(String spaceId, String userId, String deviceId) {
		// Maps null the same way as addMember, so a member added without a device can be removed
		// without one.
		exec("DELETE FROM " + ISQL.TABLE_SPACE_MEMBERS + " WHERE SPACEID = ? AND USERID = ? AND DEVICEID = ?", spaceId, userId,
				deviceId == null ? DEFAULT_DEVICE : deviceId);
	}

	@Override
	public void deleteMembers(String spaceId) {
		exec("DELETE FROM " + ISQL.TABLE_SPACE_MEMBERS + " WHERE SPACEID = ?", spaceId);
	}

	@Override
	public List<Map<String, String>> getMembers(String spaceId) {
		return list("SELECT * FROM " + ISQL.TABLE_SPACE_MEMBERS + " WHERE SPACEID = ? ORDER BY USERID, DEVICEID", spaceId);
	}

	/** Spaces (their rows) the user is a member of on any device. */
	@Override
	public List<Map<String, String>> getSpaces(String userId) {
		// The IN subquery gives each space once, however many of the user's devices are members.
		return list("SELECT S.* FROM " + ISQL.TABLE_SPACES + " S WHERE S.SPACEID IN (SELECT SPACEID FROM "
				+ ISQL.TABLE_SPACE_MEMBERS + " WHERE USERID = ?) ORDER BY S.MODIFIED DESC", userId);
	}

	/** Called as getSpaces(userId, deviceId): spaces the user's device is a member of. */
	@Override
	public List<Map<String, String>> getSpaces(String userId, String deviceId) {
		// A DEFAULT_DEVICE row of the user also counts as membership of the given device.
		return list("SELECT S.* FROM " + ISQL.TABLE_SPACES + " S WHERE S.SPACEID IN (SELECT SPACEID FROM "
				+ ISQL.TABLE_SPACE_MEMBERS + " WHERE USERID = ? AND (DEVICEID = ? OR DEVICEID = ?)) ORDER BY S.MODIFIED DESC",
				userId, deviceId, DEFAULT_DEVICE);
	}

	@Override
	public boolean isMember(String spaceId, String userId, String deviceId) {
		return count("SELECT COUNT(*) FROM " + ISQL.TABLE_SPACE_MEMBERS + " WHERE SPACEID = ? AND USERID = ?"
				+ " AND (DEVICEID = ? OR DEVICEID = ?)", spaceId, userId, deviceId, DEFAULT_DEVICE) > 0;
	}

	@Override
	public void replaceDefaultDeviceWithDeviceID(String userId, String deviceId) {
		// Step one drops the user's DEFAULT_DEVICE rows in spaces where the real device is already
		// a member. Otherwise the rename below would leave two rows with the same (SPACEID,
		// USERID, DEVICEID). Example: with rows (s1, u, default) and (s1, u, d1), the first is
		// deleted.
		exec("DELETE FROM " + ISQL.TABLE_SPACE_MEMBERS + " M WHERE USERID = ? AND DEVICEID = ? AND EXISTS (SELECT 1 FROM "
				+ ISQL.TABLE_SPACE_MEMBERS + " N WHERE N.SPACEID = M.SPACEID AND N.USERID = M.USERID AND N.DEVICEID = ?)",
				userId, DEFAULT_DEVICE, deviceId);
		// Step two turns every remaining DEFAULT_DEVICE row of the user into the real device id.
		exec("UPDATE " + ISQL.TABLE_SPACE_MEMBERS + " SET DEVICEID = ? WHERE USERID = ? AND DEVICEID = ?", deviceId, userId,
				DEFAULT_DEVICE);
	}
}
