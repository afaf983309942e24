/*
 * A deprecated singleton that keeps string preferences in a Properties object, filled from the
 * prefs file given by DownloadService when it is built and written back to that file by clear and
 * flush. getInstance must be called only after PropertyStore reports it is newly created, or the
 * process exits. It also carries static database helpers: escapeQuotes doubles single quotes,
 * queryRecords turns query failures into an empty list, and printTable and listTables build on a
 * query service.
 */
package com.eldanex.base.impl;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.LogService;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.persistence.sql.service.ISQL;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

@Deprecated
public final class EldanexPreferences implements IPreferences
{
	private EldanexPreferences(){
		loadPreferences();
	}
	
	/**
	 * The properties field initializer runs before the constructor body, so the map exists here. A
	 * missing file leaves it empty, and any read error is swallowed, which also leaves it empty or
	 * partly loaded.
	 */
	private synchronized void loadPreferences(){
    	File f = DownloadService.getPrefsFile();
    	LogService.log("appcore.preferences loaded from.: "+f.getAbsolutePath(), Level.WARNING);
    	try{
    		if(f.exists()){
    			FileInputStream fis = new FileInputStream(f);
    			this.properties.load(fis);
    			fis.close();
    		}
    	}catch(Exception e){	}
    }
	
	@Override
	public final void clear() {
		// Stores the current in-memory properties over the prefs file, with no header comment. An
		// IOException is swallowed, so a failed write leaves no trace.
		try {
			File f = DownloadService.getPrefsFile();
			FileOutputStream fos = new FileOutputStream(f);
    		this.properties.store(fos, null);
    		fos.close();
		} catch (IOException e) {	}
	}
	
	@Override
	public final String getString(String key, String defaultValue) {
		return this.properties.getProperty(key, defaultValue);
	}
	
	@Override
	public final void putString(String key, String value) {
		// A null value removes the key, because Properties rejects null values; later getString
		// calls then return their default.
		if(value == null)
			this.properties.remove(key);
		else
			this.properties.setProperty(key, value);
	}
	
	@Override
	public final Map<String,String> getAll(){
		// Builds a fresh map on each call, so changes to it do not reach the stored properties.
		Map<String,String> m = new HashMap<String,String>();
		for(String key : this.properties.stringPropertyNames())
			m.put(key, this.properties.getProperty(key));
		return m;
	}
	
	@Override
	public final void flush() {
		// Writes the values in memory to the prefs file.
		clear();
	}
	


	private Properties properties = new Properties();


	public static IPreferences getInstance(){
		// When the store is not newly created, this logs 20 frames of call trace and ends the JVM
		// with status 0, so no instance is returned. The instance itself is created lazily on the
		// first call that passes the check.
		if(!PropertyStore.isNewlyCreated()){
			LogService.log("Appcore properties must be initialized first.\n"+LogService.getCallTrace(20), 
					Level.SEVERE);
			System.exit(0);
		}
		if(instance == null)
			instance = new EldanexPreferences();
		return instance;
	}
	
	public static String escapeQuotes(String q){
		try{
			StringBuilder b = new StringBuilder();
			// Strings with no single quote are appended unchanged. A null input makes
			// StringBuilder append the text "null". For example, it's becomes it''s.
			if(q != null && q.length() > 0 && q.indexOf('\'') != -1){
				int l = q.length();
				for(int e=0; e<l; ++e){
					char ch = q.charAt(e);
					if(ch == '\'')
						b.append('\'');
					
					b.append(ch);
				}
			}else
				b.append(q);
			return b.toString();
		}catch(Exception e){
			return q;
		}
	}

	public static List<Map<String, String>> queryRecords(String sql, IDatabaseService np){
		long s = System.currentTimeMillis();
		try{
			// Exceptions from the service become an empty list, so callers cannot tell a failed
			// query from an empty result.
			List<Map<String, String>> l = np.sqlQuery(sql);
			return l;
		}catch(Exception e){
			return new ArrayList<Map<String,String>>(0);
		}
	}

	public static void printTable(String from, IDatabaseService np)
	{
		List<Map<String,String>> ls = queryRecords(ISQL.select+" * "+ISQL.from+" "+from, np);
		StringBuilder r = new StringBuilder();
		int k = 0;
		// Each row is prefixed with a 1-based counter followed by the map's toString, for example
		// 1{id=7}.
		for(Map<String,String> l : ls)
			r.append(++k).append(l).append("\n");
		LogService.log("[>>>>>>>>>PRINTING ISQL.table:"+from+", np:"+np+"\n"+r+"\n<<<<<<<<<<]", Level.WARNING);
	}
	
	public static List<String> listTables(String dbname, IDatabaseService np)
	{
		List<String> tabs = new LinkedList<String>();
		try{
			List<Map<String,String>> ms = 
					np.sqlQuery("SHOW TABLES");
			for(Map<String,String> m : ms){
				String tname = m.get("TABLE_NAME");
				// Case-insensitive prefix match on the TABLE_NAME column. If any step throws, the
				// tables already added are still returned.
				if(tname.toLowerCase().startsWith(dbname.toLowerCase()))
					tabs.add(tname);
			}
		}catch(Exception e){	}
		return tabs;
	}
	
	private static EldanexPreferences instance;
	public static String prefixedTableName(String prefix, String tname) {
		// Hyphens in the table name become underscores, for example ("app", "user-data") gives
		// app_user_data.
		return prefix+"_"+tname.replaceAll("-", "_");
	}
}
