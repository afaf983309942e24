/*
 * Resolves, and where needed creates, the application's folders and files: system, data, cache,
 * config, thumbnail and per-space folders, plus names for prefs, send rules, profile pictures and
 * zip backups. Most locations come from EldanexFolders. The system and data paths set here are
 * stored as properties through EldanexProperties, and getDataDir reads the data path back. The
 * static block constructs EldanexFolders once when the class loads, before any of these methods
 * runs.
 */
package com.eldanex.base.service;

import com.eldanex.base.impl.EldanexFolders;

import java.io.File;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Locale;

public class DownloadService {
	static{
		new EldanexFolders();
	}
	public static File getSystemDirectory() {
		return EldanexFolders.getSystemFolder();
	}
	public static void setSystemDirectory(String dir) throws Exception{
		File systempath = new File(dir);
		if(!systempath.exists()){
			if(!systempath.mkdirs()){
				throw new Exception("Unable to create folder: "+dir);
			}
		}
		// The stored path always ends in Eldanex: "/opt/app" becomes "/opt/app/Eldanex", while
		// "/opt/Eldanex" is kept as is. Only the given dir is created here, not the appended
		// child.
		if(!systempath.getAbsolutePath().endsWith("Eldanex")){
			systempath= new File(systempath, "Eldanex");
		}
		EldanexProperties.setProperty(IPreferences.SYSTEMPATH, systempath.getAbsolutePath());
	}
	public static void setDataDirectory(String dir) throws Exception{
		File downloads = new File(dir);
		if(!downloads.exists()){
			if(!downloads.mkdirs()){
				throw new Exception("Unable to create folder: "+dir);
			}
		}
		EldanexProperties.setProperty(IPreferences.DOWNLOADPATH, downloads.getAbsolutePath());
	}
	public static File getDataDir(){
		return new File(EldanexProperties.getProperty(IPreferences.DOWNLOADPATH));
	}
	public static File getCacheDir() {
		return EldanexFolders.getCacheFolder();
	}
	public static File getConfDir() {
		return EldanexFolders.getConfFolder();
	}
    public static File getThumbnailsDir() {
        return EldanexFolders.getTnFolder();
    }
    public static File getThumbnailFile(File file) {
        // The thumbnail takes the source file's name, so same-named files from different folders
        // map to one thumbnail file.
        File tnfile = new File(EldanexFolders.getTnFolder(), file.getName());
        return tnfile;
    }
    public static File getPCAccessFilesDir() {
    	File sysFolder=new File(EldanexFolders.getSystemFolder(),"PrivateCloudAccessFiles");
		if(!sysFolder.exists()){
			sysFolder.mkdirs();
		}
		return sysFolder;
    }
    public static File getPrefsFile() {
        return new File(EldanexFolders.getSystemFolder(), "prefs");
    }

    public static File getSendRulesFile() {
        return new File(EldanexFolders.getConfFolder(), "sendrules.xml");
    }

    public static File getSendRulesBackupFile() {
        Calendar now=Calendar.getInstance();
        // The name uses day, full English month name, year, hour and minute without zero padding,
        // so two backups made within the same minute get the same file.
        String rulesBakFileName="sendrules-bak-"+now.get(Calendar.DATE)+"-"+now.getDisplayName(Calendar.MONTH, Calendar.MONTH, Locale.ENGLISH)+"-"+now.get(Calendar.YEAR)+"-"+now.get(Calendar.HOUR_OF_DAY)+"-"+now.get(Calendar.MINUTE)+".xml";
        return new File(EldanexFolders.getConfFolder(), rulesBakFileName);
    }
	public static File getDatabaseDir(String spacename) {
		// The per-space folder is created on demand; a failed mkdirs is not reported.
		File dbfile = new File(EldanexFolders.getSystemFolder(), spacename);
		if (!dbfile.exists()) {
			dbfile.mkdirs();
		}
		return dbfile;
	}

    public static File getProfilePicFile(String spaceid) {
        return new File(EldanexFolders.getCacheFolder(), spaceid + ".jpg");
    }
    public static void applyVersionControlPolicy(File file,IVersion.RECEIVEFILEEXISTPOLICY policy){
    	EldanexFolders.applyExistPolicy(file,policy);
    }
	public static File getZipFile(String spaceid, String session) throws Exception{
		// URL-encoding turns the session into one file name, so "a/b c" becomes "a%2Fb+c.zip"
		// inside the cache subfolder named after spaceid.
		String filename=URLEncoder.encode(session, "UTF-8");
		filename+=".zip";
		File cachefolder=getCacheDir();
		File backupfolder =new File(cachefolder,spaceid);
		backupfolder.mkdirs();
		File zipfile= new File(backupfolder, filename);
		return zipfile;
	}

}
