/*
 * Records one folder found during a folder-tree walk of a sync space. It adds the folder's counts
 * to totals shared with the caller, makes sure the space has a stored record for the folder, and
 * marks that record pending when it differs from the live snapshot. It then hands the record to
 * RuleSyncService.checkFolder. Any exception is logged and not thrown.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.LogService;
import com.eldanex.base.util.FolderInfo;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

final class FolderSyncCallback implements ICallback<File, FolderInfo> {

	/**
	 * Created by checkChangesFS before the walk and read by it afterwards; each folder adds its
	 * own file count and total size.
	 */
	private AtomicLong folderCount;
	private AtomicLong fileCountTotal;
	private AtomicLong sizeTotal;
	private boolean removeExisting;
	private String spaceId;
	private Map<String, String> spaceOptions;
	private File baseFolder;
	private RuleSyncService owner;

	FolderSyncCallback(final RuleSyncService owner, final AtomicLong folderCount, final AtomicLong fileCountTotal, final AtomicLong sizeTotal, boolean removeExisting, final String spaceId, final Map<String, String> spaceOptions, final File baseFolder) {
		this.owner = owner;
		this.folderCount = folderCount;
		this.fileCountTotal = fileCountTotal;
		this.sizeTotal = sizeTotal;
		this.removeExisting = removeExisting;
		this.spaceId = spaceId;
		this.spaceOptions = spaceOptions;
		this.baseFolder = baseFolder;
	}

	@Override
	public void handleEvent(final File param1, final FolderInfo folderInfo) {
		long now = 0;
		try {
			

			now = System.currentTimeMillis();

			folderCount.incrementAndGet();
			fileCountTotal.addAndGet(folderInfo.filecount);
			sizeTotal.addAndGet(folderInfo.totalsize);

			// Deleting first makes the lookup below re-add the folder as a new pending record,
			// which forces a full rescan.
			if (removeExisting) {
				owner.service.getFilesService().deleteFolder(spaceId,folderInfo.folderuid);
			}

			Map<String, String> t = owner.service.getFilesService().getFolder(spaceId,folderInfo.folderuid);
			// An empty map means no stored record. After adding one, t is read again so that
			// FolderInfo(t) and checkFolder see the stored fields.
			if (t.isEmpty()) { // create new folder record
				owner.service.getFilesService().addFolder(spaceId,
						folderInfo.folderuid,
						folderInfo.folder.getAbsolutePath(),
						folderInfo.totalcount, folderInfo.totalsize,
						folderInfo.lastmodified,
						IFile.FOLDER_STATUS_PENDING);
				t = owner.service.getFilesService().getFolder(spaceId,folderInfo.folderuid);
			}

			// Any difference between stored and live snapshots sets the status to pending. The map
			// t still holds the values read before this update.
			if (!folderInfo.equals(new FolderInfo(t))) {
				owner.service.getFilesService().updateFolder(spaceId,
						folderInfo.folderuid, 
						IFile.STATUS,
						Byte.valueOf(IFile.FOLDER_STATUS_PENDING));
			}

			owner.checkFolder(spaceId, spaceOptions, baseFolder, t, removeExisting);
			
		} catch (Exception eFile) {
			LogService.log(">> err.processing folder:" + baseFolder.getAbsolutePath() + ", err?" + eFile.getMessage() +  ", det:" + LogService.getCallTrace(10), Level.WARNING);
		}
	}
}
