package com.eldanex.web.shared.service;

/**
 * What a user of an account may do in a console module, and which reports the user may open.
 */
public interface IPermissions {

	/** Per module: nothing, view only, create (and modify), or create and delete. */
	enum PERMISSION {
		/**
		 * The order is the rank: the checks use compareTo, so a later constant includes every
		 * earlier one.
		 */
		NONE, VIEW, ADD_MODIFY, ALL
	}

	enum REPORTS_PERMISSION {
		COMPRESSION, USAGE, ERRORS, LOGS, PENDING_RECEIVE, PENDING_SEND, RECENT_TRANSFERS, SCRIPT_JOB, SYNC_SUMMARY
	}
}
