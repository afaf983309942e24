/*
 * Keeps a queue of pending file transfers for each recipient user and device, and turns it into
 * one XML updates message for each online device. The static entry points forward to one shared
 * instance. A send claims the userID#deviceID key in activeKeys, gets or creates that key's queue
 * in pendingTransfers, and refills the queue from the files service when it is empty.
 * sendSpaceUpdates then groups the queued files by space, adds unsent spaces, builds the XML and
 * sends it. removeTransferImpl drops a finished transfer and, once at most one entry is left,
 * refills the queue and pushes again; the clear and discard methods empty queues under the
 * pendingTransfers lock.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.SpaceService;
import com.eldanex.base.util.Base64;
import com.eldanex.base.util.Transfer;
import com.eldanex.base.util.Xfer;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * singleton class which manages files awaiting transfer to deviceid/user
 * cache is keyed on: userid#deviceid
 * each key has a list of files to be sent
 * each file has FILE_STATUS_PENDING_SEND
 * when the list for a key is empty, all unsent files are loaded into it from the DB
 */
public final class UpdateSender
{
    /**
     * Created eagerly when the class loads; every public static method works through this one
     * instance.
     */
    private static UpdateSender instance = new UpdateSender();

    /**
     * Maps a userID#deviceID key to that recipient's queue. The queues are synchronized
     * LinkedLists, and the get-or-create step runs under a lock on this map, so two threads cannot
     * install two lists for the same key.
     */
    private Map<String, List<Transfer>> pendingTransfers = new ConcurrentHashMap<String, List<Transfer>>();

    /**
     * Holds the keys whose send is in progress. It blocks a second concurrent or nested send to
     * the same device, including the call that removeTransferImpl makes while a send for that key
     * is still running.
     */
    private Collection<String> activeKeys = Collections.synchronizedCollection(new HashSet<String>());

    public static void clearAll()
    {
        // Clears the map without taking its lock and without emptying the lists. A send already
        // holding a list keeps its entries, but that list can no longer be reached by key, and the
        // next send creates a fresh one.
        instance.pendingTransfers.clear();
    }

    public static void removeTransfer( IService svc, Xfer xfer )
    {
        UpdateSender.instance.removeTransferImpl( svc, xfer );
    }

    public static void pushUpdatesToOnlineDevices( IService svc )
    {
        instance.pushUpdatesToDevices( svc, svc.getContactsService().getDevices( true ) );
    }

    public static void pushUpdates( IService svc, Collection<Map<String, String>> deviceList )
    {
        instance.pushUpdatesToDevices( svc, deviceList );
    }

    private void pushUpdatesToDevices( IService svc, Collection<Map<String, String>> deviceList )
    {
        // Without the FileSharing app license nothing is queued or sent; the license service only
        // logs the missing license.
        if ( !svc.getLicenseService().hasAppLicense(ILicense.APPS_LICENSE.FileSharing.name()) )
        {
            svc.getLicenseService().logNoLicenseError(ILicense.APPS_LICENSE.FileSharing.name());
            return;
        }

        final long st = System.currentTimeMillis();
        try
        {
            for ( final Map<String, String> device : deviceList )
            {
                try
                {
                    // Each device map must carry USERID and DEVICEID entries. An exception for one
                    // device is swallowed, so the loop goes on to the remaining devices.
                    sendUpdatesToDevice( svc, device.get( IUser.USERID ), device.get( IUser.DEVICEID ) );
                }
                catch ( final Exception e )
                {
                }
            }
        }
        catch ( final Exception e )
        {
        }
    }

    public static void pushUpdatesToDevice( IService svc, String userID, String deviceID )
    {
        // The caller need not check online status, because sendUpdatesToDevice does that check
        // itself.
        instance.sendUpdatesToDevice( svc, userID, deviceID );
    }

