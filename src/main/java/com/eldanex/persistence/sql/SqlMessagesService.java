package com.eldanex.persistence.sql;

import com.eldanex.base.service.IMessage;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.core.persistence.IMessagesPersistenceService;
import com.eldanex.persistence.sql.service.ISQL;

import java.util.List;
import java.util.Map;

/**
 * Chat messages of conversation spaces (ISQL.TABLE_SPACE_MESSAGES, keyed by SPACEID and the
 * caller's MESGID), their file links and, per recipient device, the delivery state of outgoing
 * messages (ISQL.TABLE_SPACE_MESSAGES_PENDING, STATUS_DELIVERY as IMessage.STATUS_DELIVERY_*). The
 * core passes the space id where the interface names a messages table.
 */
class SqlMessagesService extends SqlStore implements IMessagesPersistenceService
{
	private static final String M = ISQL.TABLE_SPACE_MESSAGES;
	private static final String P = ISQL.TABLE_SPACE_MESSAGES_PENDING;

	SqlMessagesService(JdbcDatabaseService db) {
		super(db);
	}

	/** The message tables are shared by all spaces and made on init, so there is nothing to create. */
	@Override
	public void createMessageTable(String spaceId) {
	}

	/**
	 * Called as addMessage(spaceId, mesgId, userId, deviceId, description, flow, hasFiles,
	 * timestamp). An outgoing message (flow 1) is queued for every member device of the space but
	 * the sender. A message already stored is returned as it is.
	 */
	@Override
	public Map<String, String> addMessage(String spaceId, long mesgId, String userId, String deviceId, String description,
			byte flow, byte hasFiles, long timestamp) throws Exception {
		// A repeated add with the same space and MESGID returns the stored row and writes nothing,
		// so the delivery queue is never doubled.
		Map<String, String> existing = getMessage(spaceId, mesgId);
		if (!existing.isEmpty())
			return existing;
		long now = System.currentTimeMillis();
		// Only incoming messages start unread. CREATED is the caller's timestamp and MODIFIED the
		// local time of storing.
		db.execute("INSERT INTO " + M + " (SPACEID, MESGID, USERID, DEVICEID, DESCRIPTION, FLOW, HASFILES, STATUS_READ, CREATED,"
				+ " MODIFIED) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", spaceId, mesgId, userId, deviceId, description, flow,
				hasFiles, flow == IMessage.FLOW_OUT ? IMessage.STATUS_READ_TRUE : IMessage.STATUS_READ_FALSE, timestamp, now);
		// One pending row per member device, copied from the member table at this moment: devices
		// that join later get no row for this message, and the sender's own device gets none.
		// MODIFIED starts at 0.
		if (flow == IMessage.FLOW_OUT)
			db.execute("INSERT INTO " + P + " (SPACEID, MESGID, USERID, DEVICEID, STATUS_DELIVERY, CREATED, MODIFIED)"
					+ " SELECT SPACEID, ?, USERID, DEVICEID, ?, ?, ? FROM " + ISQL.TABLE_SPACE_MEMBERS + " WHERE SPACEID = ?"
					+ " AND NOT (USERID = ? AND DEVICEID = ?)", mesgId, IMessage.STATUS_DELIVERY_PENDING, now, 0L, spaceId,
					String.valueOf(userId), String.valueOf(deviceId));
		// Read back so the caller gets the row as the database stored it.
		return getMessage(spaceId, mesgId);
	}

	@Override
	public Map<String, String> getMessage(String spaceId, long mesgId) {
		return one("SELECT * FROM " + M + " WHERE SPACEID = ? AND MESGID = ?", spaceId, mesgId);
	}

	@Override
	public void deleteMessage(String spaceId, long mesgId) {
		exec("DELETE FROM " + M + " WHERE SPACEID = ? AND MESGID = ?", spaceId, mesgId);
		exec("DELETE FROM " + P + " WHERE SPACEID = ? AND MESGID = ?", spaceId, mesgId);
		// File links are keyed by MESGID alone, so this removes links with that id in every space.
		exec("DELETE FROM " + ISQL.TABLE_SPACE_MESSAGES_FILES + " WHERE MESGID = ?", mesgId);
	}

