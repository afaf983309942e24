/*
 * Key-value preference contract: read and write single string values, page through all, clear
 * everything.
 */
package com.eldanex.core.persistence;

import com.eldanex.base.util.IPagedResult;

public interface IPreferencesPersistenceService
{
	public void deleteAll();
	public String getPref(String key,String pref);
	public IPagedResult getPreferences();
	public void setPref(String key, String value);
}
