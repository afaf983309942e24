/*
 * Scans conversation spaces page by page and walks each space's download folder for files that are
 * new or whose modification time differs from the recorded one. Digests of those files are stored
 * in a comment-type child space, and updates are then pushed to the members.
 * addSpaceMembersAndFiles is shared by sync and addChatDroppedFiles to create or refresh that
 * child space and store the file list. getOrCreateConversation derives a conversation id from the
 * sorted pair of device ids, so both devices compute the same id. The syncRunning flag is set for
 * the length of a sync run and cleared in a finally block.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.EventService;
import com.eldanex.base.service.FileService;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.SpaceService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.core.service.IConversationService;
import com.eldanex.core.service.IService;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class ConversationServiceImpl implements IConversationService {

	IService service;

	public ConversationServiceImpl(IService service) {
		this.service = service;
	}

	/**
	 * Set while a sync of conversation spaces is running
	 */
	private AtomicBoolean syncRunning = new AtomicBoolean(false);

	@Override
	public final void sync() {

		// A call that finds the flag already set returns without work; the finally block clears
		// the flag even when paging or a space fails.
		if (syncRunning.get()) {
			return;
		}

		syncRunning.set(true);
		System.currentTimeMillis();

		try {
			Set<Byte> spaceTypes = new HashSet<Byte>();
			spaceTypes.add(ISpace.SPACE_TYPE_CONVERSATION);

			// exclude no spaces
			Set<String> excludeSpaces = new HashSet<String>();
			Map<String, String> options = new HashMap<String, String>();
			String orderedBy = ISpace.MODIFIED;
			boolean isAsc = false;
			int pageSize = 20;
			boolean excludeHavingParent = false;

			// Requests pages of 20 conversation spaces ordered by modification time, newest first,
			// with no spaces excluded and spaces that have a parent included.
			IPagedResult pagedResult = this.service.getSpaceService().getSpacesPagedResult(null, spaceTypes,
					excludeSpaces, options, orderedBy, isAsc, pageSize, excludeHavingParent);

			while (true) {
				List<Map<String, String>> spaces = null;

				// The loop has no other exit, so the exception thrown by next() once pages run out
				// is what ends it; each space then runs in its own try so one failing space does
				// not stop the others.
				try {
					spaces = pagedResult.next();
				} catch (Exception e1) {
					break;
				}

				for (Map<String, String> eachSpace : spaces) {

					try {
						final String currentSpaceId = eachSpace.get(ISpace.SPACEID);

						final File downloadSpaceFolder = this.service.getDownloadService().getDownloadSpaceFolder(
								eachSpace.get(ISpace.OWNER),
								eachSpace.get(ISpace.SUBJECT),
								currentSpaceId);

						// create a list of files
						final LinkedList<Map<String, String>> digests = new LinkedList<Map<String, String>>();

						final AtomicInteger processed = new AtomicInteger(0);

						
						// collect files that are new or changed since they were last sent
						final ConversationServiceImpl owner = this;
						// Walks the folder recursively with files visited before folders, by name;
						// the callback copies the enclosing final locals into its own fields.
						FileService.walkFileTree("", downloadSpaceFolder, true,
								new ICallback<String, File>() {
									
									// minimum file age in milliseconds
									private long minFileAge = 1;

									private String spaceId = currentSpaceId;

									private File rootFolder = downloadSpaceFolder;

									private List<Map<String, String>> digestList = digests;

									private AtomicInteger processedCount = processed;

									private ConversationServiceImpl outer = owner;

									@Override
									public final void handleEvent(String from, File eachFile) {

										if (!eachFile.isFile()) {
											return;
										}

										try {
											// older than min age
											if ((System.currentTimeMillis() - eachFile.lastModified()) < this.minFileAge) {
												return;
											}

											/*
											 * check if pattern is
											 * allowed
											 */
											if (!FileService.isPatternAllowed(eachFile.getName())) {
												return;
											}

											// A file is resent when no record exists for its
											// absolute path in this space, or when the recorded
											// CREATED time differs from its lastModified; e.g.
											// recorded 1000 and file at 2000 deletes the old
											// record, then queues a new digest.
											boolean toFileInfo = false;

											/*
											 * check if file exists and
											 * modification time same.
											 */
											Map<String, String> alreadySent = this.outer.service.getFilesService()
													.getFileFromComments(this.spaceId, eachFile.getAbsolutePath());

											// file deleted or updated,
											// resend now
											if (alreadySent.isEmpty()) {
												toFileInfo = true;
											} else if (Long.parseLong(alreadySent.get(ISpace.CREATED)) != eachFile
													.lastModified()) {

												// delete
												// previous
												// file
												// sync
												// comment
												toFileInfo = true;
												this.outer.service.getFilesService().deleteFile(
														alreadySent.get(ISpace.SPACEID), alreadySent.get(IFile.FILEID));

											}

											if (toFileInfo) {
												// The digest uses the path relative to the space
												// folder and the local user id as sender.
												Map<String, String> fileDigest = FileService.getFileInfoDigest(FileService
														.relativePath(this.rootFolder, eachFile), this.outer.service
														.getUserService().getSelfID(), eachFile);
												this.digestList.add(fileDigest);
											}

										} catch (Exception e) {
										}

										if (this.processedCount.get() >= 100) {

											EventService.publish(IEvent.EVENT.UPDATEFILECOUNT, this.spaceId);
											this.processedCount.set(0);

											Thread.currentThread();
											Thread.yield();
										}
									}

								}, FileService.getComparatorFilesThenFolderNameAsc());

						// A space with no qualifying files gets no child space, member changes or
						// update push.
						if (!digests.isEmpty()) {
							
							// Including the folder's absolute path in the id gives each download
							// folder its own comment child space under the conversation.
							String spaceOfFilesId = SpaceService.createSpaceID(currentSpaceId,
									ISpace.SPACE_TYPE_COMMENT, downloadSpaceFolder.getAbsolutePath());

							// members list
							List<Map<String, String>> spaceMembers = this.service.getSpaceService().getMembers(
									currentSpaceId);

							// files-space option
							Map<String, String> spaceOption = new HashMap<String, String>();

							// update files info
							this.addSpaceMembersAndFiles(currentSpaceId, spaceOfFilesId, "", "", spaceMembers,
									digests);

							// Runs only after the file records are stored, so members are notified
							// of the new list.
							UpdateSender.pushUpdates(this.service, spaceMembers);
						}
					} catch (Exception e) {
					}
				}// for space
			}
		} catch (Exception e) {
		} finally {
			syncRunning.set(false);
		}

	}

	/**
	 * Adds the child space with the local user as owner. When addSpace reports it as newly added,
	 * each member is added, and a failure for one member is skipped. Otherwise the space's
	 * send-completed records are deleted. A non-empty file list is then stored with its count and
	 * a fresh timestamp.
	 */
	private void addSpaceMembersAndFiles(String parentId, String spaceId, String spaceSubject, String description,
			Collection<Map<String, String>> spaceMembers, List<Map<String, String>> fileList) throws Exception {

		// add to space table
		boolean added = this.service.getSpaceService().addSpace(parentId, spaceId, this.service.getUserService().getSelfID(),
				spaceSubject, description, ISpace.SPACE_TYPE_COMMENT, new Date().getTime());

		// users that are not online
		Collection<String> offlineUsers = null;
		if (added) {
			offlineUsers = new HashSet<String>();

			// add all members to the file-space
			for (Map<String, String> user : spaceMembers) {
				try {
					this.service.getSpaceService().addMember(spaceId, user.get(IUser.USERID), user.get(IUser.DEVICEID));
				} catch (Exception e) {
				}

				// check user online
				if (!this.service.getContactsService().isOnline(user.get(IUser.USERID), user.get(IUser.DEVICEID))) {
					offlineUsers.add(user.get(IUser.USERID));
				}

			}

		} else {
			this.service.getSpaceService().deleteSendCompleted(spaceId);
		}

		// file info-digests
		if (!fileList.isEmpty()) {
			// Files are stored under the conversation type, and the count option holds the list
			// size as text, e.g. 3 digests store "3".
			this.service.getFilesService().addFiles(spaceId, fileList, ISpace.SPACE_TYPE_CONVERSATION);
			this.service.getSpaceService().updateSpaceOption(spaceId, IFile.FILESCOUNT,
					Integer.toString(fileList.size()));
			this.service.getSpaceService().updateSpaceTimeStamp(spaceId);
		}
	}

	/** Create or return conversation to {userInfo} with {userDevice} */
	private Map<String, String> getOrCreateConversation(Map<String, String> userInfo) throws Exception {

		String toDeviceId = userInfo.get(IUser.DEVICEID);

		// The TreeSet sorts the two device ids, so the joined key is the same on both sides, e.g.
		// "B" and "A" give "AB" either way; equal ids collapse to a single entry.
		TreeSet<String> devices = new TreeSet<String>();
		devices.add(this.service.getNetworkService().getSelfDeviceID());
		devices.add(toDeviceId);

		StringBuilder sbc = new StringBuilder();
		for (String e : devices) {
			sbc.append(e);
		}

		String conversationId = SpaceService.createSpaceID("", ISpace.SPACE_TYPE_CONVERSATION, sbc.toString());

		Map<String, String> conversation = this.service.getSpaceService().getSpaceById(conversationId);

		// A missing conversation is created as private with the other user as the only member
		// info, then read back so the caller gets the stored map.
		if (conversation == null || conversation.isEmpty()) {
			LinkedList<Map<String, String>> membersInfo = new LinkedList<Map<String, String>>();
			membersInfo.add(userInfo);

			LinkedList<Map<String, String>> members = new LinkedList<Map<String, String>>();

			HashMap<String, String> options = new HashMap<String, String>();
			options.put(ISpace.SPACE_OPTION_PRIVATECONVERSATION, "true");
			this.service.getSpaceService().addSpace(null, conversationId, this.service.getUserService().getSelfID(), "Conv with "
					+ userInfo.get(IUser.USERID), "", membersInfo, members, options, ISpace.SPACE_TYPE_CONVERSATION,
					new Date().getTime(), false, false);

			conversation = this.service.getSpaceService().getSpaceById(conversationId);
		}

		return conversation;
	}

	/** Add chat files to conversation with {userInfo}, with {droppedFiles} */
	@Override
	public final void addChatDroppedFiles(String fromUserId, String fromDeviceId, List<File> droppedFiles)
			throws Exception {

		// send files to destination device id
		Collection<Map<String, String>> deviceInfo = new LinkedList<Map<String, String>>();
		// The sender's user and device form a single-member list that both finds the conversation
		// and becomes the member list of the files space.
		Map<String, String> duser = new HashMap<String, String>();
		duser.put(IUser.USERID, fromUserId);
		duser.put(IUser.DEVICEID, fromDeviceId);
		deviceInfo.add(duser);

		// conversation with user
		Map<String, String> conversation = this.getOrCreateConversation(duser);

		String conversationId = conversation.get(ISpace.SPACEID);
		// An empty path gives one fixed child space per conversation for dropped files, unlike
		// sync, which keys the child space by folder path.
		String spaceOfFilesId = SpaceService.createSpaceID(conversationId, ISpace.SPACE_TYPE_COMMENT, "");

		// file descriptions
		List<Map<String, String>> filesFld = FileService.getFilesInfo(this.service.getUserService().getSelfID(),
				droppedFiles);
		// files-space option
		Map<String, String> spaceOption = new HashMap<String, String>();

		// update files info
		this.addSpaceMembersAndFiles(conversationId, spaceOfFilesId, "", "", deviceInfo, filesFld);

		// Pushes updates only to the one sender device after its files are recorded.
		UpdateSender.pushUpdates(this.service, deviceInfo);
	}

}// class
