/*
 * Entry point that hands out each persistence contract (spaces, members, preferences, transfer
 * logs, messages, files, errors, compression savings) from one object. It is set up by init with a
 * directory and device id, released by close, and offers size, record counts and profiling data.
 */
package com.eldanex.core.persistence;

import com.eldanex.core.service.ICompressionSavingsService;

public interface IPersistenceService
{
	/**
	 * Lists the two backend kinds, SQL and JCR.
	 */
	public enum IMPL
	{
		SQL,
		JCR
	}
	public enum PROPS
	{
		IMPL
	}
	
	public ICompressionSavingsService getCompressionSavingsService();
	public IErrorsPersistenceService getErrorsService();
	
	public ISpacePersistenceService getSpacesService();
	public IMembersPersistenceService getMembersService();
	public IPreferencesPersistenceService getPreferencesService();
	public IXferLogPersistenceService getXferLogService();
	public IMessagesPersistenceService getMessageService();
	public IFilesPersistenceService getFilesService();
	
	public void init(String PersistenceDirectory,String deviceID)throws Exception;
	public void close();
	public long getSize();
	public int getRecordsCount(String table);
	public String getDatabaseProfilerData();
	
	/**
	 * Debug output capped at limit rows; the overload below restricts to one space id.
	 */
	public void printTable(String tablePrefix, int limit);
	public void printTableWithSpaceId(String tablePrefix, String spaceId,
			int limit);
}
