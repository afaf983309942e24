/*
 * Contract for message storage. A message table is created from a suffix, then messages are added,
 * read, marked read and deleted by record id in a named table. A per-user, per-device pending-send
 * record tracks delivery: it can be set, checked, updated with a status, and deleted. Linked file
 * transfers are attached by message id, and addMessage returns the stored row as a map.
 */
package com.eldanex.core.persistence;

import com.eldanex.base.util.IPagedResult;

import java.util.List;
import java.util.Map;

public interface IMessagesPersistenceService
{
	/**
	 * Takes a suffix rather than a full table name like every other method here.
	 */
	public void createMessageTable(String tableSuffix);
	public Map<String,String> addMessage(String messagesTable,long timeStamp,String userId,String sourceDeviceId,String subject,byte type,byte laterFlag,long serverTimeStamp)throws Exception;
	public Map<String,String> getMessage(String messagesTable, long recordId);
	public void deleteMessage(String messagesTable,long recordId);
	public void deleteMessages(String messagesTable);
	
	/**
	 * Narrows the unread count by user and source user; the overload further down counts the whole
	 * table.
	 */
	public int getUnreadMessagesCount(String messagesTable, String userId, String sourceUserId);
	public IPagedResult getMessages(String messagesTable, String searchString, boolean allMessages, int pageNum);
	public void setMessageRead(String messagesTable,long recordId,byte type);
	public void setMessagesRead(String messagesTable,byte type,byte from);
	public void addFile(long messageId,String messagesTable,String fileTransferId)throws Exception;
	/**
	 * Takes only the message id, with no table name, unlike addFile above.
	 */
	public List<Map<String, String>> getFiles(long mailId);
	public List<Map<String,String>> getMessagesByReadStatus(
			String messagesTable,byte isRead,byte maxStatus,int timeout);
	public int getUnreadMessagesCount(String messagesTable);
	public Map<String, String> getPendingSendMessage(String messagesTable,long messageId, String userId,String deviceId);

	public List<Map<String, String>> getUnsentMessages(String messagesTable,String userId,int resendTimeout);

	public void setMessageSent(String messagesTable, long recordId, String userId,String deviceId);
	public boolean isMessageSent(String messagesTable, long recordId, String userId,String deviceId);	
	/**
	 * Overload without user and device, checking the record as a whole.
	 */
	public boolean isMessageSent(String messagesTable, long recordId);	
	public void deletePendingSendMessage(String messagesTable, long recordId,String userId,String deviceId);
	public void updatePendingSendStatus(String messagesTable, long recordId,String userId,String deviceId,byte status);
	/**
	 * Three deletePendingSendMessage forms: one exact record for a user and device, everything for
	 * a user and device, or everything for a page id.
	 */
	public void deletePendingSendMessage(String messagesTable,String userId, String deviceId);
	public void deletePendingSendMessage(String messagesTable, long pageId);
}
