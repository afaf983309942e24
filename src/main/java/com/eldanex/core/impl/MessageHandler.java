/*
 * Routes each incoming XML message to the code for its topic and runs the work off the caller's
 * thread. dispatch drops messages with the TOPIC text equal to MSG_NOMESSAGE, and all messages
 * when the service is gone or transfers are disallowed. Every other message goes to a four-thread
 * pool owned by the sending user and device. On the worker, the sender must be a connected
 * contact. A handler registered in the protocols map for the exact topic runs first; otherwise a
 * chain of case-insensitive topic tests runs the built-in handling. handleCompletedMessages and
 * the removal and sync handlers are helpers of that chain, and shutdown stops the pools and clears
 * the shared state.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.FileService;
import com.eldanex.base.service.FileTransferService;
import com.eldanex.base.service.IErrors;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IStrings;
import com.eldanex.base.service.IUsage;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.service.SpaceService;
import com.eldanex.base.util.Base64;
import com.eldanex.base.util.Xfer;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.exchange.ClearSpaceProtocol;
import com.eldanex.core.protocol.NetworkGetDetailProtocol;
import com.eldanex.core.protocol.NoProtocolHandlerProtocol;
import com.eldanex.core.service.IProtocol;
import com.eldanex.core.service.IService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

/**
 * Holds three pieces of state shared by every worker thread: the service reference, the
 * topic-to-protocol map and the message counter. The per-sender executor map below adds a fourth.
 */
final class MessageHandler
{
	/**
	 * Set by the constructor and nulled by shutdown; dispatch checks it first, so once it is null
	 * no new message is queued.
	 */
	IService	service;
	/**
	 * Keys are compared with exact case when a worker looks them up, unlike the case-insensitive
	 * tests used for the built-in topics.
	 */
	Map<String, IProtocol>	protocols	= new HashMap<String, IProtocol>();
	/**
	 * Gives each handled message a sequence number for its worker thread name; the first message
	 * handled gets 1.
	 */
	AtomicLong	  messageCounter = new AtomicLong(0);
	
	/**
	 * Registers three handlers; the network-detail request and reply topics each get their own
	 * NetworkGetDetailProtocol instance, and the clear-space topic gets a ClearSpaceProtocol.
	 */
	public MessageHandler(IService service)
	{
		this.service	= service;

		setProtocol(IMessage.MSG_CLEARSPACE, new ClearSpaceProtocol(service));
		setProtocol(IMessage.MSG_NETWORK_DETAIL_GET_REQUEST, new NetworkGetDetailProtocol(service));
		setProtocol(IMessage.MSG_NETWORK_DETAIL_GET_REPLY, new NetworkGetDetailProtocol(service));
	}

	/**
	 * One pool per sender key, created on first use and kept until shutdown; the key is the
	 * sender's user id joined directly to its device id.
	 */
	private Map<String, ExecutorService> executors	= Collections.synchronizedMap(new HashMap<String, ExecutorService>());
	
