/*
 * Contract for member records: adding and removing a user in a named members table, listing a
 * table's members or the spaces a user (optionally with a device) belongs to, and checking
 * membership.
 */
package com.eldanex.core.persistence;

import java.util.List;
import java.util.Map;

public interface IMembersPersistenceService
{
	public void addMember(String membersTable,String userId,String tempalteId);
	public void deleteMember(String membersTable,String userId,String deviceID);
	public void deleteMembers(String membersTable);
	
	public List<Map<String,String>> getMembers(String table);
	public List<Map<String,String>> getSpaces(String userId);
	public List<Map<String,String>> getSpaces(String deviceId, String userId);
	public boolean isMember(String accountsTable,String userId,String deviceId);
	public void replaceDefaultDeviceWithDeviceID(String userId,String deviceID);
}
