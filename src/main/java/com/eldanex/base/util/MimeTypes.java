/*
 * Maps file names to MIME types from a "mime.types" resource found beside this class. Each
 * property key is a MIME type and its value is a space-separated list of extensions. The
 * constructor inverts this into an extension-to-type map, and lookups fall back to
 * application/octet-stream.
 */
package com.eldanex.base.util;

import java.util.Properties;

public class MimeTypes {
	private static MimeTypes instance = new MimeTypes();
	
	/**
	 * 
	 * @return
	 */
	public static MimeTypes getInstance() {
		return instance;
	}
	
	private Properties mimeMap = new Properties();
	private String extensionSeparator = ".";
	private String defaultMimeType = "application/octet-stream";
	
	private MimeTypes() {
		try {
			Properties info = new Properties();
			
			// If the resource is missing or unreadable, the exception is swallowed and mimeMap
			// stays empty, so every lookup returns the default type.
			info.load(MimeTypes.class.getResourceAsStream("mime.types"));
			Object[] keys = info.keySet().toArray();
			
			for (Object key : keys) {
				try {
					String[] ftes = info.getProperty(key.toString()).split(" "); // file type extensions
					
					for (String fte : ftes) {
						// When two types list the same extension, whichever key is visited last
						// wins. Properties key order is not defined.
						mimeMap.put(fte, key);
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * 
	 * @param fileName
	 * @return
	 */
	private String lookupMimeType(String fileName) {
		try {
			// Takes the text after the last "."; "Report.PDF" gives "pdf" after lowercasing. A
			// name with no dot gives index -1 + 1 = 0, so the whole name is used as the extension.
			// A null name throws and yields the default.
			String ext = fileName.substring(fileName.lastIndexOf(this.extensionSeparator) + 1, fileName.length());
			String ret = this.mimeMap.getProperty(ext.toLowerCase());
			
			return ret == null ? this.defaultMimeType : ret;
		} catch (Exception e) {
			return this.defaultMimeType;
		}
	}
	
	/**
	 * 
	 * @param fileName
	 * @return
	 */
	public static String getMimeType(String fileName) {
		return MimeTypes.getInstance().lookupMimeType(fileName);
	}
}
