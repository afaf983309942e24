/*
 * Contract for storing file, folder, deleted-file and pending send or receive records. Most
 * methods take the name of the table to act on, so one implementation serves whichever table the
 * caller names. Rows come back either as string-to-string maps or as IPagedResult pages, and
 * record states are passed as byte status codes. Only the getFilesByStatus overloads and
 * getFilesByKeyword declare a checked Exception, so only their callers are forced to handle
 * failure.
 */
package com.eldanex.core.persistence;

import com.eldanex.base.util.IPagedResult;

import java.util.List;
import java.util.Map;

public interface IFilesPersistenceService
{
	/**
	 * Paged form filtered by timestamp, file id and an unread-only flag; the overload further down
	 * takes a user id instead and returns a plain list.
	 */
	public IPagedResult getFiles(String filesTable,long timestamp,String fileId,boolean unreadOnly);
	public int getFilesCount(String spaceId);

	public void deleteFile(String filesTable, String fileName);
	public void deleteFiles(String filesTable);
	
    /**
     * Two getUnsentFiles overloads exist: this one narrows by host and file name, the later one by
     * user id, and both take a lastSent time.
     */
    public List<Map<String,String>> getUnsentFiles(
    		String filesTable,String host,String fileName,long lastSent);
    public void updateFile(String fileName, String filesTable, String user, String status);

	/**
	 * Folder lookups come in pairs that either filter by a byte status or return every folder in
	 * the table.
	 */
	public IPagedResult getFolders(String filesTable,byte status);
	public void updateFolder(String spaceId,String folderId,Map<String, Object> values);
	public IPagedResult getFolders(String filesTable);
	public List<Map<String,String>> getFoldersByParentURIID(String spaceID,String parentUriId);
	public IPagedResult getFilesByParentURIID(String spaceID,String parentUriId,int from);
	public Map<String, String> getFolder(String filesTable, String folderName);
	public Map<String, String> getFolder(String filesTable,byte status);

	public List<Map<String,String>> getFiles(String filesTable,String userId,boolean unreadOnly);
	public List<Map<String,String>> getUnsentFiles(
			String filesTable,String userId,long lastSent);
    public Map<String, String> getFile(String filesTable,String fileId, String userId);
	public Map<String, String> getFileFromComments(String filesTable,String fileId);
	public IPagedResult getFilesFromComments(String filesTable, long commentId,boolean unreadOnly);
    public void handleMemberAdded(String sourceId,String targetId,String targetDeviceId);
	public void deleteFolder(String spaceId, String folderName);
	public void deleteFolders(String spaceId);
	/**
	 * Takes both a table name and the parent URI id and local URI, so the parent location is
	 * stored with each file row.
	 */
	public boolean addFile(String filesTable, String fileName, String userId, long timeStamp, String fileId, long createdTime, long modifiedTime, String parentUriId, String parentLocalUri, byte status);
	/**
	 * Clears pending rows for the whole table; the overload below limits the delete to one file
	 * and user.
	 */
	public void deletePending(String filesTable);
	public void deletePending(String filesTable, String fileId, String userId);
	public void handleFileStatusChanged(String sourceId, String recordId,String targetId,String fileId,byte fileStatus);
	/**
	 * One of three hasNextPendingReceive overloads; this one also takes a batch size, while the
	 * later two narrow by user, or by user and device.
	 */
	public boolean hasNextPendingReceive(int batchSize, String filesTable, String userId);
	public boolean isPendingReceive(String filesTable, String userId);
	public boolean isPendingSend(String filesTable, String targetId,String userId);
	public boolean isPendingSend(String filesTable, String userId);
	/**
	 * All three getFilesByStatus overloads declare Exception; this one filters by status from a
	 * position, the next two add a user id and, in the last, a file id and record id.
	 */
	public IPagedResult getFilesByStatus(String filesTable,boolean unreadOnly, byte status,long from)throws Exception;
	public IPagedResult getFilesByStatus(String filesTable, boolean unreadOnly, String userId, byte status, long recordId) throws Exception;
	public IPagedResult getFilesByStatus(String filesTable, byte status, String userId, String fileId, long recordId) throws Exception;
	public void addFolder(String spaceId, String folderName, String folderId, long timestamp, long createdTime, long modifiedTime, byte status);
	/**
	 * Unlike deletePending, this also needs the target id and status, so it removes one specific
	 * pending entry.
	 */
	public void deletePendingFile(String filesTable, String userId,String fileId, String targetId, byte status);
    public boolean hasNextPendingReceive(String filesTable, String userId);
    public boolean hasNextPendingReceive(String filesTable, String userId, String deviceId);
    public boolean hasNextPendingSend(String filesTable, String userId,String targetId);
	/**
	 * Shares its whole parameter list with getNextPendingReceives below, which returns a list
	 * instead of a page.
	 */
	public IPagedResult getNextPendingReceivesPagedResult(int batchSize,String filesTable, String lastPath, long timeStamp, String userId,boolean IDIsDeviceUd);
	public List<Map<String,String>> getNextPendingReceives(int batchSize,String filesTable, String lastPath, long timeStamp, String userId,boolean IDIsDeviceUd);
	public IPagedResult getFilesByKeyword(String table,String keyword,long dateTime)throws Exception;
	/**
	 * Deleted-file records are paged with an int start and listed either by device or by space.
	 */
	public IPagedResult getDeletedFilesByDeviceId(String filesTable,int from);
	public IPagedResult getDeletedFilesBySpaceId(String filesTable,int from);
	public Map<String, String> getDeletedFile(String filesTable, String fileName);
	/**
	 * Stores the deleting device id and the time the status began, so deleteDeletedFile below
	 * needs the same file name and device id to remove the entry.
	 */
	public void addDeletedFile(String filesTable, String fileName, String deletedDeviceId,long statusSince);
	public void deleteDeletedFile(String filesTable, String fileName,String deletedDeviceId);
	public void deleteDeletedFiles(String filesTable);
	/**
	 * Counts pending rows in a table that carry the given byte status.
	 */
	public int getPendingCount(String filesTable,byte status);
}
