package com.eldanex.core.impl;

import com.eldanex.base.service.EventService;
import com.eldanex.base.service.FileService;
import com.eldanex.base.service.IErrors;
import com.eldanex.base.service.IEvent.EVENT;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUsage;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.util.Base64;
import com.eldanex.base.util.ErrorDetector;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.Xfer;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IFileService;
import com.eldanex.core.service.IService;

import java.io.File;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

public final class FileServiceImpl implements IFileService
	{	
	/** Provides access to core services **/
	private IService coreService;
	
	/** File count cache **/
	private FileCounter spaceCache;
	
	/**
	 *  Constructor.</br></br>
	 *  @param coreService
	 */
	public FileServiceImpl(IService coreService)
		{
		this.coreService=coreService;
		}

	@Override
	public final void init()
		{
		// The counter's schedule and event subscription start here. init must run before close,
		// invalidateSpace or handleError, because they use spaceCache.
		spaceCache=new FileCounter(coreService);
		}
	
	@Override
	public final void close()
		{
		spaceCache.close();
		}
	
	/**
	 * Invalidates cached counters
	 * @param spaceID The id of the space to be invalidated
	 */
	private void invalidateSpace(String spaceID)
		{
		// Only queues the space for the next scheduled batch. Counts are not refreshed
		// immediately.
		spaceCache.requestUpdate(spaceID);
		}
	
	/** {@inheritDoc} **/
	@Override
	public final void addFiles(final String spaceID, final List<Map<String,String>> files, byte status) throws Exception
		{
		boolean hasAdded=false;
				
		for (Map<String,String> entry : files)
			{
			// A missing or non-numeric SIZE, CREATED or MODIFIED throws out of the method. Files
			// already added stay added, but no recount is queued.
			boolean res=addFile(
					spaceID, entry.get(IFile.FILEID), entry.get(IFile.FILENAME),
					Long.parseLong(entry.get(IFile.SIZE)), entry.get(IFile.URI), Long.parseLong(entry.get(IFile.CREATED)),
					Long.parseLong(entry.get(IFile.MODIFIED)), coreService.getUserService().getSelfID(),
					coreService.getNetworkService().getSelfDeviceID(), IFile.FILE_STATUS_PENDING_SEND);

			// hasAdded only ever changes from false to true, so it records whether any file was
			// added.
			if(!hasAdded && res)
				{
				hasAdded=res;
				}
			}

		// One recount request and one SPACECHANGED per call, not per file, and only if at least
		// one file was added.
		if(hasAdded)
			{
			spaceCache.requestUpdate(spaceID);
			EventService.publish(EVENT.SPACECHANGED,spaceID);
			}
		}
	
	/** {@inheritDoc} **/
	@Override
	public final boolean addFile(
			final String spaceID, String fileID, final String filename, final long size,
			final String path, final long created, final long modified, final String owner,
			final String deviceID, byte status)
		{
		boolean added=false;
		
		String filePath=FileService.separatorsToSystem(path);

		//Check file size and file extension
		if(size>0 && FileService.isPatternAllowed(filename))
			{
			//If file is already deleted then simply return
			try
				{
				// A non-empty deleted-file record for this id stops the add. A failing lookup is
				// ignored and the add goes ahead.
				if(!coreService.getPersistenceService().getFilesService().getDeletedFile(spaceID,fileID).isEmpty())
					{
					return false;
					}
				}
			catch (Exception e)
				{}

			//Does the file already exist?
			Map<String,String> theFile=coreService.getPersistenceService().getFilesService().getFile(spaceID,IFile.URIID,UUID.nameUUIDFromBytes(filePath.getBytes()).toString());
			// Existing records are matched by a name-based UUID of the normalised path, so the
			// match is by location, not by file id. The hash uses the platform default charset.
			if(!theFile.isEmpty())
				{
				//Is the file the same as the one already in the store?
				boolean sameSize=false;
				boolean sameModified=false;
				
				// Unparsable stored values leave sameSize or sameModified false, which counts as a
				// different file.
				try
					{
					sameSize=Long.parseLong(theFile.get(IFile.SIZE))==size;
					}
				catch (Exception e)
					{}
				
				try
					{
					sameModified=Long.parseLong(theFile.get(IFile.MODIFIED))==modified;
					}
				catch (Exception e)
					{}

				//The FILEID has to match as well.
				if(sameSize && sameModified && theFile.get(IFile.FILEID).equalsIgnoreCase(fileID))
					{
					//Same file. No need to do anything.
					}
				else
					{
					//Same URI, but the file differs.
					//First remove. We will re-add it after this.
					deleteFile(spaceID, theFile.get(IFile.FILEID));
					// The old record at this URI is removed and then re-added below with the new
					// id, size and times. deleteFile also clears the space's send-completed mark
					// and resets every send queue.
					added=true;
					}
				}
			else
				{
				added=true;
				}
			
			//We only add the file if it's not already added (check is based on file URI)
			if(added)
				{
				// From here added reflects the store's result. If the store reports no insert, the
				// send-completed mark is left alone and false is returned.
				added=coreService.getPersistenceService().getFilesService().addFile(spaceID,fileID,filename,size,filePath,created,modified,owner,deviceID,status);
				}
			
			if(added)
				{
				//If new files has been added, make sure it's not marked as SEND_COMPLETED
				coreService.getSpaceService().deleteSendCompleted(spaceID);
				}
			}
		
		return added;
		}
	
	/** {@inheritDoc} **/
	@Override
	public final void addFilesAndFolders(final String spaceID, final List<File> files, byte status) throws Exception
		{
		Map<String,File> fileList=new LinkedHashMap<String,File>();

		for(File file : files)
			{
			FileService.getRelativeFilePathsRecursive("",file,fileList);
			}
		
		List<Map<String,String>> allFiles=new LinkedList<Map<String,String>>();
		Map<String,String> theFile=null;
		File file=null;

		for(String filename : fileList.keySet())
			{
			try
				{
				file=fileList.get(filename);

				theFile=new HashMap<String, String>();
				theFile.put(IFile.FILENAME, filename);
				theFile.put(IFile.URI, file.getAbsolutePath());
				theFile.put(IFile.SIZE, Long.toString(file.length()));
				theFile.put(IFile.MODIFIED, Long.toString(file.lastModified()));
				theFile.put(IFile.CREATED,Long.toString(FileService.getFileCreationTime(file)));
				// Derived from the absolute path the same way addFile derives the URIID, so a
				// re-added path keeps the same id.
				theFile.put(IFile.FILEID,UUID.nameUUIDFromBytes(file.getAbsolutePath().getBytes()).toString());
				theFile.put(IFile.OWNER,coreService.getUserService().getSelfID());

				// A file that fails while its entry is built is left out. The others are still
				// added.
				allFiles.add(theFile);
				}
			catch (Exception e)
				{
				}
			}
		
		addFiles(spaceID, allFiles, status);
		}
	
	/** {@inheritDoc} **/
	@Override
	public final void validateCanSendFiles(final List<Map<String,String>> files) throws Exception
		{
		long size=0;
		long count=0;
		for(Map<String,String> entry : files)
			{
			try
				{
				// Sizes are read from disk, not from the map's SIZE.
				File file=new File(entry.get(IFile.URI));
				if(file.length()!=0 && FileService.isPatternAllowed(file.getName()))
					{
					//Empty or missing files are skipped.
					size+=file.length();
					count++;
					}
				}
			catch(Exception e)
				{}
			}
		
		//Check if user is licensed for all files of selected folder
		if(size>0)
			{
			// If every file is empty or filtered out, size stays 0 and no license check runs.
			boolean canSend=coreService.getLicenseService().checkCanSend(size);
			if(!canSend)
				{
				// The refused attempt is recorded with total bytes and file count, then the send
				// is rejected by throwing.
				coreService.getLicenseService().trackLicenseExceeded(size, count, 0);
				throw new Exception("Total files size exceeded license limit.");
				}
			}
		}
	
	/** {@inheritDoc} **/
	@Override
	public final void addFolder(String spaceID, String uri, String uriID, long count, long size, long modified, byte status)
		{
		coreService.getPersistenceService().getFilesService().addFolder(spaceID,uri,uriID,count,size,modified,status);
		}
	
	/** {@inheritDoc} **/
	@Override
	public final void deleteFolders(String spaceID)
		{
		coreService.getPersistenceService().getFilesService().deleteFolders(spaceID);
		}

	/** {@inheritDoc} **/
	@Override
	public final void deleteFolder(String spaceID, String uri)
		{
		coreService.getPersistenceService().getFilesService().deleteFolder(spaceID, uri);
		}
	
	/** {@inheritDoc} **/
	@Override
	public final void updateFolder(String spaceID, String folderID, String field, Object value)
		{
		// The single-field form wraps the value in a one-entry map and reuses the map form.
		Map<String,Object> valuesMap=new HashMap<String,Object>();
		valuesMap.put(field,value);
		updateFolder(spaceID, folderID, valuesMap);
		}
	
	/** {@inheritDoc} **/
	@Override
	public final void updateFolder(String spaceID, String folderID, Map<String,Object> values)
		{
		coreService.getPersistenceService().getFilesService().updateFolder(spaceID, folderID, values);
		}
	
	/** {@inheritDoc} **/
	@Override
	public final Map<String,String> getFolder(String spaceID, String folderID)
		{
		return coreService.getPersistenceService().getFilesService().getFolder(spaceID, folderID);
		}
	
	/** {@inheritDoc} **/
	@Override
	public final IPagedResult getFolders(final String spaceID, final byte status)
		{
		return coreService.getPersistenceService().getFilesService().getFolders(spaceID,status);
		}
	
	/** {@inheritDoc} **/
	@Override
	public final IPagedResult getFolders(final String spaceID)
		{
		return coreService.getPersistenceService().getFilesService().getFolders(spaceID);
		}

	/** {@inheritDoc} **/
	@Override
	public final void addDeletedFile(final String spaceID, final String uri)
		{
		// Deleted-file records are kept only when the sync-deletes option is "true", ignoring
		// case. A missing option, a null options map or any other value means no record.
		Map<String,String> options = coreService.getSpaceService().getSpaceOptions(spaceID);
	
		//Should we add deleted files in the database?
		boolean syncDeletes=false;
		try
			{
			if(options.containsKey(ISpace.SPACE_OPTION_SYNC_SYNCDELETES))
				{
				syncDeletes=Boolean.parseBoolean(options.get(ISpace.SPACE_OPTION_SYNC_SYNCDELETES));
				}
			}
		catch (Exception e)
			{}
		
		//If deletes not to be synced, then skip
		if(syncDeletes)
			{
			//Add the deleted file for each device. Because we want this
			//to be recorded once per device.
			for(Map<String,String> device : coreService.getSpaceService().getMembers(spaceID))
				{
				try
					{
					// One record per member device, each stamped as it is written. A failure for
					// one device does not stop the others.
					coreService.getPersistenceService().getFilesService().addDeletedFile(
							spaceID, uri, device.get(IUser.DEVICEID), System.currentTimeMillis());
					}
				catch(Exception e)
					{}
				}
			}
		}
	
	/** {@inheritDoc} **/
	@Override
	public final void removeDeletedFile(final String spaceID, final String uri, final String deviceID)
		{
		coreService.getPersistenceService().getFilesService().deleteDeletedFile(spaceID, uri, deviceID);
		}
	
	/** {@inheritDoc} **/
	@Override
	public final IPagedResult getDeletedFilesByDeviceId(final String deviceID, final int maxCount)
		{
		return coreService.getPersistenceService().getFilesService().getDeletedFilesByDeviceId(deviceID,maxCount);
		}
	
	/** {@inheritDoc} **/
	@Override
	public final IPagedResult getDeletedFilesBySpaceId(final String spaceID, final int maxCount)
		{
		return coreService.getPersistenceService().getFilesService().getDeletedFilesBySpaceId(spaceID,maxCount);
		}
	
	/** {@inheritDoc} **/
	@Override
	public final Map<String,String> getDeletedFile(String spaceID, String uri)
		{
		return coreService.getPersistenceService().getFilesService().getDeletedFile(spaceID,uri);
		}
	
	/**
	 *  {@inheritDoc}.
	 */
	@Override
	public final void deleteFile(String spaceID, String filename)
		{
		// Any file removal clears the space's send-completed state and resets every queue, not
		// only this space's.
		coreService.getPersistenceService().getFilesService().deleteFile(spaceID, filename);
		coreService.getSpaceService().deleteSendCompleted(spaceID);
		UpdateSender.resetAllQueues();
		}

	/**
	 *  Delete all files in a space
	 *  @param spaceID
	 */
	@Override
	public final void deleteFiles(final String spaceID)
		{
		coreService.getPersistenceService().getFilesService().deleteFiles(spaceID);
		coreService.getSpaceService().deleteSendCompleted(spaceID);
		UpdateSender.resetAllQueues();
		}

	/** {@inheritDoc} **/
	@Override
	public final Map<String,String> getFile(String spaceID, String fileID)
		{
		return getFile(spaceID,IFile.FILEID,fileID);
		}
	
	/** {@inheritDoc} **/
	@Override
	public final Map<String,String> getFile(String spaceID, String field, String value)
		{
		return coreService.getPersistenceService().getFilesService().getFile(spaceID, field, value);
		}
	
	/** {@inheritDoc} **/
	@Override
	public final Map<String,String> getFileFromComments(String spaceID,String fileID)
		{
		return coreService.getPersistenceService().getFilesService().getFileFromComments(spaceID,fileID);
		}
	
	/** {@inheritDoc} **/
	@Override
	public final IPagedResult getFilesFromComments(final String spaceID, final long minValue, boolean descending)
		{
		return coreService.getPersistenceService().getFilesService().getFilesFromComments(spaceID, minValue, descending);
		}
	
	/** {@inheritDoc} **/
	@Override
	public final List<Map<String, String>> getFiles(String spaceID,String include,final boolean all)
		{
		return coreService.getPersistenceService().getFilesService().getFiles(spaceID,include,all);
		}
	
	/** {@inheritDoc} **/
	@Override
	public final IPagedResult getFiles(final String spaceID, final long startID, final String uriPattern, final boolean all)
		{
		return coreService.getPersistenceService().getFilesService().getFiles(spaceID, startID, uriPattern, all);	
		}

	/** {@inheritDoc} **/
	@Override
	public final List<Map<String, String>> getUnsentFiles(String fileID, String deviceID, String spaceID, int max)
		{
		List<Map<String, String>> files=new LinkedList<Map<String,String>>();
		try
			{
			// On failure the empty list created above is returned.
			files=coreService.getPersistenceService().getFilesService().getUnsentFiles(fileID, deviceID, spaceID, max);
			}
		catch (Exception e)
			{
			}
		return files;
		}

	/** {@inheritDoc} **/
	@Override
	public final List<Map<String, String>> getUnsentFiles(String spaceID, String deviceID, int max)
		{
		List<Map<String, String>> files=new LinkedList<Map<String,String>>();
		try
			{
			files=coreService.getPersistenceService().getFilesService().getUnsentFiles(spaceID, deviceID, max);
			}
		catch (Exception e)
			{
			}
		return files;
		}
	
	/** {@inheritDoc} **/
	@Override
	public final void handleFileSent(Xfer xfer, File filePath)
		{
		//Reset failed count. Irrespective of whether completed or stopped.
		try
			{
			// The failure counter key is a name-based UUID of "sndfailed-" plus file id, space id
			// and receiving device, so there is one counter per file, space and target device.
			// handleFileSendFailed builds the same key, and the two must stay in step.
			String failKey=UUID.nameUUIDFromBytes(("sndfailed-"
					+xfer.fileid+xfer.spaceid+xfer.toDeviceID).getBytes()).toString();
			
			// Setting null clears the counter, so the next failure reads the default "0" and
			// stores 1.
			coreService.getPreferencesService().setPref(failKey,null);
			}
		catch (Exception e)
			{
			}
		
		try
			{
			long size=System.currentTimeMillis();
			
			//We have have sent some files that were received from outside.
			//We add these to the stats if it is the case. Owner of xfer object
			//would have already been checked to be the right one.
			coreService.getLicenseService().updateConsumed(xfer.getXferedSession());

			// Buffered for the batched usage report. A web pickup or web drop makes bufferXfer
			// flush at once.
			bufferXfer(xfer);

			// Only a SENT status updates the file state, log and stats. Any other status is logged
			// as severe. The finally block runs in both cases.
			if(xfer.status==IFile.FILE_STATUS_SENT)
				{
				coreService.getPersistenceService().getFilesService().handleFileStatusChanged(xfer.spaceid,xfer.fileid,xfer.to,xfer.toDeviceID,IFile.FILE_STATUS_SENT);
				
				if(xfer.getIsWebPickup())
					{
					// The logged size is the bytes moved beyond the resume offset. For example,
					// 800 transferred with an offset of 300 logs 500.
					addXferLog(
							xfer.spaceid, xfer.fileid, xfer.status, xfer.from, xfer.fromDeviceID, coreService.getNetworkService().getSelfExternalIP(),
							xfer.to, xfer.toDeviceID, xfer.contactIP, new Date(), (xfer.getXfered()-xfer.offset), xfer.getKbPerSecondNet(),
							xfer.filename, xfer.file.getAbsolutePath(), xfer.subject, xfer.getXferedCompressed());
					}
				else
					{
					//If we now have sent upto 100%, then delete the temporary xfer log
					if(isAlreadyXfered(xfer.spaceid, xfer.fileid, xfer.to, xfer.toDeviceID, IFile.FILE_STATUS_SENT))
						{
						deleteXferLogs(xfer.spaceid, xfer.fileid);
						}
					
					addXferLog(
							xfer.spaceid, xfer.fileid, xfer.status, xfer.from, xfer.fromDeviceID, coreService.getNetworkService().getSelfExternalIP(),
							xfer.to, xfer.toDeviceID, xfer.contactIP, new Date(), (xfer.getXfered()-xfer.offset), xfer.getKbPerSecondNet(),
							xfer.filename, xfer.file.getAbsolutePath(), xfer.subject, xfer.getXferedCompressed());
					}

				//Update last activity date
				coreService.getSpaceService().updateSpaceTimeStamp(xfer.spaceid);
	
				if(xfer.getIsWebPickup())
					{
					coreService.getUsageService().addUsage(IUsage.USAGE.FILES_SENT_WEBPICKUP_COUNT+"",1);
					}

				// Average bandwidth is recorded for every sent file, whether or not it is a web
				// pickup.
				coreService.getUsageService().averageUsage(IUsage.USAGE.FILES_SENT_BANDWIDTH_AVG_SIZE+"", xfer.speedBytesPerSecondNet);
					/*
					 * We are accessing an in-memory cache which counts
					 * files and folders in the shares. Need to refresh
					 * after the file is sent
					 */
					invalidateSpace(xfer.spaceid);

					coreService.getUsageService().addUsage(IUsage.USAGE.FILES_SENT_COUNT.name(), 1);

					if(xfer.getIsWebPickup())
						{
						//Record the data usage for the sender
						recordDataUsage(xfer.from, xfer.fromDeviceID, xfer.getXferedSession(), IFile.FILE_STATUS_SENT);	
						}
					else
						{
						//Record the data usage for the recipient
						recordDataUsage(xfer.to, xfer.toDeviceID, xfer.getXferedSession(), IFile.FILE_STATUS_SENT);	
						}

					//Record zip savings
					if(xfer.isCompressed())
						{
						//Record savings
						coreService.getCompressionSavingsService().add(
								xfer.spaceid, xfer.file.getAbsolutePath(), xfer.getXferedSession(),
								xfer.getXferedCompressed(), xfer.getCompression(), xfer.from, xfer.fromDeviceID,
								xfer.to, xfer.toDeviceID, xfer.status);
						}

					//If a previous error had occurred, mark it as having been resolved
					coreService.getErrorsService().delete(xfer.spaceid, xfer.fileid, xfer.fromDeviceID, xfer.toDeviceID);

				}
			else
				{
				LogService.log("!file sent but with incorrect status:"+xfer.status
						+", to:"+xfer.to+"#"+xfer.toDeviceID
						+", sub:"+xfer.subject+", file:"+xfer.filename, Level.SEVERE);
				}
			}
		catch(Exception e)
			{
			}
		finally
			{
			// These run even if the bookkeeping above threw. SPACECHANGED carries the sent space
			// type here, not the space id.
			UpdateSender.removeTransfer(coreService, xfer);

			EventService.publish(EVENT.XFERPROGRESSCHANGED,xfer);
			EventService.publish(EVENT.XFERENDED,xfer);

			EventService.publish(EVENT.FILESENT,xfer);
			EventService.publish(EVENT.SPACECHANGED,ISpace.SPACE_TYPE_SENT);

			try
				{
				coreService.getSpaceService().deleteSentFile(xfer.spaceid, xfer.fileid);
				}
			catch(Exception e)
				{}			
			}
		}
	
	/** {@inheritDoc} **/
	@Override
	public final void handleFileSendFailed(Xfer xfer)
		{
		try
			{
			//Did the send fail more than 5 times?
			String failKey=UUID.nameUUIDFromBytes(("sndfailed-"
					+xfer.fileid+xfer.spaceid+xfer.toDeviceID).getBytes()).toString();
			
			// The count is stored under the key that handleFileSent clears. A missing key reads as
			// "0", so the first failure stores 1.
			int failCount=Integer.parseInt(coreService.getPreferencesService().getPref(failKey, "0"));
			failCount++;
			coreService.getPreferencesService().setPref(failKey,Integer.toString(failCount));
				{
				// Only a resumed transfer (offset > 0) that also moved bytes this session is
				// charged and buffered.
				if(xfer.offset>0
						&& xfer.getXferedSession()>0)
					{
					//We have have sent some files that were received from outside.
					//We add these to the stats if it is the case. Owner of xfer object
					//would have already been checked to be the right one.
					coreService.getLicenseService().updateConsumed(xfer.getXferedSession());
					bufferXfer(xfer);
					}
				
				//Keep retrying until the underlying layer gets the no of fails
				//above a certain threshold. Then handle the interruption.
				xfer.interruptedCount=failCount;

				//Has failed > 5. Start building the error.
				boolean interrupted=false;
				
				//Check if file if it has had no transfer. If during earlier tries
				//it had been transferring but is stopped now, after few tries,
				//we will consider the transfer interrupted.
					{
					// A run that moved no bytes this session counts toward the threshold. Only the
					// sixth such failure in a row (count > 5) raises an error. Any run that moved
					// bytes clears the counter instead.
					if(xfer.getXferedSession()==0)
						{
						if(failCount>5)
							{
							interrupted=true;
							}
						}
					//If some data was xfered, reset the trials
					else if(xfer.getXferedSession()>0)
						{
						coreService.getPreferencesService().setPref(failKey,null);
						}
					}
				
				if(interrupted)
					{
					// An unreadable source file is reported as FILE_NOT_READABLE, otherwise as
					// TRANSFER_INTERRUPTED. Both go through handleError, which also queues a
					// recount.
					if(!FileService.isReadable(xfer.file))
						{
						LogService.log("file to be sent is not readable. job:"+xfer.subject+", file:"+xfer.file.getAbsolutePath(), Level.SEVERE);
						
						//Report the file not readable error
						handleError(xfer.spaceid, xfer.fileid, xfer.from, xfer.fromDeviceID, xfer.to, xfer.toDeviceID, IErrors.CODE.FILE_NOT_READABLE.name(), xfer.file.getAbsolutePath());
						}
					else
						{
						//Report the transfer interrupted error
						handleError(xfer.spaceid, xfer.fileid, xfer.from, xfer.fromDeviceID, xfer.to, xfer.toDeviceID, IErrors.CODE.TRANSFER_INTERRUPTED.name(), xfer.file.getAbsolutePath());
						}

					LogService.log(">> send.interrupted#"+failCount
						+", from:"+xfer.from+"#"+xfer.fromDeviceID+", sub:"+xfer.subject+", file:"+xfer.file.getAbsolutePath()
						+", xfered:"+xfer.getXfered()+" of "+xfer.size
						+", sid:"+xfer.spaceid+", fid:"+xfer.fileid+xfer.getError(), Level.WARNING);
					}
				}
			}
		catch (Exception e)
			{
			}
		finally
			{
			// Runs on every failure, interrupted or not: all queues are reset, the failure is
			// counted and listeners get progress and end events. FILESENT is not published on this
			// path.
			UpdateSender.resetAllQueues();

			coreService.getUsageService().addUsage(IUsage.USAGE.FILES_SENT_FAILED_COUNT.name(),1);
			
			EventService.publish(EVENT.XFERPROGRESSCHANGED,xfer);
			EventService.publish(EVENT.XFERENDED,xfer);
			}
		}

	/** {@inheritDoc} **/
	@Override
	public final void handleFileReceivedDirect(Xfer xfer, String filePath, boolean isExternal)
		{
		try
			{
			// External receives are buffered and charged by total bytes transferred, not only this
			// session's bytes.
			if(isExternal)
				{
				//This is an file that has been received without
				//email. So we add the consumption in the stats.
				bufferXfer(xfer);
				coreService.getLicenseService().updateConsumed(xfer.getXfered());
				}
			}
		catch (Exception e)
			{
			}
		// handleFileReceived runs even if the accounting above threw.
		handleFileReceived(xfer);
		}
	
	/** {@inheritDoc} **/
	@Override
	public final void handleFileReceived(Xfer xfer)
		{
		try
			{
			try
				{
				// The parent id is looked up only when the transfer does not carry one. If the
				// lookup fails it stays null, and only the space's own log is written below.
				if(xfer.parentSpaceId==null)
					{
					xfer.parentSpaceId=coreService.getSpaceService().getSpaceById(xfer.spaceid).get(ISpace.PARENTSPACEID);
					}
				}
			catch (Exception e)
				{
				}

			if(xfer.status==IFile.FILE_STATUS_RECEIVED)
				{
				//Decide whether to use the timestamp of this file
				//or let it take the local system timestamp
				boolean preserve=false;
				try
					{
					// Timestamps from the stored record are applied when either preserve-timestamp
					// or two-way sync is on. A failure reading the first option still lets the
					// second be checked.
					preserve=Boolean.parseBoolean(coreService.getSpaceService().getSpaceOption(xfer.spaceid, ISpace.SPACE_OPTION_PRESERVE_TIMESTAMP));
					}
				catch (Exception e)
					{
					}

				if(!preserve)
					{
					// This second option is read outside the inner try. If the read throws, the
					// rest of the bookkeeping is skipped and only the finally block runs.
					preserve=Boolean.parseBoolean(coreService.getSpaceService().getSpaceOption(xfer.spaceid, ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY));
					}
				
				if(preserve)
					{
						{
						Map<String,String> file=null;
						try
							{
							// MODIFIED and CREATED are applied independently. A missing or
							// unparsable value skips only that one.
							file=getFile(xfer.spaceid, xfer.fileid);
							try
								{
								long modified=Long.parseLong(file.get(IFile.MODIFIED));
								FileService.setFileLastModified(xfer.file, modified);
								}
							catch (Exception e)
								{
								}

							try
								{
								long created=Long.parseLong(file.get(IFile.CREATED));
								FileService.setFileCreationTime(xfer.file, created);
								}
							catch (Exception e)
								{
								}
							}
						catch(Exception e)
							{
							}
						}
					}
				
				coreService.getPersistenceService().getFilesService().handleFileStatusChanged(xfer.spaceid,xfer.fileid,xfer.from,xfer.fromDeviceID,IFile.FILE_STATUS_RECEIVED);
				coreService.getUsageService().addUsage(IUsage.USAGE.FILES_RCVD_COUNT.name(), 1);
				try
					{
					//Reset failed count
					String failKey=UUID.nameUUIDFromBytes(("rcvfailed-"+xfer.fileid
							+xfer.spaceid+xfer.fromDeviceID).getBytes()).toString();

					coreService.getPreferencesService().setPref(failKey,null);
					}
				catch (Exception e)
					{
					}
				}

			// From here on the status is RECEIVED, so the logs and savings below record a receive.
			// The file state and receive count above were updated only when the incoming status
			// was already RECEIVED.
			xfer.status=IFile.FILE_STATUS_RECEIVED;
			
			//Add record locally indicating that this file has been received.
			//If the space has a different parent space, the parent gets a record too.
			if(xfer.parentSpaceId!=null && !xfer.parentSpaceId.equalsIgnoreCase(xfer.spaceid))
				{
				// The parent gets its own log entry. The comparison ignores case, so a parent id
				// that equals the space id in another case gets no extra entry.
				addXferLog(xfer.parentSpaceId, xfer.fileid, xfer.status, xfer.from, xfer.fromDeviceID, xfer.contactIP,
						xfer.to, xfer.toDeviceID, coreService.getNetworkService().getSelfExternalIP(), new Date(), (xfer.getXfered()-xfer.offset), xfer.getKbPerSecondNet(),
						xfer.filename, xfer.file.getAbsolutePath(), xfer.subject, xfer.getXferedCompressed());
				}

			// Compared with handleFileSent, the IP arguments swap places: here the contact's IP is
			// the sender's, and this device's external IP goes last.
			addXferLog(
					xfer.spaceid, xfer.fileid, xfer.status, xfer.from, xfer.fromDeviceID, xfer.contactIP,
					xfer.to, xfer.toDeviceID, coreService.getNetworkService().getSelfExternalIP(), new Date(), (xfer.getXfered()-xfer.offset), xfer.getKbPerSecondNet(),
					xfer.filename, xfer.file.getAbsolutePath(), xfer.subject, xfer.getXferedCompressed());

			// Record the data usage for the remote side
			if(xfer.getIsWebDrop())
				{
				// For a web drop the usage is charged to the recipient side, otherwise to the
				// sender.
				recordDataUsage(xfer.to, xfer.toDeviceID, xfer.getXferedSession(), IFile.FILE_STATUS_RECEIVED);
				}
			else
				{
				recordDataUsage(xfer.from, xfer.fromDeviceID, xfer.getXferedSession(), IFile.FILE_STATUS_RECEIVED);
				}

			//Update last activity date
			coreService.getSpaceService().updateSpaceTimeStamp(xfer.spaceid);
			
			if(xfer.getIsWebDrop())
				{
				coreService.getUsageService().addUsage(IUsage.USAGE.FILES_RCDV_WEBDROP_COUNT+"",1);
				}

			String countRcvd=IFile.COUNTRECEIVED;

			/*
			 * We are accessing an in-memory cache which counts
			 * files and folders in the shares. Need to refresh
			 * if after a file is received.
			 */
			invalidateSpace(xfer.spaceid);
			coreService.getUsageService().averageUsage(IUsage.USAGE.FILES_RCVD_BANDWIDTH_AVG_SIZE+"", xfer.speedBytesPerSecondNet);

			//If file is for a conversation then notify the UI
			byte spaceType=coreService.getSpaceService().getSpaceType(xfer.spaceid);
			// Conversation and comment spaces also point the chat record at the file's new path.
			if(spaceType == ISpace.SPACE_TYPE_CONVERSATION
					|| spaceType == ISpace.SPACE_TYPE_COMMENT)
				{
				coreService.getChatService().updateFileLocation(xfer.spaceid, xfer.fileid, xfer.file.getAbsolutePath());
				}
					
			//If a previous error had occurred, mark it as having been resolved
			coreService.getErrorsService().delete(xfer.spaceid, xfer.fileid, xfer.fromDeviceID, xfer.toDeviceID);

			//Record zip savings
			if(xfer.isCompressed())
				{
				//Record savings
				coreService.getCompressionSavingsService().add(xfer.spaceid
						, xfer.file.getAbsolutePath(), xfer.getXferedSession(), xfer.getXferedCompressed(), xfer.getCompression()
						, xfer.from, xfer.fromDeviceID, xfer.to, xfer.toDeviceID, xfer.status);
				}
			}
		catch(Exception e)
			{
			}
		finally
			{
			// Published even when the bookkeeping above threw. After these events the ack is sent,
			// and a subject containing "Patch-Update" also publishes PATCHAVAILABLE with the
			// received file.
			EventService.publish(EVENT.XFERPROGRESSCHANGED,xfer);
			EventService.publish(EVENT.XFERENDED,xfer);
	
			EventService.publish(EVENT.FILERECEIVED,xfer);
			
			//Handle acknowledgement
			sendReceiveAck(xfer);
			
			//If it was a new update, then ask user to install
			if(xfer.subject.contains("Patch-Update"))
				{
				LogService.log("update received:"+xfer.subject+", file:"+xfer.file, Level.WARNING);
				EventService.publish(EVENT.PATCHAVAILABLE,xfer.file);
				}
			}
		}
	
	/**
	 * Sends an acknowledgement message about the file just received.
	 * @param xfer
	 */
	private void sendReceiveAck(Xfer xfer)
		{
		// Acks are sent unless the preference is explicitly turned off, since it defaults to true.
		// A failed send is ignored.
		if(coreService.getPreferencesService().getBooleanPref(IPreferences.WILL_ACK_RECEIVES,true))
			{
			StringBuilder xmlData=new StringBuilder();
			xmlData.append(XMLUtil.xmlTag(ISpace.SPACEID, xfer.spaceid));
			xmlData.append(XMLUtil.xmlTag(ISpace.SUBJECT, xfer.subject));
			xmlData.append(XMLUtil.xmlTag(IFile.FILEID, xfer.fileid));
			xmlData.append(XMLUtil.xmlTag(IFile.FILENAME, xfer.filename));
			xmlData.append(XMLUtil.xmlTag(IFile.SIZE, Long.toString(xfer.size)));
			xmlData.append(XMLUtil.xmlTag(IFile.SIZE_COMPRESSED, Long.toString(xfer.getXferedCompressed())));
			xmlData.append(XMLUtil.xmlTag(IUser.OFFSET,Long.toString(xfer.offset)));
			xmlData.append(XMLUtil.xmlTag(IUser.TXNID,xfer.xferid));
			xmlData.append(XMLUtil.xmlTag(IUser.CLIENT,coreService.getNetworkService().getClientOS()));
			xmlData.append(XMLUtil.xmlTag(IUser.BW,Double.toString(xfer.getKiloBytesPerSecondNet())));
			xmlData.append(XMLUtil.xmlTag(IUser.TIMETAKEN.toString(),Double.toString(xfer.getTimeTaken())));
			xmlData.append(XMLUtil.xmlTag(INetwork.IP,coreService.getNetworkService().getSelfExternalIP()));
			xmlData.append(XMLUtil.xmlTag(INetwork.ENCRYPTED,Boolean.toString(xfer.isEncrypted())));
			xmlData.append(XMLUtil.xmlTag(INetwork.COMPRESSION,Integer.toString(xfer.getCompression())));

			try
				{
				coreService.getMessageService().sendMessage(xfer.from, xfer.fromDeviceID, IMessage.MSG_FILERCVD_ACK, xmlData.toString());
				}
			catch (Exception e)
				{
				}
			}
		}

	/** {@inheritDoc} **/
	@Override
	public final void handleFileReceiveFailed(Xfer xfer)
		{
		try
			{
			//Did the receive fail 5 times or more?
			String failKey=UUID.nameUUIDFromBytes(("rcvfailed-"+xfer.fileid
					+xfer.spaceid+xfer.fromDeviceID).getBytes()).toString();
			
			// Receive failures use their own key and start at 1. The receive threshold is count >=
			// 5, so the fifth failure in a row without progress interrupts, while sends need a
			// sixth (> 5).
			int failCount=Integer.parseInt(coreService.getPreferencesService().getPref(failKey, "0"));
			failCount++;

			coreService.getPreferencesService().setPref(failKey,Integer.toString(failCount));

			xfer.interruptedCount=failCount;

			//Has failed >= 5. Start building the error.
			boolean interrupted=false;
			boolean deleted=false;
			boolean abandoned=false;
			boolean reportedError=false;
			
			//Check if file if it has had no transfer. If during earlier tries
			//it had been transferring but is stopped now, after few tries,
			//we will consider the transfer interrupted.
			try
				{
				//If file size checks out 0, then it is corrupt. Remove it.
				if(xfer.file.length()==0 || xfer.getXfered()>xfer.size)
					{
					// An empty partial file, or one that received more bytes than the file size,
					// is removed from disk. deleted is set before the delete is tried, so the log
					// reports the attempt, not its result.
					deleted=true;
					boolean result=FileService.deleteFile(xfer.file);
					if(result && xfer.getXfered()>xfer.size)
						{
						LogService.log(">> FS.delete:"+result
								+", because of incorrect length, file:"+xfer.file.getAbsolutePath()+", size:"+xfer.file.length()
								+", user:"+xfer.from+"#"+xfer.fromDeviceID, Level.WARNING);
						}
					}
				}
			catch(Exception e)
				{
				}

			{
			// When nothing arrived this session, the disk is checked for the bytes still needed,
			// for example 1000 - 400 = 600. A problem found there is reported in place of
			// TRANSFER_INTERRUPTED.
			if(xfer.getXferedSession()==0)
				{
				//Check the receiver's storage for issues.
					{
					ErrorDetector errorDetector = new ErrorDetector();
					errorDetector.determineDiskIssues(xfer.file, xfer.size-xfer.offset);

					if (errorDetector.errorCode != IErrors.CODE.NO_ERROR)
						{
						reportedError = true;
						LogService.log(">> Storage issues found for file:" + xfer.file + ". Error:" + errorDetector.errorCode
								+ ". " + errorDetector.errorMessage, Level.SEVERE);

						handleError(xfer.spaceid, xfer.fileid, xfer.from, xfer.fromDeviceID, xfer.to, xfer.toDeviceID, errorDetector.errorCode.name(), errorDetector.errorMessage);
						}
					}

				//If interrupted 5 times, then the transfer is considered interrupted.
				if(failCount>=5)
					{
					interrupted=true;
					//If abandoning is enabled, then abandon
					if(coreService.getPreferencesService().getBooleanPref(IPreferences.ABANDON_RECV_ON_FAILS,false))
						{
						deleteFile(xfer.spaceid, xfer.fileid);
						abandoned=true;

						boolean result=FileService.deleteFile(xfer.file);
						if(result)
							{
							LogService.log(">> FS.delete:"+result
									+", because it was abandoned, file:"+xfer.file.getAbsolutePath()+", size:"+xfer.file.length()
									+", user:"+xfer.from+"#"+xfer.fromDeviceID, Level.WARNING);
							}
						}
					}
				}
			//When some data was xfered, and then failed. Decide what to do.
			else if(xfer.getXfered()>xfer.size)
				{
				//Bytes xfered is more than the size of the file. Stop transfer.
				interrupted=true;
				// Over-length transfers are interrupted at once, whatever the fail count, and the
				// file record is removed. This branch is only reached when bytes moved this
				// session.
				deleteFile(xfer.spaceid, xfer.fileid);
				}
			//If some data was xfered, reset the trials
			else if(xfer.getXferedSession()>0)
				{
				// Progress this session clears the counter, so the next failure counts from 1
				// again.
				coreService.getPreferencesService().setPref(failKey,null);
				}
			}
			
			if(interrupted)
				{
				// reportedError prevents a second error for the same failure when a disk problem
				// was already reported above.
				if(!reportedError)
					{
					//Report the transfer interrupted error
					handleError(xfer.spaceid, xfer.fileid, xfer.from, xfer.fromDeviceID, xfer.to, xfer.toDeviceID, IErrors.CODE.TRANSFER_INTERRUPTED.name(), xfer.file.getAbsolutePath());
					}

				LogService.log(">> receive."+(abandoned?"abandoned":"interrupted")+"#"+failCount
						+", from:"+xfer.from+"#"+xfer.fromDeviceID+", sub:"+xfer.subject+", file:"+xfer.file.getAbsolutePath()
						+", xfered:"+xfer.getXfered()+" of "+xfer.size
						+", deleted?"+deleted
						+", sid:"+xfer.spaceid+", fid:"+xfer.fileid+xfer.getError(), Level.WARNING);
				}
			}
		catch (Exception e)
			{
			}
		finally
			{
			// Runs on every receive failure. Unlike the send path, no queues are reset and no
			// progress event is published.
			coreService.getUsageService().addUsage(IUsage.USAGE.FILES_RCVD_FAILED_COUNT.name(),1);
			EventService.publish(EVENT.XFERENDED,xfer);
			}
		}

	/** {@inheritDoc} **/
	@Override
	public final void handleFileStatusChanged(String spaceID,String fileID,String from,String fromDeviceID,byte status)
		{
		coreService.getPersistenceService().getFilesService().handleFileStatusChanged(spaceID,fileID,from,fromDeviceID,status);
		}
	
	
	/** {@inheritDoc} **/
	@Override
	public final List<Map<String,String>> checkForMissingFiles(final String spaceID, final List<Map<String,String>> files)
		{
		// Drops files that are gone or empty on disk from the given list and refreshes size and
		// times for the rest. Each missing file is also deleted from the store, reported as
		// FILE_NOT_FOUND and announced to every member. The list passed in is changed in place and
		// also returned.
		try
			{
			//Checks for missing files
			Collection<Map<String,String>> missingFiles=new HashSet<Map<String,String>>();
			StringBuilder missingFilesList=new StringBuilder();
			
			for(Map<String,String> entry : files)
				{
				try
					{
					// A missing or unparsable STATUS throws here. The catch then skips the entry,
					// so it is neither checked nor removed.
					if(Byte.parseByte(entry.get(IFile.STATUS))==IFile.FILE_STATUS_PENDING_RECEIVE)
						{
						//Pending receives are not on disk yet. Skip them.
						continue;
						}
					
					// doesFileExist treats a zero-length file as missing, so emptied files are
					// removed as well.
					if(!doesFileExist(entry))
						{
						//File does not exist. Must have been deleted after being sent
						missingFiles.add(entry);
						missingFilesList.append(entry.get(IFile.URI)).append(", ");
						}
					else
						{
						//This file does exist. Check if the size has changed.
						File file=new File(entry.get(IFile.URI));
						
						//Update this size if the length is different to what we have.
						if(Long.parseLong(entry.get(IFile.SIZE))!=file.length())
							{
							//If the file size is changed, we update it
							//in the database and in the map we
							//can use for comparison. This is to keep both
							//instances in sync.
							coreService.getPersistenceService().getFilesService().updateFile(spaceID,entry.get(IFile.FILEID),IFile.SIZE,Long.toString(file.length()));
							}
						//Update the entry in the map
						entry.put(IFile.SIZE, Long.toString(file.length()));

		
						// MODIFIED is compared with the disk time. If MODIFIED is unparsable
						// CREATED stands in, and if both fail 0 is used, which differs from any
						// real disk time and forces an update.
						long dateCreated=0;
						//Update the last modified time if it is different to what we have.
						try
							{
							//Date modified
							dateCreated=Long.parseLong(entry.get(IFile.MODIFIED));
							}
						catch (Exception e)
							{
							try
								{
								//Fall back to the date created
								dateCreated=Long.parseLong(entry.get(IFile.CREATED));
								}
							catch (Exception e1)
								{
								}
							}
						
						if(dateCreated!=file.lastModified())
							{
							//If last modified is changed, we update it
							//in the database and in the map we
							//can use for comparison. This is to keep both
							//instances in sync.
							coreService.getPersistenceService().getFilesService().updateFile(
									spaceID,entry.get(IFile.FILEID),IFile.MODIFIED
									,Long.toString(file.lastModified()));
							}
						//Update the entry in the map
						entry.put(IFile.MODIFIED, Long.toString(file.lastModified()));
						entry.put(IFile.CREATED,Long.toString(FileService.getFileCreationTime(file)));
						}
					}
				catch (Exception e)
					{
					}
				}
			
			if(!missingFiles.isEmpty())
				{
				boolean hasRemoved=false;
				
				Map<String, String> space=coreService.getSpaceService().getSpaceById(spaceID);
				List<Map<String, String>> members=coreService.getSpaceService().getMembers(spaceID);

				UUID notifID=UUID.nameUUIDFromBytes(("Missing"+spaceID).getBytes());

				StringBuilder detailedMessage=new StringBuilder();
				detailedMessage.append("<html><b>Files in message \"")
					.append(space.get(ISpace.SUBJECT)).append("\" could not be found. Have they been moved or are unavailable?</b><br><br>")
					.append("If they were on an external device, such as shared drive, memory sticks, USB drive or NAS drive then you need to ensure that the device remains active and available. You will need to find the missing files and send them again in another message.<br><br>");
				detailedMessage.append("<b>").append(missingFiles.size()).append(" file(s) missing:</b><ol>");

				int i=0;
				StringBuilder xmlData = new StringBuilder();
				xmlData.append(XMLUtil.xmlStartTag("files"));
				for (Map<String, String> missingFile : missingFiles)
					{
					try
						{
						detailedMessage.append("<li>").append(missingFile.get(IFile.URI));

						}
					catch (Exception e)
						{
						}
					
					i++;
					if(i>=100)
						{
						break;
						}
					
					//Write the log entry about the missing file
					LogService.log(">> cmf.file no longer exists. sub"
							+space.get(ISpace.SUBJECT)+", file:"
							+missingFile.get(IFile.URI)+", sid:"+spaceID+", fid:"+missingFile.get(IFile.FILEID), Level.WARNING);
					
					//We delete the missing file
					deleteFile(spaceID, missingFile.get(IFile.FILEID));
					addDeletedFile(spaceID, missingFile.get(IFile.FILEID));
					
					
					hasRemoved=true;
					
					//We notify the receiver that the file has been removed
					xmlData.append(XMLUtil.xmlStartTag("file"));
					xmlData.append(XMLUtil.xmlTag(IFile.FILEID, missingFile.get(IFile.FILEID)));
					xmlData.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceID));
					xmlData.append(XMLUtil.xmlEndTag("file"));

					handleError(spaceID, null, coreService.getUserService().getSelfID(), coreService.getNetworkService().getSelfDeviceID(), "", "", IErrors.CODE.FILE_NOT_FOUND.name(), missingFile.get(IFile.URI));
					}
				
				detailedMessage.append("</ol></html>");

				xmlData.append(XMLUtil.xmlEndTag("files"));

				//We log the missing files and remove them from the list we have
				LogService.log("!ERROR. Some files in the job "+space.get(ISpace.SUBJECT)+" could not be found.", Level.SEVERE);
				for(Map<String,String> member : members)
					{
					try
						{
						//Notify all members of this. So that they can remove the file from their local drive too if they want to.
						coreService.getMessageService().sendMessage(member.get(IUser.USERID), member.get(IUser.DEVICEID), IMessage.MSG_SENDERFILEREMOVED, xmlData.toString());
						}
					catch (Exception e)
						{
						}
					}

				{
				//Notify only once
				String systemPrefKey=UUID.nameUUIDFromBytes(("missingfilenotfnsent"+"-"+spaceID).getBytes()).toString();
				// A per-space preference makes the server post happen at most once per space. The
				// flag is set before the post, so a failed post is not retried.
				String systemPrefValue = coreService.getPreferencesService().getPref(systemPrefKey, "false");
				if(systemPrefValue.equalsIgnoreCase("false"))
					{
					coreService.getPreferencesService().setPref(systemPrefKey, "true");

					//Post the message in a separate thread.
					Thread thread=new Thread()
						{
						@SuppressWarnings("synthetic-access")
						@Override
						public final void run()
							{
							StringBuilder xmlData = new StringBuilder();
							xmlData.append(XMLUtil.xmlTag(IUser.USERID, coreService.getUserService().getSelfID()));
							xmlData.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceID));
							xmlData.append(XMLUtil.xmlTag(IFile.STATUS, ISpace.SPACE_STATE_MISSING_FILES));
							try
								{
								coreService.getMessageService().postXMLMessage("ms", xmlData.toString());
								}
							catch (Exception e)
								{
								}
							}
						};
					thread.start();
					}
				}

				//Leaving the files removed from the list will implicitly
				//let the app know that these have been removed.
				for(Map<String,String> entry : missingFiles)
					{
					// The set holds the same map objects as the list, unchanged since they were
					// added, so List.remove finds them by equality. Only the first equal entry is
					// removed each time.
					files.remove(entry);
					}
				
				if(hasRemoved)
					EventService.publishNow(EVENT.SPACECHANGED,ISpace.SPACE_TYPE_SENT);
				}
	
			}
		catch(Exception e)
			{
			}

		return files;
		}
		
	/** {@inheritDoc} **/
	@Override
	public final boolean doesFileExist(Map<String,String> file)
		{
		// A null URI, any error or a zero-length file all count as not existing.
		try
			{
			File f=new File(file.get(IFile.URI));
			if(f.exists() && f.length()>0)
				{
				return true;
				}		
			}
		catch (Exception e)
			{
			}
		
		return false;
		}

	/** {@inheritDoc} **/
	@Override
	public final int getFilesCount(final String spaceID)
		{
		// Reads the FILESCOUNT option cached by FileCounter, not the database. A space not yet
		// counted, or one holding an unparsable value, returns 0.
		int count=0;
		Map<String,String> fileInfo=coreService.getSpaceService().getSpaceOptions(spaceID);
		try
			{
			if(fileInfo!=null)
				{
				count=Integer.parseInt(fileInfo.get(IFile.FILESCOUNT));
				}
			}
		catch (Exception e)
			{
			}
		
		return count;
		}

	@Override
	@Deprecated
	public final int getFilesCountTotal(String spaceID)
		{
		return getFilesCount(spaceID);	
		}

	Map<String,LinkedList<Xfer>> xferBuffers=new ConcurrentHashMap<String,LinkedList<Xfer>>();

	private void bufferXfer(Xfer xfer)
		{
		LinkedList<Xfer> buffer=xferBuffers.get(xfer.from);
		if(buffer==null)
			{
			buffer=new LinkedList<Xfer>();
			xferBuffers.put(xfer.from,buffer);
			}

		buffer.add(xfer);

		// A sender's buffer is flushed at 10 entries, or at once for web pickups, web drops and
		// failed sends. A flush drains every sender, not only this one.
		if(buffer.size() >= 10
				|| xfer.getIsWebPickup()
				|| xfer.getIsWebDrop()
				|| xfer.status == IFile.FILE_STATUS_SEND_FAILED
				)
			{
			flushUsageBuffer();
			}
		}

	private AtomicBoolean flushing=new AtomicBoolean(false);

	/** {@inheritDoc} **/
	@Override
	public final void flushUsageBuffer()
		{
		// While a flush is running this call returns at once, and the entries stay buffered for a
		// later flush.
		if(flushing.get())
			{
			return;
			}
		
		flushing.set(true);

		Thread thread=new Thread()
			{
			@SuppressWarnings("synthetic-access")
			@Override
			public final void run()
				{
				try
					{
					long startTime=System.currentTimeMillis();
					
					Collection<String> processed=new HashSet<String>();
					
					
					int totalCount=0;
					
					//Now loop through each buffer and process it
					for(String from : xferBuffers.keySet())
						{
						StringBuilder xmlData=new StringBuilder();

						xmlData.append(XMLUtil.xmlTag(IUser.USERID, coreService.getUserService().getSelfID()));
			
						//Send data about each file
						List<Xfer> buffer = xferBuffers.get(from);
						// The size is read once, so entries added while this sender is drained
						// wait for the next flush.
						int size = buffer.size();
						for (int i=0; i < size;i++)
							{
							try
								{
								// Entries are taken from the front, oldest first.
								Xfer xfer = buffer.remove(0);

								xmlData.append(XMLUtil.xmlStartTag("file"));
								try
									{
									//Send other detail with the file
									if(xfer.getIsWebDrop())
										{
										xmlData.append(XMLUtil.xmlTag(IUser.FROM,xfer.from));
										xmlData.append(XMLUtil.xmlTag(IUser.DEVICEIDFROM,xfer.fromDeviceID));
										xmlData.append(XMLUtil.xmlTag(IUser.FROMIP,xfer.contactIP));
										xmlData.append(XMLUtil.xmlTag(IUser.TO,xfer.to));
										xmlData.append(XMLUtil.xmlTag(IUser.DEVICEIDTO,xfer.toDeviceID));
										xmlData.append(XMLUtil.xmlTag(IUser.TOIP,coreService.getNetworkService().getSelfExternalIP()));
										}
									else
										{
										xmlData.append(XMLUtil.xmlTag(IUser.FROM,xfer.from));
										xmlData.append(XMLUtil.xmlTag(IUser.DEVICEIDFROM,xfer.fromDeviceID));
										xmlData.append(XMLUtil.xmlTag(IUser.FROMIP,coreService.getNetworkService().getSelfExternalIP()));
										xmlData.append(XMLUtil.xmlTag(IUser.TO,xfer.to));
										xmlData.append(XMLUtil.xmlTag(IUser.DEVICEIDTO,xfer.toDeviceID));
										xmlData.append(XMLUtil.xmlTag(IUser.TOIP,xfer.contactIP));
										}
									
									xmlData.append(XMLUtil.xmlTag(IUser.WP,Boolean.toString(xfer.getIsWebPickup())));
									xmlData.append(XMLUtil.xmlTag(IUser.WD,Boolean.toString(xfer.getIsWebDrop())));
									xmlData.append(XMLUtil.xmlTag(IUser.BW,Integer.toString(xfer.getKbPerSecondNet())));
									xmlData.append(XMLUtil.xmlTag(IUser.TIMETAKEN.toString(),Double.toString(xfer.getTimeTaken())));
									xmlData.append(XMLUtil.xmlTag(IUser.TOCLIENT,xfer.contactClient));
									xmlData.append(XMLUtil.xmlTag(IUser.ENCRYPTED,Boolean.toString(xfer.isEncrypted())));
									xmlData.append(XMLUtil.xmlTag(IFile.SIZE,Long.toString(xfer.getXferedSession())));
									xmlData.append(XMLUtil.xmlTag(IFile.FILENAME,xfer.filename));
									xmlData.append(XMLUtil.xmlTag(IFile.FILEID,xfer.fileid));
									xmlData.append(XMLUtil.xmlTag(IFile.STATUS,Byte.toString(xfer.status)));
									xmlData.append(XMLUtil.xmlTag(ISpace.SPACEID,xfer.spaceid));
									xmlData.append(XMLUtil.xmlTag(ISpace.SUBJECT,xfer.subject));
				
									try
										{
										xmlData.append(XMLUtil.xmlTag(IUser.ACCOUNTID,Long.toString(coreService.getUserService().getAccountId())));
										}
									catch (Exception e)
										{
										}

									totalCount++;
									}
								catch (Exception e)
									{
									}
								xmlData.append(XMLUtil.xmlEndTag("file"));
								}
							catch (Exception e)
								{
								}
							}
	
						processed.add(from);
	
						if(totalCount > 0)
							{
							try
								{
								coreService.getMessageService().postXMLMessage("u", xmlData.toString());
								}
							catch (Exception e)
								{
								}
							}
						}
					}
				catch(Exception e)
					{
					}
				finally
					{
					// The flag is cleared even if the loop throws, so later flushes are not
					// blocked.
					flushing.set(false);
					}
				}
			};

		// Runs in the background at minimum priority. This method returns before anything is
		// posted.
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();

		}

	/**
	 * Builds the key under which the data usage is stored on a per month basis. The key is made of
	 * the month, the year, the user, the device and the direction.
	 * @param date
	 * @param userID
	 * @param deviceID
	 * @param status
	 * @return
	 */
	private static String dataUsageKey(Calendar date, String userID,String deviceID,byte status)
		{
		// Calendar.MONTH is zero-based (0 to 11) and is written straight before the year without a
		// separator. User and device ids are also joined without one. Readers and writers must
		// build the key from the same fields, or stored usage will not be found.
		return IPreferences.DATA_USAGE_
				+date.get(Calendar.MONTH)
				+date.get(Calendar.YEAR)+"_"
				+userID+deviceID+"_"+status;
		}

	/**
	 * Builds the key under which the transfer count is stored on a per month basis. The key is made of
	 * the month, the year, the user, the device and the direction.
	 * @param date
	 * @param userID
	 * @param deviceID
	 * @param status
	 * @return
	 */
	private static String dataUsageCountKey(Calendar date, String userID,String deviceID,byte status)
		{
		// Same layout as dataUsageKey with the count prefix. recordDataUsage writes both together.
		return IPreferences.DATA_USAGE_COUNT_
				+date.get(Calendar.MONTH)
				+date.get(Calendar.YEAR)+"_"
				+userID+deviceID+"_"+status;
		}
	
	/**
	 * Records the usage. The "from" is the sender of the job for incoming data.
	 * For outgoing data, it's the destination.
	 * @param from
	 * @param remoteDevice
	 * @param size
	 * @param direction
	 */
	private void recordDataUsage(String from, String remoteDevice, long size, byte direction)
		{
		try
			{
			//Increase the size
			Calendar now = Calendar.getInstance();
			// Size and count use the same Calendar, so at a month boundary they cannot be filed
			// under different months.
			String usageKey=dataUsageKey(now,from,remoteDevice,direction);
			coreService.getUsageService().addUsage(usageKey,size);

			//Also increase the count
			coreService.getUsageService().addUsage(dataUsageCountKey(now, from, remoteDevice, direction),1);
			}
		catch (Exception e)
			{
			}
		}
	
	/**
	 * Returns the usage on a monthly basis
	 * @param from
	 * @param remoteDevice
	 * @param dateEntry
	 * @param direction
	 * @return
	 */
	@Override
	public final long getMonthlyDataUsage(String from, String remoteDevice, Calendar dateEntry, byte direction)
		{
		long usage=0;
		try
			{
			String usageKey=dataUsageKey(dateEntry,from,remoteDevice,direction);
			// A missing key or failed lookup reads as 0.
			usage = (long) coreService.getUsageService().getUsage(usageKey);
			}
		catch (Exception e)
			{
			}
		return usage;
		}

	/**
	 * Returns the transfer count for the month
	 * @param from
	 * @param remoteDevice
	 * @param dateEntry
	 * @param direction
	 * @return
	 */
	private long getMonthlyUsageCount(String from, String remoteDevice, Calendar dateEntry, byte direction)
		{
		long usage=0;

		try
			{
			String usageKey=dataUsageCountKey(dateEntry,from,remoteDevice,direction);
			usage = (long) coreService.getUsageService().getUsage(usageKey);
			}
		catch (Exception e)
			{
			}
		
		return usage;
		}
	
	/**
	 * @param dateEntry A date in a month for which the usage summary for a user is required
	 */
	@Override
	public final List<Map<String,String>> getMonthlyDataUsage(Calendar dateEntry)
		{
		List<Map<String,String>> usageData=new LinkedList<Map<String,String>>();
		try
			{
			//devices to check?
			List<Map<String,String>> devices = coreService.getContactsService().getDevices(true);
			
			// This device is appended to the contact devices so local usage is included. The list
			// from getDevices is changed in place.
			Map<String, String> selfDevice = coreService.getContactsService().getDevice(coreService.getUserService().getSelfID(), coreService.getNetworkService().getSelfDeviceID());
			
			devices.add(selfDevice);

			Map<String,String> usage=null;

			for(Map<String,String> entry : devices)
				{
				try
					{
					usage = new HashMap<String, String>();
					
					String from=entry.get(IUser.USERID);
					String deviceID = entry.get(IUser.DEVICEID);
					
					usage.put(IUser.USERID, from);
					usage.put(IUser.DEVICEID, deviceID);

					long dataUsageIn=getMonthlyDataUsage(from, deviceID, dateEntry, IFile.FILE_STATUS_SENT);
					long dataUsageOut=getMonthlyDataUsage(from, deviceID, dateEntry, IFile.FILE_STATUS_RECEIVED);

					long dataUsageInMonthly = getMonthlyUsageCount(from, deviceID, dateEntry, IFile.FILE_STATUS_SENT);
					long dataUsageOutMonthly = getMonthlyUsageCount(from, deviceID, dateEntry, IFile.FILE_STATUS_RECEIVED);

					usage.put(IPreferences.DATA_USAGE_+IFile.FILE_STATUS_SENT,Long.toString(dataUsageIn));
					usage.put(IPreferences.DATA_USAGE_+IFile.FILE_STATUS_RECEIVED,Long.toString(dataUsageOut));
					usage.put(IPreferences.DATA_USAGE_COUNT_+IFile.FILE_STATUS_SENT,Long.toString(dataUsageInMonthly));
					usage.put(IPreferences.DATA_USAGE_COUNT_+IFile.FILE_STATUS_RECEIVED,Long.toString(dataUsageOutMonthly));

					// SIZE is the sum of both directions. For example, 300 sent plus 200 received
					// gives 500.
					usage.put(IFile.SIZE,Long.toString(dataUsageOut+dataUsageIn));

					String maxMonthlyIn=coreService.getContactsService().getDeviceProperty(from, deviceID, IPreferences.DATA_IN_MAXUSAGE_PERMONTH);
					String maxMonthlyOut=coreService.getContactsService().getDeviceProperty(from, deviceID, IPreferences.DATA_OUT_MAXUSAGE_PERMONTH);
	
					usage.put(IPreferences.DATA_IN_MAXUSAGE_PERMONTH, maxMonthlyIn);
					usage.put(IPreferences.DATA_OUT_MAXUSAGE_PERMONTH, maxMonthlyOut);
	
					usageData.add(usage);
					}
				catch (Exception e)
					{
					}
				}
			}
		catch (Exception e)
			{
			}
		
		return usageData;
		}
	
	/** {@inheritDoc} **/
	@Override
	public final void addXferLog(String spaceID,String fileID,byte xferType,String from,String fromDeviceID,String fromIP,String recipientID,String recipientDeviceID,String deviceIP
			,Date date,long size,int speed,String filename,String uri,String subject,long compressedSize)
		{
		coreService.getPersistenceService().getXferLogService().addXferLog(spaceID, fileID, xferType, from, fromDeviceID, fromIP, recipientID, recipientDeviceID, deviceIP, date, size, speed, filename, uri, subject, compressedSize);
		}
	
	/**
	 * Returns number of file transfers that have already been
	 * made in a space.
	 * 
	 * @param spaceID
	 * @param status Limit to sent/received
	 * @return
	 */
	@Override
	public final int getXfersLogsCount(String spaceID,byte status)
		{
		return coreService.getPersistenceService().getXferLogService().getXfersLogsCount(spaceID, status);
		}
	
	/** {@inheritDoc} **/
	@Override
	public final int getXfersLogsCount(String spaceID, String to, String deviceID, byte status)
		{
		return coreService.getPersistenceService().getXferLogService().getXfersLogsCount(spaceID, to, deviceID, status);
		}
	
	/**
	 * Returns number of times a particular file has been transferred.
	 * 
	 * @param spaceID
	 * @param fileID
	 * @param to
	 * @param deviceID
	 * @param status Limit to sent/received
	 * @return
	 */
	@Override
	public final int getFileXfersLogsCountByKey(String spaceID,String fileID,String to, String deviceID, byte status)
		{
		return coreService.getPersistenceService().getXferLogService().getFileXfersLogsCountByKey(spaceID, fileID, to, deviceID, status);
		}
	
	/**
	 * Returns logs of files transfers that have happened.
	 * @param status Limit to sent/received
	 * @throws Exception 
	 */
	@Override
	public final IPagedResult getXferLogs(String spaceID, String with, String deviceID, Date from, Date to, byte status, String sortField, boolean sortAscending, int startFrom) throws Exception
		{
		return coreService.getPersistenceService().getXferLogService().getXferLogs(spaceID, with, deviceID, from, to, status, sortField, sortAscending, startFrom);
		}
	
	/** {@inheritDoc} **/
	@Override
	public final List<Map<String,String>> getXferLogs(byte status, String spaceID, Date from, Date to)
		{
		List<Map<String,String>> xferLogs=coreService.getPersistenceService().getXferLogService().getXferLogs(status,spaceID,from,to);
		try
			{
			// First names are added in place. A lookup failure stops the loop, leaving later
			// entries without a name, and the list is still returned.
			for(Map<String,String> xferLog : xferLogs)
				{
				xferLog.put(IUser.FNAME,coreService.getContactsService().getFirstName(xferLog.get(IUser.USERID)));
				}
			}
		catch(Exception e)
			{}
		return xferLogs;
		}
	
	/** {@inheritDoc} **/
	@Override
	public final List<Map<String,String>> getXferLogs(String to, byte status, String deviceID, Date from, Date date)
		{
		List<Map<String,String>> xferLogs=coreService.getPersistenceService().getXferLogService().getXferLogs(to, status, deviceID, from, date);
		try
			{
			for(Map<String,String> xferLog : xferLogs)
				{
				xferLog.put(IUser.FNAME,coreService.getContactsService().getFirstName(xferLog.get(IUser.USERID)));
				}
			}
		catch(Exception e)
			{
			}
		return xferLogs;
		}
	
	/**
	 *  Removes all records of files transfers made
	 */
	@Override
	public final void deleteXferLogs(String spaceID)
		{
		coreService.getPersistenceService().getXferLogService().deleteXferLogs(spaceID);
		}
	
	/**
	 * Removes all xfer logs for a particular file.
	 * @param spaceID
	 * @param fileID
	 */
	@Override
	public final void deleteXferLogs(String spaceID, String fileID)
		{
		coreService.getPersistenceService().getXferLogService().deleteXferLogs(spaceID, fileID);
		}
	
	/**
	 * Removes the xfer logs for a particular file and device.
	 * @param uri
	 * @param fileID
	 * @param deviceID
	 */
	@Override
	public final void deleteXferLogs(String uri, String fileID,String deviceID)
		{
		coreService.getPersistenceService().getXferLogService().deleteXferLogs(uri, fileID, deviceID);
		}
	
	/**
	 * Returns true if the file has already been sent. Use this function to check
	 * if a file has or has not been transfered to the device.
	 * @param spaceID
	 * @param fileID
	 * @param to
	 * @param deviceID
	 * @param status
	 * @return
	 */
	@Override
	public final boolean isAlreadyXfered(String spaceID, String fileID, String to, String deviceID, byte status)
		{
		return coreService.getPersistenceService().getXferLogService().isAlreadyXfered(spaceID, fileID, to, deviceID, status);
		}

	/** {@inheritDoc} **/
	@Override
	public final boolean hasNextPendingReceive(String spaceID, String fileID)
		{
		return coreService.getPersistenceService().getFilesService().hasNextPendingReceive(spaceID, fileID);
		}
	
	/** {@inheritDoc} **/
	@Override
	public final boolean hasNextPendingReceive(String spaceID, String from, String deviceID)
		{
		return coreService.getPersistenceService().getFilesService().hasNextPendingReceive(spaceID,from,deviceID);
		}
	
	/** {@inheritDoc} **/
	@Override
	public final boolean hasNextPendingSend(String spaceID, String with, String deviceID)
		{
		return coreService.getPersistenceService().getFilesService().hasNextPendingSend(spaceID,with,deviceID);
		}

	/** {@inheritDoc} **/
	@Override
	public final boolean hasNextPendingReceive(final int maxRetries, String spaceID, String deviceID)
		{
		return coreService.getPersistenceService().getFilesService().hasNextPendingReceive(maxRetries, spaceID, deviceID);
		}
	
	/** {@inheritDoc} **/
	@Override
	public final String getThumbnailsAsXML(final List<File> files)
		{
		StringBuilder xmlData = new StringBuilder();

		xmlData.append(XMLUtil.xmlStartTag(IMessage.EMBEDDEDIMAGES));
		
		int max=5;
		for (File file : files)
			{
			try
				{
				// Each thumbnail is requested at 100 by 100. Any Throwable, including
				// OutOfMemoryError, skips only that file.
				byte[] bytes = coreService.getPlatformService().getThumbnailBytes(file, 100, 100);
				xmlData.append(XMLUtil.xmlStartTag(IMessage.IMAGE));
				xmlData.append(XMLUtil.xmlTag(IMessage.CONTENT, new String(new Base64().encode(bytes))));
				// NAME is a UUID of the absolute path followed by the file name, so same-named
				// files in different folders stay distinct.
				xmlData.append(XMLUtil.xmlTag("NAME", UUID.nameUUIDFromBytes(file.getAbsolutePath().getBytes()).toString()+file.getName()));
				xmlData.append(XMLUtil.xmlEndTag(IMessage.IMAGE));
				}
			catch (Throwable e1)
				{
				}
			
			if(max-- <= 0 )
				{
				break;
				}
			
			}
		xmlData.append(XMLUtil.xmlEndTag(IMessage.EMBEDDEDIMAGES));
		return xmlData.toString();
		}

	/** {@inheritDoc} **/
	@Override
	public final void sendMessageFileRemoved(String spaceID, String fileID)
		{
		try
			{
			List<Map<String, String>> recipients = coreService.getSpaceService().getMembers(spaceID);
			// Each member gets a separate message. A failure for one does not stop the rest.
			for (Map<String,String> recipient : recipients)
				{
				try
					{
					String from = recipient.get(IUser.USERID);
					String deviceID = recipient.get(IUser.DEVICEID);
					StringBuilder xmlData;
					xmlData = new StringBuilder();
					xmlData.append(XMLUtil.xmlStartTag("files"));
					xmlData.append(XMLUtil.xmlStartTag("file"));
					xmlData.append(XMLUtil.xmlTag(IFile.FILEID, fileID));
					xmlData.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceID));

					xmlData.append(XMLUtil.xmlEndTag("file"));
					xmlData.append(XMLUtil.xmlEndTag("files"));
					
					coreService.getMessageService().sendMessage(from, deviceID, IMessage.MSG_SENDERFILEREMOVED, xmlData.toString());
					}
				catch(Exception e)
					{}
				}
			}
		catch(Exception e)
			{}
		}

	/** {@inheritDoc} **/
	@Override
	public final void sendMessageFileRemoved(String spaceID,String fileID, String from, String deviceID)
		{
		StringBuilder xmlData;
		xmlData = new StringBuilder();
		xmlData.append(XMLUtil.xmlStartTag("files"));
		xmlData.append(XMLUtil.xmlStartTag("file"));
		xmlData.append(XMLUtil.xmlTag(IFile.FILEID, fileID));
		xmlData.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceID));

		xmlData.append(XMLUtil.xmlEndTag("file"));
		xmlData.append(XMLUtil.xmlEndTag("files"));
		
		try
			{
			coreService.getMessageService().sendMessage(from, deviceID, IMessage.MSG_SENDERFILEREMOVED, xmlData.toString());
			}
		catch (Exception e)
			{
			}
		}

	/** {@inheritDoc} **/
	@Override
	public final void deleteDeletedFiles(final String spaceID)
		{
		coreService.getPersistenceService().getFilesService().deleteDeletedFiles(spaceID);
		}

	/** {@inheritDoc} **/
	@Override
	public final List<Map<String,String>> getFoldersByParentURIID(String spaceID, String parentURIID)
		{
		return coreService.getPersistenceService().getFilesService().getFoldersByParentURIID(spaceID,parentURIID);
		}

	/** {@inheritDoc} **/
	@Override
	public final IPagedResult getFilesByParentURIID(String spaceID, String parentURIID, int limit)
		{
		return coreService.getPersistenceService().getFilesService().getFilesByParentURIID(spaceID,parentURIID,limit);
		}

	@Override
	public final IPagedResult getFilesByStatus(String spaceID, boolean isAsc, byte status, long lowerID) throws Exception
		{
		return coreService.getPersistenceService().getFilesService().getFilesByStatus(spaceID,isAsc,status,lowerID);
		}

	@Override
	public final IPagedResult getFilesByStatus(String spaceID, boolean isAsc, String deviceID, byte status, long lowerID) throws Exception
		{
		return coreService.getPersistenceService().getFilesService().getFilesByStatus(spaceID,isAsc,deviceID,status,lowerID);
		}

	@Override
	public final boolean isPendingReceive(String spaceID, String fileID)
		{
		return coreService.getPersistenceService().getFilesService().isPendingReceive(spaceID, fileID);
		}

	@Override
	public final boolean isPendingSend(String spaceID, String with, String deviceID)
		{
		return coreService.getPersistenceService().getFilesService().isPendingSend(spaceID,with,deviceID);
		}

	@Override
	public final boolean isPendingSend(String spaceID, String fileID)
		{
		// True as soon as any member device has no SENT log for the file. A space with no members
		// reports false.
		boolean pending=false;

		List<Map<String,String>> recipients=coreService.getSpaceService().getMembers(spaceID);
		
		for(Map<String,String> recipient:recipients)
			{
			if(!isAlreadyXfered(spaceID, fileID, recipient.get(IUser.USERID), recipient.get(IUser.DEVICEID), IFile.FILE_STATUS_SENT))
				{
				pending=true;
				break;
				}
			}

		return pending;
		}

	/** {@inheritDoc} **/
	@Override
	public final IPagedResult getFilesByKeyword(String spaceID, String keywords, long lowerID) throws Exception
		{
		return coreService.getPersistenceService().getFilesService().getFilesByKeyword(spaceID,keywords,lowerID);
		}

	/** {@inheritDoc} **/
	@Override
	public final void handleError(final String spaceID, final String fileID, final String from, final String fromDeviceID, final String to, final String toDeviceID, final String error, final String errorDetails)
		{
		try
			{
			// Each recorded error also queues the space for a recount, so the error totals refresh
			// on the next batch. If recording fails, the details are logged instead.
			coreService.getErrorsService().add(spaceID, fileID, from, fromDeviceID, to, toDeviceID, error, errorDetails, System.currentTimeMillis());
			spaceCache.requestUpdate(spaceID);
			}
		catch(Exception e)
			{
			//Recording the error failed, so log it.
			LogService.log(">> Error processing error."
					+"from:"+from+"#"+fromDeviceID
					+", to:"+to+"#"+toDeviceID
					+" error:"+error
					+", details:"+errorDetails
					+", expn:"+e.getMessage(), Level.SEVERE);
			}
		}

	/** {@inheritDoc} **/
	@Override
	public final void deletePending(String spaceID)
		{
		coreService.getPersistenceService().getFilesService().deletePending(spaceID);
		}
	
	/** {@inheritDoc} **/
	@Override
	public final void deletePending(String spaceID, String with, String deviceID)
		{
		coreService.getPersistenceService().getFilesService().deletePending(spaceID, with, deviceID);
		}
	
	/** {@inheritDoc} **/
	@Override
	public final int getPendingCount(String spaceID, byte status)
		{
		return coreService.getPersistenceService().getFilesService().getPendingCount(spaceID, status);
		}
	}
