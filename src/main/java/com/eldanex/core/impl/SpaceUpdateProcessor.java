/*
 * Applies a space update request from a remote user/device: creates or refreshes spaces, sync
 * rules, members and file records, then reports back to the sender. processUpdates admits at most
 * one running update per sender key and runs all the work inside the private constructor. For each
 * enabled space, the constructor chooses between the sync-rule path and the ordinary space path,
 * then syncs members and registers files. Local files that already match are marked as received at
 * once, and the rest stay pending. Matched files and file-less spaces are collected into a
 * "completed" reply, which is sent only when at least one entry exists, after which a file
 * transfer receive is started for the sender.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.EventService;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUsage;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.util.Base64;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public final class SpaceUpdateProcessor {

    /**
     * Shared by every thread, this set holds the sender keys whose updates are running right now;
     * each key is the user id concatenated with the device id, for example "u1" + "d7" gives
     * "u1d7".
     */
    private static Collection<String> inProgressKeys = Collections.synchronizedCollection(new HashSet<String>());

    /**
     * The request is processed synchronously on the calling thread; that thread is renamed for the
     * duration and restored afterwards.
     */
    public static void processUpdates(IService service, XMLObject request) {
        final String from = request.getNodeText("/" + IUser.FROM);
        final String fromDeviceId = request.getNodeText("/" + IUser.DEVICEIDFROM);
        final String key = from + fromDeviceId;
        // skip if updates from this sender device are already being processed
        synchronized (inProgressKeys) {
            // A second request from the same sender device that arrives while one is running is
            // dropped, not queued, so that sender's next update must bring any changes it carried.
            if (inProgressKeys.contains(key)) {
                return;
            }
            inProgressKeys.add(key);
        }
        Thread.currentThread().setName("B.PROCUPDATES:" + from + "#" + fromDeviceId);

        // Exceptions escaping the constructor are discarded; the finally block always frees the
        // key, so a failed run cannot block later updates from that sender.
        try {
            new SpaceUpdateProcessor(service, request);
        } catch (Exception e) {
        } finally {
            synchronized (inProgressKeys) {
                inProgressKeys.remove(key);
            }
            Thread.currentThread().setName("B.PROCUPDATES");
        }

    }
    /**
     * These fields are built up across all spaces of one request: needsNotify decides whether the
     * reply is sent, hasPendingFiles stays true once any file is still to be transferred, and
     * responseXml accumulates the reply body.
     */
    private boolean needsNotify = false;
    private boolean hasPendingFiles = false;
    private boolean spaceAdded = false;
    private int receivedCount = 0;
    private XMLObject xmlRequest;
    private String userId, deviceId;
    private StringBuilder responseXml = new StringBuilder();
    private IService service;

    /**
     * All the processing happens in this constructor; the object is not used once it returns.
     */
    private SpaceUpdateProcessor(IService aEldanexService, XMLObject aSpacesList) {
        service = aEldanexService;
        xmlRequest = aSpacesList;
        userId = xmlRequest.getNodeText("/" + IUser.FROM);
        deviceId = xmlRequest.getNodeText("/" + IUser.DEVICEIDFROM);

        List<Node> spaceNodes = xmlRequest.getNodes("/content/spaces/space");

        // The "completed" element is opened before the loop and closed after it, so the space and
        // file entries appended by the loop and by receiveFiles become its children.
        responseXml.append(XMLUtil.xmlStartTag("completed"));

        for (Node snode : spaceNodes) {
            String subject = "";

            try {
                String spaceId = xmlRequest.getNodeText(snode, ISpace.SPACEID);
                // Spaces for which the space service reports not enabled are skipped entirely,
                // with no members, files or reply entry.
                if (!service.getSpaceService().isEnabled(spaceId)) {
                    continue;
                }
                try {
                    subject = xmlRequest.getNodeText(snode, ISpace.SUBJECT);
                } catch (Exception ex) {
                    subject = "";
                }

                String description = "";
                try {
                    // The description travels Base64 encoded; when it is absent or fails to
                    // decode, it stays as the empty string.
                    description = new Base64().decodeToStr(xmlRequest.getNodeText(snode, ISpace.DESCRIPTION));
                } catch (Exception ex) {
                }

                String owner = xmlRequest.getNodeText(snode, ISpace.OWNER);
                String parentSpaceId = xmlRequest.getNodeText(snode, ISpace.PARENTSPACEID);
                // A missing or non-numeric type throws here, and the catch at the end of the loop
                // logs it and skips this space.
                byte spaceType = Byte.parseByte(xmlRequest.getNodeText(snode, ISpace.TYPE));
                // The creation time defaults to the current time when CREATED is absent or
                // unparsable.
                long creationTime = new Date().getTime();
                try {
                    creationTime = Long.parseLong(xmlRequest.getNodeText(snode, ISpace.CREATED));
                } catch (Exception ex) {
                }

                // A space the sender holds as sent is stored on this side as received.
                if (spaceType == ISpace.SPACE_TYPE_SENT) {
                    spaceType = ISpace.SPACE_TYPE_RECEIVED;
                }

                Map<String, String> spaceOptions;
                try {
                    spaceOptions = xmlRequest.getNode(snode.getPath(), "options").getProperties();
                } catch (Exception ex) {
                    // This falls back to an empty mutable map, because the sync path below puts
                    // folder entries into spaceOptions.
                    spaceOptions = new HashMap<String, String>();
                }
                List<Node> files = xmlRequest.getNodes(snode.getPath(), "files/file");

                if (spaceType == ISpace.SPACE_TYPE_SYNC) {
                    // A sync space is set up only when the space service returns an empty map for
                    // its id, that is, on first arrival; later updates skip straight to the option
                    // saves below.
                    if (service.getSpaceService().getSpaceById(spaceId).isEmpty()) {
                        String sourceFolder = spaceOptions.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER);
                        String destinationFolder = spaceOptions.get(ISpace.SPACE_OPTION_SYNC_DESTINATIONFOLDER);
                        if (destinationFolder == null || destinationFolder.isEmpty()) {
                            // With no destination given, the local download folder for this owner,
                            // subject and space is used.
                            destinationFolder = service.getDownloadService().getDownloadSpaceFolder(owner, subject, spaceId).getAbsolutePath();
                        }
                        // The local folder is written into both the sync source option and the
                        // destination option before the rule or space is created.
                        spaceOptions.put(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER, destinationFolder);
                        spaceOptions.put(ISpace.SPACE_OPTION_DESTINATIONFOLDER, destinationFolder);

                        // For two-way sync the sender's source folder becomes the rule's sync
                        // destination, and a sync rule is created with the listed members plus the
                        // sender; otherwise the space is saved with no parent.
                        if (spaceOptions.get(ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY) != null
                                && spaceOptions.get(ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY).equalsIgnoreCase("true")) {
                            spaceOptions.put(ISpace.SPACE_OPTION_SYNC_DESTINATIONFOLDER, sourceFolder);
                            List<Map<String, String>> spaceMembers = collectMembers(snode);
                            service.getSyncService().addRule(owner, subject, spaceMembers, spaceOptions);
                        } else {
                            saveSpace(spaceId, subject, description, owner, spaceType, spaceOptions, null, creationTime);
                        }
                    }

                    // The two-way options are reapplied on every update, first-time or not;
                    // saveSyncOption writes only the keys present in the request, and saveRules
                    // persists the result.
                    if (spaceOptions.get(ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY) != null
                            && spaceOptions.get(ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY).equalsIgnoreCase("true")) {
                        saveSyncOption(spaceId, ISpace.SPACE_OPTION_SYNC_MANUAL, spaceOptions);
                        saveSyncOption(spaceId, ISpace.SPACE_OPTION_SYNC_EXCLUDE, spaceOptions);
                        saveSyncOption(spaceId, ISpace.SPACE_OPTION_SYNC_FILEAGE, spaceOptions);
                        saveSyncOption(spaceId, ISpace.SPACE_OPTION_SYNC_DELETE_AFTER_SENT, spaceOptions);
                        saveSyncOption(spaceId, ISpace.SPACE_OPTION_SYNC_BACKUP_BEFORE_DELETE, spaceOptions);
                        saveSyncOption(spaceId, ISpace.SPACE_OPTION_SYNC_BACKUP_LOCATION, spaceOptions);
                        service.getSyncService().saveRules();
                    }
                    // The cron expression option is applied to every sync space, whether one-way
                    // or two-way.
                    saveSyncOption(spaceId, "SPACE_OPTION_SYNC_CRON_EXPRESSION", spaceOptions);
                } else {
                    // Non-sync spaces keep their parent id, which lets comments and conversations
                    // attach to a parent space.
                    saveSpace(spaceId, subject, description, owner, spaceType, spaceOptions, parentSpaceId, creationTime);
                    // A space with no files, or a conversation, adds a space entry to the reply
                    // right away; spaces with files get file entries from receiveFiles instead.
                    if (files.isEmpty() || spaceType == ISpace.SPACE_TYPE_CONVERSATION) {
                        needsNotify = true;
                        responseXml.append(XMLUtil.xmlStartTag("space"));
                        responseXml.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceId));
                        responseXml.append(XMLUtil.xmlEndTag("space"));
                    }
                }

                // Members are synced for every space that reaches this point, and this happens
                // before its files are registered.
                syncMembers(snode);
                if (files.isEmpty() == false) {
                    receiveFiles(parentSpaceId, spaceId, subject, files);
                }


            } catch (Exception e) {
                LogService.log("Failed to add :" + subject + ". Error: " + e.getMessage(), Level.WARNING);
                EventService.publish(IEvent.EVENT.PROBLEM, e.getMessage());
            }
        }
        responseXml.append(XMLUtil.xmlEndTag("completed"));
        // The reply is sent only when some space or file entry was appended; send failures are
        // ignored.
        if (needsNotify) {
            try {
                service.getMessageService().sendMessage(userId, deviceId, IMessage.MSG_COMPLETEDMSGS, responseXml.toString());
            } catch (Exception ex) {
            }
        }

        // A transfer receive from the sender is always attempted, even when no file in this
        // request was pending.
        try {
            service.getFileTransferService().receive(userId, deviceId);
        } catch (Exception ex) {
        }
    }

    /**
     * Only options present in the request are written; a failure is logged and does not stop the
     * caller's next option.
     */
    private void saveSyncOption(String spaceId, String sopt, Map<String, String> spaceOptions) {
        if (spaceOptions.containsKey(sopt)) {
            try {
                service.getSyncService().setRuleOption(spaceId, sopt, spaceOptions.get(sopt));
            } catch (Exception e) {
                LogService.log("failed to save option:" + spaceId + ",option:" + sopt + ", err:" + e.getMessage(), Level.WARNING);
            }
        }
    }

    private void saveSpace(String spaceId, String subject, String description, String owner, byte spaceType, Map<String, String> spaceOptions, String parentSpaceId, long created) {

        // A comment whose parent differs from itself and is not yet stored gets a placeholder
        // conversation parent, with empty subject and description, created first.
        if (spaceType == ISpace.SPACE_TYPE_COMMENT
                && parentSpaceId != null
                && parentSpaceId.isEmpty() == false
                && parentSpaceId.equalsIgnoreCase(spaceId) == false) {
            Map<String, String> parentSpaceInfo = service.getSpaceService().getSpaceById(parentSpaceId);
            if (parentSpaceInfo == null || parentSpaceInfo.isEmpty()) {
                service.getSpaceService().addSpace(null, parentSpaceId, owner, "", "", ISpace.SPACE_TYPE_CONVERSATION, created);
            }
        }
        // spaceAdded becomes true the first time addSpace returns true within this request.
        if (service.getSpaceService().addSpace(parentSpaceId, spaceId, owner, subject, description, spaceType, created) && !spaceAdded) {
            spaceAdded = true;
        }

        // Every incoming option is written onto the space individually.
        for (String prop : spaceOptions.keySet()) {
            service.getSpaceService().updateSpaceOption(spaceId, prop, spaceOptions.get(prop));
        }

        // Description and subject are updated separately and only when non-empty, so an empty
        // incoming value never overwrites a stored one; failures are ignored.
        if (description != null && description.isEmpty() == false) {
            try {
                service.getSpaceService().updateSpace(spaceId, ISpace.DESCRIPTION, description);
            } catch (Exception ex) {
            }
        }

        if (subject != null && subject.isEmpty() == false) {
            try {
                service.getSpaceService().updateSpace(spaceId, ISpace.SUBJECT, subject);
            } catch (Exception ex) {
            }
        }

        // A conversation marks its parent unread and stops there; a comment marks both its parent
        // and itself unread.
        if (spaceType == ISpace.SPACE_TYPE_CONVERSATION) {
            service.getSpaceService().setRead(parentSpaceId, false);
            return;
        }
        if (spaceType == ISpace.SPACE_TYPE_COMMENT) {
            service.getSpaceService().setRead(parentSpaceId, false);
            service.getSpaceService().setRead(spaceId, false);
        }
    }

    /**
     * Each file is registered as pending receive; if a matching file is already on disk, it is
     * marked as received at once and reported, otherwise it stays pending.
     */
    private void receiveFiles(String parentSpaceId, String spaceId, String subject, List<Node> files) {
        for (Node fileNode : files) {
            String fileUri = "";
            try {
                String fileId = xmlRequest.getNodeText(fileNode, IFile.FILEID);
                String fileName = xmlRequest.getNodeText(fileNode, IFile.FILENAME);
                long size = 0;
                try {
                    size = Long.parseLong(xmlRequest.getNodeText(fileNode, IFile.SIZE));
                } catch (Exception ex) {
                }

                // The modified time takes MODIFIED, then CREATED, then the current time, and the
                // created time falls back to the modified time; for example, with no MODIFIED and
                // CREATED=1000, both become 1000, and with neither present, both become the
                // current time.
                long modifiedTime = 0;
                try {
                    modifiedTime = Long.parseLong(xmlRequest.getNodeText(fileNode, IFile.MODIFIED));
                } catch (Exception ex) {
                }
                if (modifiedTime == 0) {
                    try {
                        modifiedTime = Long.parseLong(xmlRequest.getNodeText(fileNode, IFile.CREATED));
                    } catch (Exception ex) {
                    }
                }
                if (modifiedTime == 0) {
                    modifiedTime = System.currentTimeMillis();
                }

                long createdTime = 0;
                try {
                    createdTime = Long.parseLong(xmlRequest.getNodeText(fileNode, IFile.CREATED));
                } catch (Exception ex) {
                }
                if (createdTime == 0) {
                    createdTime = modifiedTime;
                }

                try {
                    fileUri = xmlRequest.getNodeText(fileNode, IFile.URI);
                } catch (Exception ex) {
                }

                boolean pending = true;


                // The local path is derived from the subject, the owner named on the file node,
                // the file name and the space id.
                File destFile = service.getDownloadService().getDownloadFileForUser(subject, xmlRequest.getNodeText(fileNode, ISpace.OWNER),
                        xmlRequest.getNodeText(fileNode, IFile.FILENAME), spaceId);

                // The record is added as pending before the disk check, so a file that turns out
                // to match moves from pending to received.
                service.getFilesService().addFile(spaceId, fileId, fileName, size, destFile.getAbsolutePath(), createdTime, modifiedTime, userId, deviceId, IFile.FILE_STATUS_PENDING_RECEIVE);

                if (destFile.exists()) {
                    boolean preserveTimes = false;
                    try {
                        preserveTimes = Boolean.parseBoolean(service.getSpaceService().getSpaceOption(spaceId, ISpace.SPACE_OPTION_PRESERVE_TIMESTAMP));
                    } catch (Exception ex) {
                    }

                    boolean sizeMatches = (destFile.length() == size);
                    boolean timeMatches = (destFile.lastModified() == modifiedTime);
                    // Size must always match, while the timestamp matters only when the space's
                    // preserve-timestamp option parses as true; for example, 2048 bytes on both
                    // sides with the option false is a match even when the times differ.
                    boolean matches = sizeMatches && (!preserveTimes || timeMatches);

                    if (matches) {
                        service.getFilesService().handleFileStatusChanged(spaceId, fileId, userId, deviceId, IFile.FILE_STATUS_RECEIVED);

                        // The transfer log entry is written only once per file and sender device,
                        // so a repeated update does not duplicate it.
                        if (!service.getFilesService().isAlreadyXfered(spaceId, fileId, userId, deviceId, IFile.FILE_STATUS_RECEIVED)) {
                            service.getFilesService().addXferLog(spaceId, fileId, IFile.FILE_STATUS_RECEIVED, userId,
                                    deviceId, service.getContactsService().getDeviceProperty(userId, deviceId, INetwork.EXTERNALIP),
                                    service.getUserService().getSelfID(), service.getNetworkService().getSelfDeviceID(),
                                    service.getNetworkService().getSelfExternalIP(), new Date(), size, 0, fileName, destFile.getAbsolutePath(), subject, 0L);
                        }

                        service.getErrorsService().delete(spaceId, fileId, deviceId, service.getNetworkService().getSelfDeviceID());

                        // Each file matched on disk adds 1 to the received-files usage counter.
                        service.getUsageService().addUsage(IUsage.USAGE.FILES_RCVD_COUNT.name(), 1);

                        // The file entry echoes the sender's URI, size and times, together with
                        // this device's external IP.
                        responseXml.append(XMLUtil.xmlStartTag("file"));
                        responseXml.append(XMLUtil.xmlTag(ISpace.SUBJECT, subject));
                        responseXml.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceId));
                        responseXml.append(XMLUtil.xmlTag(IFile.FILENAME, fileName));
                        responseXml.append(XMLUtil.xmlTag(IFile.FILEID, fileId));
                        responseXml.append(XMLUtil.xmlTag(INetwork.IP, service.getNetworkService().getSelfExternalIP()));
                        responseXml.append(XMLUtil.xmlTag(INetwork.ENCRYPTED, Boolean.toString(false)));
                        responseXml.append(XMLUtil.xmlTag(IFile.URI, fileUri));
                        responseXml.append(XMLUtil.xmlTag(IFile.SIZE, Long.toString(size)));
                        responseXml.append(XMLUtil.xmlTag(IFile.CREATED, Long.toString(createdTime)));
                        responseXml.append(XMLUtil.xmlTag(IFile.MODIFIED, Long.toString(modifiedTime)));
                        responseXml.append(XMLUtil.xmlEndTag("file"));
                        needsNotify = true;
                        receivedCount++;
                        pending = false;
                    }
                }

                // A file is pending when no local copy exists or the local copy does not match.
                if (pending) {
                    hasPendingFiles = true;
                }

            } catch (Exception e) {
                LogService.log("EXPN.adding file '" + fileUri + "'because:" + e.getMessage(), Level.WARNING);
            }
        }

        // hasPendingFiles is an instance field, so once any earlier space had a pending file, this
        // space and its parent are marked unread here too.
        if (hasPendingFiles) {
            service.getSpaceService().setRead(parentSpaceId, false);
            service.getSpaceService().setRead(spaceId, false);
        }
    }

    /**
     * Returns the properties of each listed member node, followed by an entry for the sending user
     * and device, which is appended last and always present.
     */
    private List<Map<String, String>> collectMembers(Node spaceNode) {
        List<Map<String, String>> spaceMembers = new LinkedList<Map<String, String>>();
        List<Node> members = xmlRequest.getNodes(spaceNode.getPath(), "members/member");
        if (!members.isEmpty()) {
            for (Node member : members) {
                spaceMembers.add(member.getProperties());
            }
        }
        Map<String, String> smember = new HashMap<String, String>();
        smember.put(IUser.USERID, userId);
        smember.put(IUser.DEVICEID, deviceId);
        spaceMembers.add(smember);
        return spaceMembers;
    }

    /**
     * When the node lists members, the space's member list is replaced with their user and device
     * ids, skipping nodes that lack either; the sender is then added in every case, and all errors
     * are swallowed.
     */
    private void syncMembers(Node spaceNode) {
        try {
            String spaceId = xmlRequest.getNodeText(spaceNode, ISpace.SPACEID);
            String spaceName = xmlRequest.getNodeText(spaceNode, ISpace.SUBJECT);

            List<Node> members = xmlRequest.getNodes(spaceNode.getPath(), "members/member");
            if (!members.isEmpty()) {
                List<Map<String, String>> spaceMembers = new LinkedList<Map<String, String>>();
                for (Node member : members) {
                    try {
                        String mUserId = xmlRequest.getNodeText(member, IUser.USERID);
                        String mDeviceId = xmlRequest.getNodeText(member, IUser.DEVICEID);
                        Map<String, String> smember = new HashMap<String, String>();
                        smember.put(IUser.USERID, mUserId);
                        smember.put(IUser.DEVICEID, mDeviceId);
                        spaceMembers.add(smember);
                    } catch (Exception ex) {
                    }
                }

                service.getSpaceService().updateMembers(spaceId, spaceMembers);
            }
            service.getSpaceService().addMember(spaceId, userId, deviceId);

        } catch (Exception ex) {
        }
    }
}
