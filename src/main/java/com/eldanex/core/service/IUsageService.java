/*
 * Declares string-keyed usage values: add, average, set, read as double, export as XML.
 */
package com.eldanex.core.service;

public interface IUsageService {

	void addUsage(String key, Object objectValue);
	void averageUsage(String key, Object objectValue);
	String getUsageXML();
	void setUsage(String key, Object objectValue);
	double getUsage(String key);
}
