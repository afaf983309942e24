package com.eldanex.base.impl;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IVersion;

import java.io.File;

/**
 * The program's own folders: the system folder (SYSTEMPATH, by default ~/Eldanex) and its cache,
 * conf and thumbnails subfolders. Each getter creates its folder when missing, because SYSTEMPATH
 * can change while the program runs.
 */
public final class EldanexFolders
{
	static final String CACHE = "cache";
	static final String CONF = "conf";
	static final String THUMBNAILS = "thumbnails";

	/**
	 * Creates the folders.
	 */
	public EldanexFolders()
	{
		getCacheFolder();
		getConfFolder();
		getTnFolder();
	}

	public static File getSystemFolder()
	{
		String path = EldanexProperties.getProperty(IPreferences.SYSTEMPATH);
		File f = (path == null || path.isEmpty())
				? new File(System.getProperty("user.home"), "Eldanex") : new File(path);
		return ensure(f);
	}

	public static File getCacheFolder()
	{
		return ensure(new File(getSystemFolder(), CACHE));
	}

	public static File getConfFolder()
	{
		return ensure(new File(getSystemFolder(), CONF));
	}

	public static File getTnFolder()
	{
		return ensure(new File(getSystemFolder(), THUMBNAILS));
	}

	private static File ensure(File f)
	{
		// The result of mkdirs is not checked, so the returned File may still not exist.
		if (!f.exists())
			f.mkdirs();
		return f;
	}

	/**
	 * Makes way for a received file at the place of file: OVERWRITE deletes the old file, BACKUP
	 * renames it to "name_bakN.ext" with the first free N.
	 */
	public static void applyExistPolicy(File file, IVersion.RECEIVEFILEEXISTPOLICY policy)
	{
		if (file == null || !file.exists())
			return;
		if (policy == IVersion.RECEIVEFILEEXISTPOLICY.BACKUP) {
			String name = file.getName();
			int dot = name.lastIndexOf('.');
			// Because of dot > 0, a leading dot counts as part of the name. ".cfg" becomes
			// ".cfg_bak1", and "a.tar.gz" becomes "a.tar_bak1.gz".
			String base = dot > 0 ? name.substring(0, dot) : name;
			String ext = dot > 0 ? name.substring(dot) : "";
			File backup;
			int n = 1;
			do {
				// n is incremented after use, so the first name tried ends in _bak1.
				backup = new File(file.getParentFile(), base + "_bak" + n++ + ext);
			} while (backup.exists());
			// If the rename fails, the old file stays in place and nothing is reported.
			file.renameTo(backup);
		} else {
			// Every policy other than BACKUP deletes the file, not only OVERWRITE.
			file.delete();
		}
	}
}
