/*
 * Declares recording of per-file compression results and reports over them. Each report is
 * filtered by year, month, space ID and app ID, and a settable cost per MB covers the money
 * figures.
 */
package com.eldanex.core.service;

import com.eldanex.base.util.IPagedResult;

public interface ICompressionSavingsService 
{
   /**
    * fileSize is a long while fileSizeCompressed is an int, and compressed is a boxed Byte, so it
    * may be null.
    */
   void add( String appID, String actorId, long fileID, long fileSize, int fileSizeCompressed, String ext, String direction, String filePath, String filenameonly, Byte compressed);
   
   IPagedResult getByMonth( int year, int month, String spaceID, String appID );
   
   double getTotalSize( int year, int month, String spaceID, String appID );

   double getTotalCompressedSize( int year, int month, String spaceID, String appID );
   
   //calculates the % improvement in compression.
   double getCompressionPercentage( int year, int month, String spaceID, String appID );

   /**
    * The cost per MB is held as a double, and getCostPerMB reads it back.
    */
   void setCostPerMB(double costPerMB);
   
   double getCostPerMB();

   double getAmountSaved( int year, int month, String spaceID, String appID );

   /**
    * getDataSaved returns a long, whereas the other totals return doubles.
    */
   long getDataSaved(int year, int month, String spaceID, String appID);

   double getTotalAmountSpend( int year, int month, String spaceID, String appID );

}
