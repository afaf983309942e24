/*
 * Stores spaces, members, options and send-completed records through the persistence layer, and
 * adds validation, license checks, event publication, usage counting and network messages around
 * those writes. Sending a message runs from addSpaceMessage or addSpaceLink into the full
 * addSpace. That method stores the row through the basic addSpace, then writes files, stats and
 * options, adds each member with a received child space, asks for a short UID and can email
 * recipients. Membership changes go through addMember, deleteMember and updateMembers, which keep
 * send-completed flags, pending messages and update queues in line. Deleting or clearing removes
 * local records and, for spaces the local user owns, tells member devices.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.EventService;
import com.eldanex.base.service.FileService;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUsage;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.service.SpaceService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.Space;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.exchange.ClearSpaceProtocol;
import com.eldanex.core.service.IService;
import com.eldanex.core.service.ISpaceService;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Keeps no state besides the core reference, so each call reads the local user and device IDs from
 * the core services at the time of the call.
 */
public final class SpaceServiceImpl implements ISpaceService {

    /**
     * Gives access to persistence, users, contacts, files, licenses, preferences, messages and
     * networking. The constructor sets it and every method reads it.
     */
    IService core;

    public SpaceServiceImpl(final IService core) {
        this.core = core;
    }

    /**
     * Stores one space row. Only when the store returns true does it run the side effects: a
     * notification for named or described spaces owned by someone else, a timestamp update on the
     * parent, change and added events, and a usage count. When the store returns false, none of
     * these run and false is returned.
     */
    @Override
    public final boolean addSpace(String parentID, String spaceID, String ownerID, final String name,
            final String description, final byte type, final long timestamp) {

        boolean ret = core.getPersistenceService().getSpacesService().addSpace(parentID, spaceID, ownerID, name, description, type, timestamp);

        if (ret) {

            // Spaces owned by the local user, compared case-insensitively, never produce a NOTIFY
            // event, so the local user is not notified about their own spaces.
            if (!ownerID.equalsIgnoreCase(core.getUserService().getSelfID())) {
                // && binds tighter than ||, so this reads as "name is non-empty, or description is
                // non-empty". Either one is enough to notify.
                if (name != null && !name.isEmpty() || description != null && !description.isEmpty()) {
                    Map<String, String> attr = new HashMap<String, String>();
                    String subject;
                    // A space named Report gets the subject "'Report' from " plus the owner's
                    // first name. An empty name falls back to "Message from " plus the first name.
                    if (name != null && !name.isEmpty()) {
                        subject = "'" + name + "' from " + core.getContactsService().getFirstName(ownerID);
                    } else {
                        subject = "Message from " + core.getContactsService().getFirstName(ownerID);
                    }
                    attr.put(ISpace.SUBJECT, subject);
                    // The description is stored even when it is null or empty, because the name
                    // alone can be what allowed the notification.
                    attr.put(ISpace.DESCRIPTION, description);
                    EventService.publish(IEvent.EVENT.NOTIFY, attr);
                }
            }
            
            // Updates the parent's timestamp. addSpaceFileUpload passes a null parent, and the
            // full addSpace passes the space's own id for sent messages.
            updateSpaceTimeStamp(parentID);
            
            // SPACECHANGED carries the type byte and SPACEADDED carries the space id, so a
            // listener has to read the payload according to the event it handles.
            EventService.publish(IEvent.EVENT.SPACECHANGED, type);
            EventService.publish(IEvent.EVENT.SPACEADDED, spaceID);

            // The usage key is the enum name with the type appended. For type 3 it becomes
            // "SPACE_TYPE_COUNT_3", increased by 1 per added space. Spaces owned by "Eldanex" are
            // not counted.
            if (!ownerID.equalsIgnoreCase("Eldanex")) {
                core.getUsageService().addUsage(IUsage.USAGE.SPACE_TYPE_COUNT_.name() + Byte.toString(type), 1);
            }
        }

        return ret;
    }

    /**
     * Checks the id, owner and subject, then stores the space with its files, stats, options and
     * members. Each member also gets a received child space. Outward-facing types request a short
     * UID, and recipients are emailed if broadcast is set. The given spaceID is returned
     * unchanged.
     */
    @Override
    public final String addSpace(String parentID, String spaceID, String ownerID, final String name,
            final String description, final Collection<Map<String, String>> members, List<Map<String, String>> files,
            final Map<String, String> options, final byte type, final long timestamp, boolean broadcast, boolean reqSecure)
            throws Exception {

        String ret = spaceID;
        if (spaceID == null || spaceID.isEmpty()) {
            throw new Exception("Invalid spaceid");
        }
        if (ownerID == null || ownerID.isEmpty()) {
            throw new Exception("Invalid owner");
        }
        if (name == null || name.isEmpty()) {
            throw new Exception("Invalid subject");
        }
        // Both the empty check and SpaceService.isValidSubjectName must pass, and both failures
        // give the same message.
        if (!SpaceService.isValidSubjectName(name)) {
            throw new Exception("Invalid subject");
        }

        addSpace(parentID, spaceID, ownerID, name, description, type, timestamp);

        // Files are stored on the main space before the option loop runs, so the FILESCOUNT and
        // TOTALFILESSIZE stats put into options below are written by that loop.
        if (files != null && !files.isEmpty()) {
            core.getFilesService().addFiles(spaceID, files, type);
            // Conversation and sync spaces record no file stats. Every other type writes the count
            // and total size into options, and because options is changed in place the caller's
            // map holds them afterwards. options must therefore be a non-null, writable map.
            if (type == ISpace.SPACE_TYPE_CONVERSATION || type == ISpace.SPACE_TYPE_SYNC) {
                //for sync and chat diable stats
            } else {
                options.put(IFile.FILESCOUNT, Integer.toString(files.size()));
                long totalsize = 0;
                try {
                    for (Map<String, String> fa : files) {
                        try {

                            // An entry whose SIZE is missing or not a number is skipped instead of
                            // stopping the sum. For sizes "100", "abc" and "250" the total is 350.
                            totalsize += Long.parseLong(fa.get(IFile.SIZE));
                        } catch (Exception e) {
                            //cant add filesize
                        }
                    }
                } catch (Exception e) {
                    //ignore stats
                }
                options.put(IFile.TOTALFILESSIZE, Long.toString(totalsize));

            }

        }

        // Writes every option, including the stats just added, to the main space. The same map is
        // then written again to each member's child space.
        for (String option : options.keySet()) {
            updateSpaceOption(spaceID, option, options.get(option));
        }


        // A set, so a user listed with several devices appears once among the email recipients and
        // in the TO list built by createShortUid. members itself keeps one entry per device.
        Collection<String> dlvryUserIds = new HashSet<String>();
        if (members != null && !members.isEmpty()) {

            for (Map<String, String> memberItem : members) {
                String memberUserId = memberItem.get(IUser.USERID);
                String memberDeviceId = memberItem.get(IUser.DEVICEID);
                // addMember skips the local device and replaces a "default" device ID before
                // storing, so the stored row can differ from memberItem.
                addMember(spaceID, memberUserId, memberDeviceId);
                dlvryUserIds.add(memberItem.get(IUser.USERID));

                // For sync and transfer spaces the member device is also added as one of the local
                // user's contacts.
                if (type == ISpace.SPACE_TYPE_SYNC || type == ISpace.SPACE_TYPE_TRANSFER) {
                    core.getContactsService().addMyContact(memberUserId, memberDeviceId);
                }

                // Each member gets a received child space under spaceID with a new random id,
                // owned by that member, with the same subject, description, files and options. It
                // goes through the basic addSpace, so the member owner triggers a NOTIFY event
                // (the name is already checked non-empty) plus the added, changed and usage steps.
                String ID = UUID.randomUUID().toString();
                addSpace(spaceID, ID, memberItem.get(IUser.USERID), name, description, ISpace.SPACE_TYPE_RECEIVED, timestamp);

                core.getFilesService().addFiles(ID, files, ISpace.SPACE_TYPE_RECEIVED);

                for (String option : options.keySet()) {
                    updateSpaceOption(ID, option, options.get(option));
                }
            }
        }

        // Only sent, file-upload, stream and conversation spaces request a short UID. A failure is
        // logged and does not stop the email step.
        if (type == ISpace.SPACE_TYPE_SENT || type == ISpace.SPACE_TYPE_FILEUPLOAD || type == ISpace.SPACE_TYPE_STREAM
                || type == ISpace.SPACE_TYPE_CONVERSATION) {
            try {
                // A null files list counts as 0 files. The total size comes from
                // FileService.calculateTotalFileSize over the same list.
                createShortUid(spaceID, type, dlvryUserIds, members, files == null ? 0 : files.size(),
                        FileService.calculateTotalFileSize(files), options);
            } catch (Exception exc) {
                LogService.log("failed to create short uid for " + name + " because " + exc.getMessage(),
                        Level.SEVERE);
            }
        }

        // Emails go out only when broadcast is set and there is at least one member user. The
        // options are read again from storage at this point, so they include UID_SHORT if
        // createShortUid stored one just before.
        if (broadcast) {
            if (!dlvryUserIds.isEmpty()) {
                core.getMessageService().sendEmailToRecipients(spaceID, name, description, type, dlvryUserIds, members, 60000, timestamp, getSpaceOptions(spaceID), reqSecure);

            }
        }

        return ret;
    }