    private void sendUpdatesToDevice( IService svc, String userID, String deviceID )
    {
        // These early returns come before the key is claimed, so the finally block that releases
        // it is not involved.
        if ( !svc.allowTransfers() )
        {
            return;
        }
        if ( !svc.getContactsService().isOnline( userID, deviceID ) )
        {
            return;
        }

        final String key = buildKey( userID, deviceID );
        // The check and the add happen in one synchronized block, so the claim is atomic. For
        // example, if two threads push to "u1#d1", the second sees the key and returns without
        // sending.
        synchronized ( activeKeys )
        {
            if ( activeKeys.contains( key ) )
            {
                return;
            }
            activeKeys.add( key );
        }
        try
        {
            List<Transfer> sendList = null;
            // Get-or-create under the map lock, so a concurrent removeTransferImpl or
            // discardQueueImpl sees either no list or the installed one.
            synchronized ( pendingTransfers )
            {
                sendList = pendingTransfers.get( key );
                if ( sendList == null )
                {
                    sendList = Collections.synchronizedList( new LinkedList<Transfer>() );
                    pendingTransfers.put( key, sendList );
                }
            }

            // The queue is read from the database only when it is empty, so repeated pushes reuse
            // queued entries instead of querying again.
            if ( sendList.isEmpty() )
            {
                // if no entries found for user, get list of files from DB
                loadUnsentFiles( svc, userID, deviceID, sendList );
            }

            try
            {
                sendSpaceUpdates( svc, userID, deviceID, sendList );
            }
            catch ( final Exception e )
            {
            }
            // Returning inside the try still runs the finally block, which releases the key.
            return;
        }
        catch ( final Exception e )
        {
        }
        finally
        {
            // The key is released in finally, on every exit path after it was added. Otherwise
            // later sends to this device would always be skipped.
            synchronized ( activeKeys )
            {
                activeKeys.remove( key );
            }
        }
        return;
    }

    /**
     * Asks the files service for at most 1000 unsent files for the recipient. Each file in an
     * enabled space becomes a Transfer from this user and device to the recipient, with
     * FILE_STATUS_PENDING_SEND. Files in disabled spaces are logged and skipped, and an exception
     * on one file skips only that file.
     */
    private static void loadUnsentFiles( IService svc, String userID, String deviceID, List<Transfer> sendList )
    {
        final String selfID = svc.getUserService().getSelfID();
        final String selfDeviceID = svc.getNetworkService().getSelfDeviceID();
        final List<Map<String, String>> files = svc.getFilesService().getUnsentFiles( userID, deviceID, 1000 );
        int n = sendList.size();

        if ( !files.isEmpty() )
        {
            for ( final Map<String, String> file : files )
            {
                try
                {
                    final String spaceID = file.get( ISpace.SPACEID );
                    if ( svc.getSpaceService().isEnabled( spaceID ) )
                    {
                        final Transfer t = new Transfer( selfID, selfDeviceID, userID, deviceID, spaceID, file
                                .get( IFile.FILEID ), IFile.FILE_STATUS_PENDING_SEND );
                        // Duplicates are detected with Transfer's equals, so a file already queued
                        // is not queued twice when the list is refilled.
                        if ( !sendList.contains( t ) )
                        {
                            sendList.add( t );
                        }
                    }
                    else
                    {
                        LogService.log( "space not enabled. not adding to cache:" + spaceID + ", file:"
                                + file.get( IFile.FILENAME ), Level.WARNING );
                    }
                }
                catch ( Exception ex )
                {
                }
            }
        }
    }

    /**
     * x.to and x.toDeviceID name the recipient, so the key built here matches the one
     * sendUpdatesToDevice builds for that device.
     */
    private void removeTransferImpl( IService svc, Xfer x )
    {
        // note: the space and file ids are in xfer
        final String key = buildKey( x.to, x.toDeviceID );
        synchronized ( pendingTransfers )
        {
            final List<Transfer> xList = pendingTransfers.get( key );
            if ( xList != null )
            {
                // The removed entry is matched by Transfer equality against a transfer rebuilt
                // from the xfer's sender, recipient, space, file and status fields.
                xList.remove( new Transfer( x.from, x.fromDeviceID, x.to, x.toDeviceID, x.spaceid, x.fileid, x.status ) );

                // check if there are more files to process at this stage
                if ( xList.size() <= 1 )
                {
                    // This refill runs when at most one entry is left. For example, a queue of two
                    // with one removed leaves one, so the queue is reloaded and pushed again. The
                    // map lock is still held here, and because Java monitors are reentrant, the
                    // nested send can take it again on the same thread.
                    loadUnsentFiles( svc, x.to, x.toDeviceID, xList );
                    sendUpdatesToDevice( svc, x.to, x.toDeviceID );
                }
            }
        }
    }

