/*
 * Declares a native SQL database backend. It is initialized with a database file name and version,
 * then queried (rows come back as column-to-value maps), executed against, counted and closed.
 */
package com.eldanex.base.service;

import java.util.List;
import java.util.Map;

public interface INativeProvider
{
	public void				init				(String databaseFileName, String version) throws Exception;
	public List<Map<String, String>>	sqlQuery				(String sqlString) 		  throws Exception;
	public void				sqlExecute			(String sqlString) 		  throws Exception;
	public int				sqlRecordCount		(String tableName);
	public void				sqlDeleteDuplicateRows(String tnameC, String tnameN, String sqlCT_C, String sqlCT_C2, String sqlIN, boolean sqlLastColIndex)	  throws Exception;
	public void				close				();
}