	/**
	 * Looks up or creates the pool inside a block synchronized on the map, so two threads that ask
	 * at once for a new key cannot both create a pool. The pool has four core and four maximum
	 * threads over an unbounded queue. At most four messages from one sender run at once, further
	 * ones wait in the queue, and messages from the same device are not bound to finish in arrival
	 * order.
	 */
	private ExecutorService executorFor(String deviceId)
	{
		ExecutorService executor	= null;
		
		synchronized (executors)
		{
			if ((executor	= executors.get(deviceId)) == null)
			{
				ThreadPoolExecutor pool	= new ThreadPoolExecutor(4, 4, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
				// Lets even core threads exit after 60 seconds idle, so a sender that has gone
				// quiet holds no threads while its pool object stays in the map.
				pool.allowCoreThreadTimeOut(true);
				executor	= pool;
				executors.put(deviceId, executor);
			}
		}

		return executor;
	}

	/**
	 * Stops the pools one after another, then clears the protocols and drops the service. Each
	 * pool may take up to 10 seconds, so with three pools the worst wait is about 30 seconds.
	 */
	public final void  shutdown()
	{
		synchronized(executors)
		{
			for (ExecutorService executor : executors.values())
			{
				try
				{
					// Stops new submissions while queued and running messages go on to completion.
					executor.shutdown();
					try
					{
						// If work is still running after 10 seconds, shutdownNow interrupts the
						// worker threads and discards queued messages.
						if (!executor.awaitTermination(10, TimeUnit.SECONDS))
						{
							 executor.shutdownNow();
						 }
					}
					catch (InterruptedException i)
					{
						// An interrupt while waiting also forces the pool down, so the loop does
						// not stall on one pool.
						executor.shutdownNow();
					}
				}
				catch (Exception pokemon) {}
			}
		}
		
		try
		{
			// Cleared after the pools stop so that running workers can still find their registered
			// handlers.
			protocols.clear();
		}
		catch(Exception k){}

		try
		{
			// With the service null, any later dispatch call stops at its first check and only
			// logs.
			this.service	= null;
		}
		catch(Exception k){}
	}

	/**
	 * A null protocol unregisters the topic; a non-null one replaces any handler already
	 * registered for the same topic.
	 */
	public final void  setProtocol(String topic, IProtocol protocol)
	{
		if (protocol == null)
			protocols.remove(topic);
		else
			protocols.put(topic, protocol);
	}
	
	/**
	 * Does only cheap checks on the caller's thread and then returns at once; the real handling
	 * runs later on the sender's pool. Any exception here, such as a missing topic making
	 * equalsIgnoreCase fail, is caught and the message is dropped without a log entry.
	 */
	public final void  dispatch(final XMLObject message)
	{
		try
		{
			if (service == null || service.getUserService() == null || !service.allowTransfers())
			{
				LogService.log("MH. no processing message:" + service, Level.SEVERE);
				return;
			}
			System.currentTimeMillis();
			final String topic	= message.getNodeText("/" + IMessage.TOPIC);
			// Runs before the no-message test, so empty poll results also reach setDelay.
			MessageConsumerImpl.setDelay(topic);
			
			// Empty polls end here, before any pool is looked up or created.
			if (topic.equalsIgnoreCase(IMessage.MSG_NOMESSAGE))	return;
			
			final String	from	= message.getNodeText("/" + IUser.FROM);
			final String	fromDeviceID	= message.getNodeText("/" + IUser.DEVICEIDFROM);
			
			{
				// All messages from one user and device share a pool, so a busy sender cannot use
				// up the threads serving others.
				executorFor(from+ fromDeviceID).execute(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
						// Defaults are set before the reads so that the catch and finally blocks
						// can still log and rename the thread if a read throws.
						String from = "";
						String fromDeviceID = "";
						String topic = "";
						long id = 0;
						
						try {
							// Taken before any read can fail, so every run gets its own id even
							// when the message is malformed.
							id = messageCounter.incrementAndGet();
							from = message.getNodeText("/" + IUser.FROM);
							fromDeviceID = message.getNodeText("/" + IUser.DEVICEIDFROM);
							topic = message.getNodeText("/" + IMessage.TOPIC);
							
							// The thread is renamed at the start and again in finally, so a pool
							// thread's name shows the last message it handled and whether that
							// message finished.
							Thread.currentThread().setName("B.mh.start:" + id
									+ "-" + from + "-" + topic);

							long startTime = System.currentTimeMillis();
							
							// Messages from anyone who is not a connected contact are dropped
							// here, before registered protocols or any built-in handling runs.
							if (!service.getContactsService().isContactConnected(from)) {
								LogService.log("MH.ignoring from unverified:"
										+ from + ", topic:" + topic,
										Level.WARNING);
								return;
							}

							// Any message from a known device counts as proof it is online, so the
							// contact is marked online without waiting for a ping.
							if (!service.getContactsService().isOnline(from,
									fromDeviceID)) {
								// device may have come online i.e. got first
								// ping message.
								service.getContactsService().setOnlineStatus(
										from, fromDeviceID, true);
							}

							IProtocol protocolHandler;
							// Registered protocols take precedence over every built-in branch
							// below, including ping and pong.
							if (protocols.containsKey(topic)) {
								protocolHandler = protocols.get(topic);
								protocolHandler.handleMessage(from,
										fromDeviceID, topic, message);
								return;
							}

							// From here each built-in topic is matched case-insensitively; the
							// earlier branches return as soon as they finish.
							if (topic.equalsIgnoreCase(IMessage.MSG_UPDATES_SENT)) {
								SpaceUpdateProcessor.processUpdates(service, message);
								return;
							}
							// Answers a ping by storing the sender's profile picture and device
							// details, resuming transfers, pushing pending chat and queued
							// updates, and publishing the status change. Each step has its own
							// try, so a failure in one does not skip the ones after it.
							if (topic.equalsIgnoreCase(IMessage.MSG_PING)) {
								from = message.getNodeText("/" + IUser.FROM);
								fromDeviceID = message.getNodeText("/" + IUser.DEVICEIDFROM);

								try {
								try {
									// The picture is written only when the marker node is present;
									// the Base64 text is decoded and overwrites the sender's
									// profile picture file.
									if (message.getNode("/content/"
											+ IUser.CONTAINSPROFILEPIC) != null) {
										String picData = message
												.getNodeText("/content/"
														+ IUser.PROFILEPIC);
										File profilePic = DownloadService
												.getProfilePicFile(message
														.getNodeText("/"
																+ IUser.FROM));

										Base64 b64 = new Base64();
										byte[] data = b64.decode(picData
												.toCharArray());
										FileOutputStream fos = new FileOutputStream(
												profilePic);
										fos.write(data);
										fos.close();
									}
								} catch (Exception ex) {
								}

								try {
									// The device properties from the message are stored with
									// ISONLINE forced to true; the final false argument differs
									// from the pong branch, which passes true.
									Map<String, String> pingInfo = message
											.getProperties("/content/device");
									pingInfo.put(INetwork.ISONLINE,
											IStrings.STR_TRUE);
									
									service.getContactsService().updateContactInfo(from, fromDeviceID, pingInfo,
											false);
								} catch (Exception ex) {
								}

								try {
									service.getFileTransferService().receive(
											from, fromDeviceID);
								} catch (Exception kk) {
								}
								
								try {
									service.getChatService().pushPendingMessages(from, fromDeviceID);
								} catch (Exception kk) {
								}
								
								try {
									UpdateSender.pushUpdatesToDevice(service,
											from, fromDeviceID);
								} catch (Exception kk) {
								}

								// Publishes the device record as stored after the update above, so
								// listeners see the new online state.
								EventService.publish(IEvent.EVENT.CONTACTSTATUSCHANGED,
										service.getContactsService().getDevice(
												from, fromDeviceID));
								} catch (Exception ex) {
								}
								return;
							}

							// Handles the reply to our ping. All steps share one try, so if the
							// contact update fails the transfers and chat are not resumed, and
							// unlike ping this branch does not push updates.
							if (topic.equalsIgnoreCase(IMessage.MSG_PONG)) {
								try {
									from = message.getNodeText("/" + IUser.FROM);
									fromDeviceID = message
											.getNodeText("/" + IUser.DEVICEIDFROM);

									Map<String, String> pongInfo = message
											.getProperties("/content/device");
									pongInfo.put(INetwork.ISONLINE,
											IStrings.STR_TRUE);
									// Resets the ping counter to "0" because the device has just
									// answered.
									pongInfo.put(INetwork.PINGCOUNT, "0");
									
									service.getContactsService().updateContactInfo(
											from, fromDeviceID, pongInfo, true);
									
									service.getFileTransferService().receive(from,
											fromDeviceID);
									service.getChatService().pushPendingMessages(from, fromDeviceID);
								} catch (Exception ex) {
								}
								return;
							}

							// A peer asks us to send a file. Every field is read from the message
							// and passed straight on; optional numbers and flags fall back to
							// defaults when missing or unparsable.
							if (topic.equalsIgnoreCase(IMessage.MSG_SENDFILE)) {
								String to = message.getNodeText("/content/"
										+ IUser.TO);
								String toDeviceID = message
										.getNodeText("/content/"
												+ IUser.DEVICEIDTO);
								String spaceid = message
										.getNodeText("/content/"
												+ ISpace.SPACEID);
								String fileid = message.getNodeText("/content/"
										+ IFile.FILEID);
								// Stays 0 when the offset is missing or not a number, so the send
								// starts from the first byte.
								long offset = 0;

								try {
									offset = Long
											.parseLong(message.getNodeText("/content/"
													+ IUser.OFFSET));
								} catch (Exception ex) {
								}

								String uri = message.getNodeText("/content/"
										+ IFile.URI);
								boolean isWebPickup = false;
								try {
									isWebPickup = Boolean
											.parseBoolean(message
													.getNodeText("/content/"
															+ IUser.WP));
								} catch (Exception kk) {
								}

								String contactIP = message
										.getNodeText("/content/" + INetwork.IP);
								// When no IP is given the RIP node is used instead, so either
								// field name can supply the peer address.
								if (contactIP == null || contactIP.isEmpty()) {
									contactIP = message
											.getNodeText("/content/RIP");
								}
								
								String client = "";
								try {
									client = message.getNodeText("/content/"
											+ IUser.CLIENT);
								} catch (Exception kk) {
								}
								String txnId = message.getNodeText("/content/"
										+ IUser.TXNID);

								String action = null;
								try {
									action = message.getNodeText("/content/action");
								} catch (Exception kk) {
								}
								
								String wap = "";
								try {
									wap = message.getNodeText("/content/wap");
								} catch (Exception kk) {
								}

								boolean encrypted = false;
								try {
									encrypted = Boolean
											.parseBoolean(message
													.getNodeText("/content/"
															+ INetwork.ENCRYPTED));
								} catch (Exception kk) {
								}

								int compression = 0;
								try {
									compression = Integer
											.parseInt(message.getNodeText("/content/"
													+ INetwork.COMPRESSION));
								} catch (Exception kk) {
								}

								String fileName = "";
								try {
									Map<String, String> file = service
											.getFilesService().getFile(spaceid,
													fileid);
									fileName = file.get(IFile.FILENAME);
								} catch (Exception ee) {
									ee.getMessage();
								}
								
								// The file list is comma-separated, for example "a,b" gives two
								// entries; an empty text gives one empty entry, not an empty
								// array.
								String files[] = message.getNodeText("/content/files").split(",");

								service.getFileTransferService().sendFile(uri,
										to, toDeviceID, spaceid, fileid, offset, encrypted,
										compression, isWebPickup, contactIP,
										client, txnId, action, wap, files);
								return;
							}

							// The receiver confirms it got a file. A finished Xfer with status
							// SENT is built from the reported figures and handed to
							// handleFileSent.
							if (topic.equalsIgnoreCase(IMessage.MSG_FILERCVD_ACK))
							{
								from					= message.getNodeText("/" + IUser.FROM);
								fromDeviceID	= message.getNodeText("/" + IUser.DEVICEIDFROM);

								String spaceid					= message.getNodeText("/content/" + ISpace.SPACEID);
								String subject					= message.getNodeText("/content/" + ISpace.SUBJECT);
								String fileid						= message.getNodeText("/content/" + IFile.FILEID);
								long size								= 0;

								try
								{
									size	= Long.parseLong(message.getNodeText("/content/" + IFile.SIZE));
								}
								catch(Exception ex){}

								long compressedSize	= 0;

								try
								{
									compressedSize	= Long.parseLong(message.getNodeText("/content/" + IFile.SIZE_COMPRESSED));
								}
								catch(Exception ex){}

								long offset	= 0;
								try
								{
									offset	= Long.parseLong(message.getNodeText("/content/" + IUser.OFFSET));
								}
								catch(Exception ex){}
								String txnId	= message.getNodeText("/content/" + IUser.TXNID);

								try
								{
									message.getNodeText("/content/" + IUser.CLIENT);
								}
								catch(Exception kk){}
								double bandwidth	= 0.0;
								try
								{
									bandwidth	= Double.parseDouble(message.getNodeText("/content/" + IUser.BW));
								}
								catch(Exception kk){}
								long timetaken	= 0;
								try
								{
									timetaken	= Long.parseLong(message.getNodeText("/content/" + IUser.TIMETAKEN));
								}
								catch(Exception kk){}

								String contactIP	= message.getNodeText("/content/" + INetwork.IP);
												
								boolean encrypted	= false;
								try
								{
									encrypted	= Boolean.parseBoolean(message.getNodeText("/content/" + INetwork.ENCRYPTED));
								}
								catch(Exception kk){}

								int compression	= 0;
								try
								{
									compression	= Integer.parseInt(message.getNodeText("/content/" + INetwork.COMPRESSION));
								}
								catch(Exception kk){}

								String filePath		= message.getNodeText("/content/" + IFile.FILENAME);
								// Falls back to subject and file id joined by a dash, for example
								// subject "Report" and fileid "42" give "Report-42".
								if (filePath == null || filePath.isEmpty())	filePath	= subject + "-" + fileid;
								
								String uri	= "";

								try
								{
									uri	= service.getFilesService().getFile(spaceid, fileid).get(IFile.URI);
								}
								catch(Exception ex){}
								
								// Used only when the local file record has no URI.
								if (uri == null || uri.isEmpty())	uri	= "file://" + filePath;
								
								File selectedFile	= new File(uri);

								Xfer xfer	= new Xfer(service.getUserService().getSelfID(), service.getNetworkService().getSelfDeviceID(),
															service.getContactsService().getFirstName(service.getUserService().getSelfID()), 
															from, fromDeviceID, service.getContactsService().getFirstName(from),
															subject, spaceid, fileid, selectedFile, size, offset, IFile.FILE_STATUS_SENT, encrypted, compression);

								xfer.setDone();
								xfer.contactIP	= contactIP;

								// Counts only the bytes moved in this session: size 1000 and
								// offset 400 give 600.
								xfer.addXfered(size - offset);
								xfer.setXferedCompressed(compressedSize);
								xfer.setTimetaken(timetaken);
								xfer.setKiloBytesPerSecondNet(bandwidth);
								xfer.finishTime	= new Date();
								xfer.status	= IFile.FILE_STATUS_SENT;

								service.getFilesService().handleFileSent(xfer, selectedFile);

								return;
							}

							// The peer reports finished spaces and files; see
							// handleCompletedMessages.
							if (topic.equalsIgnoreCase(IMessage.MSG_COMPLETEDMSGS))
							{
								handleCompletedMessages(message);

								return;
							}

							// The peer asks for its updates now rather than waiting for the next
							// ping.
							if (topic.equalsIgnoreCase(IMessage.MSG_SEND_UPDATES))
							{
								from					= message.getNodeText("/" + IUser.FROM);
								fromDeviceID	= message.getNodeText("/" + IUser.DEVICEIDFROM);

								UpdateSender.pushUpdatesToDevice(service, from, fromDeviceID);

								return;
							}

							// A proxy asks for a space. The reply goes to the queue named in the
							// message under the UPDATES_SENT topic and carries the original
							// message headers back with it.
							if (topic.equalsIgnoreCase(IMessage.MSG_PROXY_SEND_SPACE))
							{
								try
								{
									Map<String, String> headers	= getMessageHeaders(message);

									String spaceID					= message.getNodeText("/content/" + ISpace.SPACEID);
									String ip								= message.getNodeText("/content/" + IMessage.QUEUE);
									StringBuilder result		= new StringBuilder();

									result.append(service.getSpaceService().getSpaceAsXML(spaceID, true));
									
									service.getMessageService().sendMessageToProxy(ip, IMessage.MSG_UPDATES_SENT, result.toString(), headers);
								}
								catch(Exception ex){}

								try
								{
									String spaceID = message.getNodeText("/content/" + ISpace.SPACEID);
									from = message.getNodeText("/" + IUser.FROM);

									// Marks the space as viewed by this sender. The key ends in a
									// name-based UUID of space id plus sender, so the same pair
									// always gives the same key, and repeat requests overwrite one
									// preference rather than adding new ones.
									service.getPreferencesService().setPref(ISpace.SPACE_OPTION_WEBPICKUP_VIEWED
											+ UUID.nameUUIDFromBytes((spaceID + from).getBytes()).toString(),
											"true");
								} catch (Exception ex) {
								}
								
								return;
							}
							
							// A proxy pings for our web-drop settings; the reply has three
							// preferences, defaulting to allowed, email hidden and comments
							// hidden.
							if (topic.equalsIgnoreCase(IMessage.MSG_PROXY_REQ_PING))
							{
								Map<String, String> headers	= getMessageHeaders(message);

								String ip										= message.getNodeText("/content/" + IMessage.QUEUE);
								
								message.getNodeText("/" + IUser.FROM);
								StringBuilder result				= new StringBuilder();

								result.append(XMLUtil.xmlTag(ISpace.SPACE_OPTION_WEBDROP_ALLOW, service.getPreferencesService().getPref(ISpace.SPACE_OPTION_WEBDROP_ALLOW, IStrings.STR_TRUE)));
								result.append(XMLUtil.xmlTag(ISpace.SPACE_OPTION_WEBDROP_EMAILSHOW, service.getPreferencesService().getPref(ISpace.SPACE_OPTION_WEBDROP_EMAILSHOW, IStrings.STR_FALSE)));
								result.append(XMLUtil.xmlTag(ISpace.SPACE_OPTION_WEBDROP_COMMENTSHOW, service.getPreferencesService().getPref(ISpace.SPACE_OPTION_WEBDROP_COMMENTSHOW, IStrings.STR_FALSE)));
								
								service.getMessageService().sendMessageToProxy(ip, IMessage.MSG_PONG, result.toString(), headers);

								return;
							}
							
							// A proxy offers a file to download. A size that is not a number
							// throws here and is logged by the catch at the end of the worker.
							if (topic.equalsIgnoreCase(IMessage.MSG_PROXY_RCV_FILE))
							{
								final long	mySize	=	Long.parseLong(message.getNodeText("/content/" + IFile.SIZE));
								// A fixed sender name skips the quota check; for anyone else the
								// remaining data must be strictly greater than the size, so a
								// quota exactly equal to the file size is refused.
								if (message.getNodeText("/content/" + IUser.FROM).equalsIgnoreCase("Eldanex")
										|| service.getLicenseService().getLicenseRemainingData() > mySize) {

									// The download runs on its own low-priority thread rather than
									// in the sender's pool, so a long download does not hold one
									// of that pool's four threads. These threads are not tracked
									// by shutdown.
									Thread rcvFile = new Thread() {
										public void run() {
											try {
												final String myFrom = message
														.getNodeText("/content/"
																+ IUser.FROM);
												final String myFromDID = message
														.getNodeText("/content/"
																+ IUser.DEVICEIDFROM);

												final String mySpaceID = message
														.getNodeText("/content/"
																+ ISpace.SPACEID);
												final String myParentSpaceID = message
														.getNodeText("/content/"
																+ ISpace.PARENTSPACEID);
												final String myFileID = message
														.getNodeText("/content/"
																+ IFile.FILEID);
												final String myContactIP = message
														.getNodeText("/content/"
																+ INetwork.IP);

												final String mySub = message
														.getNodeText("/content/"
																+ ISpace.SUBJECT);
												// The description arrives as Base64 and the file
												// name as URL-encoded UTF-8; the name is decoded for
												// local use and encoded again for the request.
												final String myDesc = new Base64().decodeToStr(message
														.getNodeText("/content/"
																+ ISpace.DESCRIPTION));
												final String myFileName = URLDecoder
														.decode(message
																.getNodeText("/content/"
																		+ IFile.FILENAME),
																"UTF-8");
												final long myFileSize = Long
														.parseLong(message
																.getNodeText("/content/"
																		+ IFile.SIZE));
												// Always 0 here, so each proxy download starts from
												// the beginning.
												long myOffset = 0;

												String myTXNID = message
														.getNodeText("/content/"
																+ IUser.TXNID);

												boolean isWebDrop = false;
												try {
													isWebDrop = Boolean
															.parseBoolean(message
																	.getNodeText("/content/"
																			+ IUser.WD));
												} catch (Exception ignore) {
												}

												String myFileURL = message
														.getNodeText("/content/"
																+ IFile.URI);
												// An empty or missing URI falls back to the fixed
												// default download address.
												if (myFileURL == null
														|| myFileURL.isEmpty()) {
													myFileURL = "https://www.transfer.example/b6/rfx";
												}

												// These values go with the download request to
												// createHttpConnection and describe the receiver,
												// the file and its space.
												Map<String, String> messages = new HashMap<String, String>();
												messages.put(ISpace.TYPE,
														"RCV");
												messages.put(IUser.FROM, myFrom);
												messages.put(IUser.DEVICEIDFROM,
														myFromDID);

												messages.put(
														IUser.TO,
														service.getUserService()
																.getSelfID());
												messages.put(
														IUser.DEVICEIDTO,
														service.getNetworkService()
																.getSelfDeviceID());

												messages.put(IFile.SIZE,
														Long.toString(myFileSize));
												messages.put(IUser.OFFSET,
														Long.toString(myOffset));
												messages.put(IFile.FILENAME,
														URLEncoder.encode(
																myFileName,
																"UTF-8"));
												messages.put(ISpace.SUBJECT,
														URLEncoder.encode(mySub,
																"UTF-8"));
												messages.put(ISpace.SPACEID,
														mySpaceID);
												messages.put(IFile.FILEID,
														myFileID);
												// Proxy downloads are always marked as not
												// encrypted.
												messages.put(
														INetwork.ENCRYPTED,
														IStrings.STR_FALSE);

												messages.put(IUser.TXNID, myTXNID);

												messages.put(IUser.CLIENT, service
														.getNetworkService().getClientOS());
												messages.put(IUser.DEVICETYPE,
														service.getUserService()
																.getDeviceType());

												InputStream dataIn = null;

												// The response stream is handed to
												// receiveFileDirect; this block closes it only when
												// an exception is thrown.
												try {
													dataIn = NetworkService
															.createHttpConnection(
																	myFileURL,
																	"GET",
																	messages)
															.getInputStream();
													service.getFileTransferService()
															.receiveFileDirect(
																	myFrom,
																	message.getNodeText("/content/" + IUser.DEVICEIDFROM),
																	mySub,
																	myDesc,
																	myParentSpaceID,
																	mySpaceID,
																	myFileID,
																	myFileName,
																	myFileSize,
																	myOffset,
																	dataIn,
																	isWebDrop,
																	myContactIP,
																	false,
																	0);
												} catch (Exception ex) {
													if (dataIn != null)
														dataIn.close();
												}
											} catch (Exception ex) {
											}
										}
									};

									rcvFile.setPriority(Thread.MIN_PRIORITY);
									rcvFile.start();
								} else {
									// When the quota check fails nothing is downloaded; listeners
									// learn that the quota is used up.
									EventService.publish(IEvent.EVENT.QUOTAFINISHED,
											"");
								}

								return;
							}
							
							// The server asks for authentication again, so login is called and
							// nothing is read from the message.
							if (topic.equalsIgnoreCase(IMessage.MSG_DOAUTH))
							{
								service.getUserService().login();
								
								return;
							}
							
							if (topic.equalsIgnoreCase(IMessage.MSG_CONTACT_LOGOUT))
							{
								try
								{
									// Uses the sender read at the top of the worker, since this
									// branch reads no fields of its own.
									LogService.log(">> device sent logout message. marking offline:" + from + "#" + fromDeviceID, Level.WARNING);
									service.getContactsService().setOnlineStatus(from, fromDeviceID, false);
								}
								catch(Exception ex){}
								
								return;
							}

							if (topic.equalsIgnoreCase(IMessage.MSG_CHAT))
							{
								// The handler object is created and not kept; whatever it does
								// happens when it is constructed.
								new ChatEventHandler(service, message);
								
								return;
							}

							// The peer has read a chat message. The id stays -1 when missing or
							// not a number.
							if (topic.equalsIgnoreCase(IMessage.MSG_CHAT_READ))
							{
								try
								{
									from					= message.getNodeText("/" + IUser.FROM);
									fromDeviceID	= message.getNodeText("/" + IUser.DEVICEIDFROM);
									long	messageID	= -1;
									
									try
									{
										if (message.getNodeText("/content/" + IMessage.MESGID) != null && !message.getNodeText("/content/" + IMessage.MESGID).isEmpty())
											messageID	= Long.parseLong(message.getNodeText("/content/" + IMessage.MESGID));
									}
									catch(Exception ex){}
									
									String spaceID			= null;
									
									try
									{
										// The chat service lookup below runs only if reading the
										// space id throws, not when it is merely null.
										if (message.getNodeText("/content/" + ISpace.SPACEID) != null)
											spaceID	= message.getNodeText("/content/" + ISpace.SPACEID);
									}
									catch(Exception ex)
									{
										spaceID	= service.getChatService().getSpaceIdForContact(from, fromDeviceID);
									}
									
									service.getChatService().setMessageSent(spaceID, messageID, from, fromDeviceID);
								}
								catch(Exception ex){}
								
								return;
							}
							
							if (topic.equalsIgnoreCase(IMessage.MSG_NOMESSAGE))	return;

							// The topics from here on share one else-if chain with no returns, and
							// each ends through the finally block.
							if (topic.equalsIgnoreCase(IMessage.MSG_SENDERSPACEREMOVED))
							{
								handleSpaceRemoved(message);
							}							
							else if (topic.equalsIgnoreCase(IMessage.MSG_SENDERFILEREMOVED))
							{
								handleSenderFileRemoved(message);
							}
							else if (topic.equalsIgnoreCase(IMessage.MSG_SYNCFILEREMOVED))
							{
								handleSyncFileRemoved(message);
							}
							else if (topic.equalsIgnoreCase(IMessage.MSG_SYNCFILEREMOVED_ACK))
							{
								handleSyncFileRemovedAck(message);
							}
							else if (topic.equalsIgnoreCase(IMessage.MSG_XFERABORTED))
							{
								// The whole content text is the transaction id. The connection is
								// closed, the transfer removed and the failure published with the
								// full message text.
								String	txnid	= message.getNodeText("/content");

								NetworkService.close(txnid);

								service.getFileTransferService().removeXfer(txnid);

								EventService.publish(IEvent.EVENT.XFERFAILED, message.toString());
							}
							else if (topic.equalsIgnoreCase(IMessage.MSG_SPACE))
							{
								from					= message.getNodeText("/" + IUser.FROM);
								String subject	= message.getNodeText("/content/" + ISpace.SUBJECT);
								String desc			= new Base64().decodeToStr(message.getNodeText("/content/" + ISpace.DESCRIPTION));
								String spaceID	= message.getNodeText("/content/" + ISpace.SPACEID);
								String parentSpaceID	= null;
								
								try
								{
									parentSpaceID	= message.getNodeText("/content/" + ISpace.PARENTSPACEID);
								}
								catch (Exception e) {}

								// The space is added only when it is not yet known, so repeated
								// announcements do not create duplicates.
								if (service.getSpaceService().getSpaceById(spaceID).isEmpty())
								{
									long				created				= (new Date()).getTime();

									try
									{
										try
										{
											// Uses the sender's creation time when present and a
											// number; otherwise the current time set above is
											// kept.
											created	= Long.parseLong(message.getNodeText("/" + ISpace.CREATED));
										}
										catch(Exception ex){}
									}
									catch (Exception dd) {}

									// Stored as a received space, under the given parent space
									// when one was sent.
									service.getSpaceService().addSpace(parentSpaceID, spaceID, from, subject, desc , ISpace.SPACE_TYPE_RECEIVED, created);
								}
							}
							else if (topic.equalsIgnoreCase(IMessage.MSG_ACCOUNTDEACTIVATED))
							{
								String text	= message.getNodeText("/content");
								
								EventService.publish(IEvent.EVENT.ACCOUNTDEACTIVATED, text);
							}
							else if (topic.equalsIgnoreCase(IMessage.MSG_RESTART))
							{
								// ignored here
							}
							else if (topic.equalsIgnoreCase(IMessage.MSG_FORCELOGOUT))
							{
								String text	= message.getNodeText("/content");
								
								EventService.publish(IEvent.EVENT.FORCELOGOUT, text);
							}
							else if (topic.equalsIgnoreCase(IMessage.MSG_VERSIONMISMATCH))
							{
								EventService.publish(IEvent.EVENT.CHECKUPDATE, "");
							}
							else if (topic.equalsIgnoreCase(IMessage.MSG_PROXY_SEND_COMMENTS))
							{
								try
								{
									Map<String, String> headers	= getMessageHeaders(message);

									String spaceID					= message.getNodeText("/content/" + ISpace.SPACEID);
									String ip								= message.getNodeText("/content/" + IMessage.QUEUE);

									service.getMessageService().sendMessageToProxy(ip, IMessage.MSG_PROXY_COMMENTS_SENT, new CommentsServiceImpl(service).getCommentsXml(spaceID), headers);
								}
								catch(Exception ex){}
							}
							else if (topic.equalsIgnoreCase(IMessage.MSG_PROXY_ADD_COMMENT))
							{
								try
								{
									String spaceID					= message.getNodeText("/content/" + ISpace.SPACEID);
									String ip								= message.getNodeText("/content/" + IMessage.QUEUE);
									
									String forUser					= message.getNodeText("/content/NAME");
									String email						= message.getNodeText("/content/" + IUser.EMAIL);
									String dc								= message.getNodeText("/content/" + ISpace.DESCRIPTION);
									
									CommentsServiceImpl cs	= new CommentsServiceImpl(service);
									
									// The comment is added only when the parent space is found
									// locally.
									if (!cs.service.getSpaceService().getSpaceById(spaceID).isEmpty())
									{
										// The new id is made from a fixed word, the comment type
										// and the current time as text.
										cs.service.getSpaceService().addSpace(spaceID, SpaceService.createSpaceID("comment", ISpace.SPACE_TYPE_COMMENT, new Date().toString()), email, forUser, dc, ISpace.SPACE_TYPE_COMMENT, new Date().getTime());
									}
								}
								catch(Exception ex){}
							}
							else if (topic.equalsIgnoreCase(IMessage.MSG_PROXY_SEND_FILEUPLOADSPACE))
							{
								try
								{
									Map<String, String> headers	= getMessageHeaders(message);

									String spaceID					= message.getNodeText("/content/" + ISpace.SPACEID);
									String ip								= message.getNodeText("/content/" + IMessage.QUEUE);
									StringBuilder result		= new StringBuilder();

									result.append(new WebLinkBuilder(service).getFileUploadSpaceInfoAsXML(spaceID));
									
									service.getMessageService().sendMessageToProxy(ip, IMessage.MSG_PROXY_FILEUPLOADSPACE_SENT, result.toString(), headers);
								}
								catch(Exception ex){}
							}
							else if (topic.equalsIgnoreCase(IMessage.MSG_REMOVEPCFILE))
							{
								// No field of the message is read; leavePC is called on the
								// private cloud service.
								service.getPrivateCloudService().leavePC();
							}
							else if (topic.equalsIgnoreCase(IMessage.MSG_REMOVEMEMBER))
							{
								try
								{
									// Removes the sender's own device from the space's members.
									from					= message.getNodeText("/" + IUser.FROM);
									fromDeviceID	= message.getNodeText("/" + IUser.DEVICEIDFROM);
									String spaceID = message.getNodeText("/content/" + ISpace.SPACEID);

									service.getSpaceService().deleteMember(spaceID, from, fromDeviceID);
								}
								catch(Exception ex){}
							}
							else if (topic.equalsIgnoreCase(IMessage.MSG_REMOVECONTACT))
							{
								try
								{
									// The contact to delete comes from the message content, not
									// from the sender fields.
									String userID	= message.getNodeText("/content/" + IUser.USERID);

									service.getContactsService().deleteContact(userID);
								}
								catch(Exception ex){}
							}
							else if (topic.equalsIgnoreCase(IMessage.MSG_SENDSPACE))
							{
								try
								{
									from					= message.getNodeText("/" + IUser.FROM);
									fromDeviceID	= message.getNodeText("/" + IUser.DEVICEIDFROM);
									String spaceID = message.getNodeText("/content/" + ISpace.SPACEID);

									// The sender asks for a space, which is sent back to that same
									// user and device.
									service.getMessageService().sendSpace(from, fromDeviceID, spaceID);
								}
								catch(Exception ex){}
							}
							else if (topic.equalsIgnoreCase(IMessage.MSG_LEAVECHAT))
							{
								try
								{
									from					= message.getNodeText("/" + IUser.FROM);
									fromDeviceID	= message.getNodeText("/" + IUser.DEVICEIDFROM);
									String spaceID = message.getNodeText("/content/" + ISpace.SPACEID);

									// Removes the sender's device from the chat's members.
									service.getChatService().deleteMember(spaceID, from, fromDeviceID);
								}
								catch(Exception ex){}
							}
							else if (topic.equalsIgnoreCase(IMessage.MSG_NOTIFICATION))
							{
								from					= message.getNodeText("/" + IUser.FROM);
								fromDeviceID	= message.getNodeText("/" + IUser.DEVICEIDFROM);

								try
								{
									// All content properties are passed on, with the sender's user
									// and device ids added so listeners know the source.
									Map<String, String> notificationInfo = message.getProperties("/content");
									notificationInfo.put(IUser.USERID, from);
									notificationInfo.put(IUser.DEVICEID, fromDeviceID);
									
									EventService.publish(IEvent.EVENT.NOTIFY, notificationInfo);
								}
								catch (Exception ex){}
							}
							else
							{
								// Unknown topics get an answer through NoProtocolHandlerProtocol,
								// except the no-handler reply itself, so two devices that both
								// lack a handler do not keep answering each other.
								if (!topic.equalsIgnoreCase(IMessage.MSG_NOPROTOCOLHANDLER_RESPONSE))
								{
									new NoProtocolHandlerProtocol(service).handleMessage(from, fromDeviceID, topic, message);
								}
							}
						}
						catch (InterruptedException ix){}
						catch (Throwable msgProblem)
						{
							// Any other failure is logged with sender, device and topic; the
							// message is not retried.
							LogService.log(">> Error handling message from:" + from + "#" + fromDeviceID + ", topic:" + topic + ", error:" + msgProblem.getMessage(), Level.SEVERE);
						} 
						finally 
						{
							// Runs on every exit path, including the early returns in each branch.
							Thread.currentThread().setName("B.mh.done:" + id
									+ "-" + from + "-" + topic);
						}
						}
						catch (Throwable msgProblem)
						{
							// Catches anything thrown outside the inner try, including by the
							// logging itself, and logs the whole message.
							LogService.log("EXPN. mesg problem:" + message, Level.SEVERE);
						}
					}
				});
			}
		}
		catch(Exception ex){}
	}

	/**
	 * Shared by all pools, so completion reports from different senders are handled one at a time.
	 */
	private Object lock	= new Object();

	/**
	 * Handles a peer's report of finished spaces and files in two passes: spaces first, then
	 * files. Each entry has its own try, so one bad entry does not stop the rest.
	 */
	final void handleCompletedMessages(XMLObject message) throws Exception
	{
		synchronized(lock)
		{
			String from					= message.getNodeText("/" + IUser.FROM);
			String fromDeviceID	= message.getNodeText("/" + IUser.DEVICEIDFROM);

			try
			{
				List<Node> spaceNodes	= message.getNodes("/content/completed/space");
				for (Node spaceNode : spaceNodes)
				{
					String spaceid		= message.getNodeText(spaceNode, ISpace.SPACEID);
					try
					{
						// Marks the space as completed for this sender and device, then tells
						// listeners which space, user and device it was.
						service.getSpaceService().addSendCompleted(spaceid, from, fromDeviceID);

						Map<String, String> result	= new HashMap<String, String>();
								
							result.put(ISpace.SPACEID, spaceid);
							result.put(IUser.USERID, from);
							result.put(IUser.DEVICEID, fromDeviceID);

							EventService.publish(IEvent.EVENT.SPACECOMPLETED, result);
					}
					catch (Exception ignore){}
				}

				// Counts every reported space node, including ones whose update failed above.
				service.getUsageService().addUsage(IUsage.USAGE.SPACE_SEND_COMPLETED_COUNT.name(), spaceNodes.size());

				List<Node> nodes		= message.getNodes("/content/completed/file");
				for (Node node : nodes)
				{
					try
					{
						// Encryption and compression come from the local options of the space, not
						// from the message; they stay false and 0 when the option is unset or not
						// parsable.
						boolean encrypted			= false;
						int compression				= 0;
						String to							= service.getUserService().getSelfID();
						String toDeviceID			= service.getNetworkService().getSelfDeviceID();
						String sub						= message.getNodeText(node, ISpace.SUBJECT);
						String spaceid				= message.getNodeText(node, ISpace.SPACEID);
						String fileid					= message.getNodeText(node, IFile.FILEID);

						String fileName				= message.getNodeText(node, IFile.FILENAME);

						try
						{
							String strEncrypted		= service.getSpaceService().getSpaceOption(message.getNodeText(node, ISpace.SPACEID), INetwork.ENCRYPTED);
						
							if (strEncrypted != null && !strEncrypted.isEmpty())
								encrypted	= Boolean.parseBoolean(strEncrypted);
						}
						catch(Exception kk){}

						try
						{
							String strCompression	= service.getSpaceService().getSpaceOption(message.getNodeText(node, ISpace.SPACEID), INetwork.COMPRESSION);
						
							if (strCompression != null && !strCompression.isEmpty())
								compression	= Integer.parseInt(strCompression);
						}
						catch(Exception kk){}

						String uri;
						try
						{
							// If reading the URI throws, the file name is used as the path.
							uri	= message.getNodeText(node, IFile.URI);
						}
						catch (Exception e)
						{
							uri	= message.getNodeText(node, IFile.FILENAME);
						}
						
						long size		= 0;

						try
						{
							size	= Long.parseLong(message.getNodeText(node, IFile.SIZE));
						}
						catch(Exception ex){}

						long modified		= 0;

						try
						{
							modified	= Long.parseLong(message.getNodeText(node, IFile.MODIFIED));
						}
						catch(Exception ex){}

						String contactIP	= "";
						
						try
						{
							contactIP	= message.getNodeText(node, INetwork.IP);
						}
						catch (Exception e)
						{
							//ignore. contactIP is an optional parameter.
						}
						
						// The size given to the Xfer is the local file's current length, which
						// File.length reports as 0 when the file is gone; the offset is 0.
						File selectedFile	= new File(uri);

						Xfer xfer	= new Xfer(service.getUserService().getSelfID(), service.getNetworkService().getSelfDeviceID(),
													service.getContactsService().getFirstName(service.getUserService().getSelfID()), 
													from, fromDeviceID, service.getContactsService().getFirstName(from),
													sub, spaceid, fileid, selectedFile, selectedFile.length(), 0, IFile.FILE_STATUS_SENT, encrypted, compression);

						service.getFilesService().handleFileStatusChanged(xfer.spaceid, xfer.fileid, xfer.to, xfer.toDeviceID, IFile.FILE_STATUS_SENT);
						
						// The transfer log entry is added only once for this file, sender device
						// and SENT status, so a repeated report adds no duplicate line.
						if (!service.getFilesService().isAlreadyXfered(spaceid, fileid, from, fromDeviceID, IFile.FILE_STATUS_SENT))
						{
							service.getFilesService().addXferLog(spaceid, fileid, IFile.FILE_STATUS_SENT, to, toDeviceID, service.getNetworkService().getSelfExternalIP(), from, fromDeviceID, contactIP,
																		new Date(), size, 0, fileName, uri, sub, size);
						}

						// A file now known to be delivered should not keep its earlier error
						// records.
						service.getErrorsService().delete(spaceid, fileid, toDeviceID, fromDeviceID);

						// Counted once for each file that got this far without an exception.
						service.getUsageService().addUsage(IUsage.USAGE.FILES_SENT_COUNT.name(), 1);

						message.getNodeText(node, IFile.FILENAME);
					}
					catch (Exception ignore){}
				}

				// Published even when the report held no files, so the sent view refreshes after
				// space-only reports too.
				EventService.publish(IEvent.EVENT.SPACECHANGED, ISpace.SPACE_TYPE_SENT);

				if (!nodes.isEmpty())
				{
					// When any file was reported, stale queued updates for that device are dropped
					// first, then fresh ones are pushed.
					UpdateSender.discardQueue(from, fromDeviceID);
					UpdateSender.pushUpdatesToDevice(service, from, fromDeviceID);
				}
			}
			catch(Exception msgProblem){}
		}
	}
	
	/**
	 * Returns a new map filled from the message's msgheaders properties; it is empty when they are
	 * missing or unreadable and is never null.
	 */
	static Map<String, String> getMessageHeaders(XMLObject message)
	{
		Map<String, String> headers	= new HashMap<String, String>();

		try
		{
			headers.putAll(message.getProperties("/msgheaders"));
		}
		catch(Exception ex){}

		return headers;
	}

	/**
	 * The sender has removed a space. Local files of that space that this device has not received
	 * from the sender are deleted, the space is marked completed for the sender, and transfers
	 * from the sender are resumed.
	 */
	final void handleSpaceRemoved(XMLObject message) throws Exception
	{
			String from					= message.getNodeText("/" + IUser.FROM);
			String fromDeviceID	= message.getNodeText("/" + IUser.DEVICEIDFROM);

			String spaceid = message.getNodeText("/content/" + ISpace.SPACEID);

			//if file waiting at send end then remove it.
			List<Map<String, String>> myDeletedFiles = service.getFilesService().getFiles(spaceid,
					IFile.CREATED, true);
			for (Map<String, String> myDeletedFile : myDeletedFiles) {
				// Files already received from this sender device are kept; only ones still waiting
				// are removed.
				if (!service.getFilesService().isAlreadyXfered(spaceid,
						myDeletedFile.get(IFile.FILEID), from, fromDeviceID,
						IFile.FILE_STATUS_RECEIVED))
					service.getFilesService().deleteFile(spaceid,
							myDeletedFile.get(IFile.FILEID));
			}

			// Marks the space completed so it is no longer treated as pending from this sender.
			service.getSpaceService().addSendCompleted(spaceid, from, fromDeviceID);
			
			service.getFileTransferService().receive(from, message.getNodeText("/" + IUser.DEVICEIDFROM));
	}

	/**
	 * The sender has removed files. In spaces with sync deletes on, the whole message goes once to
	 * handleSyncFileRemoved. For other files, pending receive entries are dropped and files not
	 * yet received are logged, recorded as errors and deleted, and their connections closed.
	 */
	final void handleSenderFileRemoved(XMLObject message) throws Exception
	{
			String from					= message.getNodeText("/" + IUser.FROM);
			String fromDeviceID	= message.getNodeText("/" + IUser.DEVICEIDFROM);
			List<Node> fileNodes	= message.getNodes("/content/files/file");
			
				String myUserID			=	service.getUserService().getSelfID();
				String myDeviceID		=	service.getNetworkService().getSelfDeviceID();
			
			String spaceID;
			String fileID;
			Set<String>	spaces	= new HashSet<String>();
			boolean syncHandled	= false;
			
			for (Node fileNode : fileNodes)
			{
				spaceID	= message.getNodeText(fileNode, ISpace.SPACEID);
				
				Map<String, String> spaceOptions	= service.getSpaceService().getSpaceOptions(spaceID);
				
				boolean isSyncSpace	= false;
				
				try
				{
					// Sync deletes count as on only when the option is present and parses as true.
					if (spaceOptions.containsKey(ISpace.SPACE_OPTION_SYNC_SYNCDELETES))
						isSyncSpace	= Boolean.parseBoolean(spaceOptions.get(ISpace.SPACE_OPTION_SYNC_SYNCDELETES));
				}
				catch(Exception ex){}
				
				if (isSyncSpace)
				{
					// handleSyncFileRemoved reads every file node in the message, so it is called
					// at most once however many sync files are listed.
					if (!syncHandled)
					{
						syncHandled	= true;
						handleSyncFileRemoved(message);
					}
					
					continue;
				}

				fileID		=	message.getNodeText(fileNode, IFile.FILEID);

				spaces.add(spaceID);
				
				try
				{
					// The pending receive entry is removed first, whether or not the file was
					// already received.
					service.getPersistenceService().getFilesService().deletePendingFile(spaceID, fileID, from, fromDeviceID, IFile.FILE_STATUS_PENDING_RECEIVE);
					
					if (!service.getFilesService().isAlreadyXfered(spaceID, fileID, from, fromDeviceID, IFile.FILE_STATUS_RECEIVED))
					{
						Map<String, String> space	= service.getSpaceService().getSpaceById(spaceID);
						Map<String, String> file	= service.getFilesService().getFile(spaceID, fileID);
						
						LogService.log(">> sender has removed file:" + from + "#" + fromDeviceID + ", sub:" + space.get(ISpace.SUBJECT) + ", file:" + (file == null ? "" : file.get(IFile.FILENAME)) + ", sid:" + spaceID + ". fid:" + fileID, Level.WARNING);

						try
						{
							// Records a FILE_NOT_FOUND error against this file, sender and device,
							// with the local URI.
							service.getFilesService().handleError(spaceID, fileID, from, fromDeviceID, service.getUserService().getSelfID(), service.getNetworkService().getSelfDeviceID(), IErrors.CODE.FILE_NOT_FOUND.name(), file.get(IFile.URI));
						}
						catch(Exception ex) {}
						
						service.getFilesService().deleteFile(spaceID, fileID);
						
						try
						{
							// The transaction id is built from the sender's and this device's ids
							// plus the space and file, so any transfer of this file in progress is
							// closed.
							NetworkService.close(FileTransferService.createTXNID(from, fromDeviceID, myUserID, myDeviceID, spaceID, fileID));
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				catch (Exception ignore){}
			}
			
			try
			{
				for (String	space : spaces)
				{
						// A space whose first result page of files is empty after the deletions is
						// marked completed for this sender.
						if (service.getFilesService().getFiles(space, 1L, null, false).next().isEmpty())
						{
							fromDeviceID	= message.getNodeText("/" + IUser.DEVICEIDFROM);
							service.getSpaceService().addSendCompleted(space, from, fromDeviceID);
						}
				}
			}
			catch (Exception ignore){}

			// Resumes receiving from the sender now that the removed files are out of the way.
			service.getFileTransferService().receive(from, message.getNodeText("/" + IUser.DEVICEIDFROM));
	}
	
	/**
	 * Applies removals from a synced space. For each file the local copy and its partial download
	 * are deleted and a parent folder left empty is removed; the record is then deleted and the
	 * file added to an acknowledgement. The acknowledgement is sent back to the sender as
	 * MSG_SYNCFILEREMOVED_ACK, even when it lists no files.
	 */
	final void handleSyncFileRemoved(XMLObject message) throws Exception
	{
		String from				= message.getNodeText("/" + IUser.FROM);
		String fromDeviceID	= message.getNodeText("/" + IUser.DEVICEIDFROM);
		
		List<Node> fileNodes	= message.getNodes("/content/files/file");
		
		StringBuilder	ack	= new StringBuilder();
		
		ack.append(XMLUtil.xmlStartTag("files"));

		for (Node fileNode : fileNodes)
		{
			try
			{
				String fileID		= message.getNodeText(fileNode, IFile.FILEID);
				String	spaceID	= message.getNodeText(fileNode, ISpace.SPACEID);
				
				File sourceFolder				= null;
				File destinationFolder	= null;
				
				Map<String, String> spaceOptions	= service.getSpaceService().getSpaceOptions(spaceID);
				
				try
				{
					if (spaceOptions.containsKey(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER))
						sourceFolder	= new File(spaceOptions.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER));
				}
				catch(Exception ex){}

				try
				{
					if (spaceOptions.containsKey(ISpace.SPACE_OPTION_SYNC_DESTINATIONFOLDER))
						destinationFolder	= new File(spaceOptions.get(ISpace.SPACE_OPTION_SYNC_DESTINATIONFOLDER));
				}
				catch(Exception ex){}
				
				// When no record exists the map is empty, the disk step is skipped, and the file
				// is still deleted and acknowledged.
				Map<String, String> file	= service.getFilesService().getFile(spaceID, fileID);
				
				boolean okToDelete	= true;
				
				if (okToDelete)
				{
					if (!file.isEmpty())
					{
						File localFile	= new File(file.get(IFile.URI));
						if (localFile.exists())
						{
							// Only a successful delete of the local file lets the record be
							// removed and acknowledged; a failure leaves the file out of the
							// acknowledgement.
							okToDelete	= FileService.deleteFile(localFile);
							
							try
							{
								// Also removes the partial download file, for example "a.txt.part"
								// next to "a.txt".
								FileService.deleteFile(new File(file.get(IFile.URI) + ".part"));
							}
							catch(Exception ex){}
							
							if (okToDelete)
							{
								LogService.log(">> deleted file due to sync rule:" + localFile.getAbsolutePath() + ", deleted?" + okToDelete, Level.WARNING);

								File folder	= localFile.getParentFile();
								if (folder != null && folder.isDirectory())
								{
									String[] dirFiles	= folder.list();
									
									// File.list returns null when the folder cannot be read; that
									// case is treated like an empty folder.
									if (dirFiles == null || dirFiles.length == 0)
									{
										// An empty folder is removed unless it is the sync source
										// or destination root itself, compared as absolute paths
										// ignoring case.
										boolean okToRemoveParentDir	= true;
										
										try
										{
											if (sourceFolder != null)
											{
												if (sourceFolder.getAbsolutePath().equalsIgnoreCase(folder.getAbsolutePath()))
												{
													okToRemoveParentDir	= false;
												}
											}
										}
										catch(Exception ex){}
										
										try
										{
											if (destinationFolder != null) 
											{
												if (destinationFolder.getAbsolutePath().equalsIgnoreCase(folder.getAbsolutePath()))
												{
													okToRemoveParentDir	= false;
												}
											}
										}
										catch(Exception ex){}

										if (okToRemoveParentDir)	FileService.deleteFile(folder);
									}
								}
							}
							else
							{
								LogService.log(">> sync deletes: failed to delete file:" + localFile.getAbsolutePath(), Level.SEVERE);
							}
						}
					}
				}
				
				if (okToDelete)
				{
					service.getFilesService().deleteFile(spaceID, fileID);
					
					// Each acknowledged file becomes a file element holding its file id and space
					// id inside the files element.
					ack.append(XMLUtil.xmlStartTag("file"));
					ack.append(XMLUtil.xmlTag(IFile.FILEID, fileID));
					ack.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceID));
					ack.append(XMLUtil.xmlEndTag("file"));
				}
				
				// Runs for every file node, whether or not the file was deleted.
				FileService.deleteEmptyFolders(sourceFolder);
			}
			catch (Exception e) {
				
			}
		}
		
		ack.append(XMLUtil.xmlEndTag("files"));
		
		service.getMessageService().sendMessage(from, fromDeviceID, IMessage.MSG_SYNCFILEREMOVED_ACK, ack.toString());
	}

	/**
	 * The peer confirms sync deletions; each listed file's deleted-file entry for that peer device
	 * is cleared, and a bad entry is skipped without stopping the rest.
	 */
	final void handleSyncFileRemovedAck(XMLObject message) throws Exception
	{
		String	fromDeviceID	= message.getNodeText("/" + IUser.DEVICEIDFROM);

		
		List<Node> fileNodes	= message.getNodes("/content/files/file");
		
		for (Node fileNode : fileNodes)
		{
			try
			{
				String fileID		= message.getNodeText(fileNode, IFile.FILEID);
				String	spaceID	= message.getNodeText(fileNode, ISpace.SPACEID);
				
				service.getFilesService().removeDeletedFile(spaceID, fileID, fromDeviceID);
			}
			catch(Exception ex){}
		}

	}

}
