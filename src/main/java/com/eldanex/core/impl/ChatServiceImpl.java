package com.eldanex.core.impl;

import com.eldanex.base.service.ChatMessage;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.FileService;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUsage;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.LRUAgeCache;
import com.eldanex.base.util.NoNextPageException;
import com.eldanex.base.util.SortBy;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IChatService;
import com.eldanex.core.service.IService;

import java.io.File;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ChatServiceImpl implements IChatService {

	private IService service;

	// cache not more than 100 messages
	private LRUAgeCache cache = new LRUAgeCache(100, 30 * 1000L);

	private static ExecutorService executor;

	private Collection<String> hiddenSpaceIds;

	private Map<String, String> filterOptions;

	private List<String> countingSpaces;

	public ChatServiceImpl(IService service) {

		new NoOpCallback();
		this.hiddenSpaceIds = new HashSet<String>();
		this.filterOptions = new HashMap<String, String>();
		this.countingSpaces = Collections
				.synchronizedList(new LinkedList<String>());
		this.service = service;
		executor = Executors.newCachedThreadPool();

		initMessageTables();

	}

	@Override
	public final void close() {

		try {
			executor.shutdownNow();
		} catch (Exception ig) {
		}
		try {
			this.cache.close();
		} catch (Exception ig) {
		}

	}

	@Override
	public final Map<String, String> addMessage(ChatMessage message)
			throws Exception {

		Map<String, String> msg = null;
		try {

			if (message.file != null) {

				// user id and device id depend on flow
				service.getPersistenceService()
						.getMessageService()
						.addFile(message.mesgid, message.fileid,
								message.file.getAbsolutePath());

				// files table entry with proper status for outgoing messages
				// with files
				if (message.mesgFlow == 1) {

					String userid = message.mesgFlow == 0 ? message.userid
							: service.getUserService().getSelfID();
					String deviceid = message.mesgFlow == 0 ? message.deviceid
							: service.getNetworkService().getSelfDeviceID();
					byte status = message.mesgFlow == 0 ? (message.file
							.exists() && message.file.length() > 0 ? IFile.FILE_STATUS_RECEIVED
							: IFile.FILE_STATUS_PENDING_RECEIVE)
							: IFile.FILE_STATUS_PENDING_SEND;
					service.getFilesService().addFile(message.spaceid,
							message.fileid, message.file.getName(),
							message.file.length(), message.file.getAbsolutePath(),
							FileService.getFileCreationTime(message.file),
							message.file.lastModified(), userid, deviceid,
							status);
				}
			}

			if (message.desc != null && !message.desc.isEmpty()) {
				// remove invalid XML characters
				String validXMLCharacters = "[^"
		                + "\u0009\r\n"
		                + "\u0020-\uD7FF"
		                + "\uE000-\uFFFD"
		                + "\ud800\udc00-\udbff\udfff"
		                + "]";
				message.desc = message.desc.replaceAll(validXMLCharacters, "");
			}

			msg = service
					.getPersistenceService()
					.getMessageService()
					.addMessage(message.spaceid, message.mesgid,
							message.userid, message.deviceid, message.desc,
							message.mesgFlow,
							message.file == null ? (byte) 0 : (byte) 1,
							message.timestamp);
			// update space
			service.getPersistenceService().getSpacesService()
					.updateSpaceTimeStamp(message.spaceid);

		} catch (Exception ex) {
		} finally {

			if (message.mesgFlow == 0) {

				try {
					if (message.hasFiles())
						service.getUsageService().addUsage(
								IUsage.USAGE.CHAT_MESSAGE_FILE_IN_COUNT.name(),
								1);
					else
						service.getUsageService().addUsage(
								IUsage.USAGE.CHAT_MESSAGE_TEXT_IN_COUNT.name(),
								1);
				} catch (Exception ex) {
				}

				sendChatReadMessage(message.userid, message.deviceid,
						message.spaceid, message.mesgid);
				service.getSpaceService().setRead(message.spaceid + "", false);

				// push pending messages
				pushPendingMessages(message.userid, message.deviceid);

			} else {

				// delete send completed flag for space
				service.getSpaceService().deleteSendCompleted(message.spaceid);
				// record outgoing message usage
				if (message.hasFiles()) {
					service.getUsageService().addUsage(
							IUsage.USAGE.CHAT_MESSAGE_FILE_OUT_COUNT.name(), 1);
				} else {
					service.getUsageService().addUsage(
							IUsage.USAGE.CHAT_MESSAGE_TEXT_OUT_COUNT.name(), 1);
				}

				try {
					pushPendingToMembers(message);
				} catch (Exception ie) {
				}

			}

			incrementMessagesCount(message.spaceid);

		}

		return msg;

	}

	@Override
	public final void sendChatReadMessage(String userid, String deviceid,
			String spaceid, long messageid) {

		try {
			// send chat read message
			StringBuilder mesgbuffer = new StringBuilder();
			mesgbuffer.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceid));
			mesgbuffer.append(XMLUtil.xmlTag(IMessage.MESGID, messageid + ""));
			try {
				service.getMessageService().sendMessage(userid, deviceid,
						IMessage.MSG_CHAT_READ, mesgbuffer.toString());
			} catch (Exception ex) {
				// sending out chat read is best effort
			}
		} catch (Exception ex) {
		}

	}

	private void pushPendingToMembers(ChatMessage message) {

		// get members
		List<Map<String, String>> members = service.getPersistenceService()
				.getMembersService().getMembers(message.spaceid);

		for (Map<String, String> member : members) {
			pushPendingMessages(member.get(IUser.USERID),
					member.get(IUser.DEVICEID));
		}

	}

	@Override
	public final void pushPendingMessages(final String userid,
			final String deviceid) {

		// check reachability
		if (!(this.service.getContactsService().isDeviceMobile(userid,
				deviceid) || this.service.getContactsService().isOnline(userid,
				deviceid)))
			return;

		Runnable task = new Runnable() {
			public final void run() {
				Thread.currentThread().setName("B.CHAT.PPM");
				try {

					List<Map<String, String>> messages = service
							.getPersistenceService()
							.getMessageService()
							.getUnsentMessages(userid, deviceid, 1);

					if (messages.isEmpty())
						return;
					
					//push general updates as well
					UpdateSender.pushUpdatesToDevice(service, userid, deviceid);

					// send messages
					boolean hasfiles = false;
					for (Map<String, String> message : messages) {

						// check cache
						String key = messageKey(userid, deviceid,
								message.get(IMessage.MESGID));
						if (cache.contains(key)) {
							break;
						}

						cache.put(key, message.get(IMessage.MESGID));

						if (!hasfiles) {
							hasfiles = Byte.valueOf(
									Byte.parseByte(message
											.get(IMessage.HASFILES))).equals(
									(byte) 1);
						}
						try {
							service.getMessageService().sendMessage(userid,
									deviceid, IMessage.MSG_CHAT,
									buildMessageXml(message));

							String spaceid = message
									.get(ISpace.SPACEID);
							long mesgid = Long.parseLong(message
									.get(IMessage.MESGID));

							//send notification if requried
							sendNotificationIfRequired(userid,deviceid,message, spaceid, mesgid);
						} catch (Exception ex) {
						}
					}

					// send incremental request
					if (hasfiles) {
						try {
							UpdateSender.pushUpdatesToDevice(service, userid,
									deviceid);
						} catch (Exception ex) {
						} // ignore exceptions
					}
				} catch (Exception ex) {
					// push undelivered messages are best effort
				}
			}
		};
		executor.submit(task);

	}

	private void sendNotificationIfRequired(String userid, String deviceid,
			Map<String, String> message, String spaceid, long messageid) {

		if (service.getContactsService().isDeviceMobile(userid,
				deviceid)) {

			// check status
			byte deliverystatus = 0;

			Map<String, String> pendingsendmessage = service
					.getPersistenceService().getMessageService()
					.getPendingSendMessage(spaceid, messageid, userid, deviceid);
			if (pendingsendmessage != null && !pendingsendmessage.isEmpty()) {
				try {
					deliverystatus = Byte.parseByte(pendingsendmessage
							.get(IMessage.STATUS_DELIVERY));
				} catch (Exception ex) {
				}
				try {
					Long.parseLong(pendingsendmessage
							.get(IMessage.CREATED));
				} catch (Exception ex) {
				}
			}

			Calendar cal4Hoursback = Calendar.getInstance();
			cal4Hoursback.add(Calendar.HOUR, -4);

			if (deliverystatus == 1) {
				cal4Hoursback.getTimeInMillis();
			}

			// send FCM
			service.getMessageService().sendFCMNotification(userid,
					deviceid, message);
			// set message send notification complete
			service.getPersistenceService()
					.getMessageService()
					.updatePendingSendStatus(spaceid, messageid, userid,
							deviceid, (byte) 1);

		}

	}

	private String buildMessageXml(Map<String, String> message) {

		StringBuilder mesgbuffer = new StringBuilder();
		try {

			if (message == null || message.isEmpty())
				return mesgbuffer.toString();

			Map<String, String> mesgmap = new HashMap<String, String>();
			mesgmap.put(ISpace.SPACEID, message.get(ISpace.SPACEID));
			mesgmap.put(IMessage.MESGID, message.get(IMessage.MESGID));
			mesgmap.put(IMessage.DESCRIPTION, message.get(IMessage.DESCRIPTION));
			mesgmap.put(IMessage.CREATED, message.get(IMessage.CREATED));
			mesgbuffer.append(XMLUtil.mapToXML(mesgmap));
			// files
			try {
				List<Map<String, String>> files = getFiles(Long.parseLong(message
						.get(IMessage.MESGID)));
				if (!files.isEmpty()) {

					StringBuilder filesbuffer = new StringBuilder();
					filesbuffer.append(XMLUtil.xmlStartTag(IMessage.FILES));

					try {
						for (Map<String, String> file : files) {
							try {
								// add file one by one
								File thumbfile = DownloadService
										.getThumbnailFile(new File(file.get(IFile.URI)));
								filesbuffer.append(XMLUtil
										.xmlStartTag(IFile.FILE));
								filesbuffer.append(XMLUtil.xmlTag(
										"NAME",
										thumbfile.getName()));
								filesbuffer.append(XMLUtil.xmlTag(IFile.FILEID,
										file.get(IFile.FILEID)));
								if (thumbfile != null && thumbfile.exists()
										&& thumbfile.length() > 0) {

									String fileinbs4String = FileService
											.getFileAsBase64String(thumbfile);
									filesbuffer.append(XMLUtil.xmlTag(
											IMessage.CONTENT, fileinbs4String));
								}
								filesbuffer.append(XMLUtil.xmlEndTag(IFile.FILE));
							} catch (Exception ex) {
							}
						}
					} catch (Exception ex) {
					}

					filesbuffer.append(XMLUtil.xmlEndTag(IMessage.FILES));
					mesgbuffer.append(filesbuffer);

				}
			} catch (Exception ex) {
			}
		} catch (Exception ex) {
			// consume exception as file information can be sent using
			// incremental request
		}

		return mesgbuffer.toString();

	}

	@Override
	public final String getNextPendingMessageAsXML(String userid,
			String deviceid) {

		List<Map<String, String>> messages = service.getPersistenceService()
				.getMessageService()
				.getUnsentMessages(userid, deviceid, 1);

		String response = "";
		if (!messages.isEmpty()) {
			Map<String, String> message = messages.get(0);
			StringBuilder mesgbuffer = new StringBuilder();
			mesgbuffer.append(XMLUtil.xmlTag("haschatmessage", "true"));
			mesgbuffer.append(buildMessageXml(message));
			response = mesgbuffer.toString();
		}

		return response;
	}

	@Override
	public final void setMessagesRead(String userid, byte isread) {

		service.getPersistenceService().getMessageService()
				.setMessagesRead(userid, (byte) 0, isread);
	}

	@Override
	public final void setMessageRead(Map<String, String> message, byte isRead) {

		try {
			String spaceid = message.get(ISpace.SPACEID);
			long messageid = Long.parseLong(message.get(IMessage.MESGID)
					.toString());
			service.getPersistenceService().getMessageService()
					.setMessageRead(spaceid, messageid, isRead);
		} catch (Exception ex) {
		}

	}

	@Override
	public final String getSpaceIdForContact(String userid, String deviceid) {

		// has all the pairs
		TreeSet<String> pairattr = new TreeSet<String>();
		pairattr.add(service.getUserService().getSelfID());
		pairattr.add(service.getNetworkService().getSelfDeviceID());
		pairattr.add(userid);
		pairattr.add(deviceid);

		StringBuilder sbuffer = new StringBuilder();
		for (String pair : pairattr) {
			sbuffer.append(pair);
		}

		UUID uuid = UUID.nameUUIDFromBytes(sbuffer.toString().getBytes());
		return uuid.toString();

	}

	@Override
	public final IPagedResult getMessages(String spaceid, String lastmesgid,
			boolean isassending, int pagesize) {
		return service.getPersistenceService().getMessageService()
				.getMessages(spaceid, lastmesgid, isassending, pagesize);
	}

	@Override
	public final Map<String, Map<String, String>> getUnreadMessages() {

		Map<String, Map<String, String>> unreadMessages = new HashMap<String, Map<String, String>>();

		IPagedResult spaces = service.getPersistenceService()
				.getSpacesService()
				.getSpaces(ISpace.SPACE_TYPE_CONVERSATION);
		// go through spaces and collect unread messages for all spaces
		for (;;) {

			try {
				List<Map<String, String>> spacesmap = spaces.next();
				for (Map<String, String> space : spacesmap) {
					String spaceid = space.get(ISpace.SPACEID);
					// accumulate unread
					accumulateUnread(spaceid, unreadMessages);
				}
			} catch (NoNextPageException ex) {
				// exit loop
				break;
			}
		}
		return unreadMessages;
	}

	@Override
	public final int getUnreadMessagesCountForUser(String useridfrom,
			String deviceidfrom) {

		int count = 0;
		try {
			List<Map<String, String>> spaces = service.getSpaceService()
					.getSpaces(useridfrom, deviceidfrom);
			for (Map<String, String> space : spaces) {
				// get unread messages for each space
				count += service
						.getPersistenceService()
						.getMessageService()
						.getUnreadMessagesCount(space.get(ISpace.SPACEID),
								useridfrom, deviceidfrom);
			}
		} catch (Exception ex) {
		}
		return count;
	}

	@Override
	public final int getUnreadMessagesCount(String spaceid) {
		return service.getPersistenceService().getMessageService()
				.getUnreadMessagesCount(spaceid);
	}

	private void accumulateUnread(String spaceid,
			Map<String, Map<String, String>> unreadMessages) {

		// get unread count from space

		List<Map<String, String>> messages = service.getPersistenceService()
				.getMessageService()
				.getMessagesByReadStatus(spaceid, (byte) 0, (byte) 0, 10);

		if (!messages.isEmpty()) {

			for (Map<String, String> message : messages) {
				try {

					String key = message.get(IUser.USERID)
							+ message.get(IUser.DEVICEID);
					Map<String, String> unreadmessage = unreadMessages.get(key);
					if (unreadmessage == null) {
						unreadmessage = new HashMap<String, String>();
						unreadMessages.put(key, unreadmessage);
						unreadmessage.put(IMessage.COUNT, "0");
					}

					// increment count
					int count = Integer.parseInt(unreadmessage
							.get(IMessage.COUNT)) + 1;
					unreadmessage.put(IMessage.COUNT, count + "");
					unreadmessage.put(IMessage.DESCRIPTION,
							message.get(IMessage.DESCRIPTION));
					unreadmessage.put(IUser.USERID, message.get(IUser.USERID));
					unreadmessage
							.put(IUser.DEVICEID, message.get(IUser.DEVICEID));

				} catch (Exception ex) {
				}
			}
		}
	}

	@Override
	public final void deleteMessages(String spaceid) {

		// delete local files if exists
		IPagedResult results = service.getPersistenceService()
				.getFilesService()
				.getFiles(spaceid, 100L, null, false);

		for (;;) {

			try {
				List<Map<String, String>> files = results.next();
				for (Map<String, String> file : files) {
					try {
						byte status = Byte.parseByte(file.get(IFile.STATUS));
						if (status == IFile.FILE_STATUS_RECEIVED
								|| status == IFile.FILE_STATUS_PENDING_RECEIVE) {
							// delete file
							new File(file.get(IFile.URI)).delete();
						}
					} catch (Exception ex) {
					}
				}

			} catch (NoNextPageException ex) {
				break;
			}

		}

		service.getPersistenceService().getMessageService()
				.deleteMessages(spaceid);

	}

	@Override
	public final void deleteMessage(String spaceid, long mesgid,
			String useridfrom, String deviceidfrom, boolean deletelocal) {

		List<Map<String, String>> files = getFiles(mesgid);
		for (Map<String, String> file : files) {
			try {
				Map<String, String> fileinfo = service.getPersistenceService()
						.getFilesService()
						.getFile(spaceid, IFile.FILEID, file.get(IFile.FILEID));
				File localfile;
				if (deletelocal && (localfile = new File(fileinfo
						.get(IFile.URI))).exists()) {
					localfile.delete();
				}
				service.getFilesService().deleteFile(spaceid,
						file.get(IFile.FILEID));
			} catch (Exception ex) {
			}
		}

		service.getPersistenceService().getMessageService()
				.deleteMessage(spaceid, mesgid);

		service.getPersistenceService().getFilesService()
				.deleteFiles(mesgid + "");

	}

	@Override
	public final void deleteChat(String spaceid) {

		// delete messages
		deleteMessages(spaceid);
		// delete space
		service.getPersistenceService().getSpacesService().deleteSpace(spaceid);
		service.getSpaceService().deleteSpace(spaceid + "");

	}

	@Override
	public final void deleteChats() {
		// get all chat spaces
		IPagedResult results = service.getPersistenceService()
				.getSpacesService()
				.getSpaces(ISpace.SPACE_TYPE_CONVERSATION);
		for (;;) {
			try {
				List<Map<String, String>> spaces = results.next();
				for (Map<String, String> space : spaces) {
					try {
						deleteChat(space.get(ISpace.SPACEID));
					} catch (Exception ex) {
					}
				}
			} catch (NoNextPageException px) {
				break;
			}
		}
	}

	@Override
	public final List<Map<String, String>> getFiles(long mesgid) {
		return service.getPersistenceService().getMessageService()
				.getFiles(mesgid);

	}

	@Override
	public final void updateFileLocation(String spaceid, String fileid,
			String filename) {
		try {
			// update file location
			service.getPersistenceService().getFilesService()
					.updateFile(spaceid, fileid, IFile.URI, filename);
		} catch (Exception ex) {
		}
	}

	@Override
	public final void setMessageSent(String spaceid, long mesgid,
			String useridto, String deviceidto) {
		service.getPersistenceService().getMessageService()
				.setMessageSent(spaceid, mesgid, useridto, deviceidto);
		// remove from cache
		String key = messageKey(useridto, deviceidto, mesgid + "");
		this.cache.remove(key);
		// send event
		EventService.publish(
				IEvent.EVENT.MESSAGE,
				service.getPersistenceService().getMessageService()
						.getMessage(spaceid, mesgid));

		// send next message
		pushPendingMessages(useridto, deviceidto);

	}

	@Override
	public final boolean isMessageSent(String spaceid, long mesgid) {
		return service.getPersistenceService().getMessageService()
				.isMessageSent(spaceid, mesgid);
	}

	@Override
	public final boolean isMessageSent(String spaceid, long mesgid,
			String userid, String deviceid) {
		return service.getPersistenceService().getMessageService()
				.isMessageSent(spaceid, mesgid, userid, deviceid);
	}

	@Override
	public final Map<String, String> getChatSpace(String spaceid) {
		return service.getPersistenceService().getSpacesService()
				.getSpaceById(spaceid);
	}

	@Override
	public final void addMember(String spaceid, String useridfor,
			String deviceidfor) {
		service.getSpaceService().addMember(spaceid, useridfor, deviceidfor);
	}

	@Override
	public final void deleteMember(String spaceid, String useridfor,
			String deviceidfor) {
		service.getSpaceService()
				.deleteMember(spaceid, useridfor, deviceidfor);
		List<Map<String, String>> members = getMembers(spaceid);
		for (Map<String, String> member : members) {
			try {
				service.getSpaceService().deleteSendCompleted(spaceid,
						member.get(IUser.USERID), member.get(IUser.DEVICEID));
				// push updates
				UpdateSender.pushUpdatesToDevice(service,
						member.get(IUser.USERID), member.get(IUser.DEVICEID));
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public final List<Map<String, String>> getMembers(String spaceid) {
		return service.getPersistenceService().getMembersService()
				.getMembers(spaceid);
	}

	@Override
	public final Map<String, String> addGroupChat(String spaceid,
			String ownerid, String subject, String description,
			List<Map<String, String>> members, Map<String, String> options)
			throws Exception {

		if (subject == null || subject.isEmpty()) {
			throw new Exception("Name cannot be empty.");
		}
		if (description == null) {
			description = "";
		}

		if (members.isEmpty()) {
			throw new Exception("Members cannot be empty.");
		}

		if (description == null)
			description = "";

		// check for existing chat
		Map<String, String> existing = getChatSpace(spaceid);
		if (existing != null && !existing.isEmpty())
			throw new Exception("Chat with this subject and members already exists:");

		// add space
		service.getPersistenceService()
				.getSpacesService()
				.addSpace(spaceid, spaceid, ownerid, subject, description,
						ISpace.SPACE_TYPE_CONVERSATION,
						new Date().getTime());

		if (options == null)
			options = new HashMap<String, String>();
		for (String option : options.keySet()) {
			service.getPersistenceService().getSpacesService()
					.updateSpaceOption(spaceid, option, options.get(option));
		}

		// add members to space
		for (Map<String, String> member : members) {
			addMember(spaceid, member.get(IUser.USERID),
					member.get(IUser.DEVICEID));
		}

		// push spaces to all members
		for (Map<String, String> member : members) {
			UpdateSender.pushUpdatesToDevice(service,
					member.get(IUser.USERID), member.get(IUser.DEVICEID));
		}

		Map<String, String> chatspace = getChatSpace(spaceid);

		return chatspace;

	}

	@Override
	public final Map<String, String> addPrivateChat(String useridfor,
			String deviceidfor) {

		String spaceid = getSpaceIdForContact(useridfor, deviceidfor);

		Map<String, String> chatspace = service.getPersistenceService()
				.getSpacesService().getSpaceById(spaceid);
		// add if space does not exists
		if (chatspace.isEmpty()) {

			service.getPersistenceService()
					.getSpacesService()
					.addSpace(spaceid, spaceid,
							service.getUserService().getSelfID(),
							service.getContactsService().getFirstName(useridfor),
							"", ISpace.SPACE_TYPE_CONVERSATION,
							new Date().getTime());
			// create message table
			service.getPersistenceService().getMessageService()
					.createMessageTable(spaceid);
			// add member
			addMember(spaceid, useridfor, deviceidfor);
			// update space reads
			// push spaces to the member
			this.service.getSpaceService().setRead(String.valueOf(spaceid),
					true);
			UpdateSender.pushUpdatesToDevice(service, useridfor, deviceidfor);
		}

		chatspace = getChatSpace(spaceid);
		return chatspace;
	}

	@Override
	public final void deletePrivateChat(String useridfor, String deviceidfor) {
		String spaceid = getSpaceIdForContact(useridfor, deviceidfor);
		deleteChat(spaceid);
	}

	@Override
	public final IPagedResult getChats(String filter, int pagesize) {

		HashSet<Byte> spaceTypes = new HashSet<Byte>();
		spaceTypes.add(ISpace.SPACE_TYPE_CONVERSATION);

		return this.service.getSpaceService().getSpacesPagedResult(filter,
				spaceTypes, this.hiddenSpaceIds, filterOptions,
				ISpace.MODIFIED, false, pagesize, false);

	}

	@Override
	public final Map<String, String> getPrivateChat(String useridfor,
			String deviceidfor) {
		String spaceid = getSpaceIdForContact(useridfor, deviceidfor);
		return getChatSpace(spaceid);
	}

	private List<Map<String, String>> getContactChats(String filter) {

		Collection<String> spaces = new HashSet<String>();
		List<Map<String, String>> contactChats = new LinkedList<Map<String, String>>();

		List<Map<String, String>> devices = service.getContactsService()
				.getDevices(filter, -2147483647, true);
		for (Map<String, String> device : devices) {

			try {
				String spaceid = getSpaceIdForContact(
						device.get(IUser.USERID), device.get(IUser.DEVICEID));
				// add if not already present avoid pairs
				if (spaces.contains(spaceid)) {
					continue;
				}

				if (service.getUserService().getSelfID()
						.equalsIgnoreCase(device.get(IUser.USERID))
						&& service
								.getNetworkService()
								.getSelfDeviceID()
								.equalsIgnoreCase(device.get(IUser.DEVICEID))) {
					continue;
				}
				boolean filtercontact = false;

				if (filter != null && !filter.isEmpty()) {
					filter = filter.toLowerCase();
					try {

						if (device.get(IUser.USERID).toLowerCase()
								.contains(filter)
								|| service
										.getContactsService()
										.getFullName(device.get(IUser.USERID))
										.toLowerCase().contains(filter))
							filtercontact = true;
					} catch (Exception ex) {
					}

					if (!filtercontact)
						continue;

				}

				Map<String, String> chatspace = getChatSpace(spaceid);
				if (chatspace == null || chatspace.isEmpty()) {
					// add chat
					chatspace = addPrivateChat(device.get(IUser.USERID),
							device.get(IUser.DEVICEID));
				}

				// get space
				Map<String, String> space = service.getSpaceService()
						.getSpaceById(String.valueOf(spaceid));
				if (space == null || space.isEmpty()) {
					// add space if missing
					service.getPersistenceService()
							.getSpacesService()
							.addSpace(
									null,
									String.valueOf(spaceid),
									service.getUserService().getSelfID(),
									service.getContactsService().getFirstName(
											device.get(IUser.USERID)), "",
									ISpace.SPACE_TYPE_CONVERSATION,
									new Date().getTime());

				}

				// count unread messages
				List<Map<String, String>> messages = service
						.getPersistenceService()
						.getMessageService()
						.getMessagesByReadStatus(spaceid, (byte) 0, (byte) 0,
								10);

				chatspace.put(IMessage.COUNT, Integer.toString(messages.size()));

				contactChats.add(chatspace);

				spaces.add(spaceid);
			} catch (Exception ex) {
			}

		}

		// sort by last modified
		SortBy sortby = new SortBy();
		sortby.sort(contactChats, ISpace.MODIFIED, true);

		return contactChats;

	}

	@Override
	public final List<Map<String, String>> getGroupChats(String filter,
			Calendar startdate, Calendar enddate) {

		// make sure contact chats exist
		List<Map<String, String>> contactchats = getContactChats(null);

		Collection<String> spaceids = new HashSet<String>();
		for (Map<String, String> contactchat : contactchats)
			spaceids.add(contactchat.get(ISpace.SPACEID));
		List<Map<String, String>> groupchats = new LinkedList<Map<String, String>>();

		HashSet<Byte> spacetypes = new HashSet<Byte>();
		spacetypes.add(ISpace.SPACE_TYPE_CONVERSATION);
		List<Map<String, String>> spaces = service.getPersistenceService()
				.getSpacesService()
				.getSpacesBetweenDates(spacetypes, startdate, enddate);

		for (Map<String, String> space : spaces) {
			try {
				if (!spaceids.contains(space.get(ISpace.SPACEID)))
					groupchats.add(space);
			} catch (Exception ex) {
			}
		}

		// filter based on subject and description
		if (filter != null && !filter.isEmpty()) {
			filter = filter.toLowerCase();
			List<Map<String, String>> filteredspaces = new LinkedList<Map<String, String>>();
			for (Map<String, String> space : groupchats) {
				try {
					if (space.get(ISpace.SUBJECT).toLowerCase().contains(filter)
							|| (space.get(ISpace.DESCRIPTION) != null && space
									.get(ISpace.DESCRIPTION).toLowerCase()
									.contains(filter))) {
						filteredspaces.add(space);
					}
				} catch (Exception ex) {
				}
			}
			return filteredspaces;

		} else {

			return groupchats;
		}

	}

	@Override
	public final void updateGroupChatMembers(String spaceid,
			List<Map<String, String>> members) throws Exception {

		service.getSpaceService().updateMembers(spaceid, members);
	}

	@Override
	public final boolean isGroupChat(String spaceid) {

		boolean groupchat = false;
		try {
			Map<String, String> spaceOptions = service.getPersistenceService()
					.getSpacesService().getSpaceOptions(spaceid);
			groupchat = Boolean.parseBoolean(spaceOptions
					.get(IMessage.ISGROUPCHAT));
		} catch (Exception ex) {
		}
		return groupchat;

	}

	@Override
	public final Map<String, String> getChatDisplayDetails(String spaceid) {

		Map<String, String> chatParts = getChatSpace(spaceid);

		List<Map<String, String>> members = getMembers(spaceid);

		// get members name
		StringBuilder membersname = new StringBuilder();
		Iterator<Map<String, String>> memberiterator = members.iterator();
		while (memberiterator.hasNext()) {
			try {
				Map<String, String> member = memberiterator.next();
				membersname.append(service.getContactsService().getFullName(
						member.get(IUser.USERID)));
				String sysname = service.getContactsService().getSysNameOSName(
						member.get(IUser.USERID), member.get(IUser.DEVICEID));
				if (!sysname.isEmpty())
					membersname.append(" (").append(sysname).append(")");
				if (memberiterator.hasNext()) {
					membersname.append(", ");
				}
			} catch (Exception ex) {
			}
		}
		chatParts.put(IMessage.MEMBERS, membersname.toString());
		// get chat name
		if (isGroupChat(spaceid)) {
			chatParts.put(IMessage.ISGROUPCHAT, Boolean.TRUE.toString());
		} else {
			chatParts.put(IMessage.ISGROUPCHAT, Boolean.FALSE.toString());
			// get chat name from members
			Map<String, String> member = members.get(0);
			String groupsubject = service.getContactsService().getFullName(
					member.get(IUser.USERID));

			chatParts.put(ISpace.SUBJECT, groupsubject);
			groupsubject = service.getContactsService().getSysNameOSName(
					member.get(IUser.USERID), member.get(IUser.DEVICEID));
			chatParts.put(ISpace.DESCRIPTION, groupsubject);
			membersname.append(groupsubject);
		}

		// count unread messages
		List<Map<String, String>> messages = service.getPersistenceService()
				.getMessageService()
				.getMessagesByReadStatus(spaceid, (byte) 0, (byte) 0, 10);
		chatParts.put(IMessage.COUNT, Integer.toString(messages.size()));

		return chatParts;
	}

	private void initMessageTables() {

		try {

			IPagedResult results = service.getPersistenceService()
					.getSpacesService()
					.getSpaces(ISpace.SPACE_TYPE_CONVERSATION);
			for (;;) {
				try {
					List<Map<String, String>> spaces = results.next();
					for (Map<String, String> space : spaces) {
						try {
							service.getPersistenceService()
									.getMessageService()
									.createMessageTable(space.get(ISpace.SPACEID));
						} catch (Exception ex) {
						}
					}
				} catch (NoNextPageException px) {
					break;
				}
			}
		} catch (Exception ex) {
		}

	}

	@Override
	public final void leaveChat(String spaceid) {

		// delete memebers in chat space for self, sent delete request to
		// members
		if (this.isGroupChat(spaceid)) {

			// disable space and delete all the members
			service.getSpaceService().setEnabled(spaceid, false);
			deleteMember(spaceid, service.getUserService().getSelfID(), service
					.getNetworkService().getSelfDeviceID());
			StringBuilder mesgbuffer = new StringBuilder();
			mesgbuffer.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceid));
			mesgbuffer.append(XMLUtil.xmlTag(IUser.FROM,
					service.getUserService().getSelfID()));
			mesgbuffer.append(XMLUtil.xmlTag(IUser.DEVICEIDFROM, service
					.getNetworkService().getSelfDeviceID()));
			List<Map<String, String>> members;
			try {
				members = service.getSpaceService().getMembers(spaceid);
				for (Map<String, String> member : members) {
					try {

						service.getMessageService().sendMessage(
								member.get(IUser.USERID),
								member.get(IUser.DEVICEID),
								IMessage.MSG_LEAVECHAT, mesgbuffer.toString());

						deleteMember(spaceid, member.get(IUser.USERID),
								member.get(IUser.DEVICEID));

					} catch (Exception ex) {
					}
				}
			} catch (Exception ignore) {
			}
		}
	}

	@Override
	public final Map<String, String> getMessage(String spaceid, long mesgid) {
		return service.getPersistenceService().getMessageService()
				.getMessage(spaceid, mesgid);
	}

	@Override
	public final long getMessagesCountTotal(String spaceid) {

		long count = 0;

		Map<String, String> spaceoptions = service.getSpaceService()
				.getSpaceOptions(spaceid);

		try {
			if (spaceoptions != null) {
				if (spaceoptions.containsKey(IMessage.MESGCOUNTTOTAL)) {
					count = Long.parseLong(spaceoptions
							.get(IMessage.MESGCOUNTTOTAL));
				} else {
					// issue recount, but do not wait for the result
					incrementMessagesCount(spaceid);
				}
			}

		} catch (Exception ex) {
		}

		return count;
	}

	private void incrementMessagesCount(String spaceid) {

		try {

			// increment count
			String messagecounttotal = service.getSpaceService()
					.getSpaceOption(spaceid, IMessage.MESGCOUNTTOTAL);
			long mesgcount = Long.parseLong(messagecounttotal);
			mesgcount++;

			service.getSpaceService().updateSpaceOption(spaceid,
					IMessage.MESGCOUNTTOTAL, Long.toString(mesgcount));
		} catch (Exception ex) {
			// recount message total
			refreshMessageCountTotal(spaceid);
		}
	}

	private void refreshMessageCountTotal(final String spaceid) {

		synchronized (countingSpaces) {
			if (this.countingSpaces.contains(spaceid)) {
				return;
			}
			// add space id to counting messages
			this.countingSpaces.add(spaceid);

		}

		Thread countingthread = new Thread() {
			public void run() {

				try {

					long counttotal = 0;
					IPagedResult pagedresults = getMessages(spaceid, null,
							false, 100);
					counttotal = pagedresults.getTotal();

					service.getSpaceService().updateSpaceOption(spaceid,
							IMessage.MESGCOUNTTOTAL, Long.toString(counttotal));

				} catch (Exception exception) {
				} finally {
					// remove space from counting spaces
					synchronized (countingSpaces) {
						countingSpaces.remove(spaceid);
					}
				}

			}
		};
		countingthread.setPriority(Thread.MIN_PRIORITY);
		countingthread.start();

	}

	private static String messageKey(String userid, String deviceid,
			String messageid) {
		return userid + deviceid + messageid;
	}

}
