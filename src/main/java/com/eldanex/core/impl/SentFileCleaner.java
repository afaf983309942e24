package com.eldanex.core.impl;

import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.LogService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.NoNextPageException;
import com.eldanex.core.service.IService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Deletes sent files and backup them if needed.
 * 
 * 
 */
final class SentFileCleaner {

	/**
	 * The single instance lets the synchronized methods below serialize all deletions across
	 * callers.
	 */
	private static SentFileCleaner	instance				= new SentFileCleaner();
	/**
	 * The failure message shown to the client starts with this text, followed by the space subject
	 * or its id.
	 */
	private static String			optionNotSetPrefix		= "Failed to delete sent files because option is not set for ";	;

	private SentFileCleaner() {
	}

	/**
	 * Delete all sent files from {space}
	 * 
	 * @param spaceId
	 * @throws Exception
	 */
	public static void deleteSentFiles(IService service, String spaceId) throws Exception {

		// only when delete after send is enabled for the space
		if (isDeleteAfterSendEnabled(service, spaceId)) {
			// All files are deleted first, then the sent status is re-checked so it reflects the
			// deletions.
			instance.deleteFilesOfSpace(service, spaceId);
			refreshSentStatus(service, spaceId);

		}
		else {

			// throw custom message for client
			String spaceName = spaceId;
			// If the subject lookup fails, the space id is used in the message instead.
			try {
				Map<String, String> spaceInfo = service.getSpaceService().getSpaceById(spaceId);
				spaceName = spaceInfo.get(ISpace.SUBJECT);
			}
			catch (Exception e) {
			}

			throw new Exception(optionNotSetPrefix + spaceName);
		}
	}

	/**
	 * Delete a file from {space}
	 * 
	 * @param spaceId
	 */
	public static void deleteSentFile(IService service, String spaceId, String fileId) {

		// only when delete after send is enabled for the space
		if (isDeleteAfterSendEnabled(service, spaceId)) {
			instance.deleteFileAfterSend(service, spaceId, fileId);
			refreshSentStatus(service, spaceId);

		}
	}

	/**
	 * Deletes all sent files of given space.
	 * 
	 * @param spaceId
	 */
	private synchronized void deleteFilesOfSpace(IService service, String spaceId) {

		// delete all that were sent
		IPagedResult pagedResult = service.getFilesService().getFiles(spaceId, 10, null, true);
		while (true) {
			try {
				List<Map<String, String>> page = pagedResult.next();
				// An empty page and NoNextPageException both end the loop.
				if (page.isEmpty()) {
					break;
				}
				// get files
				int qualified = page.size();
				for (Map<String, String> file : page) {
					deleteFileAfterSend(service, spaceId, file.get(IFile.FILEID));
				}

			}
			catch (NoNextPageException e) {
				break;
			}
		}

	}

	/**
	 * Returns true if option to delete after sending is enabled. false
	 * otherwise
	 * 
	 * @param spaceId
	 * @return
	 */
	private static boolean isDeleteAfterSendEnabled(IService service, String spaceId) {

		// A missing option, an unparsable value or an exception all count as disabled.
		boolean isEnabled = false;
		try {

			String deleteSent = service.getSpaceService().getSpaceOption(spaceId,
					ISpace.SPACE_OPTION_SYNC_DELETE_AFTER_SENT);

			isEnabled = Boolean.parseBoolean(deleteSent);
		} catch (Exception e) {
		}

		return isEnabled;
	}

	/**
	 * Re-checks whether the space has been sent.
	 * 
	 * @param spaceId
	 */
	private static void refreshSentStatus(IService service, String spaceId) {
		// rootFolder is read but not used.
		String rootFolder = service.getSpaceService().getSpaceOption(spaceId, ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER);

		try {
			service.getSpaceService().isSpaceSent(spaceId);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Deletes a file of a space once it is no longer pending send and its
	 * retention time has passed, backing it up first if the space asks for it.
	 * 
	 * @param spaceId
	 * @param fileId
	 */
	private synchronized void deleteFileAfterSend(IService service, String spaceId, String fileId) {

		File fromFile = null;
		try {
			
			// The pending state is read before anything else. A file still waiting to be sent is
			// never deleted or backed up.
			boolean pendingSend = service.getFilesService().isPendingSend(spaceId, fileId);
			
			Map<String, String> fileInfo = service.getFilesService().getFile(spaceId, fileId);
			fromFile = new File(fileInfo.get(IFile.URI));

			//not sent so cancel
			if (pendingSend) {
				return;
			}

			// check retention time
			if (isRetentionExpired(service, spaceId, fromFile)) {

				if (fromFile.exists()) {

					boolean shouldDeleteFromDevice = true;

					// for backup
					boolean backupBeforeSend = false;
					try {
						backupBeforeSend = Boolean.parseBoolean(service.getSpaceService().getSpaceOption(
								spaceId,
								ISpace.SPACE_OPTION_SYNC_BACKUP_BEFORE_DELETE));
					} catch (Exception e) {
					}

					// backup location
					if (backupBeforeSend) {
						String backupLocation = null;
						// If this lookup fails, the location stays null and the backup path starts
						// with "null/".
						try {
							backupLocation = service.getSpaceService().getSpaceOption(spaceId,
									ISpace.SPACE_OPTION_SYNC_BACKUP_LOCATION);
						} catch (Exception e) {
						}

						File toFile = new File(backupLocation + "/" + fileInfo.get(IFile.FILENAME));
						toFile.getParentFile().mkdirs();

						// copy
						IOService.copyFiles(fromFile, toFile);

						// confirm backup copy is complete.
						shouldDeleteFromDevice = toFile.exists() && toFile.length() == fromFile.length();
					}

					// delete
					if (shouldDeleteFromDevice) {
						// Files.delete throws if the file cannot be removed. The catch below logs
						// the failure.
						java.nio.file.Files.delete(fromFile.toPath());
					}
				}
			}

		} catch (Exception e) {
			LogService.log("EXPN. failed to delete file after send option '" + fromFile + "' because "
					+ e.getMessage(), Level.SEVERE);
		}
	}

	private static boolean isRetentionExpired(IService service, String spaceId, File file) {

		// Defaults to expired, so a missing or unparsable time or unit allows immediate deletion.
		boolean retentionExpired = true;

		try {
			// get the amount of time of retention
			int deleteTime = Integer.parseInt(service.getSpaceService().getSpaceOption(spaceId,
					ISpace.SPACE_OPTION_SYNC_DELETE_AFTER_SENT_TIME));
			TimeUnit timeUnit = TimeUnit.valueOf(service.getSpaceService().getSpaceOption(spaceId,
					ISpace.SPACE_OPTION_SYNC_DELETE_AFTER_SENT_TIME_UNIT));
			// Example: 2 with DAYS gives 172800000 ms.
			long retentionTime = timeUnit.toMillis(deleteTime);

			// A zero or negative time keeps the default and deletes without waiting.
			if (deleteTime > 0) {
				retentionExpired = (System.currentTimeMillis() - file.lastModified()) >= retentionTime;
			}

		} catch (Exception e) {
		}

		return retentionExpired;
	}
}
