/*
 * Decodes one incoming chat message from XML and stores it through the chat, space and persistence
 * services that IService gives access to. The space check runs first and decides between adding a
 * private chat and requiring an existing group. File thumbnails are written to disk before the
 * message is added, so the first file's thumbnail can travel inside the ChatMessage itself. Any
 * exception, from parsing or from the services, ends in the outer catch and is only logged.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.ChatMessage;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.core.service.IService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Stores an incoming MSG_CHAT (the payload ChatServiceImpl.buildMessageXml writes): the message,
 * the thumbnails of its files, then MESSAGE_RECEIVED. A private chat is created on first contact;
 * a group chat must already exist and hold the sending device as a member. The constructor does the work.
 */
final class ChatEventHandler {

	ChatEventHandler(IService service, XMLObject message) {
		// from and fromDevice are read before the try so that the final catch can still name the
		// sender in its log line.
		String from = message.getNodeText("/" + IUser.FROM);
		String fromDevice = message.getNodeText("/" + IUser.DEVICEIDFROM);
		try {
			String spaceId = message.getNodeText("/content/" + ISpace.SPACEID);
			// A space id equal to the one derived for this contact and device marks a private
			// chat; a null spaceId would throw here and land in the outer catch.
			if (spaceId.equals(service.getChatService().getSpaceIdForContact(from, fromDevice))) {
				service.getChatService().addPrivateChat(from, fromDevice);
			} else {
				Map<String, String> space = service.getSpaceService().getSpaceById(spaceId);
				if (space == null || space.isEmpty()) {
					LogService.log("chat for unknown space dropped:" + spaceId + ", from:" + from + "#" + fromDevice, Level.WARNING);
					return;
				}
				if (!service.getSpaceService().isMember(spaceId, from, fromDevice)) {
					LogService.log("chat from a non-member dropped:" + spaceId + ", from:" + from + "#" + fromDevice, Level.WARNING);
					return;
				}
			}
			// A missing or non-numeric MESGID throws and drops the whole message, unlike CREATED
			// below.
			long mesgId = Long.parseLong(message.getNodeText("/content/" + IMessage.MESGID));
			// CREATED is optional: the receive time stays as the fallback when it cannot be
			// parsed.
			long created = System.currentTimeMillis();
			try {
				created = Long.parseLong(message.getNodeText("/content/" + IMessage.CREATED));
			} catch (Exception e) {
			}
			String desc = message.getNodeText("/content/" + IMessage.DESCRIPTION);

			File file = null;
			String fileId = null;
			List<Node> files = message.getNodes("/content/" + IMessage.FILES + "/" + IFile.FILE);
			// The null check lets a message without files skip the loop; file 0 becomes the
			// message's own attachment, and every later file is added as an extra file of mesgId.
			for (int i = 0; files != null && i < files.size(); i++) {
				Map<String, String> f = files.get(i).getProperties();
				File thumb = DownloadService.getThumbnailFile(new File(f.get("NAME")));
				// The thumbnail is written only when CONTENT has data; otherwise its path is still
				// recorded, and no file may exist there.
				if (f.get(IMessage.CONTENT) != null && !f.get(IMessage.CONTENT).isEmpty()) {
					thumb.getParentFile().mkdirs();
					try (FileOutputStream out = new FileOutputStream(thumb)) {
						// The MIME decoder accepts line breaks inside the base64 text.
						out.write(Base64.getMimeDecoder().decode(f.get(IMessage.CONTENT)));
					}
				}
				if (i == 0) {
					file = thumb;
					fileId = f.get(IFile.FILEID);
				} else {
					service.getPersistenceService().getMessageService().addFile(mesgId, f.get(IFile.FILEID), thumb.getAbsolutePath());
				}
			}

			// An absent description is stored as an empty string; the returned map is what
			// MESSAGE_RECEIVED subscribers receive.
			Map<String, String> stored = service.getChatService().addMessage(
					new ChatMessage(spaceId, mesgId, from, fromDevice, desc == null ? "" : desc, (byte) 0, file, fileId, created));
			EventService.publish(IEvent.EVENT.MESSAGE_RECEIVED, stored);
		} catch (Exception e) {
			LogService.log("chat from " + from + "#" + fromDevice + " not stored, err:" + e.getMessage(), Level.SEVERE);
		}
	}
}
