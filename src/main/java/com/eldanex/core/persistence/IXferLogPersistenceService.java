/*
 * Contract for the transfer log. Each transfer is added with sixteen fields covering space, user,
 * status, target, path, type, message, date, size, completion, file id and requester. Logs can be
 * deleted by table, host, or user and device, counted by action, checked for an earlier transfer
 * of a path, and queried by date range.
 */
package com.eldanex.core.persistence;

import com.eldanex.base.util.IPagedResult;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IXferLogPersistenceService
{
	public void addXferLog(String spaceId,String userId,byte status,String targetId,String targetDeviceId,String relativePath,String fileType,String popInTime,String msg,Date date,long size,
		int complete,String fileId,String pic,String requesterId,long createdTime);
	/**
	 * Three delete scopes: whole table, one host, or one user and device.
	 */
	public void deleteXferLogs(String xferLogsTable);
	public void deleteXferLogs(String xferLogsTable,String hostId);
	public void deleteXferLogs(String xferLogsTable,String userId,String deviceId);
	/**
	 * Checks for an earlier transfer of a path for one user and device with a given action byte.
	 */
	public boolean isAlreadyXfered(String historySpaceId,String userUUID,String deviceId,String popInPath,byte action);
	public int getXfersLogsCount(String xferLogsTable, String hostId, String deviceId, byte action);
	public int getXfersLogsCount(String xferLogsTable, byte action);
	public int getFileXfersLogsCountByKey(String table, String host,String deviceId,String fileId,byte action);
	/**
	 * Only this paged query declares Exception; the two list forms below do not.
	 */
	public IPagedResult getXferLogs(String table,String name, String host, Date from, Date to,byte type,String relativePath,boolean allTransfers,int page) throws Exception;
	public List<Map<String,String>> getXferLogs(String historiesTableId, byte action,String host, Date from, Date to);
	public List<Map<String,String>> getXferLogs(byte action, String userId, Date from,Date to);
	
}
