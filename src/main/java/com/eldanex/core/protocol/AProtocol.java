/*
 * Thin base for protocol handlers: every method here overrides BaseProtocol and passes straight
 * through to it, adding no behaviour. Concrete protocols extend this class to get request and
 * response data maps, blocking and non-blocking sends, status fields and message dispatch.
 */
package com.eldanex.core.protocol;

import com.eldanex.base.util.ProtocolException;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.core.exchange.BaseProtocol;
import com.eldanex.core.service.IService;

import java.util.Map;

public abstract class AProtocol
	  extends BaseProtocol
{
	/**
	 * Uses only the service; the overload also passes explicit request and response topics.
	 */
	public AProtocol(IService service)
	{
		super(service);
	}
	public AProtocol(String requestTopic, String responseTopic,
			IService service)
	{
		super(requestTopic, responseTopic, service);		
	}
	@Override
	public void setRequestData(String key, String value)
	{
		super.setRequestData(key, value);
	}
	@Override
	public Map<String, String> getRequestData()
	{
		return super.getRequestData();
	}
	@Override
	public String getRequestData(String key)
	{
		return super.getRequestData(key);
	}
	@Override
	public void setResponseData(String key, String value)
	{
		super.setResponseData(key, value);
	}
	@Override
	public Map<String, String> getResponseData()
	{
		return super.getResponseData();
	}
	@Override
	public String getResponseData(String key)
	{
		return super.getResponseData(key);
	}
	/**
	 * Both sendRequest forms declare ProtocolException, while the sendResponse forms below declare
	 * the broader Exception.
	 */
	@Override
	public void sendRequest() throws ProtocolException
	{
		super.sendRequest();
	}
	@Override
	public void sendRequest(String topic) throws ProtocolException
	{
		super.sendRequest(topic);
	}
	@Override
	public void sendRequestNonBlocking() throws ProtocolException
	{
		super.sendRequestNonBlocking();
	}
	@Override
	public void sendRequestNonBlocking(String topic) throws ProtocolException
	{
		super.sendRequestNonBlocking(topic);
	}
	/**
	 * Declared synchronized here, so calls through this override on one instance run one at a
	 * time, before the work is handed to the base class.
	 */
	@Override
	public synchronized void handleMessage(String topic,
				  String userId,String deviceId,
				  XMLObject requestData)
	{
		super.handleMessage(topic,userId,deviceId,requestData);
	}
	@Override
	public void sendResponse() throws Exception
	{
		super.sendResponse();
	}
	@Override
	public void sendResponse(String topic) throws Exception
	{
		super.sendResponse(topic);
	}
	/**
	 * Status and its details are set together; getStatus and getStatusDetails read them back
	 * separately.
	 */
	@Override
	public void setStatus(String status, String statusDetails)
	{
		super.setStatus(status, statusDetails);
	}
	@Override
	public void registerProtocols()
	{
		super.registerProtocols();
	}
	@Override
	public String getStatus()
	{
		return super.getStatus();
	}
	@Override
	public String getStatusDetails()
	{
		return super.getStatusDetails();
	}
	
}
