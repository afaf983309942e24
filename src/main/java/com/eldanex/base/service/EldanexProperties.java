/*
 * Static facade over PropertyStore for application settings. It offers typed getters with
 * defaults, setters, load, save and delete of the backing file, merging of startup parameters, and
 * a separate set of login extra properties. Every method delegates directly, so storage,
 * persistence and concurrency behaviour are those of PropertyStore.
 */
package com.eldanex.base.service;

import com.eldanex.base.impl.PropertyStore;

import java.io.File;
import java.util.Map;
import java.util.Properties;

public class EldanexProperties {

	public static String getProperty(String key, String defaultval) {
		return PropertyStore.getPropertyOrDefault(key, defaultval);
	}
	public static boolean getBooleanProperty(String key, boolean defaultval) {
		return PropertyStore.getBoolean(key, defaultval);
	}
	public static int getIntegerProperty(String key, int defaultval) {
		return PropertyStore.getInt(key, defaultval);
	}
	public static String getProperty(String key) {
		return PropertyStore.getProperty(key);
	}
	public static void setProperty(String key, String value) {
		PropertyStore.setProperty(key, value);
	}
	public static void load(){
		PropertyStore.reload();
	}
	public static void save(){
		PropertyStore.save();
	}
	public static void loadFromArgs(Map<String,String> map) throws Exception {
		PropertyStore.mergeParams(map);
	}
	@Deprecated
	public static void loadFromArgs(String[] args) throws Exception {
		PropertyStore.install(args);
	}
	public static String propertiesToString() {
		return PropertyStore.propertiesToString();
	}
	public static Map<String, String> propertiesToMap() {
		return PropertyStore.asMap();
	}
	public static Properties getProperties() {
		return PropertyStore.getProperties();
	}
    public static void setLoginExtraProperty(String key, String value) {
    	// Login extra values go to the store's override set and are read back by
    	// getLoginExtraProperties, not by getProperties.
    	PropertyStore.putOverride(key, value);
    }
    public static Properties getLoginExtraProperties() {
		return PropertyStore.getOverrides();
	}
	public static void delete() {
		PropertyStore.delete();
	}
	public static File getFile() {
		return PropertyStore.getPropertiesFile();
	}
	public static boolean isInited(){
		// Returns PropertyStore's newly-created flag directly.
		return PropertyStore.isNewlyCreated();
	}
	public static boolean hasProperty(String col) {
		return PropertyStore.hasProperty(col);
	}
	public static long getLongProperty(String key, long defaultval) {
		return PropertyStore.getLong(key, defaultval);
	}
	public static byte getByteProperty(String key, byte defaultval) {
		return PropertyStore.getByte(key, defaultval);
	}
	public static void loadFromFile(File prefsfile) throws Exception{
		PropertyStore.loadFile(prefsfile);
	}
}
