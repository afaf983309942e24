/*
 * Defines report parameter names, the allowed frequency choices and the counter kinds, and keeps
 * deprecated aliases of the IPreferences report keys.
 */
package com.eldanex.base.service;

public interface IReport {
	/**
	 * The choices are ascending strings, not ints, so a value read from here must be parsed to get
	 * a number.
	 */
	public static final String[] frequencyVals={"5","10","15","20","25","30","60","120","240","480","560","1440"};
	public static final String OFFSET="OFFSET", BEFORE_DATE="BEFOREDATE", AFTER_DATE="AFTERDATE";//start & end
	
	@Deprecated
	public static final String REPORT_AUTO_LOCATION = IPreferences.REPORT_AUTO_LOCATION;
	@Deprecated
	public static final String REPORT_AUTO_MINUTES = IPreferences.REPORT_AUTO_MINUTES;	
	@Deprecated
	public static final String REPORT_AUTO_ENABLED = IPreferences.REPORT_AUTO_ENABLED;
	
	public static enum COUNT_PROPS{
		COUNT_TOTAL,
		COUNT_USER,		
		COUNT_VISITORID,		
		COUNT_IP
	}
}
