/*
 * Static helpers that turn local files and folders into string property maps, walk and copy
 * directory trees, and hash, zip, append, tail and delete files. indexFiles and collectFiles build
 * a map from slash-joined relative names to files, and describeFiles feeds each entry of that map
 * into describeFileWithType to get one property map per file. totalSize reads those maps back
 * through their size and name keys, and zipFiles through their absolute-path key. The tree walks,
 * copies and deletes catch exceptions per entry, so one failing item does not stop the rest.
 */
package com.eldanex.base.impl;

import com.eldanex.base.service.FileService;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.LogService;
import com.eldanex.base.util.Base64;
import com.eldanex.base.util.FileNotReadableException;
import com.eldanex.base.util.FolderInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class FileUtils {
	/**
	 * 52,428,800 bytes (50 MiB), compared with the file length in computeFileId.
	 */
	private static long largeFileThreshold = 50 * 1024 * 1024;

	/**
	 * Orders non-directories before directories, then by file name using Path.compareTo.
	 */
	private static Comparator<Path> pathComparator = new Comparator<Path>() {
		@Override
		public int compare(Path f1, Path f2) {
			boolean f1Dir = Files.isDirectory(f1);
			boolean f2Dir = Files.isDirectory(f2);
			if (f1Dir && !f2Dir) {
				return 1;
			} else if (!f1Dir && f2Dir) {
				return -1;
			}
			return f1.getFileName().compareTo(f2.getFileName());
		}
	};

	/**
	 * Each top-level item is collected with an empty prefix, so a folder's own name becomes the
	 * first key segment: a folder "docs" holding "a.txt" gives the key "docs/a.txt", while a plain
	 * file "b.txt" gives "b.txt". The LinkedHashMap keeps insertion order; a repeated key keeps
	 * its first position but takes the later file.
	 */
	public static Map<String, File> indexFiles(Collection<File> paths) {
		final Map<String, File> filesIndex = new LinkedHashMap<String, File>();
		for (final File subfile : paths) {
			// A failure under one root only loses that root's entries; the other roots are still
			// indexed.
			try { // protect aginst collapse
				FileUtils.collectFiles("", subfile, filesIndex);
			} catch (Exception e) {
				/* Ignore */
			}
		}
		return filesIndex;
	}

	/**
	 * Relativizes the file's URI against the root's URI and returns the parent of the result: root
	 * /data and file /data/a/b.txt give "a/b.txt", so "a" is returned. A file directly in the root
	 * has no parent, so getPath throws NullPointerException and the catch returns "".
	 */
	public static String relativeParentPath(File fileRoot, File fileFull) {
		try {
			File f = new File(fileRoot.toURI().relativize(fileFull.toURI()).getPath());
			String relativeName = f.getParentFile().getPath();
			if (relativeName.endsWith("/")) {
				relativeName = relativeName.substring(0, relativeName.lastIndexOf("/"));
			} else if (relativeName.endsWith("\\")) {
				relativeName = relativeName.substring(0, relativeName.lastIndexOf("\\"));
			}
			return relativeName;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Throws FileNotReadableException when the item is missing or unreadable. FILENAME is
	 * relativeParentPath + "/" + name, or just the name when the path is empty. The id comes from
	 * computeFileId with that display name, so it depends on relative name and length, not on the
	 * content or the absolute location.
	 */
	public static Map<String, String> describeFile(String owner, String relativeParentPath, File item) throws Exception {
		if (!isReadable(item)) {
			throw new FileNotReadableException(item.getAbsolutePath() + " is not readable");
		}
		final Map<String, String> props = new HashMap<>();

		final String displayName = relativeParentPath.length() > 0 ? relativeParentPath + "/" + item.getName() : item.getName();

		props.put(IFile.PROPS.FILENAME.name(), displayName);
		props.put(IFile.PROPS.URI.name(), item.getAbsolutePath());
		props.put(IFile.PROPS.SIZE.name(), Long.toString(item.length()));
		props.put(IFile.PROPS.CREATED.name(), Long.toString(FileUtils.getCreationTime(item)));
		props.put(IFile.PROPS.MODIFIED.name(), Long.toString(item.lastModified()));
		
		props.put(IFile.PROPS.OWNER.name(), owner);
		props.put(IFile.PROPS.FILEID.name(), FileUtils.computeFileId(item, displayName));

		return props;
	}

	/**
	 * Entries that fail to describe, such as files deleted or made unreadable since indexing, are
	 * dropped; the result follows the index order and uses each index key as the display name.
	 */
	public static List<Map<String, String>> describeFiles(String user, Collection<File> itemsToSync) {
		final List<Map<String, String>> files = new LinkedList<>();
		final Map<String, File> indexFile = indexFiles(itemsToSync);
		for (final String name : indexFile.keySet()) {
			try {
				final Map<String, String> desc = describeFileWithType(user, name, indexFile.get(name));
				files.add(desc);
			} catch (Exception expn) {
				/* Ignore */
			}
		}
		return files;
	}

	@SuppressWarnings("rawtypes")
	public static Map<String, String> describeFileWithType(String owner, String displayName, File item) throws FileNotReadableException {
		if (!isReadable(item)) {
			throw new FileNotReadableException(item.getAbsolutePath() + " is not readable");
		}
		final String filename = displayName.length() > 0 ? displayName : item.getName();
		final Map<String, String> props = new HashMap();
		
		props.put(IFile.PROPS.FILENAME.name(), filename);
		props.put(IFile.PROPS.URI.name(), item.getAbsolutePath());
		props.put(IFile.PROPS.SIZE.name(), Long.toString(item.length()));
		props.put(IFile.PROPS.CREATED.name(), Long.toString(FileUtils.getCreationTime(item)));
		props.put(IFile.PROPS.MODIFIED.name(), Long.toString(item.lastModified()));
		props.put(IFile.PROPS.FILEID.name(), UUID.nameUUIDFromBytes(item.getAbsolutePath().getBytes()).toString());
		
		props.put(IFile.PROPS.OWNER.name(), owner);

		if (item.isFile()) {
			props.put(com.eldanex.base.service.IFile.FILETYPE, com.eldanex.base.service.IFile.FILE_TYPE.FILE.name());
		} else {
			props.put(com.eldanex.base.service.IFile.FILETYPE, com.eldanex.base.service.IFile.FILE_TYPE.DIRECTORY.name());
			try {
				// list() returns null for an unreadable folder, and the resulting
				// NullPointerException is turned into a count of "0".
				props.put(com.eldanex.base.service.IFile.FILESCOUNT, Long.toString(item.list().length));
			} catch (Exception e) {
				props.put(com.eldanex.base.service.IFile.FILESCOUNT, "0");
			}
		}
		try {
			props.put(com.eldanex.base.service.IFile.ISHIDDEN, Boolean.toString(item.isHidden()));
		} catch (Exception ignore) {
		}

		try {
			// When the FILENAME entry is missing or empty it is filled with the URI entry.
			if (props.get(com.eldanex.base.service.IFile.FILENAME) == null || props.get(com.eldanex.base.service.IFile.FILENAME).isEmpty()) {
				props.put(com.eldanex.base.service.IFile.FILENAME, props.get(com.eldanex.base.service.IFile.URI));
			}
		} catch (Exception ignore) {
		}
		return props;
	}

	/**
	 * With an empty propFileName the name falls back to parent folder name + separator + file
	 * name. The hashed string is name + length + file name: "docs/a.txt" of 120 bytes gives
	 * "docs/a.txt120a.txt", turned into a version 3 UUID.
	 */
	public static String computeFileId(File file, final String propFileName) {
		/* hashing path+name */
		String fileName = propFileName;
		if (fileName == null || fileName.isEmpty()) {
			fileName = file.getParentFile().getName() + File.separator + file.getName();
		}
		String toSign = null;
		if (file.length() > largeFileThreshold) {
			toSign = fileName + file.length();
		} else {
			toSign = fileName + file.length();
		}
		toSign += file.getName();
		return UUID.nameUUIDFromBytes(toSign.getBytes()).toString();
	}

	/**
	 * Pre-order walk: the callback sees a folder before any of its subfolders, which come from the
	 * FolderInfo built with the given sorter. An exception in one folder skips only that folder's
	 * subtree; siblings are still walked.
	 */
	public static void walkFolders(File root, ICallback<File, FolderInfo> callback, Comparator<File> sorter) {
		try {
			FolderInfo currentFolderContent = new FolderInfo(root, sorter);
			// invoke callback for current folder
			callback.handleEvent(root, currentFolderContent);
			// recurse on sub directories
			for (File subfolder : currentFolderContent.folders) {
				try {
					walkFolders(subfolder, callback, sorter);
				} catch (Exception e) {
					// protect against collapse
				}
			}
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * The callback always gets the root's absolute path as its first argument. If root is itself a
	 * file, it is passed to visitFile and reported on its own. Exceptions from Files.walkFileTree
	 * other than per-file failures reach the caller.
	 */
	public static void walkFileTree(final File root, final ICallback<String, File> callback) throws Exception {

		Files.walkFileTree(root.toPath(), new FileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				FileVisitResult vr = handlePath(file);
				return vr;
			}

			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				// Only the root directory is entered. Subdirectories are skipped, so only files
				// directly in the root are passed to the callback.
				if (dir.equals(root.toPath())) {
					return FileVisitResult.CONTINUE;
				} else {
					return FileVisitResult.SKIP_SUBTREE;
				}
			}

			@Override
			public FileVisitResult postVisitDirectory(Path dir, java.io.IOException exc) throws java.io.IOException {
				System.out.println(".postVisitDirectory()" + dir);
				return FileVisitResult.SKIP_SUBTREE;
			}

			@Override
			public FileVisitResult visitFileFailed(Path file, java.io.IOException exc) throws java.io.IOException {
				// An unreadable entry is skipped and the walk goes on.
				return FileVisitResult.CONTINUE;
			};

			// Callback exceptions are printed and swallowed, so the walk continues with the next
			// entry.
			private FileVisitResult handlePath(Path path) throws IOException {
				try {
					callback.handleEvent(root.getAbsolutePath(), path.toFile());
				} catch (Exception e) {
					e.printStackTrace();
				}
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * Directories are reported before their children and are not filtered by the hidden flag. An
	 * exception from the callback for a directory reaches the caller, while exceptions for files
	 * are swallowed.
	 */
	public static void walkFiles(String relativeParentPath, File subfile, boolean skipHiddenFiles, ICallback<String, File> callback, Comparator<File> sorter) {
		if (subfile.isFile()) {
			try {
				if (!skipHiddenFiles || !subfile.isHidden()) {
					callback.handleEvent(relativeParentPath, subfile);
				}
			} catch (Exception e) {
				// ignore
			}
		} else {
			callback.handleEvent(relativeParentPath, subfile);
			try {
				// listFiles returns null for an unreadable folder; the NullPointerException is
				// caught, so its children are skipped.
				for (File subdir : subfile.listFiles()) {
					// The child's path is this folder's relative path plus its name: walkFiles("",
					// docs) reports docs with "", then its file a.txt with "docs", and a nested
					// folder's files with "docs/sub".
					walkFiles(relativeParentPath.length() > 0 ? relativeParentPath + "/" + subfile.getName() : subfile.getName(), subdir, skipHiddenFiles, callback, sorter);
				}
			} catch (Throwable e) {
				/* ignore */
			}
		}
	}

	/**
	 * True only when the item exists and can be read.
	 */
	private static boolean isReadable(File item) {
		boolean bool = item.exists();
		if (bool) {
			bool = item.canRead();
		}
		return bool;
	}

	/**
	 * Only non-empty, readable files whose name passes FileService.isPatternAllowed are stored;
	 * directories and empty folders add no entries. Keys always use "/" as separator, and a
	 * repeated key replaces the earlier file.
	 */
	public static void collectFiles(String relativeParentPath, final File subfile, final Map<String, File> collector) {
		if (Files.isDirectory(subfile.toPath())) {
			// dig deeper
			final File[] files = subfile.listFiles();
			if (files != null) {
				for (final File subdir : files) {
					try {
						collectFiles(relativeParentPath.length() > 0 ? relativeParentPath + "/" + subfile.getName() : subfile.getName(), subdir, collector);
					} catch (Exception t) {
					}
				}
			}
		} else {
			if (subfile.length() > 0 && subfile.canRead() && FileService.isPatternAllowed(subfile.getName())) {
				collector.put(relativeParentPath.length() > 0 ? relativeParentPath + "/" + subfile.getName() : subfile.getName(), subfile);
			}
		}
	}

	/**
	 * Depth-first: children are deleted before the folder itself, since a folder must be empty to
	 * be removed. If fromPath is not a readable directory, list() returns null, the loop throws,
	 * and nothing, not even the path itself, is deleted.
	 */
	public static void deleteRecursively(String fromPath) {
		try {
			File localFolder = new File(fromPath);
			for (String item : localFolder.list()) {
				try {
					File entry = new File(localFolder, item);
					if (entry.isDirectory()) {
						deleteRecursively(entry.getCanonicalPath());
					} else {
						FileService.deleteFile(entry);
					}
				} catch (Exception expn) {
					// ignore
				}
			}
			FileService.deleteFile(localFolder);
		} catch (Exception expn) {
			// ignore
		}
	}

	/**
	 * Returns the lowercase hex digest of the whole file: 64 characters with SHA-256, or 32 if
	 * only the MD5 fallback is available.
	 */
	public static String computeHash(File file) throws Exception {
		MessageDigest mdigest = null;
		try {
			mdigest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			mdigest = MessageDigest.getInstance("MD5");
		}
		try (DigestInputStream dis = new DigestInputStream(new FileInputStream(file), mdigest)) {
			// Reading through the DigestInputStream is what feeds every byte into the digest; the
			// bytes themselves are discarded.
			while (dis.read() != -1)
				;
			mdigest = dis.getMessageDigest();
		}

		StringBuilder hexString = new StringBuilder();
		for (byte b : mdigest.digest()) {
			// Two hex digits per byte keep leading zeros, so byte 0x0a becomes "0a".
			hexString.append(String.format("%02x", b));
		}
		return hexString.toString();
	}

	/**
	 * Sums the SIZE entries, skipping any entry whose FILENAME contains "Thumbs.db" anywhere. An
	 * entry with no name or a non-numeric size is skipped alone: sizes 100, 250 and "x/Thumbs.db"
	 * at 40 give 350.
	 */
	public static long totalSize(List<Map<String, String>> files) {
		long total = 0;
		try {
			for (Map<String, String> f : files) {
				try {
					if (!f.get(com.eldanex.base.service.IFile.FILENAME).contains("Thumbs.db")) {
						total += Long.parseLong(f.get(com.eldanex.base.service.IFile.SIZE));
					}
				} catch (Exception e) {
					// ignore one item
				}
			}
		} catch (Exception ignore) {
		}
		return total;
	}

	/**
	 * An existing destination is overwritten.
	 */
	public static void copyFile(File sourceFile, File destFile) throws Exception {
		Files.copy(sourceFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * A file is copied into parent under its own name. For a folder, its contents, not the folder
	 * itself, go into parent: copying /a/src holding x.txt and sub/y.txt into /b gives /b/x.txt
	 * and /b/sub/y.txt. parent itself is never created here, so a missing parent makes its direct
	 * file copies fail silently.
	 */
	public static void copyRecursively(File fromFolder, File parent) {
		/** A copy of the file, folder or subtree */
		if (fromFolder.isFile()) {
			/* parent is the folder where to copy */
			final File dest = new File(parent, fromFolder.getName());
			try {
				copyFile(fromFolder, dest);
			} catch (Exception expn) {
				// ignore single file
			}
		} else {
			final File[] files = fromFolder.listFiles();
			if (files != null && files.length > 0) {
				for (final File from : files) {
					if (from.isDirectory()) {
						final File newSubFolder = new File(parent, from.getName());
						newSubFolder.mkdirs();
						copyRecursively(from, newSubFolder); // recurse 
					} else {
						final File dest = new File(parent, from.getName());
						try {
							copyFile(from, dest);
						} catch (Exception expn) {
							// ignore single file
						}
					}
				}
			}
		}
	}

	/**
	 * The destination is created if absent (offset 0); otherwise the source bytes are written
	 * starting at its current length. A 100-byte destination and a 40-byte source give bytes 100
	 * to 139, 140 in all.
	 */
	public static void appendFile(File from, File to) throws Exception {
		long offset = 0;
		if (!to.exists()) {
			to.createNewFile();
		} else {
			offset = to.length();
		}
		try (FileChannel inputChannel = new FileInputStream(from).getChannel(); FileChannel outputChannel = new FileOutputStream(to, true).getChannel()) {
			outputChannel.transferFrom(inputChannel, offset, inputChannel.size());
		}
	}

	/**
	 * Does nothing when zipFile already exists. Entries are named by base name only, so folders
	 * are flattened; a second file with the same name makes putNextEntry throw, and that file is
	 * skipped. Missing or empty files are skipped too.
	 */
	public static void zipFiles(List<Map<String, String>> files, File zipFile) throws Exception {
		if (!zipFile.exists()) {
			try (FileOutputStream fs = new FileOutputStream(zipFile)) {
				try (ZipOutputStream z = new ZipOutputStream(fs)) {
					z.setLevel(ZipOutputStream.STORED);
					for (Map<String, String> file : files) {
						try {
							File fileToAdd = new File(file.get(com.eldanex.base.service.IFile.URI));
							if (fileToAdd.exists() && fileToAdd.length() > 0) {
								ZipEntry entry = new ZipEntry(fileToAdd.getName());
								z.putNextEntry(entry);
								final FileInputStream fis;
								IOService.writeStreamToStream(fis = new FileInputStream(fileToAdd), z);
								z.closeEntry();
								fis.close();
							}
						} catch (Exception e) {
							// ignore single file
						}
					}
					z.finish();
				}
			}
		}
	}

	public static String tailLines(String pattern, File file, int linesLimit) {

		int lines = linesLimit;

		if (pattern == null) {
			pattern = "";
		}
		Pattern logPattern = null;
		try {
			// A null, empty or invalid pattern leaves logPattern null, so every line is kept; the
			// header still shows the pattern text.
			if (pattern != null && !pattern.isEmpty()) {
				logPattern = Pattern.compile(pattern, Pattern.UNIX_LINES | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			}
		} catch (Exception pe) {
			// cannot compile pattern
		}

		// Lines are added at the head while the file is read from the end, so the buffer keeps
		// file order. Reading stops after 10000 '\n'-terminated lines or once linesLimit matching
		// lines are kept. Each returned line starts with its '\n' and text after the last '\n' is
		// never returned.
		final LinkedList<String> selectedLinesBuffer = new LinkedList<String>();
		RandomAccessFile fileHandler = null;
		long fileLength = 0;
		try {
			fileHandler = new RandomAccessFile(file, "r");
			// fileLength is the index of the last byte. For an empty file it is -1, seek throws,
			// the exception is swallowed, and only the header with "Bytes: -1" and zero lines is
			// returned.
			fileLength = file.length() - 1;

			fileHandler.seek(fileLength);
			StringBuilder sb = new StringBuilder();
			int loopcount = 0;
			// read backwards byte by byte, collecting lines that end at '\n'
			for (long filePointer = fileLength; filePointer >= 0; filePointer--) {
				fileHandler.seek(filePointer);
				// Each byte is cast to a char, so multi-byte characters come back as separate
				// chars. Only '\n' ends a line.
				char readByte = (char) fileHandler.read();
				sb.append(readByte);
				if (readByte == '\n') {
					sb = sb.reverse();

					final String lineString = sb.toString();
					boolean addLine = true;
					if (logPattern != null) {
						final Matcher m = logPattern.matcher(lineString);
						// find matches anywhere in the line; CASE_INSENSITIVE and DOTALL apply to
						// the line text including its leading '\n'.
						addLine = m.find();
					}
					if (addLine) {
						selectedLinesBuffer.addFirst(lineString);
						lines--;
					}
					loopcount++;
					sb = new StringBuilder();
				}
				// break execution
				if (loopcount >= 10000 || lines <= 0) {
					break;
				}
			}
		} catch (FileNotFoundException e) {
			// ignore
		} catch (IOException e) {
			// ignore
		} finally {
			if (fileHandler != null) {
				try {
					fileHandler.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}

		final StringBuilder bufferOut = new StringBuilder();
		bufferOut.append("Read file:" + file.getAbsolutePath() + ". Bytes: " + fileLength + ". Match for:" + pattern + ". Lines found:" + selectedLinesBuffer.size() + "\n");
		for (String selectedLine : selectedLinesBuffer) {
			bufferOut.append(selectedLine);
		}
		return bufferOut.toString();
	}

	/**
	 * Collects whitespace-separated tokens, not lines, using the default charset of Scanner.
	 */
	public static List<String> readTokens(File file) throws Exception {
		final Scanner s = new Scanner(file);
		final List<String> lines = new ArrayList<String>();
		while (s.hasNext()) {
			lines.add(s.next());
		}
		s.close();
		return lines;

	}

	/**
	 * Falls back to the modification time when the creation-time attribute is unreadable or zero;
	 * for a missing file both give 0.
	 */
	public static long getCreationTime(File file) {
		long ts = 0;
		try {
			FileTime fileTime = (FileTime) Files.getAttribute(file.toPath(), "creationTime");
			ts = fileTime.toMillis();
		} catch (Exception ignore) {
			ts = 0;
		}
		if (ts == 0) {
			// fall back to the modification time
			ts = file.lastModified();
		}
		return ts;
	}

	/**
	 * If the NIO attribute cannot be set, File.setLastModified is tried; its result is not
	 * checked.
	 */
	public static void setModifiedTime(File file, long lastModified) {
		try {
			FileTime modified = FileTime.fromMillis(lastModified);
			Files.setAttribute(file.toPath(), "lastModifiedTime", modified);
		} catch (Exception e1) {
			file.setLastModified(lastModified);
		}
	}

	/**
	 * On filesystems that do not support a creation time the failure is ignored and the file is
	 * left unchanged.
	 */
	public static void setCreationTime(File file, long lastModified) {
		try {
			FileTime modified = FileTime.fromMillis(lastModified);
			Files.setAttribute(file.toPath(), "creationTime", modified);
		} catch (Exception e1) {
			// ignore
		}
	}

	/**
	 * Returns true only when the file is deleted now. On failure it is scheduled for deletion at
	 * JVM exit and the failure is logged at SEVERE with size, time and access flags. A null or
	 * missing file returns false without logging.
	 */
	public static boolean deleteFileSafely(File file) {
		boolean ok = false;
		try {
			if (file != null && file.exists()) {
				try {
					ok = file.delete();
					if (!ok) {
						file.deleteOnExit();
						LogService.log("failed to delete file:" + file.getAbsolutePath() + ", length:" + file.length() + ", modified:" + new Date(file.lastModified()) + ", readable?:" + file.canRead() + ", writable?:"
								+ file.canWrite(), Level.SEVERE);
					}
				} catch (Exception e) {
					if (file != null) {
						file.deleteOnExit();
					}
					LogService.log(">> failed to delete file:" + file + ", err:" + e.getMessage(), Level.SEVERE);
				}
			}
		} catch (Exception e) {
			LogService.log("expn2.failed to delete file:" + file + ", err:" + e.getMessage(), Level.SEVERE);
		}
		return ok;
	}

	/**
	 * Loads the whole file into memory before encoding, then builds the string with the platform
	 * charset.
	 */
	public static String encodeFileBase64(File file) throws Exception {
		Base64 b64Encoder = new Base64();
		final FileInputStream fi;
		byte[] fileBytes = IOService.readStreamIntoByteArray(fi = new FileInputStream(file));
		fi.close();
		return new String(b64Encoder.encode(fileBytes));
	}

	/**
	 * Non-directories sort before directories, then by lowercased name: "b.txt", "A.txt" and
	 * folder "a" sort as A.txt, b.txt, a.
	 */
	public static Comparator<File> fileComparator = new Comparator<File>() {
		@Override
		public int compare(File f1, File f2) {
			boolean f1Dir = Files.isDirectory(f1.toPath());
			boolean f2Dir = Files.isDirectory(f2.toPath());
			if (f1Dir && !f2Dir) {
				return 1;
			} else if (!f1Dir && f2Dir) {
				return -1;
			}
			return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
		}
	};

	/**
	 * Keeps only the selected items that do not lie under another selected item: [/d, /d/x, /e]
	 * gives {/d, /e}. Only items that exist are used as starting points.
	 */
	public static Collection<File> removeNestedFiles(Collection<File> files) throws Exception {
		Collection<File> topLevelFiles = new HashSet<File>();
		Collection<File> nestedFiles = new HashSet<File>();
		for (File f : files) {
			try {
				if (f.exists() && !topLevelFiles.contains(f)) {
					collectTopLevel(topLevelFiles, nestedFiles, f, files);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return topLevelFiles;
	}

	private static void collectTopLevel(Collection<File> topLevelFiles, Collection<File> nestedFiles, File selectedItem, Collection<File> selectedItems) throws Exception {
		// The trailing separator stops /data/ab from being treated as inside /data/a.
		String prefix = selectedItem.getAbsolutePath();
		if (!prefix.endsWith(File.separator)) {
			prefix += File.separator;
		}

		for (File remItem : selectedItems) {
			String prefixRemItem = remItem.getAbsolutePath();
			if (!prefixRemItem.endsWith(File.separator)) {
				prefixRemItem += File.separator;
			}

			if (nestedFiles.contains(remItem)) {
				continue;
			}
			// remItem lies under selectedItem: selectedItem is kept as top level and remItem is
			// marked nested.
			if (remItem != selectedItem && prefixRemItem.startsWith(prefix)) {
				if (!nestedFiles.contains(selectedItem)) {
					topLevelFiles.add(selectedItem);
				}
				nestedFiles.add(remItem);
			}
			// selectedItem lies under remItem: the roles swap, so remItem becomes top level and
			// selectedItem is marked nested.
			if (remItem != selectedItem && prefix.startsWith(prefixRemItem)) {
				topLevelFiles.remove(selectedItem);
				topLevelFiles.add(remItem);
				nestedFiles.remove(remItem);
				nestedFiles.add(selectedItem);
			}
		}

		if (!nestedFiles.contains(selectedItem)) {
			topLevelFiles.add(selectedItem);
		}

	}

	/**
	 * Deletes rootFile bottom-up if it holds nothing but empty directories and returns true only
	 * when rootFile itself was removed. root/a (empty) and root/b/f.txt delete a but keep b and
	 * root, returning false. A non-directory returns false.
	 */
	public static boolean deleteEmptyDirs(File rootFile) throws IOException {
		final Path rootPath = rootFile.toPath();
		if (Files.isDirectory(rootPath)) {
			boolean dirIsEmpty = true;
			try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(rootPath)) {
				for (Path subfile : directoryStream) {
					final File subfileFile = subfile.toFile();
					// A regular file sets dirIsEmpty to false without recursing. A subdirectory is
					// always recursed into, so every empty subfolder is removed even after a
					// non-empty entry is found.
					if (!(subfileFile.isDirectory() && deleteEmptyDirs(subfileFile))) {
						dirIsEmpty = false;
					}

				}
				if (dirIsEmpty) {
					try {
						Files.delete(rootPath);
					} catch (IOException e) {
						// the folder could not be deleted
						dirIsEmpty = false;
					}
				}
			}
			return dirIsEmpty;
		} else {
			return false;
		}
	}
}
