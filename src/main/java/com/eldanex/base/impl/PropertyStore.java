package com.eldanex.base.impl;

import com.eldanex.base.service.IPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The program's settings, kept in memory and in the properties file "xferly.properties" in
 * INSTALLDIR (the working directory while INSTALLDIR is unset). Loading keeps the keys that were
 * set before it, so a caller can set INSTALLDIR and then load. Login extras ("overrides") live in
 * memory only. Nothing here logs through LogService, which itself reads these settings.
 */
public final class PropertyStore
{
	public static final String FILE_NAME = "xferly.properties";

	/**
	 * Guarded by the class lock in the synchronized methods. getProperties() hands out this same
	 * object.
	 */
	private static final Properties properties = new Properties();
	private static final Properties overrides = new Properties();
	private static boolean loaded = false;

	private PropertyStore()
	{
	}

	/**
	 * An unset or empty INSTALLDIR resolves to the working directory, because new File("") made
	 * absolute is that directory.
	 */
	public static synchronized File getPropertiesFile()
	{
		String dir = properties.getProperty(IPreferences.INSTALLDIR);
		if (dir == null || dir.isEmpty())
			dir = new File("").getAbsolutePath();
		return new File(dir, FILE_NAME);
	}

	/**
	 * Reads the properties file; keys already in memory keep their values.
	 */
	public static synchronized void reload()
	{
		Properties fromFile = new Properties();
		File f = getPropertiesFile();
		if (f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				fromFile.load(in);
			} catch (Exception e) {
				System.err.println("EXPN.PropertyStore.reload: " + f + ": " + e);
			}
		}
		// If loading stops midway, keys read before the error are still merged. A missing file
		// still marks the store loaded.
		for (String k : fromFile.stringPropertyNames()) {
			if (!properties.containsKey(k))
				properties.setProperty(k, fromFile.getProperty(k));
		}
		loaded = true;
	}

	public static synchronized void save()
	{
		File f = getPropertiesFile();
		File dir = f.getAbsoluteFile().getParentFile();
		// Creates the directory first, so saving into a new install directory does not fail.
		if (dir != null && !dir.exists())
			dir.mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			properties.store(out, "Eldanex settings");
		} catch (Exception e) {
			System.err.println("EXPN.PropertyStore.save: " + f + ": " + e);
		}
	}

	/**
	 * Deletes the properties file and forgets every setting.
	 */
	public static synchronized void delete()
	{
		File f = getPropertiesFile();
		if (f.exists())
			f.delete();
		// loaded is left as it was, so install() does not read the file again after a delete.
		properties.clear();
		overrides.clear();
	}

	/**
	 * Loads the given file; its values replace those in memory.
	 */
	public static synchronized void loadFile(File file) throws Exception
	{
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		}
		// putAll overwrites existing values, the reverse of reload(), which keeps values already
		// in memory.
		properties.putAll(p);
		loaded = true;
	}

	public static synchronized void mergeParams(Map<String, String> params) throws Exception
	{
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (e.getKey() != null && e.getValue() != null)
				properties.setProperty(e.getKey(), e.getValue());
		}
	}

	/**
	 * Takes "key=value" arguments into memory and loads the file if that has not happened yet.
	 */
	@Deprecated
	public static synchronized void install(String[] args) throws Exception
	{
		if (args != null) {
			for (String a : args) {
				// Only arguments with "=" after the first character count. "a = b" gives key "a"
				// and value "b", while "=b" and "flag" are ignored.
				int eq = a == null ? -1 : a.indexOf('=');
				if (eq > 0)
					properties.setProperty(a.substring(0, eq).trim(), a.substring(eq + 1).trim());
			}
		}
		if (!loaded)
			reload();
	}

	public static synchronized String getProperty(String key)
	{
		return properties.getProperty(key);
	}

	public static synchronized String getPropertyOrDefault(String key, String defaultval)
	{
		return properties.getProperty(key, defaultval);
	}

	/**
	 * A null value removes the key.
	 */
	public static synchronized void setProperty(String key, String value)
	{
		if (value == null)
			properties.remove(key);
		else
			properties.setProperty(key, value);
	}

	public static synchronized boolean hasProperty(String key)
	{
		return properties.containsKey(key);
	}

	/**
	 * Only "true" or "false", in any case and with spaces trimmed, are read. "yes" or "1" give the
	 * default.
	 */
	public static boolean getBoolean(String key, boolean defaultval)
	{
		String v = getProperty(key);
		if (v == null)
			return defaultval;
		v = v.trim();
		if (v.equalsIgnoreCase("true"))
			return true;
		if (v.equalsIgnoreCase("false"))
			return false;
		return defaultval;
	}

	/**
	 * A missing key throws a NullPointerException on trim() and returns the default, as does
	 * non-numeric text.
	 */
	public static int getInt(String key, int defaultval)
	{
		try {
			return Integer.parseInt(getProperty(key).trim());
		} catch (Exception e) {
			return defaultval;
		}
	}

	public static long getLong(String key, long defaultval)
	{
		try {
			return Long.parseLong(getProperty(key).trim());
		} catch (Exception e) {
			return defaultval;
		}
	}

	/**
	 * Values outside -128 to 127, such as "200", return the default.
	 */
	public static byte getByte(String key, byte defaultval)
	{
		try {
			return Byte.parseByte(getProperty(key).trim());
		} catch (Exception e) {
			return defaultval;
		}
	}

	public static synchronized String propertiesToString()
	{
		StringWriter w = new StringWriter();
		// Keys are sorted so the text is stable between calls. Values are written without
		// escaping.
		for (String k : new java.util.TreeSet<String>(properties.stringPropertyNames()))
			w.append(k).append('=').append(properties.getProperty(k)).append('\n');
		return w.toString();
	}

	public static synchronized Map<String, String> asMap()
	{
		Map<String, String> m = new HashMap<String, String>();
		for (String k : properties.stringPropertyNames())
			m.put(k, properties.getProperty(k));
		return m;
	}

	/**
	 * The live settings.
	 */
	public static Properties getProperties()
	{
		// Properties synchronizes each call on itself, not on this class's lock, so a caller's
		// compound updates are not covered by it.
		return properties;
	}

	public static synchronized void putOverride(String key, String value)
	{
		if (value == null)
			overrides.remove(key);
		else
			overrides.setProperty(key, value);
	}

	/**
	 * Overrides are never read by getProperty() or written by save().
	 */
	public static Properties getOverrides()
	{
		return overrides;
	}

	/**
	 * True once the settings have been loaded (reload, install or loadFile).
	 */
	public static synchronized boolean isNewlyCreated()
	{
		return loaded;
	}
}