    /**
     * Add a web drop space to a client.
     *
     * @param ownerId - the owner of the widget
     * @param spaceId - the unique ID
     * @param name - the label
     * @param description - comments for users
     * @param options - a number of properties that determine what the widget
     * can do
     * @throws Exception
     */
    @Override
    public final void addSpaceFileUpload(final String ownerId, String spaceId, final String name, String description,
            final Map<String, String> options) throws Exception {

        if (name == null || name.isEmpty()) {
            throw new Exception("Name required");
        }

        if (description == null) {
            description = "";
        }

        // The license limit counts every existing file-upload space, whatever its owner. With 3
        // allowed and 3 already present, 3 >= 3 rejects the new widget.
        final int widgetCount = getSpaces(ISpace.SPACE_TYPE_FILEUPLOAD).size();
        final int widgetCountAllowed = core.getLicenseService().getFeatureAllowedInteger(
                ILicense.FEATURES_LICENSE_FILEUPLOAD.FileUpload_WidgetCount.name());
        if (widgetCount >= widgetCountAllowed) {
            throw new Exception("License limit reached. Allowed " + widgetCountAllowed + ". Used " + widgetCount + ".");
        }

        // License checks run before the allow flags are set, so a rejected widget leaves the
        // caller's options map unchanged.
        validateSpaceFileUpload(options);

        options.put(ISpace.SPACE_OPTION_WEBPICKUP_ALLOW, "true");
        options.put(ISpace.SPACE_OPTION_WEBDROP_ALLOW, "true");

        // File-upload spaces have no parent and are stamped with the current time. They have no
        // members, files or email step.
        addSpace(null, spaceId, ownerId, name, description, ISpace.SPACE_TYPE_FILEUPLOAD, new Date().getTime());

        for (String option : options.keySet()) {
            updateSpaceOption(spaceId, option, options.get(option));
        }

        // The short UID request lists no recipients, members, files or size. Unlike in the full
        // addSpace, an exception here reaches the caller, by which point the space and its options
        // are already stored.
        createShortUid(spaceId, ISpace.SPACE_TYPE_FILEUPLOAD, new HashSet<String>(), new LinkedList<Map<String, String>>(), 0, 0, options);
        // Both events carry the type byte here, SPACECHANGED through publishNow. The basic
        // addSpace has already published both once, with the type and the id.
        EventService.publishNow(IEvent.EVENT.SPACECHANGED, ISpace.SPACE_TYPE_FILEUPLOAD);
        EventService.publish(IEvent.EVENT.SPACEADDED, ISpace.SPACE_TYPE_FILEUPLOAD);

    }