    /**
     * Builds and sends one MSG_UPDATES_SENT message covering the queued files, grouped by space,
     * plus the recipient's unsent spaces of the push-update types.
     */
    private static void sendSpaceUpdates( IService svc, String userID, String deviceID, List<Transfer> files )
    {
        final Map<String, List<Map<String, String>>> spaceList = new HashMap<String, List<Map<String, String>>>();
        for ( final Transfer t : files )
        {
            List<Map<String, String>> uFiles = spaceList.get( t.spaceid );
            if ( uFiles == null )
            {
                uFiles = new LinkedList<Map<String, String>>();
                spaceList.put( t.spaceid, uFiles );
            }
            // Each queued transfer adds the file's record, looked up by space and file id, to its
            // space's group.
            uFiles.add( svc.getFilesService().getFile( t.spaceid, t.fileid ) );
        }

        final Collection<Byte> spaceTypes = SpaceService.getPushUpdatesSpaceTypes();
        final List<Map<String, String>> unSentSpaces = svc.getSpaceService().getUnSentSpacesForUser( userID, deviceID,
                        spaceTypes );
        for ( final Map<String, String> uSpace : unSentSpaces )
        {
            if ( !spaceList.containsKey( uSpace.get( ISpace.SPACEID ) ) )
            {
                // Unsent spaces with no queued files get an empty group, so their space metadata
                // still goes out.
                spaceList.put( uSpace.get( ISpace.SPACEID ), new LinkedList<Map<String, String>>() );
            }
        }

        // nothing to send
        if ( spaceList.isEmpty() )
        {
            return;
        }

        final long st = System.currentTimeMillis();

        final String selfID = svc.getUserService().getSelfID();
        final String selfDeviceID = svc.getNetworkService().getSelfDeviceID();
        boolean allow = false;
        int cntSpaces = 0;
        int cntFiles = 0;
        // A budget of 1000 file entries per message. It goes down by one for each file written,
        // and at zero both the file loop and the space loop stop.
        int totalFiles = 1000;
        final StringBuilder sb = new StringBuilder();
        sb.append( "<spaces>" );
        for ( final String spaceID : spaceList.keySet() )
        {
            // Disabled spaces are logged and left out of the message entirely.
            if ( !svc.getSpaceService().isEnabled( spaceID ) )
            {
                LogService.log( "space not enabled. not adding to push updates:" + spaceID, Level.WARNING );
                continue;
            }

            final StringBuilder files_sb = new StringBuilder();
            final Map<String, String> s = svc.getSpaceService().getSpaceById( spaceID );
            if ( !svc.getSpaceService().isEnabled( s.get( ISpace.SPACEID ) ) )
            {
                continue;
            }

            int fc = 0;
            final byte type = Byte.parseByte( s.get( ISpace.TYPE ) );
            final Map<String, String> opts = svc.getSpaceService().getSpaceOptions( s.get( ISpace.SPACEID ) );
            // Only sent, conversation and comment spaces count in cntSpaces; sync spaces and other
            // types do not. This count feeds the final send decision.
            if ( ( ( type == ISpace.SPACE_TYPE_SENT ) || ( type == ISpace.SPACE_TYPE_CONVERSATION ) )
                            || ( type == ISpace.SPACE_TYPE_COMMENT ) )
            {
                ++cntSpaces;
            }
            else if ( type == ISpace.SPACE_TYPE_SYNC )
            {
                // skip sync spaces owned by others unless two way sync is enabled
                if ( !s.get( ISpace.OWNER ).equalsIgnoreCase( selfID ) )
                {
                    // A sync space owned by someone else is sent only if the two-way option exists
                    // and is not "false", ignoring case. A missing option or "FALSE" skips it;
                    // "true" keeps it.
                    if ( !(opts.containsKey( ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY ) &&
                       !(opts.get( ISpace.SPACE_OPTION_SYNC_SYNCTWOWAY ).equalsIgnoreCase( "false" ))))
                    {
                        continue;
                    }
                }
            }

            List<Map<String, String>> fList = spaceList.get( spaceID );
            // The space's file group is replaced by what checkForMissingFiles returns for that
            // space, and that result is what gets written.
            fList = svc.getFilesService().checkForMissingFiles( s.get( ISpace.SPACEID ), fList );
            if ( !fList.isEmpty() )
            {
                files_sb.append( "<files>" );
                for ( final Map<String, String> file : fList )
                {
                    try
                    {
                        final File ufile = new File( file.get( IFile.URI ) );
                        // A file whose URI no longer exists on disk is deleted from the space,
                        // recorded as deleted and not sent. It does not use up the file budget.
                        if ( !ufile.exists() )
                        {
                            LogService.log( "send updates file no longer available:" + file + "=" + userID + "#"
                                            + deviceID, Level.WARNING );
                            svc.getFilesService().deleteFile( s.get( ISpace.SPACEID ), file.get( IFile.FILEID ) );
                            svc.getFilesService().addDeletedFile( s.get( ISpace.SPACEID ), file.get( IFile.FILEID ) );
                            continue;
                        }

                        files_sb.append( "< file>" );
                        for ( final String key : file.keySet() )
                        {
                            // URIID and STATUS are left out of the file element; every other field
                            // becomes a tag.
                            if ( key.equalsIgnoreCase( IFile.URIID ) || key.equalsIgnoreCase( IFile.STATUS ) )
                            {
                                continue;
                            }
                            files_sb.append( XMLUtil.xmlTag( key, file.get( key ) ) );
                        }
                        files_sb.append( "< /file>" );
                        // These counters advance only after a file element is fully written:
                        // totalFiles for the budget, cntFiles for the whole message, fc for this
                        // space.
                        --totalFiles;
                        ++cntFiles;
                        ++fc;
                        if ( totalFiles > 0 )
                        {
                            file.get( IFile.FILENAME );
                        }
                        else
                        {
                            break;
                        }
                    }
                    catch ( Exception ex )
                    {
                    }
                }
                files_sb.append( "</files>" );
            }

            // Marks that at least one space element was written, although the counters below can
            // still cancel the send.
            allow = true;
            sb.append( "<space>" ); // add this for all
            sb.append( XMLUtil.xmlTag( ISpace.SUBJECT, s.get( ISpace.SUBJECT ) ) );
            // The description is Base64-encoded inside CDATA, from bytes in the platform default
            // charset.
            sb.append( XMLUtil.xmlStartTag( ISpace.DESCRIPTION ) ).append( "<![CDATA[" )
                            .append( new Base64().encode( s.get( ISpace.DESCRIPTION ).getBytes() ) ).append( "]]>" )
                            .append( XMLUtil.xmlEndTag( ISpace.DESCRIPTION ) );
            sb.append( XMLUtil.xmlTag( ISpace.SPACEID, s.get( ISpace.SPACEID ) ) )
                            .append( XMLUtil.xmlTag( ISpace.OWNER, s.get( ISpace.OWNER ) ) );
            sb.append( XMLUtil.xmlTag( ISpace.TYPE, s.get( ISpace.TYPE ) ) );
            sb.append( XMLUtil.xmlTag( ISpace.CREATED, s.get( ISpace.CREATED ) ) );
            if ( ( s.get( ISpace.PARENTSPACEID ) != null ) && ( !s.get( ISpace.PARENTSPACEID ).isEmpty() ) )
            {
                sb.append( XMLUtil.xmlTag( ISpace.PARENTSPACEID, s.get( ISpace.PARENTSPACEID ) ) );
            }
            // A member list is written only for conversation or sync spaces that this user owns.
            // Self, with this device's id, is appended as the last member.
            if ( ( s.get( ISpace.OWNER ).equalsIgnoreCase( selfID ) )
                            && ( ( type == ISpace.SPACE_TYPE_CONVERSATION ) || ( type == ISpace.SPACE_TYPE_SYNC ) ) )
            {
                // send members
                sb.append( "<members>" );
                for ( final Map<String, String> member : svc.getSpaceService().getMembers( s.get( ISpace.SPACEID ) ) )
                {
                    sb.append( "<member>" );
                    try
                    {
                        for ( final String key : member.keySet() )
                        {
                            sb.append( XMLUtil.xmlTag( key, member.get( key ) ) );
                        }
                    }
                    catch ( Exception ex )
                    {
                    }
                    sb.append( "</member>" );
                }
                sb.append( "<member>" );
                sb.append( XMLUtil.xmlTag( IUser.USERID, selfID ) );
                sb.append( XMLUtil.xmlTag( IUser.DEVICEID, selfDeviceID ) );
                sb.append( "</member>" );
                sb.append( "</members>" );
            }

            sb.append( "<options>" );
            for ( final String key : opts.keySet() )
            {
                try
                {
                    sb.append( XMLUtil.xmlTag( key, opts.get( key ) ) );
                }
                catch ( Exception ex )
                {
                }
            }

            sb.append( "</options>" );
            // File entries are attached only when at least one was written; if every file was
            // missing, the files block is dropped.
            if ( fc > 0 )
            {
                sb.append( files_sb.toString() );
            }
            sb.append( "</space>" ); // space
            // A sync space that went out with no files is marked as send-completed for this
            // recipient.
            if ( ( fc == 0 ) && ( type == ISpace.SPACE_TYPE_SYNC ) )
            {
                svc.getSpaceService().addSendCompleted( s.get( ISpace.SPACEID ), userID, deviceID );
            }

            // Once the budget is spent, no further spaces are added.
            if ( !(totalFiles > 0) )
            {
                break;
            }
        }
        sb.append( "</spaces>" ); // spaces

        // For example, if only a sync space with no files was written, both counts are zero and
        // the built XML is not sent.
        if ( (cntSpaces == 0) && (cntFiles == 0) )
        {
            allow = false;
        }

        if ( allow )
        {
            try
            {
                // A failed send is logged as SEVERE; the recipient's queue is left unchanged here.
                svc.getMessageService().sendMessage( userID, deviceID, IMessage.MSG_UPDATES_SENT, sb.toString() );
            }
            catch ( final Exception e )
            {
                LogService.log( "send updates unable to send updates to:" + userID + "#" + deviceID + ", err:"
                                + e.getMessage(), Level.SEVERE );
            }
        }
    }

