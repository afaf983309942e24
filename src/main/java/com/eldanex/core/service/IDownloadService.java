/*
 * Declares how download destinations are resolved: a file per user, space and device, a settable
 * download location, and folders derived from file and manifest IDs.
 */
package com.eldanex.core.service;

import java.io.File;

public interface IDownloadService 
{
   File getDownloadFileForUser( String ID, String spaceID, String fileName, String deviceID );
   
   /**
    * setDownloadLocation is the only method here that declares a checked exception.
    */
   void setDownloadLocation(String folder) throws Exception;

   File getDefaultDownloadFolder(String fileID,  String manifestURIID,  String spaceEntityUID,  int fileSize,   boolean createSilentFolder );

   File getDownloadSpaceFolder( String fileSize,String fileID,String manifestURIID);

   String getDownloadSpaceFolderExample( boolean noParseAndLog, int mb );

}
