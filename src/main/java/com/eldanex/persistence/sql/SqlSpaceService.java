package com.eldanex.persistence.sql;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.core.persistence.ISpacePersistenceService;
import com.eldanex.persistence.sql.service.ISQL;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Space rows (ISQL.TABLE_SPACES, columns named after ISpace.PROPS), their options and the
 * send-completed markers per member device. The core passes the space id where the interface
 * names a table or account, and sort column and direction where it names table and unread.
 */
class SqlSpaceService extends SqlStore implements ISpacePersistenceService
{
	static final String[] COLUMNS = { "SPACEID", "PARENTSPACEID", "SUBJECT", "DESCRIPTION", "OWNER", "TYPE", "STATUS",
			"CREATED", "MODIFIED" };

	SqlSpaceService(JdbcDatabaseService db) {
		super(db);
	}

	@Override
	public void deleteSpace(String spaceId) {
		// Also removes the space's options, send-completed markers and members. Its messages and
		// transfer logs are not touched here.
		exec("DELETE FROM " + ISQL.TABLE_SPACES + " WHERE SPACEID = ?", spaceId);
		deleteSpaceOptions(spaceId);
		exec("DELETE FROM " + ISQL.TABLE_SPACE_SENDCOMPLETED + " WHERE SPACEID = ?", spaceId);
		exec("DELETE FROM " + ISQL.TABLE_SPACE_MEMBERS + " WHERE SPACEID = ?", spaceId);
	}