    public static void resetAllQueues()
    {
        try
        {
            // Any exception while clearing is swallowed, so callers always return normally.
            instance.clearQueues();
        }
        catch ( final Exception e )
        {
        }
    }

    private void clearQueues()
    {
        // Each list is emptied before the map is cleared, so a send already holding a list
        // reference sees an empty queue.
        synchronized ( pendingTransfers )
        {
            for ( final String key : pendingTransfers.keySet() )
            {
                try
                {
                    pendingTransfers.get( key ).clear();
                }
                catch ( Exception ex )
                {
                }
            }
            pendingTransfers.clear();
        }
    }

    public static void discardQueue( String userID, String deviceID )
    {
        UpdateSender.instance.discardQueueImpl( userID, deviceID );
    }

    private void discardQueueImpl( String userID, String deviceID )
    {
        final String key = buildKey( userID, deviceID );
        synchronized ( pendingTransfers )
        {
            try
            {
                final List<Transfer> xList = pendingTransfers.get( key );
                if ( xList != null )
                {
                    xList.clear();
                }
            }
            catch ( Exception ex )
            {
            }
            finally
            {
                // Runs even if clearing fails, so the key is always removed; the next send creates
                // a new list and reloads it from the database.
                pendingTransfers.remove( key );
            }
        }
    }

    // create a transfer key
    private static String buildKey( String userID, String deviceID )
    {
        // Joins the ids with "#", so "u1" and "d1" give "u1#d1". A null id becomes the text "null"
        // through string concatenation.
        return userID + "#" + deviceID;
    }
}
