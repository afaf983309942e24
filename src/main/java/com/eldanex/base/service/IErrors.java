/*
 * Names the keys for error details, the error-count properties, and the CODE enum of failure
 * reasons.
 */
package com.eldanex.base.service;

public interface IErrors 
{
	//Error details keys
	public static final String CREATED = "CREATED";
	/**
	 * The constant is named ERRORCODE, but the key text it holds is CODE.
	 */
	public static final String ERRORCODE = "CODE";
	public static final String DETAILS = "DETAILS";
	
	public static enum PROPS
	 {
		 ERRORS_LAST24HOURS,
		 ERRORS_LAST7DAYS,
		 ERRORS_TOTAL		 
	}

	//Error Codes
	public static enum CODE
	{
		/**
		 * NO_ERROR comes first, so its ordinal is 0. Inserting a constant shifts the ordinal() of
		 * every constant after it.
		 */
		NO_ERROR,
		UNKNOWN_ERROR,
		ELDANEX_SERVER_NOT_ACCESSIBLE,
		PC_FILE_NOT_FOUND,
		PC_FILE_INVALID,
		PC_SERVER_NOT_ACCESSIBLE,
		
		NOT_ENOUGH_DISK_SPACE,
		DIRECTORY_NOT_FOUND,
		FILE_NOT_FOUND,
		
		NO_WRITE_PERMISSION,
		FILE_CANNOT_BE_WRITTEN,
		
		FAILED_TO_AUTHENTICATE,
		UNKNOWN_AUTHENTICATION_ERROR,
		
		FILE_RECEIVE_ABANDONED,
		
		TRANSFER_INTERRUPTED,
		
		SEND_FAILED,
		RECEIVE_FAILED,
		
		EXTERNAL_IP_NOT_FOUND,
		INTERNAL_IP_NOT_FOUND,
		
		CONNECTION_SEND_ERROR,
		CONNECTION_RECEIVE_ERROR,
		
		TRANSFER_INTERRUPTED_INCOMPLETE,//Sent less bytes than expected
		TRANSFER_INTERRUPTED_EXCESS,//Sent more bytes than expected
		
		FILE_NOT_READABLE
	}
}
