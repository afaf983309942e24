/*
 * Holds the receive-policy key, its two enum choices and display strings.
 */
package com.eldanex.base.service;

public interface IVersion
{
	String[] policyStrings = { "Backup previous and get new.", "Overwrite previous with new." };

	enum RECEIVEFILEEXISTPOLICY
	{
		OVERWRITE, BACKUP
	};

	String RECEIVEPOLICY = "RECEIVEPOLICY";
}
