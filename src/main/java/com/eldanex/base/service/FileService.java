/*
 * Static facade for file operations: indexing and describing files, walking folder trees, copying,
 * zipping, deleting, checksums and timestamps. Most of these delegate to FileUtils. The methods
 * written here cover the ignore-pattern check, separator conversion, readability, emptiness and
 * empty-folder cleanup. Several of them catch failures and return a fixed answer instead of
 * throwing.
 */
package com.eldanex.base.service;

import com.eldanex.base.impl.FileUtils;
import com.eldanex.base.util.FileNotReadableException;
import com.eldanex.base.util.FolderInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class FileService {

	@SuppressWarnings("rawtypes")
	public static Map<String, File> getFiles(Collection<File> files) {
		return FileUtils.indexFiles(files);
	}

	@SuppressWarnings("rawtypes")
	public static List<Map<String, String>> getFilesInfo(String itemroot, Collection<File> files) {
		return FileUtils.describeFiles(itemroot, files);
	}

	public static Map<String, String> getFileInfo(String itemroot, File file) throws FileNotReadableException {
		// Passes an empty type string, unlike getFileInfoDigest, which takes the type from the
		// caller.
		return FileUtils.describeFileWithType(itemroot, "", file);
	}

	public static String getFILEID(File file, String root) {
		return FileUtils.computeFileId(file, root);
	}

	public static void walkFolderTree(File folder, ICallback<File, FolderInfo> callback,
			@SuppressWarnings("rawtypes") Comparator comparator) {
		FileUtils.walkFolders(folder, callback, comparator);
	}

	public static void walkFileTree(String baseFolder, File destinationFolder, boolean createEmptyFolders,ICallback<String, File> callback,
			@SuppressWarnings("rawtypes") Comparator comparator) {
		FileUtils.walkFiles(baseFolder,destinationFolder,createEmptyFolders, callback, comparator);
	}

	public static void walkFileTree(File destination,ICallback<String, File> callback) throws Exception {
		FileUtils.walkFileTree(destination,callback);
	}
	public static String relativePath(File src, File destination) {
		return FileUtils.relativeParentPath(src, destination);
	}

	public static long calculateTotalFileSize(@SuppressWarnings("rawtypes") List<Map<String, String>> filesinfo) {
		return FileUtils.totalSize(filesinfo);
	}

	public static void getRelativeFilePathsRecursive(String baseFolder, File file,Map<String, File> pathfilesMap) {
		FileUtils.collectFiles(baseFolder, file,pathfilesMap);
	}

	public static void deleteRecursive(String path) {
		FileUtils.deleteRecursively(path);
	}

	public static Comparator<File> getComparatorFilesThenFolderNameAsc() {
		// Returns one shared comparator instance on each call.
		return FileUtils.fileComparator;
	}

	public static Map<String, String> getFileInfoDigest(String itemroot, String type, File file) throws Exception {
		return FileUtils.describeFile(itemroot, type, file);
	}

	public static boolean deleteFile(File file) {
		return FileUtils.deleteFileSafely(file);
	}

	public static String getFileAsBase64String(File file) throws Exception {
		return FileUtils.encodeFileBase64(file);
	}

	public static void copyFile(File source, File destination) throws Exception {
		FileUtils.copyFile(source, destination);
	}
	public static void copyFiles(File source, File destination) {
		FileUtils.copyRecursively(source, destination);
	}

	public static void joinFile(File destination, File source) throws Exception {
		FileUtils.appendFile(destination, source);
	}
	public static void copyFilesAsZip(@SuppressWarnings("rawtypes") List<Map<String, String>> allfiles, File to,int bufferSize) throws Exception {
		FileUtils.zipFiles(allfiles, to);
	}
	public static long getFileCreationTime(File from) {
		return FileUtils.getCreationTime(from);
	}
	public static void setFileLastModified(File to, long lastmodified) {
		FileUtils.setModifiedTime(to, lastmodified);
	}
	public static void setFileCreationTime(File to, long creationtime) {
		FileUtils.setCreationTime(to, creationtime);
	}
	public static String getChecksum(File file) throws Exception {
		return FileUtils.computeHash(file);
	}
	public static boolean isPatternAllowed(String pattern){
		boolean allowed=true;
		try{
		 // A pattern is allowed unless the ignore regex finds a match; find needs only part of the
		 // string to match. If the check throws, for example on a null pattern, the pattern counts
		 // as allowed.
		 allowed=!IFile.fileIgnorePattern.matcher(pattern).find();
		}catch(Exception e){
		}
		return allowed;
	}

	public static String readLastNLines(String filesep, File activePathFile, int logfilesizeKB) {
		return FileUtils.tailLines(filesep, activePathFile, logfilesizeKB);
	}
	public static List<String> readLines(File hostfile) throws Exception{
		return FileUtils.readTokens(hostfile);
	}
	public static Collection<File> normalizePaths( Collection<File> paths) throws Exception{
		return FileUtils.removeNestedFiles(paths); 
	}
	/**
	 * Converts all separators to the system separator.
	 * 
	 * @param asPath
	 *            the string to use the correct separator
	 * @return the path with system separators
	 */
	public static String separatorsToSystem(String asPath) {
		if (asPath == null) {
			return null;
		}
		// For example, "a\b/c" becomes "a/b/c" on Unix-like systems and "a\b\c" on Windows.
		if (File.separatorChar == '\\') {
			// On Windows
			return asPath.replace('/', File.separatorChar);
		} else {
			// On Linux/Mac
			return asPath.replace('\\', File.separatorChar);
		}
	}
    public static boolean isReadable(File src) {
        boolean readable=false;
        // Null, directories and missing paths return false without logging.
        if(src!=null&&src.isFile()&&src.exists()){
            readable=true;
            // Opening read-only and closing at once checks that the OS grants read access; a
            // failure is logged as SEVERE and gives false.
            try (RandomAccessFile acfile = new RandomAccessFile(src, "r");) {
            } catch (Exception e) {
                readable=false;
                LogService.log("File is not readable: "+src.getAbsolutePath(), Level.SEVERE);
            }
        }
        return readable;
    }
    public static boolean deleteEmptyFolders(File sdcard) {
       try{
    	 // Any exception from the delete gives false, the same answer as a failed delete.
    	 return FileUtils.deleteEmptyDirs(sdcard);   
       }catch(Exception e){
    	   
       }
       return false;
       
    }
	public static boolean isEmpty(File folder) {
		boolean isempty=true;
		// A missing path, a regular file, or a directory whose listing returns null all count as
		// empty; a null folder throws.
		if(folder.exists()&&folder.isDirectory()){
			String listfiles[]= folder.list();
			if(listfiles!=null&&listfiles.length>0){
				isempty=false;
			}else{
				isempty=true;
			}
		}
		return isempty;
	}
}
