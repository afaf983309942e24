/*
 * Contract for an account database. init takes an account id and a database name. Callers then run
 * SQL statements, read query rows as string maps, count records, remove duplicate rows and close.
 */
package com.eldanex.base.service;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

public interface IDatabaseService 
{
	void init(String accountId,String database)throws Exception;
	
	void sqlExecute(String query)throws Exception;
	void sqlExecute(List<String> queries)throws Exception;
	
	/**
	 * Each result row comes back as a map with String keys and String values.
	 */
	List<Map<String,String>> sqlQuery(String query)throws Exception;
	
	void sqlDeleteDuplicateRows(String tableName,String uniqueKeys,String activeKey,String incomingKey,String constraints,boolean keepMostActive)throws Exception;
	int sqlRecordCount(String tablename);
	void close();
	
	Connection getConnection() throws Exception;
	
	long getSize();
	
	String getDatabaseProfilerData();
}
