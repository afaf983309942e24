/*
 * Moves files between this device and peer devices in three ways: it pulls pending receives from a
 * peer on background threads, it accepts incoming streams that a peer pushes, and it sends files
 * either on a worker thread or straight onto a caller's output stream. Each active transfer is
 * tracked as an Xfer in the shared synchronized xfers list. Send and receive paths add the Xfer
 * before moving bytes and remove it in finally blocks, so an equal Xfer is refused while one is
 * listed. String keys in inProgressKeys limit receive() to one pull job per device per channel,
 * and activeReceiveKeys stops receivePending from running twice for the same channel, user and
 * device. Results go to the files service through its handle callbacks, and failures set a failed
 * status and record the exception on the Xfer.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.FileService;
import com.eldanex.base.service.IErrors;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.IVersion;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.service.SchedulerService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.NoNextPageException;
import com.eldanex.base.util.Xfer;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IFileTransferService;
import com.eldanex.core.service.IService;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

public final class FileTransferServiceImpl implements IFileTransferService {
	/**
	 * Holds the keys "ah"+deviceId and "xf"+deviceId that receive() sets while a channel 1 or
	 * channel 0 pull job is queued or running; each job's finally block removes its own key.
	 */
	private Collection<String> inProgressKeys = Collections.synchronizedCollection(new HashSet<String>());
	/**
	 * Every transfer currently moving bytes. The synchronized wrapper locks on the list itself, so
	 * synchronized(xfers) blocks in this class share that same lock; they are needed for iteration
	 * and for check-then-add sequences, which single wrapped calls do not guard.
	 */
	private List<Xfer> xfers = Collections.synchronizedList(new LinkedList<Xfer>());
	/**
	 * A cached pool creates threads on demand, so every queued send or receive job starts at once
	 * on its own thread, with no upper bound.
	 */
	private ExecutorService executor;
	IService service;
	
	@Override
	public final void close(){
		try{
			// shutdownNow interrupts running jobs and drops queued ones without waiting for them;
			// any exception is ignored so close never throws.
			executor.shutdownNow();
		}catch(Exception ign){}
	}

	/**
	 * Counts receives that doReceive completed successfully; it is an AtomicLong because several
	 * receive threads can increment it at once.
	 */
	private AtomicLong receivedCount = new AtomicLong(0);

	public FileTransferServiceImpl(IService service){
		this.service = service;
		this.executor = Executors.newCachedThreadPool();
	}
	
	@Override
	public final int getXfersInProgress() {
		int count = 0;
		try{
			// The size is read under the list lock; if anything throws, the method reports 0.
			synchronized(xfers){
				count = xfers.size();
			}
		}catch(Exception ign){}
		return count;
	}
	@Override
	public final boolean isXferInProgress(Xfer xf){
		boolean filefound = false;
		try{
			synchronized(xfers){
				// Membership uses Xfer.equals, so a different Xfer object that is equal counts as
				// in progress.
				filefound = xfers.contains(xf);
			}
		}catch(Exception ign){}
		
		return filefound;
	}
	@Override
	public final void addXfer(Xfer f) {
		synchronized(xfers){
			try{
				// The check and the add happen under one lock, so two threads can never both add
				// equal Xfers.
				if (!xfers.contains(f)){
					xfers.add(f);
				}	
			}catch(Exception ign){}
		}
	}
	
	@Override
	public final void removeXfer(Xfer xf) {
		synchronized(xfers){
			try{
				// List.remove drops only the first element equal to xf; exceptions are swallowed.
				xfers.remove(xf);
			}catch(Exception ign){}
		}
	}

	@Override
	public final void removeXfer(String xferId) {
		synchronized(xfers){
			Xfer _xf =null;
			try{
				// Ids are matched ignoring case and only the first match is removed. An Xfer with
				// a null xferid throws here, and the catch then ends the search without removing
				// anything.
				for(Xfer xf:xfers){
					if (xf.xferid.equalsIgnoreCase(xferId)){
						_xf = xf;
						break;
					}
				}
				if (_xf != null){
					xfers.remove(_xf);
				}	
			}catch(Exception ign){}
		}
	}
	
	

	@Override
	public final boolean isInProgress(String key){
		synchronized(inProgressKeys){
			return inProgressKeys.contains(key);
		}			
	}
	public final void removeInProgress(String key){
		synchronized(inProgressKeys){
			try{
				inProgressKeys.remove(key);
			}catch(Exception ign){}
		}		
	}
	/**
	 * Private because callers must first test isInProgress; only receive() uses it.
	 */
	private void addInProgress(String key){
		synchronized(inProgressKeys){
			try{
				inProgressKeys.add(key);
			}catch(Exception ign){}
		}		
	}
	@Override
	public final boolean isSendInProgress(String deviceId) {
		boolean found = false;
		synchronized(xfers){
			// Only transfers still in SENDING status toward this device count. An Xfer with a null
			// toDeviceID throws inside the try and is skipped.
			for(Xfer xfer:xfers){
				try{
					if (
							(xfer.toDeviceID.equalsIgnoreCase(deviceId)) &&
							(xfer.status == IFile.FILE_STATUS_SENDING)
						){
						found=true;
						break;
					}
				}catch(Exception e){}
			}
		}
		return found;
	}
	
	@Override
	public final void receive(final String userId, final String deviceId) {
		// The same allowTransfers value is logged, and it is always false at this point.
		if (!service.allowTransfers()){
			LogService.log("transfers stopped. is manually diabled?"+service.allowTransfers(), Level.SEVERE);
			return;
		}
		// Used only in worker thread names.
		final String key = userId + "#" + deviceId;
		
		// Returns when the peer is this very user and device, so the service never pulls from
		// itself.
		if (
			 (userId.equalsIgnoreCase(service.getUserService().getSelfID()) &&
			(service.getNetworkService().getSelfDeviceID().equalsIgnoreCase(deviceId)))
		  ){
			return;
		}
		if (!service.getLicenseService().hasAppLicense(ILicense.APPS_LICENSE.FileSharing.name())) {
			service.getLicenseService().logNoLicenseError(ILicense.APPS_LICENSE.FileSharing.name());
			return;
		}
		
		//check users monthly quota
		if (!isWithinQuota(userId, deviceId)){
			LogService.log("Cannot receive due to quota limit", Level.SEVERE);
			return;
		}

		//make sure peer is online
		if (!service.getContactsService().isOnline(userId, deviceId)){
			LogService.log(">> not receiving because user is offline:"+userId+"#"+deviceId, Level.WARNING);
			return;
		}
		
		
		// Channel 1 runs under the key "ah"+deviceId. While it is held, repeated receive() calls
		// for this device start no second channel 1 job; the finally block frees it for the next
		// call.
		final String receiveKey = "ah" + deviceId;
		if (!isInProgress(receiveKey)){
			addInProgress(receiveKey);
			Runnable r = new Runnable() {
				public void run() {
					// Pool threads are reused, so the thread's old name is saved here and restored
					// in finally.
					final String oldthreadname = Thread.currentThread().getName();
					try{
						Thread.currentThread().setName("B.FT.RCV:1"+key);
						FileTransferServiceImpl.this.receivePending(1, userId,deviceId);
					}catch(Exception e){
						LogService.log("EXPN. failed to receive for channel defaul for user:"+userId+"#"+deviceId+", because "+e.getMessage(), Level.SEVERE);
					}finally{
						FileTransferServiceImpl.this.removeInProgress(receiveKey);
						Thread.currentThread().setName(oldthreadname);
					}
				}
			};
			this.executor.execute(r);	
		}
		
		// Channel 0 gets its own key "xf"+deviceId, so both channels can pull from the same device
		// at the same time.
		final String transferKey = "xf" + deviceId;
		if (!isInProgress(transferKey)){
			addInProgress(transferKey);
			Runnable t = new Runnable() {
				public void run() {
					final String oldthreadname = Thread.currentThread().getName();
					try{
						Thread.currentThread().setName("B.FT.RCV:0"+key);
						FileTransferServiceImpl.this.receivePending(0, userId,deviceId);
					}catch(Exception e){
						//errors on this channel are not logged
					}finally{
						FileTransferServiceImpl.this.removeInProgress(transferKey);
						Thread.currentThread().setName(oldthreadname);
					}
				}
			};
			this.executor.execute(t);	
		}
		
	}

	/**
	 * Pulls one file from a peer. It registers the Xfer, asks the peer to push when
	 * peer.ftSendMesg is set, and then fetches from the self-get URL through
	 * NetworkService.receive. On success the status becomes RECEIVED and handleFileReceived runs.
	 * Any Throwable marks the Xfer RECEIVE_FAILED, reports it and is rethrown, so a normal return
	 * always yields true. receivePending relies on that: a thrown failure ends its loop.
	 */
	private boolean doReceive(final String userId,final String deviceId, final Xfer xfer) throws Exception {
		boolean startedSuccessfully = true;
		long st = System.currentTimeMillis();
		StringBuilder rcvurl = null, sendurl = null;
		final String xFrom = userId+"#"+deviceId;
		// The thread name is set here without being saved; finally resets it to the fixed "B.RCV".
		Thread.currentThread().setName("B.RCV:"+xfer.getThreadName());
		xfer.contactIP = this.service.getContactsService().getDeviceProperty(userId, deviceId, INetwork.EXTERNALIP);
		xfer.selfIP = this.service.getNetworkService().getSelfExternalIP();
		rcvurl  = new StringBuilder();
		sendurl = new StringBuilder();
		// A fresh id for each call. The same value goes into the MSG_SENDFILE message and into the
		// receive request parameters.
		final String SESSIONID = UUID.randomUUID().toString();
		
		final PeerEndpoint peer = new PeerEndpoint(this.service, userId,deviceId);
		
		try{
			addXfer(xfer);
			
			// The push request goes to xfer.from, the sending peer. It carries the URL to send to
			// and the current offset, so the peer can resume from the bytes already held.
			if (peer.ftSendMesg){
				sendurl.append(peer.getReceiveURLPeerSend());
				
				StringBuilder sb = new StringBuilder();
				sb.append(XMLUtil.xmlTag(ISpace.SPACEID, xfer.spaceid));
				sb.append(XMLUtil.xmlTag(IFile.FILEID, xfer.fileid));
				sb.append(XMLUtil.xmlTag(IFile.URI, sendurl.toString()));
				sb.append(XMLUtil.xmlTag(IUser.TXNID, xfer.xferid));
				sb.append(XMLUtil.xmlTag(IUser.OFFSET, Long.toString(xfer.offset)));
				sb.append(XMLUtil.xmlTag(IUser.CLIENT, service.getNetworkService().getClientOS()));
				
				sb.append(XMLUtil.xmlTag(IUser.FROM, xfer.from));
				sb.append(XMLUtil.xmlTag(IUser.DEVICEIDFROM, xfer.fromDeviceID));
				sb.append(XMLUtil.xmlTag(IUser.TO, xfer.to));
				sb.append(XMLUtil.xmlTag(IUser.DEVICEIDTO, xfer.toDeviceID));
				
				sb.append(XMLUtil.xmlTag(INetwork.IP, this.service.getNetworkService().getSelfExternalIP()));
				sb.append(XMLUtil.xmlTag(INetwork.ENCRYPTED, Boolean.toString(xfer.isEncrypted())));
				sb.append(XMLUtil.xmlTag(INetwork.COMPRESSION, Integer.toString(xfer.getCompression())));
				sb.append(XMLUtil.xmlTag(INetwork.SESSIONID, SESSIONID));
				xfer.sendMesg = true;
				xfer.urlPeerSend = sendurl.toString();
				this.service.getMessageService().sendMessage(xfer.from, xfer.fromDeviceID, IMessage.MSG_SENDFILE, sb.toString());
			}
			
			
			// The pull URL comes from PeerEndpoint. It is recorded on the Xfer before the request
			// so it can be read while the transfer runs.
			rcvurl.append(peer.getReceiveURLSelfGet());
			
			Map<String, String> map = new HashMap<String, String>();
			
			map.put(IUser.TXNID, xfer.xferid);
			
			map.put(ISpace.TYPE, "RCV");
			
			map.put(IUser.FROM, xfer.from);
			map.put(IUser.DEVICEIDFROM, xfer.fromDeviceID);
			map.put(IUser.TO, xfer.to);
			map.put(IUser.DEVICEIDTO, xfer.toDeviceID);
			
			map.put(IFile.SIZE, Long.toString(xfer.size));
			map.put(IUser.OFFSET, Long.toString(xfer.offset));
			// Only filename and subject are URL-encoded as UTF-8; the other values are passed as
			// they are. URLEncoder.encode throws on a null filename or subject, and the catch
			// below then turns that into a failed receive.
			map.put(IFile.FILENAME, URLEncoder.encode(xfer.filename, "UTF-8"));
			map.put(ISpace.SUBJECT, URLEncoder.encode(xfer.subject, "UTF-8"));
			map.put(ISpace.SPACEID, xfer.spaceid);
			map.put(IFile.FILEID, xfer.fileid);
			
			map.put(INetwork.ENCRYPTED, Boolean.toString(xfer.isEncrypted()));
			map.put(INetwork.COMPRESSION, Integer.toString(xfer.getCompression()));
			map.put(IUser.CLIENT, service.getNetworkService().getClientOS());
			map.put(IUser.DEVICETYPE, service.getUserService().getDeviceType());
			map.put(INetwork.SESSIONID, SESSIONID);

			xfer.urlSelfGet = rcvurl.toString();
			
			NetworkService.receive(xfer, rcvurl.toString(), map);
			
			// The status becomes RECEIVED only after NetworkService.receive returns without
			// throwing.
			xfer.status = IFile.FILE_STATUS_RECEIVED;
			service.getFilesService().handleFileReceived(xfer);
			receivedCount.incrementAndGet();
			
			
		}catch(Throwable tt){
			startedSuccessfully = false;
			xfer.status = IFile.FILE_STATUS_RECEIVE_FAILED;
			xfer.addException(tt);
			service.getFilesService().handleFileReceiveFailed(xfer);
			throw tt;
		}finally{
			// Runs on success and on failure, so the Xfer never stays listed after this method.
			Thread.currentThread().setName("B.RCV");
			removeXfer(xfer);
		}

		return startedSuccessfully;
	}
	@Override
	public final void receiveFileDirect(String userId,String deviceId,String subject, String description, String parentSpaceId, String spaceId, String fileId, String filename,
			long size, long offset, InputStream is, boolean isWebDrop, String ip, boolean sendNextFile, int rcvdCount) throws Exception {

		boolean doMoreReceives = true;
		if (isWebDrop){
			doMoreReceives = false;//web drops do not trigger further receives
			try{
				long remain = service.getLicenseService().getLicenseRemainingData();
				// Only the bytes still to come are counted. Example: size 1000 with offset 400
				// needs 600; with 500 remaining it logs, publishes QUOTAFINISHED and returns
				// without reading the stream.
				long reqd = size - offset;
				if (remain  < reqd){
					LogService.log("no more license."+userId+", file:"+filename+", remain:"+service.getLicenseService().getLicenseRemainingData()+", allowed:"+service.getLicenseService().getLicenseAllowedData()+", file size:"+(reqd), Level.SEVERE);
					EventService.publish(IEvent.EVENT.QUOTAFINISHED, "");
					return;
				}
			}catch(Exception e){}
		}

		Xfer xfer = prepareReceive(parentSpaceId, spaceId, subject, description, fileId, filename, size, userId, deviceId);
		
		// When the space's schedule says no sync is due, the method returns without reading the
		// stream or chaining a receive.
		boolean receivedSuccessfully = isSyncDue(xfer);

		if (receivedSuccessfully){
			// The same transfer already running keeps its file; this call is refused, so the
			// sender sees an error and sends again later.
			synchronized(xfers){
				if (isXferInProgress(xfer)){
					throw new Exception("transfer already in progress:" + xfer.xferid);
				}
				addXfer(xfer);
			}
			try{
				if (isWebDrop){
					// Web drops are always written unencrypted and flagged as web drops on the
					// Xfer.
					xfer.setEncrypted(false);
					xfer.setWebDrop();
				}
				
				long st = System.currentTimeMillis();
				xfer.contactIP = ip;
				xfer.selfIP = service.getNetworkService().getSelfExternalIP();
				// The caller's offset replaces the one prepareReceive took from the local file
				// length, so writing resumes where the sender starts.
				xfer.offset = offset;
				// The stream is registered under the transfer id; finally removes it through
				// removeStream.
				NetworkService.addIS(xfer.xferid, is);
				IOService.writeStreamtoFile(xfer, service.getNetworkService().getBuffer(), service.getNetworkService().getBufferCount()  , is);
				xfer.status = IFile.FILE_STATUS_RECEIVED;	
				service.getFilesService().handleFileReceivedDirect(xfer, ip, isWebDrop);
				// Both the parent space and the space are marked unread after a successful write.
				service.getSpaceService().setRead(parentSpaceId, false);
				service.getSpaceService().setRead(spaceId, false);
			}catch(Exception e){
				// A failed write stops the chained receive in finally.
				doMoreReceives = false;
				xfer.status = IFile.FILE_STATUS_RECEIVE_FAILED;
				xfer.addException(e);
				// Failed web drops are not reported to the files service.
				if (!isWebDrop){//if not webdrop
					service.getFilesService().handleFileReceiveFailed(xfer);
				}
				throw e;
			}finally{
				// Order in finally: unregister the Xfer, drop the stream, clear the deviceId key,
				// then chain receive(). The inner catch swallows errors here, so an exception from
				// the write is not replaced by one from cleanup.
				removeXfer(xfer);	
				try{
					NetworkService.removeStream(xfer.xferid);
					removeInProgress(deviceId);
					if(doMoreReceives){
						receive(userId, deviceId);	
					}								
				}catch(Exception e){}
			}
		}
		
	}

	/**
	 * Reads the space's cron option and asks SchedulerService.runNow whether it fires now. Any
	 * exception, such as a missing option or a bad expression, leaves the result true, so
	 * transfers proceed by default.
	 */
	private boolean isSyncDue(Xfer xfer) {
		boolean syncDue = true;
		try{
			String cron = service.getSpaceService().getSpaceOption(xfer.spaceid, "SPACE_OPTION_SYNC_CRON_EXPRESSION");
			syncDue = SchedulerService.runNow(cron);
		}catch(Exception e){
			
		}
		return syncDue;
	}

	/**
	 * The preference is read as a KB count, and -1 (the default), 0 or any negative value means no
	 * limit. Example: 10 gives 10*1020*1024 = 10,444,800; received usage for the month at or above
	 * that returns false. allowedKB is a long, so the product is computed in long arithmetic.
	 * Lookup errors leave the result true.
	 */
	private boolean isWithinQuota(final String userId,final String deviceId) {
		boolean ok = true;

		try{
			//does max datain limits usage apply on this user & device
			long allowedKB = service.getPreferencesService().getIntegerPref(IPreferences.DATA_IN_MAXUSAGE_PERMONTH, -1);
			if (allowedKB > 0){
				//get monthly received files
				long monthdatain = service.getFilesService().getMonthlyDataUsage(userId, deviceId, Calendar.getInstance(), IFile.FILE_STATUS_RECEIVED);
				if (monthdatain >= allowedKB*1020*1024){
					ok = false;
				}
			}
		}catch(Exception ign){}

		return ok;
	}
	/**
	 * Checks a send before it starts. If the space exists and the file is missing, it records a
	 * FILE_NOT_FOUND error, deletes the file record, adds a deleted-file marker and throws. If the
	 * space is gone, it resets UpdateSender's queues, tells the peer with MSG_SENDERSPACEREMOVED
	 * and returns false. Both paths then run the license check.
	 */
	private boolean verifySendFile(String userId,String deviceId, String spaceId, File file, String fileId, long offset) throws Exception{
		boolean exists = true;
		Map<String, String> space = null;
		
		boolean allowSending = false;
		if (((space = service.getSpaceService().getSpaceById(spaceId)) != null) && (!space.isEmpty())){
				allowSending = true;
		}
		if (allowSending){
			if (!file.exists()){
				service.getFilesService().handleError(spaceId, fileId, service.getUserService().getSelfID(), service.getNetworkService().getSelfDeviceID(), userId, deviceId, IErrors.CODE.FILE_NOT_FOUND.name(), file.getAbsolutePath());
				service.getFilesService().deleteFile(spaceId, fileId);
				service.getFilesService().addDeletedFile(spaceId, fileId);
				LogService.log(">> verify send file failed. to:"+userId+"#"+deviceId+", space:"+space.get(ISpace.SUBJECT)+", err:file does not exist:"+file.getAbsolutePath(), Level.SEVERE);
				throw new Exception("file does not exists:"+file.getAbsolutePath());
			}else{
				if (service.getPrivateCloudService().isClient() || service.getPrivateCloudService().isServer()){
					exists = true;
				}
			}
		}else{
			//space no longer exists
			LogService.log(">> verify send file failed. to:"+userId+"#"+deviceId+", space:"+space.get(ISpace.SUBJECT)+", err:containing message/rule has been deleted", Level.SEVERE);
			UpdateSender.resetAllQueues();
			StringBuilder sb = new StringBuilder();
			sb.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceId));
			// A failure to send the space-removed message is ignored, so the false result is still
			// returned.
			try{
				service.getMessageService().sendMessage(userId, deviceId, IMessage.MSG_SENDERSPACEREMOVED, sb.toString());
			}catch(Exception ign){}
			exists = false;
		}
		
		
		
		// Only the bytes after offset are checked against the license. File.length() is 0 for a
		// file that does not exist, so such a file always asks for 0 - offset.
		if (!service.getLicenseService().checkCanSend(file.length()-offset)){
			LogService.log(">> verify send file failed. to:"+userId+"#"+deviceId+", space:"+space.get(ISpace.SUBJECT)+", err:no more license to send this size: "+(file.length()-offset), Level.SEVERE);
			Map<String, String> map = new HashMap<String, String>();
			map.put(ISpace.SUBJECT, "License expired");
			map.put(ISpace.DESCRIPTION, "No more license to send this size.");
			EventService.publish(IEvent.EVENT.NOTIFY, map);
			throw new Exception("no more license to send this size.");
		}
		
		return exists;
	}
	/**
	 * Works out what to send from action and builds a SENDING Xfer from self to the peer. It
	 * verifies the file and registers the Xfer. It returns null when the space is disabled, when
	 * verification fails for a plain send, or when an equal Xfer is already listed. It throws when
	 * the file record is missing for the default and "stn" actions.
	 */
	private Xfer prepareSend(String userId,String deviceId, String spaceId, String fileId, long  offset, boolean isEncrypted, int compression,boolean isPick, final String ip, String client, String ownerId, String action, String[] fileids) throws Exception{
		Xfer xfer = null;
		Map<String, String> spaceObj = service.getSpaceService().getSpaceById(spaceId);

		try{
			//check if space is enabled
			String enabled = service.getSpaceService().getSpaceOption(spaceId, ISpace.SPACE_OPTION_ENABLED);
			// Only an explicit "false", in any case, disables the space. A missing or empty
			// option, or a lookup error, counts as enabled.
			if (enabled != null && !enabled.isEmpty()){
				if (enabled.equalsIgnoreCase(Boolean.FALSE.toString())){
					return null;
				}
			}
		}catch(Exception ign){}
		
		
		Map<String, String> fileObj = null;
		
		// A null, empty or "%" fileId skips the per-file lookup. Otherwise, a record that no
		// longer exists triggers a queue reset and file-removed messages, both general and to this
		// peer, before the method continues.
		if (	
				(fileId == null || fileId.isEmpty() || fileId.equalsIgnoreCase("%")) == false){
			fileObj = service.getFilesService().getFile(spaceId, fileId);
			if ((fileObj == null) || (fileObj.isEmpty())){
				UpdateSender.resetAllQueues();
				service.getFilesService().sendMessageFileRemoved(spaceId, fileId);
				service.getFilesService().sendMessageFileRemoved(spaceId, fileId, userId, deviceId);
			}	
		}
		
		boolean verifyExists = true;
		File filetosend = null;
		
		if (action != null && !action.isEmpty()){
			// For "sfzp" and "szp" a non-empty zip that already exists is reused; otherwise one is
			// built. fileId becomes a name-based UUID of the zip path, so the same path always
			// yields the same id. getBytes uses the platform default charset.
			if (action.equalsIgnoreCase("sfzp") || 
					action.equalsIgnoreCase("szp")
					){
				// With verifyExists false, a false result from verifySendFile does not stop a zip
				// send.
				verifyExists = false;
				filetosend = DownloadService.getZipFile(spaceId, spaceObj.get(ISpace.SUBJECT));
				if (filetosend.exists() && filetosend.length()>0){
					fileId = UUID.nameUUIDFromBytes(filetosend.getAbsolutePath().getBytes()).toString();
				}else{
					List<Map<String, String>> zip = new LinkedList<Map<String, String>>();
					if (action.equalsIgnoreCase("sfzp")){
						try{
							// Only the listed fileids go into the zip; lookups that fail are
							// skipped. A null fileids array is caught, which leaves the list
							// empty.
							for(String fid:fileids){
								try{
									zip.add(service.getFilesService().getFile(spaceId, fid));
								}catch(Exception ef){}
							}
						}catch(Exception es){}
					}else
					if (action.equalsIgnoreCase("szp")){
						zip = service.getFilesService().getFiles(spaceId, IFile.FILENAME, true);
					}
						
					// With nothing to zip, the zip file is not written and fileId keeps the
					// caller's value.
					if (!zip.isEmpty()){
							FileService.copyFilesAsZip(zip, filetosend, compression);
							fileId = UUID.nameUUIDFromBytes(filetosend.getAbsolutePath().getBytes()).toString();
					}else{
						LogService.log(">> no files to send as zip for "+spaceObj.get(ISpace.SUBJECT), Level.SEVERE);
					}
				}				
			}else
			if (action.equalsIgnoreCase("stn")){
				//send the file's thumbnail
					if (fileObj == null || fileObj.isEmpty()){
						throw new Exception("File does not exists for user "+userId+", sid:"+spaceId+", fid:"+fileId+", action:"+action);
					}else{
						// The thumbnail is found from the stored file's URI, and fileId is
						// replaced by a name-based UUID of the thumbnail path.
						Map<String, String> thumbmapping = service.getFilesService().getFile(spaceId, fileObj.get(IFile.FILEID));
						filetosend = DownloadService.getThumbnailFile(new File(thumbmapping.get(IFile.URI)));
						fileId = UUID.nameUUIDFromBytes(filetosend.getAbsolutePath().getBytes()).toString();
						
					}
			}else{
					if (fileObj == null || fileObj.isEmpty()){
						throw new Exception("File does not exists for user "+userId+", sid:"+spaceId+", fid:"+fileId+", action:"+action);
					}else{
						filetosend = new File(fileObj.get(IFile.URI));
					}
			}
		}else{
					if (fileObj == null || fileObj.isEmpty()){
						throw new Exception("File does not exists for user "+userId+", sid:"+spaceId+", fid:"+fileId+", action:"+action);
					}else{
						filetosend = new File(fileObj.get(IFile.URI));
					}
		}
		
		// size is the length of the file actually being sent (the zip or thumbnail where used),
		// and offset is the one the peer asked for.
		xfer = new Xfer(
				service.getUserService().getSelfID(), service.getNetworkService().getSelfDeviceID(), service.getContactsService().getFirstName(service.getUserService().getSelfID()),
				userId, deviceId, service.getContactsService().getFirstName(userId),
				spaceObj.get(ISpace.SUBJECT), spaceId, fileId, filetosend, filetosend.length(), offset, IFile.FILE_STATUS_SENDING,
				isEncrypted, compression
				);
		
		
		
		boolean verified = verifySendFile(userId, deviceId, spaceId, filetosend, fileId, offset);
		boolean processContinue = true;
		
		// A send goes ahead when verification passed, or for zip actions even when it did not.
		if (verified  || !verifyExists){
			//do nothing, proceed to send
		}else{
			//cant process, cant verify properly
			processContinue = false;
		}
		
		// The duplicate test compares this new Xfer with listed ones through Xfer.equals.
		if ( !isXferInProgress(xfer) && processContinue)
		  {
			if (isPick){
				xfer.setWebPickup(ownerId);
			}
			xfer.contactIP = ip;
			xfer.contactClient = client;
			xfer.selfIP = service.getNetworkService().getSelfExternalIP();
			addXfer(xfer);
		}else{
			LogService.log(">> unable to send file."+"inprogress?"+isXferInProgress(xfer)+", verifiy?"+verified, Level.SEVERE);
			xfer = null;
		}
		
		return xfer;
	}
	@Override
	public final void sendFile(final String urlPeerSend, final String userId,final  String deviceId, final String spaceId,final  String fileId, final long  offset, final boolean isEncrypted, final int compression, final boolean isPick, final String ip, final String client, final String ownerId, final String action, String fileaction, final String[] fileids) throws Exception{
		final Xfer xfer = prepareSend(userId, deviceId, spaceId, fileId, offset, isEncrypted, compression, isPick, ip, client, ownerId, action, fileids);

		if (xfer != null){
			Runnable r = new Runnable() {
					public void run() {
							Thread.currentThread().setName("B.SNDZ:"+userId+",S:"+spaceId);
							try{

								Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

								Map<String, String> map = new HashMap<String, String>();
								// TXNID is added only when the Xfer has an id.
								if (xfer.xferid!=null){
									map.put(IUser.TXNID, xfer.xferid);
								}
								map.put(ISpace.TYPE, "SND");
								map.put(IUser.FROM, xfer.from);
								map.put(IUser.DEVICEIDFROM, xfer.fromDeviceID);
								map.put(IUser.TO, xfer.to);
								map.put(IUser.DEVICEIDTO, xfer.toDeviceID);
								// The size sent is the file's current length, read when the
								// request is built.
								map.put(IFile.SIZE, Long.toString(xfer.file.length()));
								map.put(IUser.OFFSET, Long.toString(xfer.offset));
								map.put(IFile.FILENAME, URLEncoder.encode(xfer.filename, "UTF-8"));
								map.put(IFile.FILEID, xfer.fileid);
								map.put(ISpace.SUBJECT, URLEncoder.encode(xfer.subject, "UTF-8"));
								map.put(ISpace.SPACEID, xfer.spaceid);
								map.put(ISpace.PARENTSPACEID, xfer.parentSpaceId);
								map.put(IUser.WD, "false");
								// Modified and created times are optional: if reading either one
								// throws, that key is left out of the request.
								try{
									map.put(IFile.MODIFIED, Long.toString(xfer.file.lastModified()));
								}catch(Exception e){}
								try{
									map.put(IFile.CREATED, Long.toString(FileService.getFileCreationTime(xfer.file)));
								}catch(Exception e){}
								map.put(IUser.CLIENT, service.getNetworkService().getClientOS());
								map.put(IUser.DEVICETYPE, service.getUserService().getDeviceType());
								
								xfer.urlPeerSend = urlPeerSend;
								NetworkService.send(xfer, urlPeerSend, map);
								
							    xfer.status = IFile.FILE_STATUS_SENT;    
							    xfer.et = System.currentTimeMillis();        
							    // handleFileSent runs only when isReceiptAcked returns true.
							    // Otherwise the status is SENT but the files service is not told
							    // here.
							    if (isReceiptAcked(xfer)){
							    	service.getFilesService().handleFileSent(xfer, xfer.file);
							    }
							}catch(Exception e){
								xfer.status = IFile.FILE_STATUS_SEND_FAILED;
								xfer.addException(e);
								service.getFilesService().handleFileSendFailed(xfer);
							}finally{
								removeXfer(xfer);
							}
					}
			};
			executor.execute(r);
		}else{
			throw new Exception("Unable to send file");
		}

	}
	
	@Override
	public final void sendFileDirect(OutputStream outstream,final String userId,final String deviceId, final String spaceId, final String fileId, final long offset, final boolean isEncrypted, final int compression, final boolean isPick, final String ip, final String client, final String ownerId, final String action, final String fileaction, final String[] fileids) throws Exception {
		final Xfer xfer = prepareSend(userId, deviceId, spaceId, fileId, offset, isEncrypted, compression, isPick, ip, client, ownerId, action, fileids);
		if (xfer != null){
			try{
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				NetworkService.addOS(xfer.xferid, outstream);
				IOService.writeFileToStream(xfer, service.getNetworkService().getBuffer(), service.getNetworkService().getBufferCount(), outstream);
				xfer.status = IFile.FILE_STATUS_SENT;    
			    xfer.et = System.currentTimeMillis();        
				    if (isReceiptAcked(xfer)){
				    	service.getFilesService().handleFileSent(xfer, xfer.file);
				    }
			}catch(Exception e){
				xfer.status = IFile.FILE_STATUS_SEND_FAILED;
				xfer.addException(e);
				service.getFilesService().handleFileSendFailed(xfer);
				throw e;
			}finally{
				// The nested finally still unregisters the Xfer even if removing the stream
				// throws.
				try{
					NetworkService.removeStream(xfer.xferid);
				}catch(Exception ign){
				}finally{
					removeXfer(xfer);	
				}
				
			}
		}else{
			throw new Exception("Unable to send file");
		}

	}

	
	
	@SuppressWarnings("unchecked")
	@Override
	@Deprecated
	public final Map<String, String> getNextPendingReceive(String userId, String deviceId){
		List<Map<String, String>> list = null;
		Map<String, String> map = null;
		try{
			list = service.getPersistenceService().getFilesService().getNextPendingReceives(0, userId, deviceId, 1L, "IDX", true);
			map = list.get(0);
		}catch(Exception e){
			
		}
		return map;
	}
	@Override
	public final Xfer getReceiveXfer(String spaceId, String subject, String description, String fileId, String filename, long size, String userId, String deviceId, boolean isEncrypted, int compression) throws Exception{
		// parentSpaceId is passed as null. prepareReceive sets encryption and compression from the
		// space's options.
		return prepareReceive(null, spaceId, subject, description, fileId, filename, size, userId, deviceId);
	}
	/**
	 * Ensures the space exists, creating it as a received space when it is new. It keeps the
	 * stored filename when the file is already known and picks the local download file. The Xfer
	 * runs from peer to self with offset f.length(), so an interrupted download resumes. Example:
	 * 300 bytes on disk of a 1000-byte file gives offset 300. A file not yet stored is added as
	 * PENDING_RECEIVE.
	 */
	private Xfer prepareReceive(String parentSpaceId,String spaceId,String subject, String description, String fileid, String filename, long size, final String userId, final String deviceId) throws Exception{
		Map<String, String> spacemap;
		Map<String, String> filemap;
		String ownerId = service.getUserService().getSelfID();
		try{
			spacemap = service.getSpaceService().getSpaceById(spaceId);
			if (spacemap.isEmpty()){
				// The new space's owner is the parent space's owner when that parent exists;
				// otherwise it is this user. Errors in the parent lookup keep this user as owner.
				try{
					//owner as current user
					Map<String, String> mparent = service.getSpaceService().getSpaceById(parentSpaceId);
					if (!mparent.isEmpty()){
						ownerId = mparent.get(ISpace.OWNER);
					}
				}catch(Exception e){}
				service.getSpaceService().addSpace(parentSpaceId, spaceId,ownerId, subject, description, ISpace.SPACE_TYPE_RECEIVED,(new Date().getTime()));
			}
			if (description!=null && !description.isEmpty()){
				service.getSpaceService().updateSpace(spaceId, ISpace.DESCRIPTION, description);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		filemap = service.getFilesService().getFile(spaceId, fileid);
		if (!filemap.isEmpty()){
			filename = filemap.get(IFile.FILENAME);
		}
		
		File f = this.service.getDownloadService().getDownloadFileForUser(subject, userId, filename, spaceId);
		
		IVersion.RECEIVEFILEEXISTPOLICY dfex = IVersion.RECEIVEFILEEXISTPOLICY.OVERWRITE;
		try{
			// The default is OVERWRITE. A stored value that is not a policy name makes valueOf
			// throw, which keeps OVERWRITE.
			dfex = IVersion.RECEIVEFILEEXISTPOLICY.valueOf(service.getPreferencesService().getPref("RECEIVEPOLICY", IVersion.RECEIVEFILEEXISTPOLICY.OVERWRITE.toString()));
		}catch(Exception e){}

		boolean isEncrypted =isEncryptionEnabled(spaceId);
		int compression = getCompressionLevel(spaceId);
		
		Xfer xfer = new Xfer(
				userId, deviceId, service.getContactsService().getFirstName(userId),
				service.getUserService().getSelfID(), service.getNetworkService().getSelfDeviceID(), service.getContactsService().getFirstName(service.getUserService().getSelfID()),
				subject, spaceId, fileid, f, size, f.length(), IFile.FILE_STATUS_RECEIVING,
				isEncrypted, compression, 
				dfex);
		xfer.parentSpaceId = parentSpaceId;
		
				
		if (filemap.isEmpty()){
			//new file.
			long timeCreated  = 0;
			long timeModified = 0;
			
			// A partial file already on disk supplies the timestamps; otherwise both are set to
			// now.
			if (f.exists()){
				timeModified = f.lastModified();
				timeCreated = FileService.getFileCreationTime(f);
			}else{
				timeCreated = timeModified = System.currentTimeMillis();
			}
			service.getFilesService().addFile(spaceId, fileid, filename, size, f.getAbsolutePath(), timeCreated, timeModified,  userId,  deviceId,IFile.FILE_STATUS_PENDING_RECEIVE);
		}
		return xfer;
	}

	
	
	
	/**
	 * Keys are channel, userId and deviceId joined with no separator, for example channel 1, user
	 * "u", device "d" gives "1ud".
	 */
	private Set<String> activeReceiveKeys = Collections.synchronizedSet(new HashSet<String>());
	@Override
	public final String printXfersInProgress(){
		StringBuilder response = new StringBuilder();
		response.append("<fieldset><legend>DXFERS for ").append(service.getUserService().getSelfID()).append(", ").append(INetwork.IP).append(":").append(service.getNetworkService().getSelfExternalIP()).append("</legend>");
		if (service.getNetworkService().getSelfPeerType() == INetwork.PEER_HTTP_EXT){
			synchronized(xfers){
				if (!xfers.isEmpty()){
					for(Xfer xfer:xfers){
						try{
							response.append(IUser.FROM).append(":");
	
							if ((xfer.status != IFile.FILE_STATUS_RECEIVED) && (xfer.status != IFile.FILE_STATUS_RECEIVING) && (xfer.status != IFile.FILE_STATUS_RECEIVE_FAILED)){
								response.append(service.getUserService().getSelfID());
								response.append("(").append(service.getNetworkService().getSelfExternalIP()).append("/").append(service.getNetworkService().getClientOS());
								response.append(")");
								response.append(", ").append(IUser.TO).append(":");
								response.append(xfer.to).append("(").append(service.getContactsService().getDeviceProperty(xfer.to, xfer.toDeviceID, INetwork.EXTERNALIP));
								if (xfer.getIsWebPickup()){
									response.append("/").append(IUser.WP);
								}
								response.append("/").append(ReportServiceImpl.htmlValue(xfer.contactClient));
								response.append(")");
							}else{
								response.append(xfer.from);
								response.append("(").append(service.getContactsService().getDeviceProperty(xfer.from, xfer.fromDeviceID, INetwork.EXTERNALIP));
								if (xfer.getIsWebDrop()){
									response.append("/").append(IUser.WD);
								}
								response.append("/").append(ReportServiceImpl.htmlValue(xfer.contactClient));
								response.append(")");
								response.append(", ").append(IUser.TO).append(":");
								response.append(service.getUserService().getSelfID()).append("(").append(service.getNetworkService().getSelfExternalIP()).append("/").append(service.getNetworkService().getClientOS()).append(")");
							}
							response.append(", ").append(IFile.FILE).append(":");
							response.append(ReportServiceImpl.htmlValue(xfer.filename));
							response.append(", X:");
							response.append(IOService.bytesToFriendlyString(xfer.getXfered())); 
							response.append(" of ");
							response.append(IOService.bytesToFriendlyString(xfer.size));
							response.append(", @:");
							response.append(xfer.getKbPerSecondNet()).append("/").append(xfer.getKbPerSecondNet());
							response.append(", ETA:");
							response.append(xfer.getETA());
						}catch(Exception e){
							response.append(e.getMessage());
						}
						response.append("<br>");
					}
				}
			}
		}else{
			response.append("HTTP is not open!");
		}
		response.append("</fieldset>");
		return response.toString();
	}
	
	/**
	 * Traced: for a known device, ack is its WILL_ACK_RECEIVES flag parsed as a boolean, and a
	 * missing flag gives false. An unknown device gives true. Then the method returns false only
	 * when ack is true and the Xfer is not a web pickup. So a device flagged "true" on a normal
	 * send gives false, the same device with a web pickup gives true, and a device flagged "false"
	 * gives true. A lookup exception leaves ack false, so the result is true.
	 */
	private boolean isReceiptAcked(Xfer xfer) {
		boolean ack = false;
		
		try{
			Map<String, String> device= service.getContactsService().getDevice(xfer.to, xfer.toDeviceID);
			if (device!=null && !device.isEmpty()){
				String willackreceipt = device.get(IPreferences.WILL_ACK_RECEIVES);
				ack = Boolean.parseBoolean(willackreceipt);
			}else{
				ack = true;//default to true when the device is unknown
			}
		}catch(Exception e){}
		
		if (ack && !xfer.getIsWebPickup()){
			ack = false;
		}else{
			ack = true;
		}
		
		return ack;
	}

	@Override
	public final void cancelTransfer(Xfer xfer){
		NetworkService.close(xfer.xferid);
		removeXfer(xfer);
		service.getFilesService().deleteFile(xfer.spaceid, xfer.fileid);
		if ((xfer.status == IFile.FILE_STATUS_SENDING) || (xfer.status == IFile.FILE_STATUS_SENT) ||(xfer.status == IFile.FILE_STATUS_SEND_FAILED)){
			//added as deletedfile. 
			service.getFilesService().addDeletedFile(xfer.spaceid, xfer.fileid);
		}
		EventService.publish(IEvent.EVENT.XFERFAILED, xfer);
	}

	/**
	 * The space option is parsed as an int. 0, a missing value or a value that does not parse
	 * falls back to the user preference, whose default is 0. Example: an empty space option with
	 * the preference at 5 gives 5. A space cannot set 0 over a nonzero preference.
	 */
	private int getCompressionLevel(String spaceId) {
			int compression = 0;
			try{
				String encr = service.getSpaceService().getSpaceOption(spaceId, INetwork.COMPRESSION);
				if (encr!=null  && !encr.isEmpty()){
					compression = Integer.parseInt(encr);
				}
			}catch(Exception e){}
			if (compression == 0){
				try{
					//fall back to user preference
					compression = service.getPreferencesService().getIntegerPref(INetwork.COMPRESSION, 0);
				}catch(Exception e){compression=0;}
			}
		return compression;
	}
/**
 * An explicit "false" on the space falls through to the preference just like a missing option, so
 * a preference of true enables encryption either way.
 */
private boolean isEncryptionEnabled(String spaceId) {
		boolean enabled = false;
		try{
			String encr = service.getSpaceService().getSpaceOption(spaceId, INetwork.ENCRYPTED);
			if (encr!=null  && !encr.isEmpty()){
				enabled = Boolean.parseBoolean(encr);
			}
		}catch(Exception e){}
		if (!enabled){
			try{
				//fall back to user preference
				enabled = service.getPreferencesService().getBooleanPref(INetwork.ENCRYPTED, false);
			}catch(Exception e){enabled=false;}
		}
	return enabled;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void receivePending(int channel, String userId, String deviceId) throws Exception{
		IPagedResult pr = null;
		String key = channel+userId+deviceId;
		{
			synchronized(activeReceiveKeys){
				// A second run with the same key returns at once; the key is freed in finally,
				// even on exceptions.
				if (activeReceiveKeys.contains(key)){
					return; 
				}
				activeReceiveKeys.add(key);
			}
			try{
				pr  = service.getPersistenceService().getFilesService().getNextPendingReceivesPagedResult(channel, userId, deviceId, 200L, "IDX", true);
				boolean doMore = true;
				if (pr != null){
					Map<String, Map> space = new HashMap<String, Map>();
					pr.getTotal();

					while (doMore){
						try{
							List<Map<String, String>> files = (List<Map<String, String>>) pr.next();
								for(Map<String, String> fileMapSpace:files){
										Map<String, String> map = null;
										map = space.get(fileMapSpace.get(ISpace.SPACEID));
										// A space not in the cache is loaded. A space with no
										// stored data has all its files deleted, and this row is
										// skipped.
										if ((map == null) || (map.isEmpty())){
											map = service.getSpaceService().getSpaceById(fileMapSpace.get(ISpace.SPACEID));
											if (!map.isEmpty()){
												space.put(fileMapSpace.get(ISpace.SPACEID), map);
											}else{
												service.getFilesService().deleteFiles(fileMapSpace.get(ISpace.SPACEID));
												continue;
											}
										}

										//also get updated filemap, we could have updated its uri://or is diff than original
										Map<String, String> fileMap = service.getFilesService().getFile(fileMapSpace.get(ISpace.SPACEID), IFile.FILEID, fileMapSpace.get(IFile.FILEID));
										// A missing or non-numeric SIZE makes parseLong throw. The
										// generic catch below logs it and ends the whole run.
										Xfer xfer =  getReceiveXfer(fileMap.get(ISpace.SPACEID), map.get(ISpace.SUBJECT), map.get(ISpace.DESCRIPTION),fileMap.get(IFile.FILEID), fileMap.get(IFile.FILENAME), Long.parseLong(fileMap.get(IFile.SIZE)), userId, deviceId, isEncryptionEnabled(fileMap.get(ISpace.SPACEID)), getCompressionLevel(fileMap.get(ISpace.SPACEID)));
										if (xfer != null){
											// When sync is not due, doMore stays as it was and the
											// loop moves on to the next file.
											if (isSyncDue(xfer)){
												if (!isXferInProgress(xfer)){
												  doMore = doReceive(userId, deviceId, xfer);
												}else{
													// An equal Xfer already in progress ends this run
													// rather than skipping only this file.
													doMore = false;
												}
											}
										}
										// The break leaves the for loop, and because doMore is
										// false the while loop ends too, so no further pages are
										// fetched.
										if (!doMore){
											break;//break outof files. donext from space
										}
								}//for	
						}catch(NoNextPageException ex){
							break;
						}catch(Exception e){
							LogService.log(">> Exception receiving files for channel:"+channel+", user:"+userId+"#"+deviceId+", err:"+e.getMessage(), Level.WARNING);
							doMore = false;
							break;
						}
						
					}//while_doMore
					
				}
			}finally{
				synchronized(activeReceiveKeys){
					activeReceiveKeys.remove(key);
				}
			}
		}
	}
}
