/*
 * Answers a network detail request by copying this node's own user info into the response and
 * sending it back. A failure while getting the info is logged and the response is still sent. Its
 * reply carries no handling and both topics are fixed constants.
 */
package com.eldanex.core.protocol;

import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.LogService;
import com.eldanex.core.service.IService;

import java.util.logging.Level;

public class NetworkGetDetailProtocol
	  extends AProtocol 
{
	public NetworkGetDetailProtocol(IService service) 
	{
		super(service);
	}
	public NetworkGetDetailProtocol(
			String requestTopic, 
			String responseTopic,
			IService service) 
	{
		super(requestTopic,responseTopic,service);
	}
	
	/**
	 * handles request
	 */
	@Override
	protected void handleRequest() 
	{
		// Runs the fetch inside try so an exception only logs; the finally block still replies,
		// possibly without the user info.
		try
    	{
    		//add own user info to the response
    		responseData.putAll(service.getUserService().getSelfInfo());
    	}
    	catch(Exception e)
    	{
    		LogService.log("!EXPN. REQT:"+getRequestTopic()+", REST:"+getResponseTopic()+", err:"+e.getMessage(),Level.SEVERE);
    	}
    	finally
    	{
    		// A failed send is logged at WARNING with the requesting user and is not rethrown.
    		try
    		{
        		sendResponse();
    		}
    		catch(Exception e)
    		{
    			LogService.log("!! network info failed to send response:"+getRequestTopic()+", user:"+userId+", err:"+e.getMessage(),Level.WARNING);
    		}
    	}
		
	}

	/**
	 * handled response
	 */
	@Override
	protected void handleResponse() 
	{
	}

	@Override
	protected String getRequestTopic() 
	{
		return IMessage.MSG_NETWORK_DETAIL_GET_REQUEST;
	}

	@Override
	protected String getResponseTopic() 
	{
		return IMessage.MSG_NETWORK_DETAIL_GET_REPLY;
	}
	
}
