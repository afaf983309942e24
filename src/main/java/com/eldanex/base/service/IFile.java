/*
 * Defines string keys for file and folder records and byte status codes for send and receive
 * states. It also sets retry and push limits, file-name rules and a file-type enum. The keys and
 * codes come from enums in the inherited base IFile interface, so the values are defined only
 * there. This interface gives them flat constant names for use as map keys and stored status
 * values.
 */
package com.eldanex.base.service;

import java.util.regex.Pattern;

public interface IFile extends com.eldanex.base.impl.IFile
{
	/**
	 * Each key is the name() of the inherited PROPS constant. Renaming a PROPS constant changes
	 * the stored key text.
	 */
	public final static String FILE = PROPS.FILE.name();
	public final static String FILENAME = PROPS.FILENAME.name();
	public final static String FILEID = PROPS.FILEID.name();
	public final static String FOLDERID = PROPS.FOLDERID.name();
	public final static String SIZE = PROPS.SIZE.name();
	public final static String CREATED = PROPS.CREATED.name();
	public final static String URI = PROPS.URI.name();
	public final static String URIID= PROPS.URIID.name();
	public final static String PARENTURIID= PROPS.PARENTURIID.name();
	/**
	 * Holds the same text as STATUS below.
	 */
	public final static String STATUS_2 = PROPS.STATUS.name();
	/**
	 * The same key under its plain name. It hides the inherited STATUS type for simple names, so
	 * the enum is named in full below.
	 */
	public final static String STATUS = PROPS.STATUS.name();
	public final static String COUNT = PROPS.COUNT.name();
	public final static String COUNTTOTAL = PROPS.COUNTTOTAL.name();
	public final static String FILESCOUNT = PROPS.FILESCOUNT.name();
	public final static String MODIFIED = PROPS.MODIFIED.name();
	public final static String OWNER = PROPS.OWNER.name();
	public final static String FILESSIZE = PROPS.FILESSIZE.name();
	public final static String TOTALFILESSIZE = PROPS.TOTALFILESSIZE.name();
	public final static String COUNTSENT = PROPS.COUNTSENT.name();
	public final static String COUNTRECEIVED = PROPS.COUNTRECEIVED.name();
	public final static String COUNTPENDINGSEND = PROPS.COUNTPENDINGSEND.name();
	public final static String COUNTPENDINGRECEIVE = PROPS.COUNTPENDINGRECEIVE.name();
	
	/**
	 * Each byte is taken from value() of the matching inherited STATUS constant. Renumbering that
	 * enum changes every status code here.
	 */
	public final static byte FILE_STATUS_ALLFILES = com.eldanex.base.impl.IFile.STATUS.FILE_STATUS_ALLFILES.value();
	public final static byte FILE_STATUS_PENDING_RECEIVE = com.eldanex.base.impl.IFile.STATUS.FILE_STATUS_PENDING_RECEIVE.value();
	public final static byte FILE_STATUS_RECEIVING = com.eldanex.base.impl.IFile.STATUS.FILE_STATUS_RECEIVING.value();
	public final static byte FILE_STATUS_RECEIVED = com.eldanex.base.impl.IFile.STATUS.FILE_STATUS_RECEIVED.value();
	public final static byte FILE_STATUS_RECEIVE_FAILED = com.eldanex.base.impl.IFile.STATUS.FILE_STATUS_RECEIVE_FAILED.value();
	public final static byte FILE_STATUS_PENDING_SEND = com.eldanex.base.impl.IFile.STATUS.FILE_STATUS_PENDING_SEND.value();
	public final static byte FILE_STATUS_SENDING = com.eldanex.base.impl.IFile.STATUS.FILE_STATUS_SENDING.value();
	public final static byte FILE_STATUS_SENT = com.eldanex.base.impl.IFile.STATUS.FILE_STATUS_SENT.value();
	public final static byte FILE_STATUS_SEND_FAILED = com.eldanex.base.impl.IFile.STATUS.FILE_STATUS_SEND_FAILED.value();
	public final static byte FOLDER_STATUS_PENDING = com.eldanex.base.impl.IFile.STATUS.FOLDER_STATUS_PENDING.value();
	public final static byte FOLDER_STATUS_PROCESSED = com.eldanex.base.impl.IFile.STATUS.FOLDER_STATUS_PROCESSED.value();

	//Maximum fail count for receiving a file.
	public static final int FILE_RECEIVE_MAX_FAIL_COUNT = 5;	
	//Maximum fail count for sending a file.
	public static final int FILE_SEND_MAX_FAIL_COUNT = 5;
	
	//File push max
	public static final int MAX_FILES_PER_PUSH = 1000;
	
	public static final int CACHE_RELOAD = 1;
	
	/**
	 * A regex character class that matches any one of these characters: backslash, slash, colon,
	 * star, question mark, double quote, less-than, greater-than, pipe or percent. The backslash
	 * is escaped twice, once for Java and once for the regex.
	 */
	public final static String fileNameIllegalChars = "[\\\\/:*?\"<>|%]";
	/**
	 * Reuses ignorePattern inherited from the base IFile interface.
	 */
	public final static Pattern fileIgnorePattern = ignorePattern;
	
	public final static String SIZE_COMPRESSED = PROPS.SIZE_COMPRESSED.name();
	
	//Number of times, this file was sent/received fully but interrupted
	public static final String INTERRUPTED_COUNT = PROPS.INTERRUPTED_COUNT.name();
	
	/**
	 * Read once, when the interface is initialised, from the file.separator system property. It is
	 * a backslash on Windows and a slash on Unix-like systems.
	 */
	public final static String pathSeparator = System.getProperty("file.separator");
	
	public enum FILE_TYPE
	{
		FILE,
		DIRECTORY,
		DRIVE
	}
	
	/**
	 * IFile.PROPS resolves to the inherited PROPS, because this interface declares no PROPS of its
	 * own.
	 */
	public final static String FILETYPE = IFile.PROPS.FILETYPE.name();
	public final static String ISHIDDEN = IFile.PROPS.ISHIDDEN.name();
	
	//Return only folders
	public final static String ONLYFOLDERS = IFile.PROPS.ONLYFOLDERS.name();
}
