/*
 * Declares an error log: adding records with subsystem, messages, source file, method and retry
 * data, listing them as IPagedResult pages, and deleting all records or those matching a key.
 */
package com.eldanex.core.service;

import com.eldanex.base.util.IPagedResult;

public interface IErrorsService 
{
   /**
    * lastRetryOn is passed as a string while retryCount is a long.
    */
   void add( String actorID, String subSystem, String errorFriendlyMSg, String errorTechMSG, String sufommL, String file, String method, String lastRetryOn, long retryCount ) throws Exception;
   IPagedResult getAll( String madeUp, boolean descending ) throws Exception;
   IPagedResult get( String subSystem, String deviceID ) throws Exception;
    /**
     * This overload pages by a long date stamp and a minimum ID rather than by subsystem.
     */
    IPagedResult get( long lastDateStamp, long minID ) throws Exception;
    void deleteAll();
    void deleteByKey( String userId, String deviceID );
    void delete(String userId, String deviceId, String spaceId, String userFrom);
    
}
