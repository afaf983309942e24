/*
 * Declares transfer execution: sending and receiving files through gateway parameters or directly
 * over a caller-supplied stream, plus a registry of in-progress Xfer objects that can be added,
 * removed, queried and cancelled.
 */
package com.eldanex.core.service;

import com.eldanex.base.util.Xfer;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/** Handles the file transfers */
public interface IFileTransferService 
{
   void receive( String user, String deviceID );
   
    /**
     * receiveFileDirect reads from an InputStream owned by the caller; it, sendFile and
     * sendFileDirect are the non-deprecated methods here that declare checked exceptions.
     */
    void receiveFileDirect(String userID, String deviceID, String clientID, String gwIP, String clientgwPort, String userFrom, String spaceFrom, 
            String deviceIDFrom, long fileSize, long fileLastModified, InputStream recv, boolean bChangeName, String fileID, boolean largestReceive, int bufferSize) throws Exception;
    
    void sendFile(String sender, String owner, String fileSize, String fileFolder, String actorPIN, long xferSize, boolean sync, int xferTimeout, boolean allow, String deviceIDFrom, 
            String fileNameFrom, String virtualDir, String gwIP, String clientCOntext, String[] options ) throws Exception;
   
   void sendFileDirect( OutputStream send, String actorpin, String deviceID, String actorPINTo, String deviceIDTo, long xferSize, boolean sync, int xferTimeout, 
   		boolean allow, String clientID, String gwIP, String clientgwPort, String clientContext, String fileName, String[] options ) throws Exception;
   
   /**
    * isSendInProgress is keyed by user name, while isInProgress takes a full name.
    */
   boolean isSendInProgress(String username);
   
   boolean isInProgress(String fullName);   
   
   /**
    * printXfersInProgress returns text, and getXfersInProgress returns an int count.
    */
   String printXfersInProgress();
   
   int getXfersInProgress();

   void cancelTransfer(Xfer xfer);
   
   boolean isXferInProgress( Xfer xfer );
   
   void addXfer( Xfer xfer );
   
   void removeXfer( Xfer xfer );
   
   /**
    * This removeXfer overload takes a String key instead of the Xfer object.
    */
   void removeXfer( String xfer );
   
   @Deprecated
   Map<String, String> getNextPendingReceive(String username, String deviceID);
   
   /**
    * Both this method and getNextPendingReceive are marked deprecated, and this one also declares
    * a checked exception.
    */
   @Deprecated
   Xfer getReceiveXfer( final String fileSize, final String fileFolder, final String actorPINTo, final String deviceIDTo, final String fileNameFrom,
          long xferSize, String userName, 
          String fileLength, boolean allow, int xferTimeout ) throws Exception;
   
   void close();
}
