/*
 * Declares the file catalogue behind transfers: files, folders and deleted-file records per user,
 * transfer logs, pending send and receive state, and monthly usage. The handleFile callbacks each
 * receive the Xfer for one outcome of a send or receive. Most files are keyed by user ID plus file
 * ID, sometimes with a device ID, while others are keyed by space entity UID plus manifest URI ID.
 * Results come back as string maps, lists of them, or IPagedResult pages.
 */
package com.eldanex.core.service;

import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.Xfer;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IFileService
{
   
   /**
    * addFiles takes a batch of string maps and may throw, whereas addFile takes every field
    * separately and reports the outcome as a boolean.
    */
   void addFiles( final String ownerID, final List<Map<String, String>> files, final byte fileType) throws Exception;

	boolean addFile( String userID, String fileID, String userFrom, long fileSize, 
			String fileCreatedOn, long fileLastModifiedOn, long fileTimestamp, String deviceIDFrom, String createdBy, byte fileType );
	
	
	void deleteDeletedFiles(String userDeleted);

	IPagedResult getDeletedFilesByDeviceId(String deviceId, int limit);

	IPagedResult getDeletedFilesBySpaceId(String userId, int limit);

	Map<String, String> getDeletedFile(String userId, String fileId);

	void deleteFiles(final String actorID);
	
	void deleteFile( String userID, String fileID );
	
	/**
	 * fileCreatedOn joins user ID and file ID as a third key field.
	 */
	void removeDeletedFile( String userID, String fileID, String fileCreatedOn);
	
	/**
	 * The four callbacks split by direction and outcome (sent, send failed, received, receive
	 * failed), and only handleFileSent also receives the local File.
	 */
	void handleFileSent(Xfer xfer, File file);
   
	void handleFileSendFailed( Xfer sendTransfer );
	
	void handleFileReceived(final Xfer xfer);

	void handleFileReceiveFailed(Xfer xfer);

	/**
	 * On top of the Xfer, the direct variant adds an ID and a checkAllReceived flag.
	 */
	void handleFileReceivedDirect(Xfer xfer, String ID, boolean checkAllReceived);
   
	Map<String, String> getFile( String userID, String fileID );
	
   /**
    * This overload adds deviceID as a third key.
    */
   Map<String, String> getFile( String userID, String fileID, String deviceID );
   
	List<Map<String, String>> getFiles(String spaceEntityUID, String manifestURIID, boolean populateSizes );
	
	/**
	 * parentID is a long here, while getFilesCount and hasNextPendingReceive take parent IDs as
	 * strings.
	 */
	IPagedResult getFiles(String actorID, long parentID, String parentStatus, boolean descending);

	void handleFileStatusChanged( String userID, String fileID, String folderStatus, String folderCreator, byte fileStatus);

	/**
	 * fileDirection is a byte code; the same byte style is used for fileType, xferType and folder
	 * flags throughout this interface.
	 */
	boolean isAlreadyXfered(final String userID, String fileID, String fileName, String fileFolder, byte fileDirection ) ;
	
	/**
	 * The sixteen arguments are positional, and their types are mixed: fileSize and attemptCount
	 * are strings, dateFrom is a Date, fileLength is an int, and info and fileBytesExt are longs,
	 * so callers must match each position exactly.
	 */
	void addXferLog( String userID, 
			String fileID, byte fileDirection, 
			String fileName, String deviceIDFrom, String spaceNameFrom, String fileSize, String fileFolder, String fileTo, 
			java.util.Date dateFrom, long info, int fileLength, 
			String attemptCount, String fileCreate, String fileUpdate, long fileBytesExt );
	
	void deleteXferLogs( String username );
	
	void deleteXferLogs( String username, String spaceID );
	
	/**
	 * hasNextPendingReceive has three overloads that differ by argument count and type; the third
	 * begins with an int nullCount.
	 */
	boolean hasNextPendingReceive( String parentID, String fromSpaceID );
	
	boolean hasNextPendingReceive(String spaceEntityUID, String manifestURIID, String userID);
	
	boolean hasNextPendingReceive( int nullCount,  String fromSpaceID, String spaceEntityUID);
	
	boolean doesFileExist( Map<String, String> aFile );
	
	List<Map<String, String>> checkForMissingFiles(final String spaceID,  final List<Map<String, String>> payload); 
	
	/**
	 * This takes four positional parameters, three strings then an int; the overload below takes
	 * userID, spaceID and max.
	 */
	List<Map<String, String>> getUnsentFiles(String fillerOne,	String fillerTwo, String fillerThree, int fillerFour);
	
	List<Map<String, String>> getUnsentFiles(String userID, String spaceID, int max );
	
	void flushUsageBuffer();
	
	int getFilesCount( String parentID );
	
	/**
	 * This takes the same parentID as getFilesCount above and is marked deprecated.
	 */
	@Deprecated
	int getFilesCountTotal( String parentID );
	
	
	void addFolder( String userID, String folder, String userFrom, long createdFolder, long lastModifiedFolder, long folderOwnerTypeOrBytesInside, byte folderOwnerGroupFlag );
	
	Map<String, String> getFolder(String userId, String string);
	
	IPagedResult getFolders(final String actorID, byte folderDirection );

	IPagedResult getFolders(String ownerID);

	/**
	 * updateFolder has two overloads: this one takes a String and an Object after the keys, and
	 * the next takes a Map of String to Object.
	 */
	void updateFolder(String userId, String fileID, String fileLastModified, Object lastModifiedFolder) ;
	
	void updateFolder(String username, String fileID, Map<String, Object> fileLastModified);

   void deleteFolders( String username);

   void deleteFolder( String username, String ID );
   
   Map<String, String> getFileFromComments( String userID, String fileID );
   
   IPagedResult getFilesFromComments(String actorID, long localSpaceID, boolean includeChildren );
	  
   String getThumbnailsAsXML( List<File> files );

   /**
    * This paged overload is the only getXferLogs that takes a page number and declares a checked
    * exception; the other two return a plain List.
    */
   IPagedResult getXferLogs( String username, String appID, String deviceID, Date fromDate, Date toDate, byte xferType, String fileStatus, boolean bAttachmentsOnly, int page ) throws Exception;

   List<Map<String, String>> getXferLogs( byte fileDirection, final String ownerID, Date dateFrom, Date dateTo );

   List<Map<String, String>> getXferLogs( String spaceID, byte type, String sortBy, Date xferDateFrom, Date xferDateTo );

   int getXfersLogsCount( String ownerID, byte fileType );

   /**
    * This count overload adds user ID and space ID to the owner ID and byte fileType.
    */
   int getXfersLogsCount( String userID, String ownerID, String spaceID, byte fileType);

   List<Map<String, String>> getFoldersByParentURIID( String spaceEntityUID, String manifestURIID );

   IPagedResult getFilesByParentURIID(String spaceEntityUID, String manifestURIID, int limit );
   
   IPagedResult getFilesByStatus(String username, boolean descending, byte fileType, long itemCount) throws Exception;

   /**
    * This overload adds a String lastTime; in both, itemCount is a long.
    */
   IPagedResult getFilesByStatus(String username, boolean descending, String lastTime, byte fileType, long itemCount) throws Exception;
   
   boolean isPendingReceive( String username, String pendingSendStatus ); 
   /**
    * retryCount is passed as a string; the overload below drops it.
    */
   boolean isPendingSend(String user, String device, String retryCount);
   
   boolean isPendingSend( String user, String device);

   boolean hasNextPendingSend(String entityUID, String manifestURIID, String deviceIDFrom);

   IPagedResult getFilesByKeyword( final String actorID, final String queryString, long localSpaceID) throws Exception ;

   /**
    * The Calendar and byte parameters keep the names fileSize and filesize; the overload below
    * takes only a Calendar for the month.
    */
   long getMonthlyDataUsage( String userID, String appID, Calendar fileSize, byte filesize );
   
   List<Map<String, String>> getMonthlyDataUsage(Calendar currentMonth);
   
   /**
    * It returns void, so the only way to refuse files is to throw.
    */
   void validateCanSendFiles(List<Map<String, String>> files) throws Exception;
   
   /**
    * This takes java.io.File objects, whereas addFiles takes string maps.
    */
   void addFilesAndFolders(final String ownerID, final List<File> files, final byte spaceOwnerUser) throws Exception;

   void sendMessageFileRemoved( String ID, String userFrom );

   void sendMessageFileRemoved(String userBy, String userToRemoveID, String spaceEntityUID, String manifestURIID);

   void init();

   void deleteXferLogs( String spaceEntityUID, String manifestURIID, String deviceIDFrom);

   void close();

   /**
    * The parameters match the first eight of IErrorsService.add, without retryCount, and no
    * checked exception is declared.
    */
   void handleError( String actorID, String subSystem, String errorFriendlyMSg, String errorTechMSG, String sufommL, String file, String method, String lastRetryOn );

   void addDeletedFile(String spaceEntityUID, String manifestURIID);

   int getFileXfersLogsCountByKey( String entityUID, String manifestURIID, String deviceIDFrom, String fileID, byte xferType);

    void deletePending(String manifestSpaceEntityUID, String manifestSpaceName, String deviceID);
    /**
     * This deletePending overload is keyed by manifest URI ID alone, while the one above uses
     * entity UID, space name and device ID.
     */
    void deletePending(String manifestURIID);

    /**
     * fileStateType is a byte code, like the other type flags here.
     */
    int getPendingCount(String manifestURIID, byte fileStateType);
}