    /**
     * Checks the widget options (combine uploads, password) against the
     * license.
     *
     * @param options - a number of properties that determine what the widget
     * can do
     * @throws Exception
     */
    @Override
    public final void validateSpaceFileUpload(final Map<String, String> options) throws Exception {

        // Combining uploads is refused only when the option equals "true", ignoring case, and the
        // license flag is off. The catch rethrows, so any exception, including one from the
        // license lookup, reaches the caller.
        try {
            if (options.containsKey(ISpace.SPACE_OPTION_WEBDROP_COMBINEUPLOADS)
                    && options.get(ISpace.SPACE_OPTION_WEBDROP_COMBINEUPLOADS).equalsIgnoreCase("true")
                    && !core.getLicenseService().getFeatureAllowedBoolean(
                    ILicense.FEATURES_LICENSE_FILEUPLOAD.FileUpload_CombineUploads.name())) {
                throw new Exception("License does not allow to 'Combine files'");
            }
        } catch (Exception e) {
            throw e;
        }

        try {
            // Any non-empty password counts as setting one. An empty string passes without asking
            // the license.
            if (options.containsKey(ISpace.SPACE_OPTION_WEBDROP_PASSWORD)
                    && options.get(ISpace.SPACE_OPTION_WEBDROP_PASSWORD).length() > 0
                    && !core.getLicenseService().getFeatureAllowedBoolean(
                    ILicense.FEATURES_LICENSE_FILEUPLOAD.FileUpload_Password.name())) {
                throw new Exception("License does not allow to 'Set password'");
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Send a message from me to some one else. The space_id will
     * be a generated GUID.
     *
     * @param subject
     * @param description
     * @param users
     * @param files
     * @param options
     * @throws Exception
     */
    @Override
    public final Map<String, String> addSpaceMessage(final String subject, final String description,
            final Collection<Map<String, String>> users, final List<Map<String, String>> files,
            final Map<String, String> options) throws Exception {

        // Uses the local user as owner and leaves all the work to the overload that takes an
        // owner.
        final String ownerID = core.getUserService().getSelfID();
        return addSpaceMessage(ownerID, subject, description, users, files, options);

    }

    /**
     * Send a message from a user (not necessarily from me). The space_id will
     * be a generated GUID.
     *
     * @param ownerId
     * @param subject
     * @param description
     * @param users
     * @param files
     * @param options
     * @throws Exception
     */
    @Override
    public final Map<String, String> addSpaceMessage(final String ownerId, final String subject,
            final String description, final Collection<Map<String, String>> users, final List<Map<String, String>> files,
            final Map<String, String> options) throws Exception {

        // A new random UUID is used both as the space id and as its parent id in the addSpace call
        // below.
        String spaceId = UUID.randomUUID().toString();

        String ldescription = description;
        if (ldescription == null) {
            ldescription = "";
        }

        // loptions is the same map as options, not a copy, so stats added later by addSpace also
        // appear in the caller's map.
        final Map<String, String> loptions = options;

        if (subject == null || subject.isEmpty()) {
            throw new Exception("Subject required");
        }

        // A non-empty pickup password is refused when the file-sharing license lacks that feature.
        try {
            if (loptions.containsKey(ISpace.SPACE_OPTION_WEBPICKUP_PASSWORD)
                    && loptions.get(ISpace.SPACE_OPTION_WEBPICKUP_PASSWORD).length() > 0
                    && !core.getLicenseService().getFeatureAllowedBoolean(
                    ILicense.FEATURES_LICENSE_FILESHARING.FileSharing_WebPickup_Password.name())) {
                throw new Exception("License does not allow to 'Set Password'");
            }
        } catch (Exception e) {
            throw e;
        }

        // users must be non-null and non-empty. A message without recipients is refused before any
        // file check or storage.
        if (users.isEmpty()) {
            throw new Exception("Add contacts");
        }
        if (files != null && !files.isEmpty()) {
            core.getFilesService().validateCanSendFiles(files);
        }

        // Boolean.parseBoolean returns false for null, so secure is true only when the option
        // equals "true", ignoring case.
        boolean secure = false;
        try {
            secure = Boolean.parseBoolean(options.get(ISpace.SPACE_OPTION_SECURE));
        } catch (Exception e) {
        }

        // Email defaults to on. Only an EMAILNEWMESSAGE option that is present and not "true"
        // turns it off.
        boolean broadcast = true;
        try {
            if (options.containsKey(ISpace.SPACE_OPTION_EMAILNEWMESSAGE)) {
                broadcast = Boolean.parseBoolean(options.get(ISpace.SPACE_OPTION_EMAILNEWMESSAGE));
            }
        } catch (Exception e) {
        }

        // reqSecure is the negation of the secure option: secure=true passes false, and a missing
        // option passes true.
        addSpace(spaceId, spaceId, ownerId, subject, ldescription, users, files, options,
                ISpace.SPACE_TYPE_SENT, System.currentTimeMillis(), broadcast, !secure);

        // Runs after the space, its members and child spaces are stored, pushing updates to each
        // recipient device.
        addMemberContacts(users);

        // Returns the stored row, read again through the persistence layer so it reflects the
        // options written during creation.
        return getSpaceById(spaceId);

    }

    /**
     * Asks UpdateSender to push updates to each user/device pair. An exception for one pair is
     * dropped so the remaining pairs are still handled.
     */
    private void addMemberContacts(Collection<Map<String, String>> users) {
        try {
            for (Map<String, String> user : users) {
                try {
                    UpdateSender.pushUpdatesToDevice(core, user.get(IUser.USERID), user.get(IUser.DEVICEID));
                } catch (Exception exc) {
                    //discard the exception    
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Send a file link from the current user to some one else. The
     * space_id/file_id will be a generated GUID.
     *
     * @param subject
     * @param description
     * @param filesAll
     * @param options
     * @throws Exception
     */
    @Override
    public final Map<String, String> addSpaceLink(final String subject, final String description,
            final List<File> filesAll, final Map<String, String> options) throws Exception {

        // Creates a sent space with an empty member list, so no child spaces are made and no email
        // is sent even though broadcast is true. Web pickup is turned on unless the caller already
        // set that option.
        String spaceId = UUID.randomUUID().toString();

        String ldescription = description;
        if (ldescription == null) {
            ldescription = "";
        }

        // An explicit WEBPICKUP_ALLOW value, even "false", is kept.
        if (!options.containsKey(ISpace.SPACE_OPTION_WEBPICKUP_ALLOW)) {
            options.put(ISpace.SPACE_OPTION_WEBPICKUP_ALLOW, "true");
        }
        final Map<String, String> loptions = options;

        if (subject == null || subject.isEmpty()) {
            throw new Exception("Subject required");
        }

        try {
            if (loptions.containsKey(ISpace.SPACE_OPTION_WEBPICKUP_PASSWORD)
                    && loptions.get(ISpace.SPACE_OPTION_WEBPICKUP_PASSWORD).length() > 0
                    && !core.getLicenseService().getFeatureAllowedBoolean(
                    ILicense.FEATURES_LICENSE_FILESHARING.FileSharing_WebPickup_Password.name())) {
                throw new Exception("License does not allow to 'Set Password'");
            }
        } catch (Exception e) {
            throw e;
        }

        // Turns the File list into info maps for the local user. An empty result means there is
        // nothing to share.
        List<Map<String, String>> files = FileService.getFilesInfo(core.getUserService().getSelfID(), filesAll);
        if (files.isEmpty()) {
            throw new Exception("Add some files");
        }

        // Checked before anything is stored, so a rejected file leaves no space behind.
        core.getFilesService().validateCanSendFiles(files);

        List<Map<String, String>> users = new LinkedList<Map<String, String>>();
        boolean broadcast = true;
        boolean reqSecure = false;
        addSpace(spaceId, spaceId, core.getUserService().getSelfID(), subject, ldescription, users, files,
                options, ISpace.SPACE_TYPE_SENT, System.currentTimeMillis(), broadcast, reqSecure);
        return getSpaceById(spaceId);
    }

    /**
     * Deletes the space locally and reports the deletion in the background.
     *
     * @param spaceID
     * @param local
     */
    @Override
    public final void deleteSpace(final String spaceID, boolean local) {


        Map<String, String> space = core.getPersistenceService().getSpacesService().getSpaceById(spaceID);
        if (space == null || space.isEmpty()) {
            return;
        }

        NetworkService.close();

        String sowner = space.get(ISpace.OWNER);
        final boolean isowner = sowner.equalsIgnoreCase(core.getUserService().getSelfID());


        deleteSpace(spaceID);

        // Read from the row fetched before deleteSpace, because the stored space is gone at this
        // point.
        final byte type = Byte.parseByte(space.get(ISpace.TYPE));

        // The deletion status is posted on a new thread so the caller does not wait for the
        // network. Any posting error is dropped and not retried.
        new Thread() {
            @Override
            public final void run() {

                StringBuilder xml = new StringBuilder();
                xml.append(XMLUtil.xmlTag(IUser.USERID, core.getUserService().getSelfID()));
                xml.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceID));
                // Received spaces report RECEIVERDELETED. Every other type reports SENDERDELETED.
                if (type == ISpace.SPACE_TYPE_RECEIVED) {
                    xml.append(XMLUtil.xmlTag(ISpace.STATUS, ISpace.SPACE_STATE_RECEIVERDELETED));
                } else {
                    xml.append(XMLUtil.xmlTag(ISpace.STATUS, ISpace.SPACE_STATE_SENDERDELETED));
                }
                try {
                    core.getMessageService().postXMLMessage("ms", xml.toString());
                } catch (Exception ex) {

                }

            }
        }.start();



    }

    @Override
    public final void deleteSpace(final String spaceID) {

        // Resets every UpdateSender queue, not only those of this space's members.
        UpdateSender.resetAllQueues();

        // The BEFORE and AFTER events surround the store delete, so listeners can act while the
        // row exists and after it is gone. SPACECHANGED with the id goes out through publishNow,
        // and SPACEDELETED through publish.
        EventService.publish(IEvent.EVENT.SPACEDELETED_BEFORE, spaceID);
        core.getPersistenceService().getSpacesService().deleteSpace(spaceID);
        EventService.publish(IEvent.EVENT.SPACEDELETED_AFTER, spaceID);
        EventService.publishNow(IEvent.EVENT.SPACECHANGED, spaceID);
        EventService.publish(IEvent.EVENT.SPACEDELETED, spaceID);



    }

    @Override
    public final Map<String, String> getSpaceById(final String spaceID) {

        return core.getPersistenceService().getSpacesService().getSpaceById(spaceID);

    }

    @Override
    public final byte getSpaceType(String spaceID) {

        // -1 stands for an unknown type. A missing row, a missing TYPE or a non-numeric value all
        // throw into the catch and leave -1.
        byte ret = -1;
        try {
            ret = Byte.parseByte(getSpaceById(spaceID).get(ISpace.TYPE));
        } catch (Exception exc) {
        }

        return ret;

    }

    @Override
    public final List<Map<String, String>> getSpaces(Map<String, String> filter, String orderBy, boolean asc,
            boolean maximizePageSize) {

        return core.getPersistenceService().getSpacesService().getSpaces(filter, orderBy, asc, maximizePageSize);

    }

    @Override
    public final List<Map<String, String>> getSpaces(String ownerId, byte type) {

        // Wraps the single type in a set so the type-set query can be used, ordered by
        // ISpace.MODIFIED with false as the direction flag.
        Collection<Byte> types = new HashSet<Byte>();
        types.add(type);

        List<Map<String, String>> ret = new LinkedList<Map<String, String>>();
        for (Map<String, String> s : core.getPersistenceService().getSpacesService().getSpaces(types, ISpace.MODIFIED, false)) {
            try {
                // A null or empty ownerId turns off owner filtering. A row with a null OWNER
                // throws in equalsIgnoreCase and is skipped by the catch.
                if (ownerId != null && !ownerId.isEmpty()) {
                    if (s.get(ISpace.OWNER).equalsIgnoreCase(ownerId)) {
                        ret.add(s);
                    }
                } else {
                    ret.add(s);
                }
            } catch (Exception exc) {
                //not eligible - ignore
            }
        }
        return ret;

    }

    @Override
    public final List<Map<String, String>> getSpaces(byte type) {

        Collection<Byte> types = new HashSet<Byte>();
        types.add(type);

        return core.getPersistenceService().getSpacesService().getSpaces(types, ISpace.MODIFIED, false);

    }

    @Override
    public final List<Space> getSpaces(Collection<Byte> types) {

        // Builds a full Space per row through getSpace without file details, which reads the row,
        // options and members again for each space.
        final List<Space> ret = new LinkedList<Space>();
        for (Map<String, String> s : core.getPersistenceService().getSpacesService().getSpaces(types, ISpace.MODIFIED, false)) {
            Space space = getSpace(s.get(ISpace.SPACEID), false);
            ret.add(space);
        }

        return ret;

    }

    @Override
    public final List<Map<String, String>> getMembers(String spaceID) {

        return core.getPersistenceService().getMembersService().getMembers(spaceID);

    }

    @Override
    public final List<Map<String, String>> getSpaces(String userID, String deviceID) {

        return core.getPersistenceService().getMembersService().getSpaces(userID, deviceID);

    }

    @Override
    public final List<Map<String, String>> getSpaces(String userID) {

        return core.getPersistenceService().getMembersService().getSpaces(userID);

    }

    @Override
    public final boolean isMember(String spaceID, String userID, String deviceID) {

        return core.getPersistenceService().getMembersService().isMember(spaceID, userID, deviceID);

    }

    @Override
    public final void addMember(String spaceID, String userID, String deviceID) {

        if (spaceID != null && !spaceID.isEmpty() && userID != null) {
            userID.isEmpty();
        }

        // An empty deviceID becomes "default", which is replaced below when a default device is
        // known.
        if (deviceID.isEmpty()) {
            deviceID = "default";
        }

        // The local user's own device is never stored as a member.
        if (userID.equalsIgnoreCase(core.getUserService().getSelfID())
                && deviceID.equalsIgnoreCase(core.getNetworkService().getSelfDeviceID())) {
            return;
        }

        // "default" is replaced by the contact's default device ID when the lookup returns a
        // non-empty map. Otherwise "default" itself is stored.
        if (deviceID.equalsIgnoreCase("default")) {
            Map<String, String> uDevice = core.getContactsService().getDeviceDefaultByUserID(userID);
            if (!uDevice.isEmpty()) {
                deviceID = uDevice.get(IUser.DEVICEID);
            }
        }

        // Only a new membership clears that device's send-completed flag and updates the space
        // timestamp, so the new device counts as not yet fully sent. An existing member is left as
        // it is.
        if (!isMember(spaceID, userID, deviceID)) {

            core.getPersistenceService().getMembersService().addMember(spaceID, userID, deviceID);
            deleteSendCompleted(spaceID, userID, deviceID);
            updateSpaceTimeStamp(spaceID);

        }

    }

    @Override
    public final void deleteMembers(String spaceID) {

        // Removes all member rows of the space, then resets every update queue.
        core.getPersistenceService().getMembersService().deleteMembers(spaceID);
        UpdateSender.resetAllQueues();

    }

    @Override
    public final void deleteMember(String spaceID, String userID, String deviceID) {

        // Removes the row and any pending send message for the device, and updates the timestamp.
        // clearSpaceForMember then asks the device to clear its copy (owned spaces only), and
        // finally the device's update queue is discarded.
        core.getPersistenceService().getMembersService().deleteMember(spaceID, userID, deviceID);
        core.getPersistenceService().getMessageService().deletePendingSendMessage(spaceID, userID, deviceID);
        updateSpaceTimeStamp(spaceID);

        clearSpaceForMember(spaceID, userID, deviceID);
        UpdateSender.discardQueue(userID, deviceID);

    }

    /**
     *
     * @param spaceID
     * @param userID
     * @param deviceID
     */
    @Override
    public final void addSendCompleted(String spaceID, String userID, String deviceID) {

        // Fetches at most one unsent file, only to test whether any exist. The query gets the user
        // and device but not spaceID, so an unsent file for that device stops the flag from being
        // set.
        List<Map<String, String>> notSentFiles = core.getFilesService().getUnsentFiles(userID, deviceID, 1);

        if (!notSentFiles.isEmpty()) {
            return;
        }

        Map<String, String> space = getSpaceById(spaceID);
        // Requires an existing space with a numeric TYPE. Otherwise an exception leaves the method
        // before anything is stored.
        byte spaceType = Byte.parseByte(space.get(ISpace.TYPE));

        core.getPersistenceService().getSpacesService().addSendCompleted(spaceID, userID, deviceID);

        // Only sent and stream spaces can trigger the delivered email, and only when the
        // SENDMESSAGEFULLYSENTEMAIL preference is on (default false).
        if (spaceType == ISpace.SPACE_TYPE_SENT || spaceType == ISpace.SPACE_TYPE_STREAM) {

            if (core.getPreferencesService().getBooleanPref(IPreferences.SENDMESSAGEFULLYSENTEMAIL, false)) {
                // The member and the local user are both recipients. The set keeps one entry if
                // they are the same id.
                Collection<String> emailaddress = new HashSet<String>();
                emailaddress.add(userID);
                emailaddress.add(core.getUserService().getSelfID());
                core.getMessageService().sendEmail(emailaddress, "Message '" + space.get(ISpace.SUBJECT) + "' sent.",
                        "All files in this message have been delivered.");
            }

        }

        // The payload names the space, user and device, so listeners can tell which device
        // finished.
        Map<String, String> args = new HashMap<String, String>();
        args.put(ISpace.SPACEID, spaceID);
        args.put(IUser.USERID, userID);
        args.put(IUser.DEVICEID, deviceID);

        EventService.publish(IEvent.EVENT.SPACECOMPLETED, args);
    }

    /**
     *
     * @param spaceID
     * @param userID
     * @param deviceID
     */
    @Override
    public final void deleteSendCompleted(String spaceID, String userID, String deviceID) {

        core.getPersistenceService().getSpacesService().deleteSendCompleted(spaceID, userID, deviceID);

    }

    /**
     * Clears the send-completed state for all members of a space.
     *
     */
    @Override
    public final void deleteSendCompleted(String spaceId) {

        List<Map<String, String>> members = getMembers(spaceId);
        for (Map<String, String> member : members) {
            deleteSendCompleted(spaceId, member.get(IUser.USERID), member.get(IUser.DEVICEID));
        }

    }

    /**
     * Checks if send is complete for a given member.
     *
     * @param spaceId
     * @param memberUserId
     * @param deviceID
     * @return true if send is complete
     */
    @Override
    public final boolean isSpaceSent(String spaceId, String memberUserId, String deviceID) {

        // A null, empty or "default" device is replaced by "%" before both queries below, instead
        // of a specific device id.
        if (deviceID == null || deviceID.isEmpty() || deviceID.equalsIgnoreCase("default")) {
            deviceID = "%";
        }

        boolean ret = core.getPersistenceService().getSpacesService().isSendCompleted(spaceId, memberUserId,
                deviceID);

        // With no completed record, the space's file count is compared with this member's SENT
        // transfer logs: 5 files and 5 SENT logs give true. A space with 0 files is always sent,
        // because the log count is at least 0.
        if (!ret) {
            //maybe - check manually
            long fcount = core.getFilesService().getFilesCount(spaceId);
            long fsentcount = core.getFilesService().getXfersLogsCount(spaceId, memberUserId, deviceID,
                    IFile.FILE_STATUS_SENT);
            ret = fsentcount >= fcount;
        }

        return ret;

    }

    /**
     * Checks if send is complete.
     *
     * @param ID
     * @return true if send is complete
     */
    @Override
    public final boolean isSpaceSent(final String ID) {

        boolean ret = false;
        // The SENT logs are counted with no member filter. With 4 files and two members who each
        // got 2, 4 >= 4 reports the space as sent.
        int fcount = core.getFilesService().getFilesCount(ID);
        long fsentcount = core.getFilesService().getXfersLogsCount(ID, IFile.FILE_STATUS_SENT);
        ret = fsentcount >= fcount;

        return ret;

    }

    /**
     * Checks if all files have been received.
     *
     * @param ID
     * @return true if all files have been received, else false.
     */
    @Override
    public final boolean isSpaceReceived(final String ID) {

        boolean ret = false;
        // Same comparison using RECEIVED logs. A space with no files counts as received.
        int fcount = core.getFilesService().getFilesCount(ID);
        long fsentcount = core.getFilesService().getXfersLogsCount(ID, IFile.FILE_STATUS_RECEIVED);
        ret = fsentcount >= fcount;

        return ret;

    }

    /**
     * Posts an XML description of the space: sender, member devices, recipient users, file count,
     * size and every option. If the reply's /status equals "success" and /space/UID_SHORT is
     * non-empty, that value is stored as the UID_SHORT option.
     */
    private void createShortUid(final String ID, final byte type, final Collection<String> _toUserIds,
            final Collection<Map<String, String>> members, final int count, final long size,
            final Map<String, String> options) throws Exception {

        StringBuilder xml = new StringBuilder();
        xml.append(XMLUtil.xmlTag(IUser.USERID, core.getUserService().getSelfID()));

        StringBuilder toDevices = new StringBuilder();
        // TO_DEVICES is a flat list of "user#device," entries with a trailing comma. Members u1/d1
        // and u2/d2 give "u1#d1,u2#d2,".
        for (Map<String, String> userItem : members) {
            toDevices.append(userItem.get(IUser.USERID)).append("#").append(userItem.get(IUser.DEVICEID)).append(",");
        }

        xml.append(XMLUtil.xmlTag("TO_DEVICES", toDevices.toString()));
        xml.append(XMLUtil.xmlStartTag(IUser.TO));
        for (String userId : _toUserIds) {
            xml.append(XMLUtil.xmlTag(IUser.USERID, userId));
        }
        xml.append(XMLUtil.xmlEndTag(IUser.TO));
        xml.append(XMLUtil.xmlTag(IUser.FROM, core.getUserService().getSelfID()));
        xml.append(XMLUtil.xmlTag(IUser.FROMDEVICEID, core.getNetworkService().getSelfDeviceID()));
        xml.append(XMLUtil.xmlTag(ISpace.SPACEID, ID));
        xml.append(XMLUtil.xmlTag(ISpace.TYPE, Byte.toString(type)));

        // The same count is written under both COUNT and FILESCOUNT.
        xml.append(XMLUtil.xmlTag(IFile.COUNT, Integer.toString(count)));
        xml.append(XMLUtil.xmlTag(IFile.FILESCOUNT, Integer.toString(count)));
        // A size of -1 leaves out the SIZE tag.
        if (size != -1) {
            xml.append(XMLUtil.xmlTag(IFile.SIZE, Long.toString(size)));
        }

        // Each option becomes a child element named after its key inside the options element.
        xml.append("<options>");
        for (String option : options.keySet()) {
            xml.append(XMLUtil.xmlTag(option, options.get(option)));
        }
        xml.append("</options>");

        // A posting failure is thrown to the caller. Only the handling of the reply is guarded
        // below.
        String response = core.getMessageService().postXMLMessage("en", xml.toString());
        try {
            XMLObject resx = new XMLObject(response);
            // Any other status, or a reply that cannot be parsed, leaves the space without
            // UID_SHORT. The exception is printed and not rethrown.
            if (resx.getNodeText("/status").equalsIgnoreCase("success")) {
                String shortUid = resx.getNodeText("/space/UID_SHORT");
                if (shortUid != null && !shortUid.isEmpty()) {
                    updateSpaceOption(ID, "UID_SHORT", shortUid);
                }
            }
        } catch (Exception exc) {
            //discard
            exc.printStackTrace();
        }
    }

    /**
     *
     * @param ownerId - restrict to a given owner
     * @param types - spaces of one or more types. For example
     * SPACE_TYPE_FILEUPLOAD
     * @param ids - one or more space IDs to constrain the set
     * @param filters - the filters to apply
     * @param orderBy - how to order the results
     * @param ascending - direction of order
     * @param pageNumber
     * @param lightresult - set to retrieve summary data only
     * @return a paged result
     */
    @Override
    public final IPagedResult getSpacesPagedResult(final String ownerId, final Collection<Byte> types,
            Collection<String> ids, Map<String, String> filters, final String orderBy, final boolean ascending, final int pageNumber,
            boolean lightresult) {

        return core.getPersistenceService().getSpacesService().getSpacesPagedResult(ownerId, types, ids, filters, orderBy,
                ascending, pageNumber, lightresult);

    }

    /**
     * Find spaces not completely sent to a given user.
     *
     * @param userID
     * @param deviceID
     * @param types
     * @return the unsent spaces in sync rule order
     */
    @Override
    public final List<Map<String, String>> getUnSentSpacesForUser(String userID, String deviceID, Collection<Byte> types) {

        List<Map<String, String>> gotSpaces = core.getPersistenceService().getSpacesService().getUnSentSpacesForUser(userID, deviceID, types);
        SyncRuleOrder sro = new SyncRuleOrder(core, gotSpaces);
        return sro.getRules();
    }

    @Override
    public final void updateSpaceTimeStamp(String spaceID) {

        core.getPersistenceService().getSpacesService().updateSpaceTimeStamp(spaceID);

    }

    @Override
    public final void updateSpaceOption(String spaceID, String option, String value) {

        core.getPersistenceService().getSpacesService().updateSpaceOption(spaceID, option, value);

    }

    @Override
    public final void updateSpace(String spaceId, String attribute, String value) {

        core.getPersistenceService().getSpacesService().updateSpace(spaceId, attribute, value);

    }

    @Override
    public final Map<String, String> getSpaceOptions(String spaceID) {

        return core.getPersistenceService().getSpacesService().getSpaceOptions(spaceID);

    }

    @Override
    public final String getSpaceOption(String spaceID, String option) {

        return core.getPersistenceService().getSpacesService().getSpaceOption(spaceID, option);

    }

    @Override
    public final String getSpacesAsXML(String userId, byte type) {

        // The output is wrapped in a spaces element. If an exception occurs part way, whatever was
        // appended so far is returned.
        StringBuilder xml = new StringBuilder();
        try {
            List<Map<String, String>> spaces = getSpaces(userId, type);
            xml.append("<spaces>");
            for (Map<String, String> map : spaces) {
                // Each space is rendered without file details.
                String ret = getSpaceAsXML(map.get(ISpace.SPACEID), false);
                xml.append(ret);
            }
            xml.append("</spaces>");
        } catch (Exception exc) {
            //abort
        }

        return xml.toString();
    }

    @Override
    public final String getSpaceAsXML(String spaceID, boolean includeFileDetails) {

        Space ret = getSpace(spaceID, includeFileDetails);
        // getSpace already skips files when includeFileDetails is false. Clearing getFiles1 also
        // empties any file list the Space holds, and a null list is ignored through the catch.
        if (!includeFileDetails) {
            try {
                ret.getFiles1().clear();
            } catch (Exception exc) {
                //ignore
            }
        }
        return ret.toXML();

    }

    @Override
    public final Space getSpace(String spaceID, boolean fileDetails) {

        // Builds the Space from the stored row, options and members, and adds files if asked. It
        // then sets the local account, user, device and install type on it.
        Space ret = new Space(getSpaceById(spaceID));
        Map<String, String> spaceOptions = getSpaceOptions(spaceID);
        ret.setOptions(spaceOptions);

        List<Map<String, String>> members = getMembers(spaceID);
        ret.setMembers(members);
        List<Map<String, String>> files;
        if (fileDetails) {
            // Files are read sorted by FILENAME, passed through checkForMissingFiles, and set only
            // when the result is non-empty.
            files = core.getFilesService().getFiles(spaceID, IFile.FILENAME, true);
            files = core.getFilesService().checkForMissingFiles(spaceID, files);
            if (!files.isEmpty()) {
                ret.setFiles(files);
            }
        }

        ret.setAccountId(core.getUserService().getAccountId());
        ret.setUserId(core.getUserService().getSelfID());
        ret.setDeviceId(core.getNetworkService().getSelfDeviceID());
        ret.setInstallType(NetworkService.getInstallType());

        return ret;

    }

    @Override
    public final String getWebPickupURL(String spaceId) {

        // Each web link method here creates a new WebLinkBuilder over core and delegates to it. No
        // builder is kept between calls.
        return new WebLinkBuilder(core).getWebPickupURL(spaceId);

    }

    @Override
    public final String getWebPickupEmbedCode(String spaceId) throws Exception {

        return new WebLinkBuilder(core).getWebPickupEmbedCode(spaceId);

    }

    @Override
    public final String getWebPickupEmbedCodeForSite() throws Exception {

        return new WebLinkBuilder(core).getWebPickupEmbedCodeForSite();

    }

    @Override
    public final String getWebDropURL(String spaceId) throws Exception {

        return new WebLinkBuilder(core).getWebDropURL(spaceId);

    }

    @Override
    public final String getWebDropEmbedCode(String spaceId) throws Exception {

        return new WebLinkBuilder(core).getWebDropCode(spaceId);

    }

    @Override
    public final String getWebDropEmbedCodeForSite() throws Exception {

        return new WebLinkBuilder(core).getWebDropEmbedCodeForSite();

    }

    @Override
    public final String getMembersFullName(String spaceId) {

        final StringBuilder ret = new StringBuilder();
        try {
            final List<Map<String, String>> members = getMembers(spaceId);
            // Joins full names with ", " and no trailing separator: three members give "A, B, C".
            // A failed lookup adds no name, but its separator is still written because it depends
            // only on itr.hasNext().
            for (Iterator<Map<String, String>> itr = members.iterator(); itr.hasNext();) {
                try {
                    Map<String, String> member = itr.next();
                    ret.append(core.getContactsService().getFullName(member.get(IUser.USERID)));

                } catch (Exception exc) {
                    //ignore
                }
                if (itr.hasNext()) {
                    ret.append(", ");
                }
            }
        } catch (Exception exc) {
            //ignore
        }

        return ret.toString();
    }

    /**
     * Flag a space as read/un-read.
     *
     * @param spaceId
     * @param read
     */
    @Override
    public final void setRead(String spaceId, boolean read) {
        // Stored as "true" or "false" under STATUS_READ, then SPACECHANGED is published with the
        // id.
        updateSpaceOption(spaceId, IMessage.STATUS_READ, Boolean.valueOf(read).toString());

        EventService.publish(IEvent.EVENT.SPACECHANGED, spaceId);

    }

    /**
     * Check if space has been read
     *
     * @param spaceId
     */
    @Override
    public final boolean isRead(String spaceId) {
        // Defaults to read only when getSpaceOptions throws. A missing STATUS_READ option parses
        // as false, which means unread.
        boolean ret = true;
        try {
            String options = getSpaceOptions(spaceId).get(IMessage.STATUS_READ);
            ret = Boolean.parseBoolean(options);
        } catch (Exception exc) {
            //ignore - default is read in that case
        }
        return ret;

    }

    /**
     * Get number of unread spaces
     *
     */
    @Override
    public final int getUnreadCount(Collection<Byte> types) {

        return core.getPersistenceService().getSpacesService().getUnreadSpaces(types);

    }

    /**
     * Enables or disables a space.
     *
     * @param spaceId
     */
    @Override
    public final void setEnabled(String spaceId, boolean enabled) {

        updateSpaceOption(spaceId, ISpace.SPACE_OPTION_ENABLED, Boolean.toString(enabled));

    }

    /**
     * @param spaceId
     * @return true if space is active
     */
    @Override
    public final boolean isEnabled(String spaceId) {
        // Unlike isRead, a missing or empty option keeps the default true. A space is enabled
        // until the option holds something other than "true".
        boolean ret = true;
        try {
            String tmpret = getSpaceOption(spaceId, ISpace.SPACE_OPTION_ENABLED);
            if (tmpret != null && !tmpret.isEmpty()) {
                ret = Boolean.parseBoolean(tmpret);
            }
        } catch (Exception exc) {
            //ignore - default is active
        }
        return ret;

    }

    /**
     * Replaces currently set members by newMembers
     *
     * @param spaceId
     * @param newMembers
     */
    @Override
    public final void updateMembers(final String spaceId, final Collection<Map<String, String>> newMembers)
            throws Exception {

        // An empty newMembers leaves membership unchanged instead of removing everyone.
        if (newMembers.isEmpty()) {
            return;
        }

        final List<Map<String, String>> originalMembers = getMembers(spaceId);

        // Both diffs match user and device IDs ignoring case and skip the local device, which
        // addMember would not store anyway.
        Collection<Map<String, String>> excluded = findRemovedMembers(originalMembers, newMembers);
        Collection<Map<String, String>> added = findAddedMembers(originalMembers, newMembers);

        // Removals run before additions. A failure on one device is dropped and the loop goes on.
        for (Map<String, String> removedDevice : excluded) {
            try {
                deleteMember(spaceId, removedDevice.get(IUser.USERID), removedDevice.get(IUser.DEVICEID));
                UpdateSender.discardQueue(removedDevice.get(IUser.USERID), removedDevice.get(IUser.DEVICEID));
            } catch (Exception exc) {
                //abort
            }
        }

        // Each added device is stored, then receives a push of pending updates.
        for (Map<String, String> addedDevice : added) {
            try {
                addMember(spaceId, addedDevice.get(IUser.USERID), addedDevice.get(IUser.DEVICEID));
                UpdateSender.pushUpdatesToDevice(core, addedDevice.get(IUser.USERID), addedDevice.get(IUser.DEVICEID));
            } catch (Exception exc) {
                //abort
            }
        }


    }

    /**
     * Returns the original members whose user/device pair has no case-insensitive match in
     * newMembers, skipping the local device. For original u1/d1 and u2/d2 and new u2/D2 and u3/d3,
     * only u1/d1 is returned.
     */
    private Collection<Map<String, String>> findRemovedMembers(final Collection<Map<String, String>> originalMembers,
            final Collection<Map<String, String>> newMembers) {
        Collection<Map<String, String>> automaticallyExcluded = new LinkedList<Map<String, String>>();
        if (newMembers.isEmpty()) {
            return automaticallyExcluded;
        }
        final String selfUserId = core.getUserService().getSelfID();
        final String selfDeviceId = core.getNetworkService().getSelfDeviceID();

        for (Map<String, String> originalDevice : originalMembers) {
            try {
                String originalUserId = originalDevice.get(IUser.USERID);
                String originalDeviceId = originalDevice.get(IUser.DEVICEID);
                if (originalUserId.equalsIgnoreCase(selfUserId) && originalDeviceId.equalsIgnoreCase(selfDeviceId)) {
                    continue;
                }

                boolean automaticallyAdded = false;
                for (Map<String, String> newDevice : newMembers) {
                    try {
                        String newUserId = newDevice.get(IUser.USERID);
                        String newDeviceId = newDevice.get(IUser.DEVICEID);
                        // A new entry equal to the local device never counts as a match.
                        if (!newUserId.equalsIgnoreCase(selfUserId) || !newDeviceId.equalsIgnoreCase(selfDeviceId)) {
                            if (newUserId.equalsIgnoreCase(originalUserId) && newDeviceId.equalsIgnoreCase(originalDeviceId)) {
                                automaticallyAdded = true;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        //ignore
                    }
                }
                if (!automaticallyAdded) {
                    automaticallyExcluded.add(originalDevice);
                }
            } catch (Exception e) {
                //ignore
            }
        }

        return automaticallyExcluded;
    }

    /**
     * The mirror of findRemovedMembers: returns new members with no match among the originals,
     * again skipping the local device. With the example sets above, only u3/d3 is returned.
     */
    private Collection<Map<String, String>> findAddedMembers(final Collection<Map<String, String>> originalMembers,
            final Collection<Map<String, String>> newMembers) {
        Collection<Map<String, String>> automaticallyAdded = new LinkedList<Map<String, String>>();
        if (newMembers.isEmpty()) {
            return automaticallyAdded;
        }
        final String selfUserId = core.getUserService().getSelfID();
        final String selfDeviceId = core.getNetworkService().getSelfDeviceID();

        for (Map<String, String> newDevice : newMembers) {
            try {
                String newUserId = newDevice.get(IUser.USERID);
                String newDeviceId = newDevice.get(IUser.DEVICEID);
                if (newUserId.equalsIgnoreCase(selfUserId) && newDeviceId.equalsIgnoreCase(selfDeviceId)) {
                    continue;
                }

                boolean automaticallyRemoved = false;
                for (Map<String, String> originalDevice : originalMembers) {
                    try {
                        String originalUserId = originalDevice.get(IUser.USERID);
                        String originalDeviceId = originalDevice.get(IUser.DEVICEID);
                        if (!originalUserId.equalsIgnoreCase(selfUserId) || !originalDeviceId.equalsIgnoreCase(selfDeviceId)) {
                            if (originalUserId.equalsIgnoreCase(newUserId) && originalDeviceId.equalsIgnoreCase(newDeviceId)) {
                                automaticallyRemoved = true;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        //ignore
                    }
                }
                if (!automaticallyRemoved) {
                    automaticallyAdded.add(newDevice);
                }
            } catch (Exception e) {
                //ignore
            }
        }

        return automaticallyAdded;
    }

    /**
     * Deletes the sent files of a space.
     *
     * @param spaceId
     */
    @Override
    public final void deleteSentFiles(final String spaceId) throws Exception {

        SentFileCleaner.deleteSentFiles(core, spaceId);

    }

    /**
     * Deletes a sent file of a space.
     *
     * @param spaceId
     * @param fileId
     */
    @Override
    public final void deleteSentFile(final String spaceId, final String fileId) throws Exception {

        SentFileCleaner.deleteSentFile(core, spaceId, fileId);

    }

    /**
     * Delete all records (files, folders, file transfer logs) corresponding to a
     * space.
     *
     * @param spaceID
     */
    @Override
    public final void clearSpace(String spaceID) {

        // Each delete has its own try, so a failing step does not stop the later ones. The order
        // is deleted files, folders, files, transfer logs, then all update queues are reset. The
        // space row and its members stay.
        final Map<String, String> space = core.getPersistenceService().getSpacesService().getSpaceById(spaceID);
        if (space == null || space.isEmpty()) {
            return;
        }

        try {
            core.getFilesService().deleteDeletedFiles(spaceID);
        } catch (Exception e) {
        }
        try {
            core.getFilesService().deleteFolders(spaceID);
        } catch (Exception e) {
        }

        try {
            core.getFilesService().deleteFiles(spaceID);
        } catch (Exception e) {
        }
        try {
            core.getFilesService().deleteXferLogs(spaceID);
        } catch (Exception e) {
        }
        UpdateSender.resetAllQueues();

    }

    /**
     * Delete all records (files, file transfer details metadata) corresponding
     * to a space for all members . (Space itself remains)
     *
     * @param spaceID
     */
    @Override
    public final void clearSpaceForMembers(String spaceID) {

        final Map<String, String> space = core.getPersistenceService().getSpacesService().getSpaceById(spaceID);
        // Only the owner can clear. A missing space or one owned by someone else returns without
        // doing anything.
        if (space == null || space.isEmpty()
                || !space.get(ISpace.OWNER).equalsIgnoreCase(core.getUserService().getSelfID())) {
            return;
        }
        try {
            final List<Map<String, String>> members = getMembers(spaceID);
            // An exception stops the loop, so the remaining members are not cleared.
            for (Map<String, String> member : members) {
                clearSpaceForMember(spaceID, member.get(IUser.USERID), member.get(IUser.DEVICEID));
            }
        } catch (Exception exc) {
            //abort
        }

    }

    /**
     * Delete all records (files, file transfer details metadata) corresponding
     * to a space for a given member . (Space itself remains as well as for other
     * members)
     *
     * @param spaceID
     */
    @Override
    public final void clearSpaceForMember(String spaceID, String userId, String deviceId) {

        // Same owner rule as clearSpaceForMembers. A member cannot clear another owner's space.
        final Map<String, String> space = core.getPersistenceService().getSpacesService().getSpaceById(spaceID);
        if (space == null || space.isEmpty()
                || !space.get(ISpace.OWNER).equalsIgnoreCase(core.getUserService().getSelfID())) {
            return;
        }

        try {
            // First asks the member device to clear its copy. Then that device's completed flag is
            // removed so it counts as unsent, and the local records are deleted. Each step
            // swallows its own failure.
            ClearSpaceProtocol cs = new ClearSpaceProtocol(userId, deviceId, core);
            cs.sendClearSpace(spaceID);
        } catch (Exception e) {
        }

        try {
            core.getSpaceService().deleteSendCompleted(spaceID, userId, deviceId);
        } catch (Exception exc) {
        }

        try {
            // deleteDeletedFiles and deleteFolders take only the space id and act on the whole
            // space. deleteXferLogs is limited to this user and device.
            core.getFilesService().deleteDeletedFiles(spaceID);
        } catch (Exception e) {
        }
        try {
            core.getFilesService().deleteFolders(spaceID);
        } catch (Exception e) {
        }

        try {
            core.getFilesService().deleteXferLogs(spaceID, userId, deviceId);
        } catch (Exception e) {
        }

    }
}
