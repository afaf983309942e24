/*
 * Summarizes one folder's immediate contents into counters, either by scanning the directory on
 * disk or by reading saved values from a map keyed by IFile constants. Subfolders are only
 * collected in folders, not descended into. Both constructors derive folderuid from the absolute
 * path, so one folder gets the same id either way.
 */
package com.eldanex.base.util;

import com.eldanex.base.service.FileService;
import com.eldanex.base.service.IFile;

import java.io.File;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FolderInfo {
	
	public long totalcount = 0;
	public long totalsize = 0;
	public long lastmodified = 0;
	public long foldercount = 0;
	public long filecount = 0;
	
	public List<File> folders = new LinkedList<File>();
	public File folder;
	public String folderuid;

	
	public byte status = -1;
	
	public FolderInfo(File file,Comparator<File> comparators){
		folder = file;
		
		// A name-based UUID of the path bytes, so the same path always yields the same id
		// regardless of contents.
		folderuid = UUID.nameUUIDFromBytes(file.getAbsolutePath().getBytes()).toString();
		
		lastmodified = Math.max(lastmodified, file.lastModified());
		// listFiles returns null for a non-directory or on an I/O error, leaving every counter at
		// zero.
		File[] rfiles = file.listFiles();
		if(rfiles != null && rfiles.length > 0){
			for (File f : rfiles) {
				// An exception on one entry is swallowed so the rest of the listing is still
				// scanned.
				try {
					if (f.isDirectory()){
						folders.add(f);
						++foldercount;
						lastmodified = Math.max(lastmodified, f.lastModified());
					} else if(FileService.isPatternAllowed(f.getName())){
						totalsize += f.length();
						lastmodified = Math.max(lastmodified, f.lastModified());
						++filecount;
					} else {
						// files not matching the allowed pattern are not counted
						continue;
					}
					// Example: one subfolder and allowed files of 50 and 70 bytes give totalcount
					// 3, totalsize 120, filecount 2, foldercount 1; a disallowed file changes none
					// of these.
					++totalcount;
				} catch (Exception ex) {
				}
			}
		}
	}
	/**
	 * Each field is parsed separately, so a missing or malformed entry leaves only that field at
	 * its default (0, status -1, folder null).
	 */
	public FolderInfo(Map<String, String> dm){
		try {
			totalcount = Long.parseLong(dm.get(IFile.COUNT));
		} catch (Exception ex) {

		}
		try {
			totalsize = Long.parseLong(dm.get(IFile.SIZE));
		} catch (Exception ex) {

		}
		try {
			lastmodified = Long.parseLong(dm.get(IFile.MODIFIED));
		} catch (Exception ex) {

		}

		try {
			folder = new File(dm.get(IFile.URI));
			folderuid = UUID.nameUUIDFromBytes(folder.getAbsolutePath().getBytes()).toString();
		} catch (Exception ex) {
		}
		try {
			status = Byte.parseByte(dm.get(IFile.STATUS_2));
		} catch (Exception ex) {
		}
	}
	

	public int hashCode(){
		return folder.hashCode();
	}
	
	/**
	 * Matches on modification time, total count and total size only, not the folder path.
	 */
	public boolean equals(Object obj){
		if(obj instanceof FolderInfo){
			FolderInfo fio = FolderInfo.class.cast(obj);
			if(lastmodified == fio.lastmodified &&
					totalcount == fio.totalcount &&
					totalsize == fio.totalsize){
				return true;
			}
			return false;
		} else {
			return super.equals(obj);
		}
	}
	/**
	 * Produces text such as "/data, tc:3, ts:120, fic:2, foc:1, st:-1, lm:0".
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
		try {
			sb.append(folder.getAbsolutePath());
		} catch (Exception ex) {
			sb.append("err1:").append(ex.getMessage());
		}
		try {
			sb.append(", tc:").append(totalcount);
		} catch (Exception ex) {
			sb.append("err2:").append(ex.getMessage());
		}
		try {
			sb.append(", ts:").append(totalsize);
		} catch (Exception ex) {
			sb.append("err2:").append(ex.getMessage());
		}
		

		try {
			sb.append(", fic:").append(filecount);
		} catch (Exception ex) {
			sb.append("err2:").append(ex.getMessage());
		}
		try {
			sb.append(", foc:").append(foldercount);
		} catch (Exception ex) {
			sb.append("err2:").append(ex.getMessage());
		}
		try {
			sb.append(", st:").append(status);
		} catch (Exception ex) {
			sb.append("err3:").append(ex.getMessage());
		}
		try {
			sb.append(", lm:").append(lastmodified);
		} catch (Exception ex) {
			sb.append("err4:").append(ex.getMessage());
		}
		
		return sb.toString();
	}
	
}
