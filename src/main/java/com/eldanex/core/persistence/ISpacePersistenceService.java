/*
 * Contract for space records and their per-table data. Spaces are added, updated and deleted by
 * account id, and addSpace returns a boolean result. A named accounts table keeps per-user,
 * per-device send-completed markers and string options. Queries filter by collections of byte type
 * codes, by date range, by criteria maps or by many paging options, returning maps or IPagedResult
 * pages.
 */
package com.eldanex.core.persistence;

import com.eldanex.base.util.IPagedResult;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface ISpacePersistenceService
{
	public void deleteSpace(String accountId);
	public boolean addSpace(String accountId,String name,String userId,String contactId,String summary,byte socialStatus,long timeStamp);
	public void updateSpaceTimeStamp(String accountId);
	public void updateSpace(String accountId,String status,String summary);
	public List<Map<String,String>> getSpaces();
	/**
	 * Filters by a set of type bytes and two Calendar bounds together.
	 */
	public List<Map<String, String>> getSpacesBetweenDates(Collection<Byte> spaceTypes,Calendar date1,Calendar date2);
	
	public List<Map<String,String>> getUnSentSpacesForUser(String table,String host,Collection<Byte> socialStatuses);
    /**
     * Send-completed markers are keyed by table, user and device; add, delete and the
     * isSendCompleted check all take the same triple.
     */
    public void addSendCompleted(String accountsTable,String userId,String deviceId);
	public void deleteSendCompleted(String accountsTable,String userId,String deviceId);
	public boolean isSendCompleted(String accountsTable,String userId,String deviceId);
	public Map<String,String> getSpaceById(String userId);
	/**
	 * Options are name-value strings per table; getSpaceOptions returns them all as one map and
	 * deleteSpaceOptions clears them.
	 */
	public void updateSpaceOption(String accountsTable,String optionName,String optionValue);
	public String getSpaceOption(String accountsTable,String optionName);
	public void deleteSpaceOptions(String accountsTable);
	
	public Map<String, String> getSpaceOptions(String table);
	public IPagedResult getSpaces(byte status);
	public List<Map<String,String>> getSpaces(Collection<Byte> htypes,String table,boolean unread);
	
	public int getCommentsCount(String table);
	public int getUnreadSpaces(Collection<Byte> types);
	/**
	 * Combines type, space id and option filters with a status type, a user-posts search flag, a
	 * page number and unread-first ordering in one call.
	 */
	public IPagedResult getSpacesPagedResult(String table,Collection<Byte> ftypes,Collection<String> spaceIds,Map<String, String> spaceOptions,String statusType,boolean searchInUserPosts,int page,boolean unreadFirst);
	public List<Map<String,String>> getSpaces(Map<String, String> criterias, String tableName,boolean searchStatusesOnly, boolean unreadFirst);
}
