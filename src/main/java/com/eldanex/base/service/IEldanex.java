/*
 * Gathers build identity, debug switches, property key names, size and time limits, and the client
 * and install kinds used across the program.
 */
package com.eldanex.base.service;

import java.util.UUID;
import java.util.logging.Level;

public interface IEldanex
{
	public final static boolean debug=false;
	public final static String build = "092224.1200"; 
	public final static double version=6.0;
	public final static double rev = 9.92;	
	/**
	 * The doubles are turned into text by concatenation, so the result is "6.0.9.92.092224.1200".
	 * A whole-number version such as 6 still prints as 6.0.
	 */
	public final static String release = ""+version+"."+rev+"."+build;	
	public final static boolean sqlDebug = false;
	public final static boolean sqlDebugPerf = false;
	/**
	 * With WARNING as the level, warning and severe messages are logged, and info and finer
	 * messages are dropped.
	 */
	public final static Level defaultLevel = Level.WARNING;
	public final static String domaindefault = "www.vendor.example";
	
	//Generic constants
	public final static String BIN_VER = "BIN_VER";
	public final static String BIN_REV = "BIN_REV";
	public final static String BIN_BUILD = "BIN_BUILD";
	public final static String MODIFIED = "MODIFIED";
	public final static String TIMETAKEN = "TIMETAKEN";
	public final static String eldanexSystemUser = "Vendor";
	/**
	 * A name-based (type 3) UUID of the user name's bytes in the platform charset. The same name
	 * gives the same device id on every run.
	 */
	public final static String eldanexSystemDeviceId = UUID.nameUUIDFromBytes(eldanexSystemUser.getBytes()).toString();
	public final static String eldanexSupportUser = "support@vendor.example";

	//Profile attributes
	public final static String OPT_MESSAGEFOLDER = "OPT_MESSAGEFOLDER";
	public final static String UID = "UID";
	public final static String UID_SHORT = "UID_SHORT";
	public final static String NAME = "NAME";
	public final static String STATUS_FLOW = "STATUS_FLOW";
	public final static String STATUS = "STATUS";
	public final static String TYPE = "TYPE";
	/**
	 * The constant is named INDEX, but the key it holds is IDX. For the other keys here, the value
	 * matches the constant name.
	 */
	public final static String INDEX = "IDX";
	
	//SQL logging
	public final static int sqlDebugLevel = 1;
	/**
	 * Threshold in milliseconds. Here 5000 means a query longer than five seconds.
	 */
	public final static int SQL_LONG_QUERY_LOG_MS = 5000;
	
	//Default import/export options xml tag
	public final static String options = "options";
	public final static String device = "device";
	
	public final static boolean DELETE_INACTIVE_DEVICES = true;
	
	//Maximum recipients per message
	public final static int maxRecipientsPerMessage = 4;

	//Flood guard. common for all logins
	public final static long floodGuardLoginDelay = 30000;
	
	//Max profile pic size
	public final static long maxProfilePicSize = 100000;
	
	public final static String defaultAccountId = "";
	
	public final static String loggername="eldanex";
	
	public final static String PATCH_TRANSFER_NAME = "Patch-Update";
	
	/**
	 * Adding or reordering constants changes the ordinal() of every constant after that point.
	 */
	public static enum CLIENT_TYPE
	{
		CLIENT_MANAGED,
		CLIENT_SERVER,
		CLIENT_CHAT_PERSONAL,
		CLIENT_SYNC_PERSONAL
	}
	
	public static enum INSTALL_TYPE
	{
		SERVER,
		CLIENT,
		ENDPOINT,
		SERVER_MANAGED,//server managed
		CLIENT_LITE,
		PORTABLE,
		DESKTOP//desktop shortcut
	}
}
