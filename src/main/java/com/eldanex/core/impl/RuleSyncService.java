/*
 * Runs the sync service: it keeps sync rules, held by SyncRules and mirrored as sync spaces in the
 * database, and reconciles files on disk with the database's file and folder records.
 * checkChangesFS walks a space's folder tree with FolderSyncCallback, which calls checkFolder,
 * which calls processFolder for changed or pending folders. processFolder adds new and modified
 * files with pending-send status and counts them in pendingUpdates, and a positive count triggers
 * a push to the space's members. checkChangesDB works the other way, dropping records whose files
 * or folders are gone and re-adding files whose timestamps differ. Per-space id sets stop a second
 * concurrent check of the same space, and two flags gate rule export and import.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.FileService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.SpaceService;
import com.eldanex.base.util.FolderInfo;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.NoNextPageException;
import com.eldanex.base.util.PagedResult;
import com.eldanex.base.util.Rule;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;
import com.eldanex.core.service.ISyncService;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RuleSyncService implements ISyncService {

	/**
	 * Package-private so FolderSyncCallback can reach the files service through its owner
	 * reference.
	 */
	IService service;

	public RuleSyncService(final IService service) {
		this.service = service;
	}

	/**
	 * Forgets spaces in the middle of a file-system check, zeroes the pending counter, releases
	 * the transfer flag and resets SyncRules; an exception from the reset is ignored.
	 */
	@Override
	public final synchronized void close() {
		checkingSpaces.clear(); // remove all leftovers
		pendingUpdates.set(0);
		dataTransferActive.set(false);
		try {
			SyncRules.getInstance(service).reset();
		} catch (final Exception ignore) {
		}
	}

	/**
	 * Ids of spaces whose file-system check is running. checkChangesFS tests and adds an id inside
	 * one synchronized block, so two threads cannot both start the same space.
	 */
	private Collection<String> checkingSpaces = Collections
			.synchronizedSet(new HashSet<String>());
	/**
	 * Number of files added or replaced since the last push, shared by all spaces. checkFolder
	 * hands it to processFolder, and checkChangesFS pushes and resets it to 0 when it is positive.
	 */
	AtomicInteger pendingUpdates = new AtomicInteger(0);

	/**
	 * True while an export or import runs. rulesChanged is set by every rule add, update or
	 * delete, and exportData skips when it is false.
	 */
	private AtomicBoolean dataTransferActive = new AtomicBoolean(false);
	private AtomicBoolean rulesChanged = new AtomicBoolean(false);

	/**
	 * Nothing starts when the STARTSYNCWORK property is false; the property defaults to true. The
	 * first getInstance call sets up SyncRules, invalid rules are then logged but not removed, and
	 * a sync is scheduled with the current poll time.
	 */
	@Override
	public final void initRules() {
		if ((EldanexProperties.getBooleanProperty(IPreferences.STARTSYNCWORK,
				true))) {
			SyncRules.getInstance(service); // init sync work
			deleteInvalidRules();
			// Run it after getting the rules
			SyncRules.getInstance(service).scheduleSync(
					SyncRules.getInstance(service).getPollTime());
		} else {
			LogService.log("!sync service not started", Level.WARNING);
		}
	}

	@Override
	public final void checkChangesFS(final String spaceId,
			final Map<String, String> spaceOptions, final File baseFolder,
			final boolean removeExisting) {
		// Disabled spaces are skipped before the guard, so they never occupy checkingSpaces.
		if (!service.getSpaceService().isEnabled(spaceId)) {
			return;
		}
		// A second caller for the same space returns at once instead of waiting; the finally block
		// below removes the id so a later call can run.
		synchronized (checkingSpaces) {
			if (checkingSpaces.contains(spaceId)) {
				return;
			} else {
				checkingSpaces.add(spaceId);
			}
		}
		long now = 0;
		try {
			now = System.currentTimeMillis();
			try {
				final AtomicLong sizeTotal = new AtomicLong(0);
				final AtomicLong folderCount = new AtomicLong(0);
				final AtomicLong fileCountTotal = new AtomicLong(0);
				// walk the folder tree, could be heavy on larger folders
				try {
					final Comparator<File> folderFileComparator = FileService
							.getComparatorFilesThenFolderNameAsc();
					FileService.walkFolderTree(baseFolder,
							new FolderSyncCallback(this, folderCount,
									fileCountTotal, sizeTotal, removeExisting,
									spaceId, spaceOptions, baseFolder),
							folderFileComparator);
				} catch (final Exception ignore) {
				}
				// The totals from the walk are stored as the space's FILESCOUNT and FILESSIZE
				// options as decimal strings.
				service.getSpaceService().updateSpaceOption(spaceId,
						IFile.FILESCOUNT, Long.toString(fileCountTotal.get()));
				service.getSpaceService().updateSpaceOption(spaceId,
						IFile.FILESSIZE, Long.toString(sizeTotal.get()));

				// Because the counter is shared by all spaces, files counted by another space's
				// check also trigger this push to this space's members; the counter is then set to
				// 0.
				if (pendingUpdates.get() > 0) {
					final Collection<Map<String, String>> members = service
							.getSpaceService().getMembers(spaceId);
					for (final Map<String, String> user : members) {
						// A failure for one member is ignored so the remaining members still get
						// their push.
						try {
							UpdateSender.pushUpdatesToDevice(service,
									user.get(IUser.USERID),
									user.get(IUser.DEVICEID));
						} catch (final Exception ignore) {
						}
					}
					pendingUpdates.set(0);
				}
			} catch (final Exception ignore) {
			}
		} catch (final Exception e) {
			LogService.log(
					"sync error : " + spaceId + ", folder:"
							+ baseFolder.getAbsolutePath() + ", err:"
							+ e.getMessage(), Level.WARNING);
		} finally {
			synchronized (checkingSpaces) {
				checkingSpaces.remove(spaceId);
			}
		}
	}

	/**
	 * Scans one folder's direct entries and syncs each file with the database. Files pass the age,
	 * name, exclude and include filters, are looked up by a path-based id, replaced when their
	 * stored time differs, and added as pending-send. The space's file count is refreshed, and the
	 * folder record is marked processed only if no file was too young.
	 */
	final void processFolder(final String spaceId,
			final Map<String, String> spaceOptions, final File baseFolder,
			final FolderInfo folderInfo, final FolderInfo oldInfo,
			final long fileAgeMillis, final AtomicInteger pendingUpdates) {
		final Map<String, String> t = service.getSpaceService().getSpaceById(
				spaceId);
		// A missing space is logged and nothing in the database is changed.
		if ((t == null) || t.isEmpty()) {
			LogService.log("Sync not longer exists:" + spaceId + ": "
					+ baseFolder.getAbsolutePath(), Level.SEVERE);
			return;
		}

		// An empty, missing or invalid exclude pattern leaves this null, so no file is excluded.
		// Matching uses find on the absolute path, so the pattern may match any part of it,
		// ignoring case; for example, an exclude of "\.tmp$" drops "/data/a.TMP".
		Pattern excludePatternCompiled = null;
		try {
			final String excludePattern = spaceOptions
					.get(ISpace.SPACE_OPTION_SYNC_EXCLUDE);
			if ((excludePattern != null) && !excludePattern.isEmpty()) {
				excludePatternCompiled = Pattern.compile(excludePattern,
						Pattern.UNIX_LINES | Pattern.CASE_INSENSITIVE
								| Pattern.DOTALL);
			}
		} catch (final Exception ignore) {
		}

		// When set, only files whose absolute path contains a match are kept. An empty, missing or
		// invalid pattern leaves this null, so all files pass.
		Pattern includePatternCompiled = null;
		try {
			final String includePattern = spaceOptions
					.get(ISpace.SPACE_OPTION_SYNC_INCLUDE);
			if ((includePattern != null) && !includePattern.isEmpty()) {
				includePatternCompiled = Pattern.compile(includePattern,
						Pattern.UNIX_LINES | Pattern.CASE_INSENSITIVE
								| Pattern.DOTALL);
			}
		} catch (final Exception ignore) {
		}

		long now = System.currentTimeMillis();

		// Becomes false when any file is younger than fileAgeMillis. The folder record is then
		// left as it was, status included, so a later check can pick the folder up again.
		boolean processed = true;
		if ((folderInfo.folder != null) && (folderInfo.folder.isDirectory())) {
			try {
				File mfiles[] = folderInfo.folder.listFiles();
				if (mfiles != null) {
					final int folderFilesCount = mfiles.length;
					// A folder with no entries skips everything below, so its record is not
					// updated here.
					if ((mfiles != null) && (folderFilesCount > 0)) {
						int newFileAdded = 0;
						now = System.currentTimeMillis();
						long processFileTs = 0L;
						now = System.currentTimeMillis();
						try {
							// sorting is skipped for very large folders
							if (folderFilesCount <= 100000) {
								Arrays.sort(mfiles, FileService
										.getComparatorFilesThenFolderNameAsc());
							}
						} catch (Throwable e) {
							LogService.log(
									"Error.sync.processFolder: "
											+ folderInfo.folder + ", err:"
											+ e.getMessage(), Level.WARNING);
						}

						for (final File file : mfiles) {
							try {
								// Directories and unreadable entries are skipped; only direct
								// files of this folder are handled.
								if (file.isFile() && FileService.isReadable(file)) {
									// files modified more recently than the
									// configured file age may still be written
									processFileTs = System
											.currentTimeMillis()
											- file.lastModified();
									if (processFileTs < fileAgeMillis) {
										// candidate for check next time folder
										// marked
										processed = false;
										continue;
									}

									// if pattern is defined
									if (!FileService.isPatternAllowed(file.getName())) {
										LogService.log(
												">> ignoring file due to ignore pattern:"
														+ file.getAbsolutePath(),
												Level.WARNING);
										continue;
									}

									if (excludePatternCompiled != null) {
										final Matcher m = excludePatternCompiled
												.matcher(file.getAbsolutePath());
										if (m.find()) {
											// filename included in pattern to exclude
											continue;
										}
									}

									if (includePatternCompiled != null) {
										final Matcher m = includePatternCompiled
												.matcher(file.getAbsolutePath());
										if (!m.find()) {
											// filename NOT included in pattern to include
											LogService.log(
													">> ignoring file due to include pattern:"
															+ file.getAbsolutePath(),
													Level.WARNING);
											continue;
										}
									}

									// direct lookup on path derived instead of
									// compare cycle
									final Map<String, String> existing = service
											.getFilesService().getFile(
													spaceId,
													IFile.URIID,
													UUID.nameUUIDFromBytes(
															file.getAbsolutePath()
																	.getBytes())
															.toString());
									// The stored time is MODIFIED when present, else CREATED; if
									// MODIFIED does not parse, CREATED is tried, and if both fail
									// it stays 0. A stored 5000 against a file time of 5000 skips
									// the file. A stored 5000 against 6000 deletes the old record
									// and its transfer logs, counts a pending update and falls
									// through to the add below. An exception during the deletes is
									// ignored, and the add still runs.
									if (!existing.isEmpty()) {
										try {
											long lastModified = 0;
											try {
												if (existing
														.containsKey(IFile.MODIFIED)) {
													lastModified = Long
															.parseLong(existing
																	.get(IFile.MODIFIED));
												} else {
													lastModified = Long
															.parseLong(existing
																	.get(IFile.CREATED));
												}
											} catch (final Exception ignore) {
												try {
													lastModified = Long
															.parseLong(existing
																	.get(IFile.CREATED));
												} catch (final Exception ignore2) {
												}
											}

											if (lastModified == file.lastModified()) {
												continue; // not modified
											}
											service.getFilesService()
													.deleteFile(spaceId,
															existing
																	.get(IFile.FILEID));
											service.getFilesService()
													.deleteXferLogs(spaceId,
															existing
																	.get(IFile.FILEID));
											pendingUpdates.incrementAndGet();
										} catch (final Exception ignore) {
										}
									}
									// The relative path and this user's id feed the digest, whose
									// map supplies FILEID, FILENAME and URI for addFile.
									final String relative = FileService
											.relativePath(baseFolder, file);
									final Map<String, String> fileInfoMap = FileService
											.getFileInfoDigest(
													service.getUserService()
															.getSelfID(),
													relative, file);
									final boolean added = service
											.getFilesService()
											.addFile(
													spaceId,
													fileInfoMap
															.get(IFile.FILEID),
													fileInfoMap
															.get(IFile.FILENAME),
													file.length(),
													fileInfoMap
															.get(IFile.URI),
													FileService
															.getFileCreationTime(file),
													file.lastModified(),
													service.getUserService()
															.getSelfID(),
													service.getNetworkService()
															.getSelfDeviceID(),
													IFile.FILE_STATUS_PENDING_SEND);
									// Only a successful add counts. When newFileAdded passes 1000,
									// at 1001, the space's FILESCOUNT is refreshed and the batch
									// counter restarts at 0. The remainder is written once after
									// the loop.
									if (added) {
										newFileAdded++;
										pendingUpdates.incrementAndGet();

										if (newFileAdded > 1000) {
											// reflect the files count during
											// bulk-add
											updateFilesCount(spaceId,
													newFileAdded);

											newFileAdded = 0;
										}

									}
								}
							} catch (final Exception ignore) {
							}
						}

						// apply last changes
						updateFilesCount(spaceId, newFileAdded);

						// update only if folder synced properly (all files
						// processed)
						if (processed) {
							// Besides the PROCESSED status, only fields that differ from the
							// stored snapshot are written: MODIFIED under a literal key, and COUNT
							// and SIZE.
							final Map<String, Object> mUpdate = new HashMap<String, Object>();
							mUpdate.put(IFile.STATUS,
									IFile.FOLDER_STATUS_PROCESSED);
							if (folderInfo.lastmodified != oldInfo.lastmodified) {
								mUpdate.put("MODIFIED", folderInfo.lastmodified);
							}
							if (folderInfo.totalcount != oldInfo.totalcount) {
								mUpdate.put(IFile.COUNT, folderInfo.totalcount);
							}
							if (folderInfo.totalsize != oldInfo.totalsize) {
								mUpdate.put(IFile.SIZE, folderInfo.totalsize);
							}
							service.getFilesService().updateFolder(spaceId,
									folderInfo.folderuid, mUpdate);
						}
					}
				}
			} catch (final Throwable e) {
				// Throwable is caught so an error in one folder is only logged, with the space id,
				// base path and folder path.
				LogService.log("Error.sync.processFolder.spaceid:"+spaceId+", base:"
						+ baseFolder.getAbsolutePath() + ", processing folder:"
						+ folderInfo.folder.getAbsolutePath() + ", err:"
						+ e.getMessage(), Level.SEVERE);
			}
		}
	}

	/**
	 * Separate from checkingSpaces, so a database check and a file-system check of the same space
	 * can run at the same time.
	 */
	private Collection<String> checkingDbSpaces = Collections
			.synchronizedCollection(new HashSet<String>());

	@Override
	public final void checkChangesDB(final String spaceID) {
		// Same test-and-add guard as in checkChangesFS. The finally block at the end always
		// removes the id, even when an exception escapes.
		synchronized (checkingDbSpaces) {
			if (checkingDbSpaces.contains(spaceID)) {
				return;
			} else {
				checkingDbSpaces.add(spaceID);
			}
		}

		try {
			// The space is loaded by the given id, and its stored SPACEID is used for every later
			// call.
			final Map<String, String> t = service.getSpaceService()
					.getSpaceById(spaceID);
			final String spaceIDActual = t.get(ISpace.SPACEID);
			if (service.getSpaceService().isEnabled(spaceIDActual)) {
				long now = System.currentTimeMillis();
				boolean changes = false;
				final AtomicInteger pendingUpdates_ = new AtomicInteger(0);
				// Used only as the base for the relative paths passed to the digest.
				final File syncFolder = service.getDownloadService()
						.getDownloadSpaceFolder(
								t.get(ISpace.OWNER),
								t.get(ISpace.SUBJECT),
								spaceIDActual);
				
				// check if folders changed or removed
				try {
					// First pass: pages through folder records by calling next until
					// NoNextPageException, and deletes each record whose URI path no longer exists
					// on disk.
					final IPagedResult pr = service.getFilesService()
							.getFolders(spaceIDActual);
					try {
						while (true) {
							List<Map<String, Object>> rsFiles = null;							
							rsFiles = pr.next();
							for (final Map<String, Object> file : rsFiles) {
								try {
									if (!new File((String) file.get(IFile.URI))
											.exists()) {
										// deleted.
										// update will be notified on next round
										service.getFilesService().deleteFolder(
												spaceIDActual,
												(String) file.get(IFile.FOLDERID));
									}
								} catch (Exception ignore) {
								}
							}							
						}
					} catch (NoNextPageException ignore) {
					}					
				} catch (Exception e) {
				}				
				// end check folder changes/removed				
				final IPagedResult pr = service.getFilesService().getFiles(
						spaceIDActual, PagedResult.PAGERESULT_FILES_FETCHSIZE,
						null, false);
				// Second pass over file records, paged with PAGERESULT_FILES_FETCHSIZE. Like the
				// folder pass, it ends when next throws NoNextPageException; any other exception
				// also ends it.
				try {
					while (true) {
						final Collection<Map<String, Object>> files = pr.next();
						for (final Map<String, Object> file : files) {
							try {
								if (file.isEmpty()) {
									continue;
								}

								// Files still being received are skipped, so a partly downloaded
								// file is not treated as changed or deleted.
								if (service.getFilesService().isPendingReceive(
										spaceIDActual,
										(String) file.get(IFile.FILEID))) {
									continue;
								}

								try {
									final File f = new File(
											(String) file.get(IFile.URI));

									// A missing or zero-length file loses its record and gets a
									// deleted-file entry, which pushDeletedFiles later sends to
									// member devices.
									if (!f.exists() || f.length() <= 0L) {
										// deleted
										service.getFilesService().deleteFile(
												spaceIDActual,
												(String) file.get(IFile.FILEID));
										service.getFilesService().addDeletedFile(
												spaceIDActual,
												(String) file.get(IFile.FILEID));

										changes = true;
										continue;
									} else {
										// Files whose names the global pattern disallows are
										// skipped, not deleted.
										if (!FileService.isPatternAllowed(f.getName())) {
											continue;
										}
										final String relative = FileService
												.relativePath(syncFolder, f);
										long getMTime = 0;
										final String fileNameId = (String) file.get(IFile.FILEID);
										// MODIFIED is read when present, else CREATED, with
										// CREATED as fallback when MODIFIED does not parse. A
										// result of 0, such as a stored MODIFIED of "0", tries
										// CREATED once more. If it is still 0, the exception is
										// caught below and the record is left unchanged.
										try {
											try {
												if (file.containsKey(IFile.MODIFIED)) {
													getMTime = Long
															.parseLong((String) file
																	.get(IFile.MODIFIED));
												} else {
													getMTime = Long
															.parseLong((String) file
																	.get(IFile.CREATED));
												}
											} catch (final Exception ignore) {
												try {
													getMTime = Long
															.parseLong((String) file
																	.get(IFile.CREATED));
												} catch (final Exception ignore2) {
												}
											}

											if (getMTime == 0) {
												try {
													getMTime = Long
															.parseLong((String) file
																	.get(IFile.CREATED));
												} catch (final Exception ignore3) {
												}
											}

											if (getMTime == 0) {
												throw new Exception(
														"invalid timestamp in db file:"
																+ file);
											}

											// On a time mismatch the record, its transfer logs and
											// a deleted-file entry are handled first. The file is
											// then re-added with the digest's FILEID but the
											// stored FILENAME and URI, as pending-send. Only
											// re-added files count in pendingUpdates_; deletions
											// set only changes.
											if (getMTime != f.lastModified()) {
												final Map<String, String> fileInfoMap = FileService
														.getFileInfoDigest(
																service.getUserService()
																		.getSelfID(),
																relative, f);
												// delete will trigger event to
												// push update to clients
											    service.getFilesService()
														.deleteFile(spaceIDActual,
																fileNameId
																		);
												service.getFilesService()
														.deleteXferLogs(spaceIDActual,
																fileNameId
																		);
											    // lets other devices re-validate the file
			                                    service.getFilesService().addDeletedFile(spaceIDActual,
																fileNameId);
												service.getFilesService()
														.addFile(
																spaceIDActual,
																fileInfoMap
																		.get(IFile.FILEID),
																(String) file
																		.get(IFile.FILENAME),
																f.length(),
																(String) file
																		.get(IFile.URI),
																FileService
																		.getFileCreationTime(f),
																f.lastModified(),
																service.getUserService()
																		.getSelfID(),
																service.getNetworkService()
																		.getSelfDeviceID(),
																IFile.FILE_STATUS_PENDING_SEND);

												pendingUpdates_
														.incrementAndGet();
												changes = true;

												continue;
											}
										} catch (final Exception ignore) {
										}

									}
								} catch (final Exception e) {
								}
							} catch (final Exception ignore) {
							}

						}
					}// end outer while
				} catch (NoNextPageException nnoe) {
				} catch (final Exception e) {
				}

				// if modification here, delete all transfer records
				// or else, updates will not contain deleted files
				if (pendingUpdates_.get() > 0) {
					service.getSpaceService().deleteSendCompleted(
							spaceIDActual);
				}

				// Any deletion or re-add in either file pass resets every UpdateSender queue.
				if (changes) {
					UpdateSender.resetAllQueues();
				}
			}
		} finally {
			synchronized (checkingDbSpaces) {
				checkingDbSpaces.remove(spaceID);
			}
		}
	}

	/**
	 * push items with DELETED status
	 * 
	 * @param spaceId
	 */
	@Override
	public final void pushDeletedFiles(final String spaceId) {
		// Handles each member device that is not "default", not this device, and online. It builds
		// a files XML document from that device's deleted-file entries and sends it as
		// MSG_SYNCFILEREMOVED. A failure for one member is ignored.
		final Collection<Map<String, String>> members = service
				.getSpaceService().getMembers(spaceId);
		for (final Map<String, String> user : members) {
			try {
				if (!user.get(IUser.DEVICEID)
						.equalsIgnoreCase("default")
						&& !user.get(IUser.DEVICEID)
								.equalsIgnoreCase(service.getNetworkService()
										.getSelfDeviceID())
						&& service.getContactsService()
								.isOnline(user.get(IUser.USERID),
										user.get(IUser.DEVICEID))) {
					final String fuid = user.get(IUser.USERID);
					final String fdid = user.get(IUser.DEVICEID);

					if (!service.getContactsService().isOnline(fuid, fdid)) {
						continue;
					}

					final StringBuilder sbFiles = new StringBuilder();
					try {
						boolean hasFiles = false;
						// Each file element holds FILEID, CREATED, MODIFIED and SPACEID. CREATED
						// and MODIFIED sit in their own try blocks, so an exception there drops
						// only that tag.
						sbFiles.append(XMLUtil.xmlStartTag("files"));
						try {
							final IPagedResult pr = service.getFilesService()
									.getDeletedFilesByDeviceId(fdid,
											PagedResult.PAGERESULT_FILES_FETCHSIZE);
							// The loop ends only on NoNextPageException; any other exception from
							// next is ignored and next is called again.
							while (true) {
								try {
									final List<Map<String, Object>> files = pr.next();
									for (final Map<String, Object> file : files) {
										try {
											sbFiles.append(XMLUtil
													.xmlStartTag("file"));
											sbFiles.append(XMLUtil.xmlTag(
													IFile.FILEID,
													(String) file.get(IFile.FILEID)));
											try {
												sbFiles.append(XMLUtil.xmlTag(
														IFile.CREATED,
														(String) file
																.get(IFile.CREATED)));
											} catch (final Exception ignore) {
											}
											try {
												sbFiles.append(XMLUtil.xmlTag(
														IFile.MODIFIED,
														(String) file
																.get(IFile.MODIFIED)));
											} catch (final Exception ignore) {
											}
											sbFiles.append(XMLUtil.xmlTag(
													ISpace.SPACEID,
													(String) file.get(ISpace.SPACEID)));
											sbFiles.append(XMLUtil
													.xmlEndTag("file"));

											hasFiles = true;
										} catch (final Exception ignore) {
										}
									}
								} catch (NoNextPageException nex) {
									break;
								} catch (Exception ignore) {
								}
							}
						} catch (Exception ex) {
						} finally {
							// Appended in finally so the files element is closed even when paging
							// fails.
							sbFiles.append(XMLUtil.xmlEndTag("files"));
						}

						// files end

						if (hasFiles) {
							// Sent only when at least one file element was appended.
							service.getMessageService().sendMessage(fuid, fdid,
									IMessage.MSG_SYNCFILEREMOVED,
									sbFiles.toString());
						}
					} catch (final Exception e) {
					}
				}
			} catch (final Exception e) {
			}
		}
	}

	@Override
	public final void sync() {
		// Without the Sync app license, the missing license is logged and no sync runs. Otherwise
		// the rules run first, and then updates are pushed to online devices.
		if (!service.getLicenseService().hasAppLicense(
				ILicense.APPS_LICENSE.Sync.name())) {
			service.getLicenseService().logNoLicenseError(
					ILicense.APPS_LICENSE.Sync.name());
			return;
		}
		SyncRules.getInstance(service).runSync();
		UpdateSender.pushUpdatesToOnlineDevices(service);
	}

	/**
	 * Used by getAllRules to put the most recently modified rules first.
	 */
	private Comparator<Rule> ruleComparator = new RuleModifiedComparator();

	@Override
	public final String getSyncSpaceId(final String uid, final String subject) {
		// getAllRules uses this to find the database space of each xml rule from the rule's UID
		// and subject.
		return SpaceService.createSpaceID(uid, ISpace.SPACE_TYPE_SYNC, subject);
	}

	/**
	 * updates rule object in xml and its database space with options
	 * 
	 * options should contain uid field of rule, if missing it is derived from
	 * the source folder.
	 * 
	 * @param owner
	 * @param ruleName
	 * @param devices
	 * @param mOptions
	 * @throws Exception
	 */
	@Override
	public final void updateRule(final String owner, final String ruleName,
			final Collection<Map<String, String>> devices,
			final Map<String, String> mOptions) throws Exception {
		// Setting rulesChanged lets the next exportData run. Each remove call drops one null
		// value, so the loop runs until none remain.
		rulesChanged.set(true);
		// there can be null values in options
		while (mOptions.values().remove(null))
			;

		// add uid if not found
		if (!mOptions.containsKey("UID")) {
			// The UID is a name-based UUID of the source folder path, so the same source folder
			// always gives the same UID. If the map has neither UID nor a source folder, getBytes
			// on null throws NullPointerException.
			final String ruleUID = UUID.nameUUIDFromBytes(
					mOptions.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER)
							.getBytes()).toString();
			mOptions.put("UID", ruleUID);
		}

		SyncRules.getInstance(service).updateRule(owner, ruleName, devices,
				mOptions);
		UpdateSender.pushUpdates(service, devices);
	}

	/**
	 * adds rule object into xml & corresponding database record with created
	 * unique sync id.
	 * 
	 * @param owner
	 * @param ruleName
	 * @param devices
	 * @param mOptions
	 * @throws Exception
	 */
	@Override
	public final void addRule(final String owner, final String ruleName,
			final Collection<Map<String, String>> devices,
			final Map<String, String> mOptions) throws Exception {

		// Marks the rules as changed and strips null values exactly as updateRule does.
		rulesChanged.set(true);

		// there can be null values in options
		while (mOptions.values().remove(null))
			;

		SyncRules.getInstance(service).addRule(owner, ruleName, devices,
				mOptions);

		// process instantly, if the rule is not manual
		boolean manual = false;
		// Only the text "true", in any case, makes a rule manual. A missing or unparsable value
		// leaves it automatic, and the new space is then scheduled without running instantly.
		// Errors while scheduling are ignored.
		try {
			if (mOptions.containsKey(ISpace.SPACE_OPTION_SYNC_MANUAL)) {
				manual = Boolean.parseBoolean(mOptions.get(
						ISpace.SPACE_OPTION_SYNC_MANUAL).toString());
			}
		} catch (final Exception ignore) {
		}
		if (!manual) {
			try {
				final String spaceId = getSyncSpaceId(mOptions.get("UID"),
						ruleName);
				processRule(spaceId, false);
			} catch (Exception ignore) {
			}
		}

	}

	@Override
	public final void processRule(final String spaceId, final boolean runInstantly){
		// Delegates to RuleSyncScheduler, passing runInstantly through unchanged.
		RuleSyncScheduler.getInstance(service).scheduleSync(spaceId, runInstantly);
	}

	/**
	 * @deprecated use setRuleEnabled(spaceId,enabled) instead
	 */
	@Override
	@Deprecated
	public final void setRuleEnabled(final Map<String, Object> rule,
			final Map<String, String> options, final boolean enabled) {
		SyncRules.getInstance(service).applyEnabled(rule,options,enabled);
	}

	/**
	 * @deprecated use isRuleEnabled(spaceId) instead
	 */
	@Override
	@Deprecated
	public final boolean isRuleEnabled(final Map<String, Object> rule,
			final Map<String, String> options) {
		return SyncRules.getInstance(service).isEnabled2(rule,options);
	}

	@Override
	public final void setRuleEnabled(final String spaceId, final boolean e)
			throws Exception {
		// Both the space and its UID option must exist, or a RuntimeException is thrown before
		// anything changes. The database option is written before the SyncRules copy.
		final Map<String, String> t = service.getSpaceService().getSpaceById(
				spaceId);
		if ((t == null) || t.isEmpty()) {
			throw new RuntimeException("space does not exist for " + spaceId);
		}

		final String uid = service.getSpaceService().getSpaceOptions(spaceId)
				.get("UID");
		if (uid == null) {
			throw new RuntimeException(
					"invalid rule. uid does not exist for " + spaceId);
		}

		service.getSpaceService().updateSpaceOption(spaceId,
				ISpace.SPACE_OPTION_ENABLED, Boolean.toString(e));

		SyncRules.getInstance(service).setRuleEnabled(uid,e);
	
	}

	@Override
	public final boolean isRuleEnabled(final String spaceId) {
		// Defaults to true when the option is missing, empty or the lookup throws. Otherwise any
		// value other than "true", ignoring case, gives false.
		boolean r = true;
		try {
			final String enabled = service.getSpaceService().getSpaceOption(
					spaceId, ISpace.SPACE_OPTION_ENABLED);
			if ((enabled != null) && !enabled.isEmpty()) {
				r = Boolean.parseBoolean(enabled);
			}
		} catch (final Exception ignore) {
		}
		return r;
	}

	@Override
	public final void setRuleOption(final String spaceId, final String option,
			final String value) throws Exception {
		// The database option is written first. The SyncRules copy is updated only when the space
		// has a UID, and its errors are ignored, so the two can end up differing.
		final Map<String, String> t = service.getSpaceService().getSpaceById(
				spaceId);
		if ((t == null) || t.isEmpty()) {
			throw new RuntimeException("space does not exist for " + spaceId);
		}

		service.getSpaceService().updateSpaceOption(spaceId, option, value);

		try {
			final String uid = service.getSpaceService()
					.getSpaceOptions(spaceId).get("UID");
			if (uid != null) {
				SyncRules.getInstance(service).setRuleOption(uid, option, value);
			}
		} catch (final Exception ignore) {
		}
	}

	@Override
	public final void saveRules() {
		SyncRules.getInstance(service).save();
	}

	@Override
	public final void deleteRule(final String spaceId, final String ruleUID)
			throws Exception {
		final Map ruleDb = service.getSpaceService()
				.getSpaceById(spaceId);

		// A null ruleUID is replaced by the space's UID option before the xml rule is looked up.
		String uidval = ruleUID;
		if (uidval == null) {
			uidval = service.getSpaceService().getSpaceOptions(spaceId)
					.get("UID");
		}

		final Map<String, Object> rulexml = SyncRules.getInstance(service).getRuleByField("UID", uidval);

		deleteRule(rulexml, ruleDb);
	}

	/**
	 * only cleans up local data and settings for rule: removes it from the
	 * rules xml, deletes its space and transfer logs.
	 * 
	 * @param rulexml
	 * @param ruleDb
	 */
	@Override
	public final void deleteRule(final Map<String, Object> rulexml,
			final Map<String, String> ruleDb) {

		// The xml and database steps have separate try blocks, so a failure removing the xml rule
		// still lets the space and its transfer logs be deleted.
		try {
			rulesChanged.set(true);
			SyncRules.getInstance(service).deleteRule(((Map<String, Object>) rulexml.get("options")).get("UID").toString());
		} catch (final Exception e) {
			LogService.log(
					"failed to delete rule from XML.rulexml:" + rulexml
							+ ", ruledb:" + ruleDb + "\n:Error: "
							+ e.getMessage(), Level.SEVERE);
		}

		try {
			service.getSpaceService().deleteSpace(ruleDb.get(ISpace.SPACEID));
			service.getFilesService().deleteXferLogs(ruleDb.get(ISpace.SPACEID));
		} catch (final Exception e) {
			LogService.log(
					"failed to delete rule from DB.rulexml:" + rulexml
							+ ", ruledb:" + ruleDb + "\n:Error: "
							+ e.getMessage(), Level.SEVERE);
		}

	}

	@Override
	public final int getPollTime() {
		return SyncRules.getInstance(service).getPollTime();
	}

	@Override
	public final void setPollTime(final int time) throws Exception {
		SyncRules.getInstance(service).setPollTime(time);
	}

	@Override
	public final List<Map<String, Object>> getRules() {
		return SyncRules.getInstance(service).getRules();
	}

	@Override
	public final List<Rule> getAllRules(final String filter) {
		// Builds the list in two passes. The first covers xml rules matched to their database
		// spaces, and foundIDs records their space ids. The second adds sync spaces in the
		// database that have no xml rule. The result is then sorted newest first.
		final List<Rule> rules = new LinkedList<Rule>();

		final List<Map<String, Object>> rulesXml = getRules();

		final Set<Object> foundIDs = new HashSet<Object>();

		/* find db id from spaces created from xml */
		for (final Map<String, Object> r : rulesXml) {
			try {
				final String subject = r.get(ISpace.SUBJECT).toString();

				String description = "";
				try {
					description = Map.class.cast(r.get("options"))
							.get(ISpace.DESCRIPTION).toString();
				} catch (final Exception ignore) {
				}

				String spaceId = null;
				try {
					final String uidval = ((Map<String, String>) r
							.get("options")).get("UID").toString();
					spaceId = getSyncSpaceId(uidval, subject);
				} catch (final Exception ignore) {
				}

				String folder = "";
				try {
					folder = ((Map<String, String>) r.get("options"))
							.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER)
							.toString();
				} catch (final Exception ignore) {
				}

				// A null or empty filter matches every rule. Otherwise the filter must occur,
				// case-sensitively, in the subject, description or source folder; for example,
				// "photo" matches the subject "photos-backup" but not "Photos".
				boolean match = true;
				if ((filter != null) && !filter.isEmpty()) {
					match = false;
				}

				if (!match
						&& (subject.contains(filter)
								|| description.contains(filter) || folder
									.contains(filter))) {
					match = true;
				}
				if (match) {
					final Map<String, String> ruleDb = service
							.getSpaceService().getSpaceById(spaceId);
					// The problem is logged. If ruleDb is null, the get in the next statement
					// throws, and the catch below logs the rule as invalid instead of adding it.
					if ((ruleDb == null) || ruleDb.isEmpty()) {
						LogService.log(
								"rule exists in xml but not in database: " + r,
								Level.SEVERE);
					}
					rules.add(new Rule(ruleDb, service.getSpaceService()
							.getMembers(ruleDb.get(ISpace.SPACEID)),
							service.getSpaceService().getSpaceOptions(
									ruleDb.get(ISpace.SPACEID))));
					foundIDs.add(ruleDb.get(ISpace.SPACEID));
				}
			} catch (final Exception e) {
				LogService.log(
						"EXPN.invalid rule: " + r.get(ISpace.SUBJECT)
								+ ", error: " + e.getMessage(), Level.SEVERE);
			}
		}

		/*
		 * find rules in database & add them to list if rule options are not
		 * found in xml
		 */
		final Collection<Map<String, String>> rulesDb = service
				.getSpaceService().getSpaces(ISpace.SPACE_TYPE_SYNC);
		for (final Map<String, String> fRule : rulesDb) {
			try {
				// Spaces already added from the xml pass are skipped so no rule appears twice.
				if (foundIDs.contains(fRule.get(ISpace.SPACEID))) {
					continue;
				}

				boolean match = true;
				final String subject = fRule.get(ISpace.SUBJECT);
				final String spaceId = fRule.get(ISpace.SPACEID);

				if ((filter != null) && !filter.isEmpty()) {
					match = false;
				}

				// Database-only rules are matched on subject or space id, as the description and
				// source folder live in the xml options.
				if (!match && (subject.contains(filter)
						|| spaceId.contains(filter))) {
					match = true;
				}

				if (match) {
					rules.add(new Rule(

					fRule, service.getSpaceService().getMembers(
							fRule.get(ISpace.SPACEID)), service
							.getSpaceService().getSpaceOptions(
									fRule.get(ISpace.SPACEID))

					));
				}
			} catch (final Exception ignore) {
			}
		}

		long now = System.currentTimeMillis();
		try {
			// If sorting throws, the stack trace is printed and the list keeps the order in which
			// it was gathered.
			Collections.sort(rules, ruleComparator);
		} catch (final Exception eCompare) {
			eCompare.printStackTrace();
		}

		return rules;
	}

	@Override
	public final Rule getRule(final String spaceId) {
		// The space is not checked for existence first; the maps are passed to Rule as returned.
		final Map<String, String> ru = service.getSpaceService().getSpaceById(
				spaceId);
		return new Rule(ru, service.getSpaceService().getMembers(spaceId),
				service.getSpaceService().getSpaceOptions(spaceId));
	}

	/**
	 * get rule from xml file
	 * 
	 * @param uidval
	 * @return
	 */
	@Override
	public final Map<String, Object> getRuleByUID(final String uidval) {
		return SyncRules.getInstance(service).getRuleByField("UID", uidval);
	}

	@Override
	public final void reloadRulesXML() {
		SyncRules.getInstance(service).reportMissingFolders();
	}

	@Override
	public final void exportData() throws Exception {
		// Skips while a transfer runs or when no rule changed. rulesChanged is cleared before the
		// export, so an export that throws is not retried until the next rule change.
		if (dataTransferActive.get() || !(rulesChanged.get())) {
			return;
		}
		dataTransferActive.set(true);
		rulesChanged.set(false);
		try {
			SyncRulesImpex impex = new SyncRulesImpex(service);
			impex.exportRules();
		} catch (final Exception ignore) {
		} finally {
			dataTransferActive.set(false);
		}
	}

	@Override
	public final void importData() throws Exception {
		// Unlike exportData, this ignores rulesChanged and runs whenever no other transfer is
		// active.
		if (dataTransferActive.get()) {
			return;
		}
		dataTransferActive.set(true);
		long now = System.currentTimeMillis();
		try {
			SyncRulesImpex impex = new SyncRulesImpex(service);
			impex.importRules();
		} catch (final Exception ignore) {
		} finally {
			dataTransferActive.set(false);
		}
	}

	@Override
	public final void importData(XMLObject x) throws Exception {
		if (dataTransferActive.get()) {
			return;
		}
		dataTransferActive.set(true);
		long now = System.currentTimeMillis();
		try {

			// apply poll time
			try {
				// The poll time is read from the root-level POLLTIME node; a missing or
				// non-numeric value leaves the poll time unchanged.
				setPollTime(Integer.parseInt(x.getNodeText("/"
						+ ISpace.SPACE_OPTION_SYNC_POLLTIME)));
			} catch (Exception ignore) {
			}

			List<Node> rules = x.getNodes("//RULE");
			int n = 0;

			// Each RULE node is converted by ruleToMap and added through SyncRules.addRule
			// directly, so this class's null stripping and instant processing are not applied.
			// Only successful adds are counted in n.
			for (Node r : rules) {
				try {
					Map<String, Object> rr = SyncRules.getInstance(service).ruleToMap(x,
							r);
					Map<String, String> options = ((Map<String, String>) rr
							.get("options"));
					String subject = rr.get(ISpace.SUBJECT).toString();
					String owner = rr.get(ISpace.OWNER).toString();
					Collection<Map<String, String>> devices = ((Collection<Map<String, String>>) rr
							.get("device"));
					SyncRules.getInstance(service).addRule(owner, subject, devices, options);
					n++;
				} catch (Exception e) {
					LogService
							.log("Failed to import xml rule. Error: "
									+ e.getMessage(), Level.WARNING);
				}
			}
			LogService.log("Imported " + n + " rules from XML", Level.WARNING);

		} catch (final Exception ignore) {
		} finally {
			dataTransferActive.set(false);
		}
	}

	@Override
	public final void deleteInvalidRules() {
		try {
			List<Map<String, Object>> rules = getRules();

			for (Map<String, Object> rule : rules) {
				try {
					// Validation runs with remove set to false; a rule that fails is logged with
					// its contents and kept.
					String ruleName = rule.get(ISpace.SUBJECT).toString();
					Collection<Map<String, String>> devices = ((Collection<Map<String, String>>) rule
							.get("device"));

					Map<String, String> options = (Map<String, String>) rule
							.get("options");
					String ruleUID = options.get(options.get("UID"));
					SyncRules.getInstance(service).validateRule(ruleName, devices, options, false);

				} catch (Exception e) {
					LogService.log(
							"invalid rule. review and delete. Error: "
									+ e.getMessage() + "\n Rule: " + rule,
							Level.WARNING);
				}
			}
		} catch (Throwable tv) {
		}
	}

	@Override
	public final void removeMember(final String uid, final String fid) {
		// An empty filter makes getAllRules return every rule, and the member is removed from each
		// rule's space; failures are ignored per rule.
		List<Rule> rules = getAllRules("");
		for (Rule rule : rules) {
			try {
				service.getSpaceService().deleteMember(rule.getSpaceID(), uid,
						fid);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public final void removeMember(Map<String, Object> rule,
			final Map<String, String> ruleInDB, final String uid,
			final String did) throws Exception {
		// Works only when rule is not null and the database owner is this user; otherwise an
		// exception is thrown. Every member is deleted from the space, and the members other than
		// uid/did are gathered as devices. addRule then re-creates the rule with those devices and
		// the space's stored options.
		if (rule != null
				&& ruleInDB.get(ISpace.OWNER).equalsIgnoreCase(service.getUserService()
						.getSelfID())) {
			List<Map<String, String>> members = service.getSpaceService()
					.getMembers(ruleInDB.get(ISpace.SPACEID));
			Collection<Map<String, String>> devices = new LinkedList<Map<String, String>>();
			for (Map<String, String> member : members) {
				try {
					if (!(member.get(IUser.USERID)
							.equalsIgnoreCase(uid)
							&& member.get(IUser.DEVICEID)
									.equalsIgnoreCase(did))) {
						Map<String, String> device = new HashMap<String, String>();
						device.put(IUser.USERID, uid);
						device.put(IUser.DEVICEID, did);

						devices.add((Map) member);
					}

					service.getSpaceService().deleteMember(
							ruleInDB.get(ISpace.SPACEID),
							member.get(IUser.USERID),
							member.get(IUser.DEVICEID));

				} catch (Exception e) {
				}
			}
			if (rule != null) {
				Map<String, String> options = service.getSpaceService()
						.getSpaceOptions(ruleInDB.get(ISpace.SPACEID));
				addRule(ruleInDB.get(ISpace.OWNER),
						ruleInDB.get(ISpace.SUBJECT), devices, options);
			}

		} else {
			throw new Exception("Failed to add member. Invalid parameters. "
					+ (rule == null ? "Not rule owner" : ""));
		}
	}

	@Override
	public final void validate(String ruleName,
			Collection<Map<String, String>> devices, Map<String, String> options,
			boolean remove) throws Exception {
		// Delegates to SyncRules, passing remove through.
		SyncRules.getInstance(service).validateRule(ruleName, devices, options, remove);
	}

	private void updateFilesCount(final String spaceIdIn, final int newFilesAdded) {
		try {
			// Writes the stored count plus newFilesAdded; for example, a stored count of 5000 with
			// 1001 new files writes "6001". Failures are ignored, so the option keeps its old
			// value.
			int filesCount = service.getPersistenceService().getFilesService().getFilesCount(spaceIdIn);
			service.getSpaceService().updateSpaceOption(spaceIdIn,IFile.FILESCOUNT, Integer.toString(newFilesAdded + filesCount));
		} catch (final Exception ignore) {
		}
	}

	final void checkFolder(final String spaceId,
			final Map<String, String> spaceOptions, final File baseFolder,
			final Map<String, String> folderRecord, final boolean removeExisting) {
		long now = System.currentTimeMillis();
		// The file age starts at 1 and comes from the space option only when the Sync_Age feature
		// is licensed; negatives become 1, and removeExisting forces 0. Positive values are
		// minutes, so 5 gives 300000 ms and the default 1 gives 60000 ms; 0 means no wait.
		long fileAgeMillis = 1L;
		if (service.getLicenseService().getFeatureAllowedBoolean(
				ILicense.FEATURES_LICENSE_SYNC.Sync_Age.name())) {
			if (spaceOptions.containsKey(ISpace.SPACE_OPTION_SYNC_FILEAGE)) {
				try {
					fileAgeMillis = Integer.parseInt(spaceOptions
							.get(ISpace.SPACE_OPTION_SYNC_FILEAGE));
				} catch (final Exception ignore) {
				}
			}
			if (fileAgeMillis < 0L) {
				fileAgeMillis = 1L;
			}
		}
		if (removeExisting) {
			fileAgeMillis = 0L;
		}
		// file age option is given in minutes
		if (fileAgeMillis > 0L) {
			fileAgeMillis *= 60000L;
		}
		try {
			// The stored snapshot is checked first: if its folder no longer exists, the record is
			// deleted and nothing else runs.
			final FolderInfo oldInfo = new FolderInfo(folderRecord);
			if (!oldInfo.folder.exists()) {
				service.getFilesService().deleteFolder(spaceId,
						oldInfo.folderuid);
				return;
			}
			// The live snapshot is built from the stored URI and listed with the same comparator
			// used for walking.
			final FolderInfo folderInfo = new FolderInfo(new File(
					folderRecord.get(IFile.URI)),
					FileService.getComparatorFilesThenFolderNameAsc());
			if ((folderInfo.folder == null) || !folderInfo.folder.exists()) {
				service.getFilesService().deleteFolder(spaceId,
						folderInfo.folderuid);
				return;
			}
			// processFolder runs only for a changed folder or one still pending. It receives the
			// shared pendingUpdates counter, which checkChangesFS reads after the walk.
			if (!folderInfo.equals(oldInfo)
					|| oldInfo.status == IFile.FOLDER_STATUS_PENDING) {
				processFolder(spaceId, spaceOptions, baseFolder, folderInfo,
						oldInfo, fileAgeMillis, pendingUpdates);
			}
		} catch (final Exception ignore) {
		}
	}
	
}