	/**
	 * Called as addSpace(parentId, spaceId, ownerId, subject, description, type, timestamp);
	 * false when the space already exists.
	 */
	@Override
	public boolean addSpace(String parentId, String spaceId, String ownerId, String subject, String description, byte type,
			long timestamp) {
		try {
			// Any failure of the insert, a duplicate SPACEID included, returns false and is not
			// logged.
			return db.execute("INSERT INTO " + ISQL.TABLE_SPACES + " (SPACEID, PARENTSPACEID, SUBJECT, DESCRIPTION, OWNER, TYPE,"
					+ " CREATED, MODIFIED) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", spaceId, parentId, subject, description, ownerId,
					type, timestamp, timestamp) == 1;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void updateSpaceTimeStamp(String spaceId) {
		exec("UPDATE " + ISQL.TABLE_SPACES + " SET MODIFIED = ? WHERE SPACEID = ?", System.currentTimeMillis(), spaceId);
	}

	/** Called as updateSpace(spaceId, column, value); columns other than the space's are ignored. */
	@Override
	public void updateSpace(String spaceId, String column, String value) {
		// The column name goes into the SQL text, so it is used only when it matches COLUMNS.
		// SPACEID is refused, so the key never changes.
		String col = column(column, null, COLUMNS);
		if (col != null && !col.equals("SPACEID"))
			exec("UPDATE " + ISQL.TABLE_SPACES + " SET " + col + " = ? WHERE SPACEID = ?", value, spaceId);
	}

	@Override
	public List<Map<String, String>> getSpaces() {
		return list("SELECT * FROM " + ISQL.TABLE_SPACES + " ORDER BY MODIFIED DESC");
	}

	/** Spaces of the types modified from date1 to date2 (either may be null). */
	@Override
	public List<Map<String, String>> getSpacesBetweenDates(Collection<Byte> types, Calendar date1, Calendar date2) {
		List<Object> p = new ArrayList<Object>();
		// in() appends the type values to p first, so the date values must follow in placeholder
		// order. Null or empty types give IN (NULL) and no rows.
		String sql = "SELECT * FROM " + ISQL.TABLE_SPACES + " WHERE TYPE IN (" + in(types, p) + ")";
		if (date1 != null) {
			sql += " AND MODIFIED >= ?";
			p.add(date1.getTimeInMillis());
		}
		if (date2 != null) {
			sql += " AND MODIFIED <= ?";
			p.add(date2.getTimeInMillis());
		}
		return list(sql + " ORDER BY MODIFIED DESC", p.toArray());
	}

	/**
	 * Called as getUnSentSpacesForUser(userId, deviceId, types): spaces of the types the device is
	 * a member of and that are not marked send-completed for it.
	 */
	@Override
	public List<Map<String, String>> getUnSentSpacesForUser(String userId, String deviceId, Collection<Byte> types) {
		List<Object> p = new ArrayList<Object>();
		// A membership under SqlMembersService.DEFAULT_DEVICE counts for every device of the user.
		// The parameters below follow the placeholder order exactly.
		String sql = "SELECT S.* FROM " + ISQL.TABLE_SPACES + " S WHERE S.TYPE IN (" + in(types, p) + ")"
				+ " AND EXISTS (SELECT 1 FROM " + ISQL.TABLE_SPACE_MEMBERS + " M WHERE M.SPACEID = S.SPACEID AND M.USERID = ?"
				+ " AND (M.DEVICEID = ? OR M.DEVICEID = ?))"
				+ " AND NOT EXISTS (SELECT 1 FROM " + ISQL.TABLE_SPACE_SENDCOMPLETED + " C WHERE C.SPACEID = S.SPACEID"
				+ " AND C.USERID = ? AND C.DEVICEID = ?) ORDER BY S.MODIFIED DESC";
		p.add(userId);
		p.add(deviceId);
		p.add(SqlMembersService.DEFAULT_DEVICE);
		p.add(userId);
		p.add(deviceId);
		return list(sql, p.toArray());
	}

	@Override
	public void addSendCompleted(String spaceId, String userId, String deviceId) {
		// Keyed on all three ids, so marking again keeps one row and only refreshes CREATED.
		exec("MERGE INTO " + ISQL.TABLE_SPACE_SENDCOMPLETED + " (SPACEID, USERID, DEVICEID, CREATED) KEY (SPACEID, USERID, DEVICEID)"
				+ " VALUES (?, ?, ?, ?)", spaceId, userId, deviceId, System.currentTimeMillis());
	}

	@Override
	public void deleteSendCompleted(String spaceId, String userId, String deviceId) {
		exec("DELETE FROM " + ISQL.TABLE_SPACE_SENDCOMPLETED + " WHERE SPACEID = ? AND USERID = ? AND DEVICEID = ?", spaceId,
				userId, deviceId);
	}

	/** deviceId may be "%" (any device), as SpaceServiceImpl.isSpaceSent passes for "default". */
	@Override
	public boolean isSendCompleted(String spaceId, String userId, String deviceId) {
		return count("SELECT COUNT(*) FROM " + ISQL.TABLE_SPACE_SENDCOMPLETED + " WHERE SPACEID = ? AND USERID = ?"
				+ " AND DEVICEID LIKE ?", spaceId, userId, deviceId) > 0;
	}

	@Override
	public Map<String, String> getSpaceById(String spaceId) {
		return one("SELECT * FROM " + ISQL.TABLE_SPACES + " WHERE SPACEID = ?", spaceId);
	}

	/** A null value removes the option. */
	@Override
	public void updateSpaceOption(String spaceId, String name, String value) {
		if (value == null)
			exec("DELETE FROM " + ISQL.TABLE_SPACE_OPTIONS + " WHERE SPACEID = ? AND NAME = ?", spaceId, name);
		else
			exec("MERGE INTO " + ISQL.TABLE_SPACE_OPTIONS + " (SPACEID, NAME, VAL) KEY (SPACEID, NAME) VALUES (?, ?, ?)", spaceId,
					name, value);
	}

	/** The option's value, or null when it is not set. */
	@Override
	public String getSpaceOption(String spaceId, String name) {
		// one() gives an empty map when no row matches, so get returns null.
		return one("SELECT VAL FROM " + ISQL.TABLE_SPACE_OPTIONS + " WHERE SPACEID = ? AND NAME = ?", spaceId, name).get("VAL");
	}

	@Override
	public void deleteSpaceOptions(String spaceId) {
		exec("DELETE FROM " + ISQL.TABLE_SPACE_OPTIONS + " WHERE SPACEID = ?", spaceId);
	}

	@Override
	public Map<String, String> getSpaceOptions(String spaceId) {
		Map<String, String> options = new HashMap<String, String>();
		for (Map<String, String> r : list("SELECT NAME, VAL FROM " + ISQL.TABLE_SPACE_OPTIONS + " WHERE SPACEID = ?", spaceId))
			options.put(r.get("NAME"), r.get("VAL"));
		return options;
	}

	/** Called as getSpaces(type): the spaces of one type, newest first. */
	@Override
	public IPagedResult getSpaces(byte type) {
		// SPACEID breaks ties between equal MODIFIED times so pages keep a stable order.
		return paged("SELECT * FROM " + ISQL.TABLE_SPACES + " WHERE TYPE = ? ORDER BY MODIFIED DESC, SPACEID", PAGE_SIZE, type);
	}

	/** Called as getSpaces(types, orderBy, ascending). */
	@Override
	public List<Map<String, String>> getSpaces(Collection<Byte> types, String orderBy, boolean ascending) {
		List<Object> p = new ArrayList<Object>();
		return list("SELECT * FROM " + ISQL.TABLE_SPACES + " WHERE TYPE IN (" + in(types, p) + ")" + order(orderBy, ascending),
				p.toArray());
	}

	@Override
	public int getCommentsCount(String spaceId) {
		return count("SELECT COUNT(*) FROM " + ISQL.TABLE_SPACES + " WHERE PARENTSPACEID = ? AND TYPE = ?", spaceId,
				ISpace.SPACE_TYPE_COMMENT);
	}

	/** Spaces of the types that hold unread incoming messages. */
	@Override
	public int getUnreadSpaces(Collection<Byte> types) {
		List<Object> p = new ArrayList<Object>();
		// Counts spaces, not messages: one unread message is enough.
		return count("SELECT COUNT(*) FROM " + ISQL.TABLE_SPACES + " S WHERE S.TYPE IN (" + in(types, p) + ") AND EXISTS"
				+ " (SELECT 1 FROM " + ISQL.TABLE_SPACE_MESSAGES + " M WHERE M.SPACEID = S.SPACEID AND M.STATUS_READ = 0"
				+ " AND M.FLOW = 0)", p.toArray());
	}

	/**
	 * Called as getSpacesPagedResult(filter, types, excludedIds, options, orderBy, ascending,
	 * pageSize, excludeHavingParent): filter matches the owner, or (case-insensitive) part of the
	 * subject or description; options must all be set to the given values.
	 */
	@Override
	public IPagedResult getSpacesPagedResult(String filter, Collection<Byte> types, Collection<String> excludedIds,
			Map<String, String> options, String orderBy, boolean ascending, int pageSize, boolean excludeHavingParent) {
		List<Object> p = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("SELECT * FROM " + ISQL.TABLE_SPACES + " WHERE TYPE IN (" + in(types, p) + ")");
		if (filter != null && !filter.isEmpty()) {
			// OWNER must match exactly. SUBJECT and DESCRIPTION are compared lowercased against
			// the lowercased filter, so "Team" matches the subject "my team notes".
			sql.append(" AND (OWNER = ? OR LOWER(SUBJECT) LIKE ? OR LOWER(DESCRIPTION) LIKE ?)");
			String like = "%" + filter.toLowerCase() + "%";
			p.add(filter);
			p.add(like);
			p.add(like);
		}
		if (excludedIds != null && !excludedIds.isEmpty())
			sql.append(" AND SPACEID NOT IN (").append(in(excludedIds, p)).append(")");
		if (excludeHavingParent)
			sql.append(" AND (PARENTSPACEID IS NULL OR PARENTSPACEID = '')");
		appendOptions(sql, options, p);
		return paged(sql + order(orderBy, ascending), pageSize, p.toArray());
	}

	/**
	 * Called as getSpaces(criteria, orderBy, ascending, maximizePageSize): criteria keys that are
	 * space columns must equal their values, other keys are space options.
	 */
	@Override
	public List<Map<String, String>> getSpaces(Map<String, String> criteria, String orderBy, boolean ascending,
			boolean maximizePageSize) {
		List<Object> p = new ArrayList<Object>();
		// "1 = 1" lets every criterion start with AND, even when there is none.
		StringBuilder sql = new StringBuilder("SELECT * FROM " + ISQL.TABLE_SPACES + " WHERE 1 = 1");
		Map<String, String> options = new HashMap<String, String>();
		if (criteria != null)
			for (Map.Entry<String, String> c : criteria.entrySet()) {
				// Keys match columns regardless of case. Any other key, a misspelled column
				// included, becomes an option filter.
				String col = column(c.getKey(), null, COLUMNS);
				if (col == null) {
					options.put(c.getKey(), c.getValue());
				} else {
					sql.append(" AND ").append(col).append(" = ?");
					p.add(c.getValue());
				}
			}
		appendOptions(sql, options, p);
		return list(sql + order(orderBy, ascending), p.toArray());
	}

	private static void appendOptions(StringBuilder sql, Map<String, String> options, List<Object> p) {
		if (options != null)
			for (Map.Entry<String, String> o : options.entrySet()) {
				// The outer table has no alias, so the subquery refers to it by table name. Each
				// option adds its own EXISTS, so every option must match.
				sql.append(" AND EXISTS (SELECT 1 FROM " + ISQL.TABLE_SPACE_OPTIONS
						+ " O WHERE O.SPACEID = " + ISQL.TABLE_SPACES + ".SPACEID AND O.NAME = ? AND O.VAL = ?)");
				p.add(o.getKey());
				p.add(o.getValue());
			}
	}

	private static String order(String orderBy, boolean ascending) {
		// A null or unknown orderBy sorts by MODIFIED. SPACEID keeps rows with equal values in a
		// fixed order.
		return " ORDER BY " + column(orderBy, "MODIFIED", COLUMNS) + (ascending ? " ASC" : " DESC") + ", SPACEID";
	}
}
