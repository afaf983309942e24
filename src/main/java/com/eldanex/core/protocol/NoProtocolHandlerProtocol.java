/*
 * Fallback protocol for messages that have no registered handler: it logs the sender, device and
 * topic at SEVERE and sends a reply without adding response data. The class and its members are
 * final, so it cannot be extended.
 */
package com.eldanex.core.protocol;

import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.LogService;
import com.eldanex.core.service.IService;

import java.util.logging.Level;

public final class NoProtocolHandlerProtocol
	  extends AProtocol 
{
	public NoProtocolHandlerProtocol(IService service) 
	{
		super(service);
	}

	@Override
	protected final void handleRequest() 
	{
		// Logging and sending share one try, so a failure in either only prints a stack trace.
		try
    	{
			LogService.log("MH.no protocol handler:"+userId+"#"+deviceId+", topic:"+topic,Level.SEVERE);
    		sendResponse();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
	}

	@Override
	protected final void handleResponse() 
	{
	}

	@Override
	protected final String getRequestTopic() 
	{
		return IMessage.MSG_NOPROTOCOLHANDLER_REQUEST;
	}

	/**
	 * Replies on the topic the requester asked for, if it named one.
	 */
	@Override
	protected final String getResponseTopic() 
	{
		return requestData.containsKey("RESPONSETOPIC")?requestData.get("RESPONSETOPIC"):IMessage.MSG_NOPROTOCOLHANDLER_RESPONSE;
	}
		
}
