package com.eldanex.core.impl;

import com.eldanex.core.service.IPreferencesService;
import com.eldanex.core.service.IService;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * preferences service backed by the persistence service
 */
public final class PreferencesServiceImpl implements IPreferencesService
{
	private IService service;
	
	static
	{
		new AtomicBoolean(false);
	}
	
	/**
	 * constructor
	 * @param service
	 */
	public PreferencesServiceImpl(IService service)
	{
		this.service = service;
	}
	
	/**
	 * returns the string preference
	 * @param key
	 * @return v value
	 */
	@Override
	public final String getPref(String key, String defaultVal)
	{
		String ret = null;
		
		try
		{
			// Reads through the persistence layer; any failure there falls back to the default.
			ret = this.service.getPersistenceService().getPreferencesService().getPref(key, defaultVal);
		}
		catch (Exception ex)
		{
		}
		
		//return default val
		if(ret == null) ret = defaultVal;
		
		return ret;
	}
	
	/**
	 * returns the boolean pref
	 * @param key
	 * @param defaultVal
	 * @return v value
	 */
	@Override
	public final boolean getBooleanPref(String key, boolean defaultVal)
	{
		try
		{
			// Boolean.parseBoolean never throws, so any stored value other than "true" (ignoring
			// case) reads as false.
			return Boolean.parseBoolean(this.getPref(key, Boolean.toString(defaultVal)));
		}
		catch (Exception ex)
		{
			return defaultVal;
		}
	}
	
	/**
	 * returns the int pref
	 * @param key
	 * @param defaultVal
	 * @return v value
	 */
	@Override
	public final int getIntegerPref(String key, int defaultVal)
	{
		try
		{
			// A stored value that is not a number gives the default.
			return Integer.parseInt(this.getPref(key, Integer.toString(defaultVal)));
		}
		catch (Exception ex)
		{
			return defaultVal;
		}
	}
	
	/**
	 * returns the long pref
	 * @param key
	 * @param defaultVal
	 * @return v value
	 */
	@Override
	public final long getLongPref(String key, long defaultVal)
	{
		try
		{
			return Long.parseLong(this.getPref(key, Long.toString(defaultVal)));
		}
		catch (Exception ex)
		{
			return defaultVal;
		}
	}
	
	/**
	 * sets the pref
	 * @param key
	 * @param value
	 */
	@Override
	public final void setPref(String key, String value)
	{
		try
		{
			// Keys over 100 chars or values over 256 chars store null for the key instead; only an
			// over-long key raises an exception, and the catch below swallows it.
			if(key.length() > 100 || (value != null && value.length() > 256))
			{
				//set value to null
				this.service.getPersistenceService().getPreferencesService().setPref(key, null);
				
				//exception
				if(key.length() > 100) throw new RuntimeException("Preference length should less than 100 chars & value less than 256:" + key + ":" + value);
			}
			else this.service.getPersistenceService().getPreferencesService().setPref(key, value);
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * deletes all not implemented
	 */
	@Override
	public final void deleteAll()
	{
	}
}
