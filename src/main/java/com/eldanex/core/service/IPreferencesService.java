/*
 * Declares a string-keyed preference store whose typed getters each take a default value;
 * deleteAll clears every entry.
 */
package com.eldanex.core.service;

public interface IPreferencesService
{
   void setPref( String key, String value);
   String getPref( String key, String defaultValue);
   boolean getBooleanPref(String ok, boolean b);
   long getLongPref( String ok, long l);
   int getIntegerPref( String ok, int i);
   void deleteAll() ;
}