	@Override
	public void deleteMessages(String spaceId) {
		// Runs before the message rows are deleted, because the subquery finds the file links
		// through them.
		exec("DELETE FROM " + ISQL.TABLE_SPACE_MESSAGES_FILES + " WHERE MESGID IN (SELECT MESGID FROM " + M
				+ " WHERE SPACEID = ?)", spaceId);
		exec("DELETE FROM " + M + " WHERE SPACEID = ?", spaceId);
		exec("DELETE FROM " + P + " WHERE SPACEID = ?", spaceId);
	}

	/** Called as getUnreadMessagesCount(spaceId, fromUserId, fromDeviceId): unread incoming messages. */
	@Override
	public int getUnreadMessagesCount(String spaceId, String userId, String deviceId) {
		// Counts only messages from that one user and device.
		return count("SELECT COUNT(*) FROM " + M + " WHERE SPACEID = ? AND USERID = ? AND DEVICEID = ? AND FLOW = ?"
				+ " AND STATUS_READ = ?", spaceId, userId, deviceId, IMessage.FLOW_IN, IMessage.STATUS_READ_FALSE);
	}

	@Override
	public int getUnreadMessagesCount(String spaceId) {
		return count("SELECT COUNT(*) FROM " + M + " WHERE SPACEID = ? AND FLOW = ? AND STATUS_READ = ?", spaceId,
				IMessage.FLOW_IN, IMessage.STATUS_READ_FALSE);
	}

	/**
	 * Called as getMessages(spaceId, lastMesgId, ascending, pageSize): the messages after (or,
	 * descending, before) lastMesgId, all when it is null or empty.
	 */
	@Override
	public IPagedResult getMessages(String spaceId, String lastMesgId, boolean ascending, int pageSize) {
		// A null, empty or non-numeric lastMesgId parses to the Long.MIN_VALUE sentinel and lists
		// from the start.
		long last = toLong(lastMesgId, Long.MIN_VALUE);
		String order = ascending ? " ASC" : " DESC";
		if (last == Long.MIN_VALUE)
			return paged("SELECT * FROM " + M + " WHERE SPACEID = ? ORDER BY MESGID" + order + ", IDX", pageSize, spaceId);
		// The bound is strict, so lastMesgId itself is not repeated on the next page. IDX breaks
		// ties between equal MESGIDs so the page order stays fixed.
		return paged("SELECT * FROM " + M + " WHERE SPACEID = ? AND MESGID " + (ascending ? ">" : "<") + " ? ORDER BY MESGID"
				+ order + ", IDX", pageSize, spaceId, last);
	}

	@Override
	public void setMessageRead(String spaceId, long mesgId, byte isRead) {
		exec("UPDATE " + M + " SET STATUS_READ = ?, MODIFIED = ? WHERE SPACEID = ? AND MESGID = ?", isRead,
				System.currentTimeMillis(), spaceId, mesgId);
	}

	/** Called as setMessagesRead(fromUserId, flow, isRead): every message of that user and flow. */
	@Override
	public void setMessagesRead(String userId, byte flow, byte isRead) {
		// Not limited to a space: this touches that user's messages of the flow in every space.
		exec("UPDATE " + M + " SET STATUS_READ = ?, MODIFIED = ? WHERE USERID = ? AND FLOW = ?", isRead,
				System.currentTimeMillis(), userId, flow);
	}

	/** Called as addFile(mesgId, fileId, filePath). */
	@Override
	public void addFile(long mesgId, String fileId, String uri) throws Exception {
		db.execute("INSERT INTO " + ISQL.TABLE_SPACE_MESSAGES_FILES + " (MESGID, FILEID, URI) VALUES (?, ?, ?)", mesgId, fileId,
				uri);
	}

	@Override
	public List<Map<String, String>> getFiles(long mesgId) {
		return list("SELECT * FROM " + ISQL.TABLE_SPACE_MESSAGES_FILES + " WHERE MESGID = ?", mesgId);
	}

	/**
	 * Called as getMessagesByReadStatus(spaceId, isRead, flow, max): up to max messages of that
	 * read state and flow, newest first.
	 */
	@Override
	public List<Map<String, String>> getMessagesByReadStatus(String spaceId, byte isRead, byte flow, int max) {
		return list("SELECT * FROM " + M + " WHERE SPACEID = ? AND STATUS_READ = ? AND FLOW = ? ORDER BY MESGID DESC LIMIT ?",
				spaceId, isRead, flow, max);
	}

	@Override
	public Map<String, String> getPendingSendMessage(String spaceId, long mesgId, String userId, String deviceId) {
		return one("SELECT * FROM " + P + " WHERE SPACEID = ? AND MESGID = ? AND USERID = ? AND DEVICEID = ?", spaceId, mesgId,
				userId, deviceId);
	}

	/**
	 * Called as getUnsentMessages(userId, deviceId, resendMinutes): the messages still to be
	 * delivered to that device, oldest first; those already notified (STATUS_DELIVERY 1) only once
	 * resendMinutes have passed since.
	 */
	@Override
	public List<Map<String, String>> getUnsentMessages(String userId, String deviceId, int resendMinutes) {
		// Rows still PENDING are listed at once. Rows already notified are listed only when last
		// modified more than resendMinutes ago. 60000L makes the product a long, so 30 minutes
		// gives 1,800,000 ms before now. The join drops queue rows whose message is gone.
		return list("SELECT M.*, P.STATUS_DELIVERY FROM " + P + " P JOIN " + M + " M ON M.SPACEID = P.SPACEID AND M.MESGID = P.MESGID"
				+ " WHERE P.USERID = ? AND P.DEVICEID = ? AND (P.STATUS_DELIVERY = ? OR (P.STATUS_DELIVERY = ? AND P.MODIFIED < ?))"
				+ " ORDER BY M.MESGID", userId, deviceId, IMessage.STATUS_DELIVERY_PENDING, IMessage.STATUS_DELIVERY_PENDING_FCM_SENT,
				System.currentTimeMillis() - resendMinutes * 60000L);
	}

	@Override
	public void setMessageSent(String spaceId, long mesgId, String userId, String deviceId) {
		long now = System.currentTimeMillis();
		// The MERGE is keyed on all four ids, so a device gets a delivered row even when none was
		// queued, and CREATED is reset to now.
		exec("MERGE INTO " + P + " (SPACEID, MESGID, USERID, DEVICEID, STATUS_DELIVERY, CREATED, MODIFIED)"
				+ " KEY (SPACEID, MESGID, USERID, DEVICEID) VALUES (?, ?, ?, ?, ?, ?, ?)", spaceId, mesgId, userId, deviceId,
				IMessage.STATUS_DELIVERY_DELIVERED, now, now);
	}

	@Override
	public boolean isMessageSent(String spaceId, long mesgId, String userId, String deviceId) {
		return count("SELECT COUNT(*) FROM " + P + " WHERE SPACEID = ? AND MESGID = ? AND USERID = ? AND DEVICEID = ?"
				+ " AND STATUS_DELIVERY = ?", spaceId, mesgId, userId, deviceId, IMessage.STATUS_DELIVERY_DELIVERED) > 0;
	}

	/** Sent once no recipient device is still waiting for it. */
	@Override
	public boolean isMessageSent(String spaceId, long mesgId) {
		// Every status below STATUS_DELIVERY_DELIVERED counts as waiting. A message with no queue
		// rows at all counts as sent.
		return count("SELECT COUNT(*) FROM " + P + " WHERE SPACEID = ? AND MESGID = ? AND STATUS_DELIVERY < ?", spaceId, mesgId,
				IMessage.STATUS_DELIVERY_DELIVERED) == 0;
	}

	@Override
	public void deletePendingSendMessage(String spaceId, long mesgId, String userId, String deviceId) {
		exec("DELETE FROM " + P + " WHERE SPACEID = ? AND MESGID = ? AND USERID = ? AND DEVICEID = ?", spaceId, mesgId, userId,
				deviceId);
	}

	@Override
	public void updatePendingSendStatus(String spaceId, long mesgId, String userId, String deviceId, byte status) {
		exec("UPDATE " + P + " SET STATUS_DELIVERY = ?, MODIFIED = ? WHERE SPACEID = ? AND MESGID = ? AND USERID = ?"
				+ " AND DEVICEID = ?", status, System.currentTimeMillis(), spaceId, mesgId, userId, deviceId);
	}

	/** Called as deletePendingSendMessage(spaceId, userId, deviceId) when a member leaves. */
	@Override
	public void deletePendingSendMessage(String spaceId, String userId, String deviceId) {
		// Clears that device's queue for every message of the space.
		exec("DELETE FROM " + P + " WHERE SPACEID = ? AND USERID = ? AND DEVICEID = ?", spaceId, userId, deviceId);
	}

	@Override
	public void deletePendingSendMessage(String spaceId, long mesgId) {
		exec("DELETE FROM " + P + " WHERE SPACEID = ? AND MESGID = ?", spaceId, mesgId);
	}
}
