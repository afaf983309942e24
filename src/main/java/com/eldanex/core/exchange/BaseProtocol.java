package com.eldanex.core.exchange;

import com.eldanex.base.service.LogService;
import com.eldanex.base.util.ProtocolException;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IProtocol;
import com.eldanex.core.service.IService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Request/response exchange with one device over IMessageService.sendMessage. The data of both
 * directions travels as the /content children of the message; a response also carries the status
 * pair. A blocking sendRequest waits for the response topic from the same device: the handler
 * registered for that topic hands the reply to the waiting sender.
 */
public abstract class BaseProtocol implements IProtocol
{
	private static final String STATUS = "PROTOCOL_STATUS";
	private static final String STATUS_DETAILS = "PROTOCOL_STATUS_DETAILS";
	/** Seconds a blocking sendRequest waits for the response. */
	private static final long TIMEOUT_SECS = 60;

	/** Senders waiting for a response, by user#device#response topic. */
	private static final Map<String, BaseProtocol> waiting = new ConcurrentHashMap<String, BaseProtocol>();

	protected IService service;
	protected String userId;
	protected String deviceId;
	protected String topic;
	protected Map<String, String> requestData = new HashMap<String, String>();
	protected Map<String, String> responseData = new HashMap<String, String>();
	/**
	 * STATUS_OK until a handler or a received response sets something else.
	 */
	private String status = STATUS_OK;
	private String statusDetails = "";
	/**
	 * The latch of the latest blocking send on this object, released by takeResponse.
	 */
	private CountDownLatch replied;

	public BaseProtocol(IService service)
	{
		this.service = service;
	}

	/**
	 * For a sender: the user and device the request goes to.
	 */
	public BaseProtocol(String userId, String deviceId, IService service)
	{
		this(service);
		this.userId = userId;
		this.deviceId = deviceId;
	}

	protected abstract void handleRequest();
	protected abstract void handleResponse();
	protected abstract String getRequestTopic();
	protected abstract String getResponseTopic();

	public void setRequestData(String key, String value)
	{
		requestData.put(key, value);
	}

	public Map<String, String> getRequestData()
	{
		return requestData;
	}

	public String getRequestData(String key)
	{
		return requestData.get(key);
	}

	public void setResponseData(String key, String value)
	{
		responseData.put(key, value);
	}

	public Map<String, String> getResponseData()
	{
		return responseData;
	}

	public String getResponseData(String key)
	{
		return responseData.get(key);
	}

	public void setStatus(String status, String statusDetails)
	{
		this.status = status;
		this.statusDetails = statusDetails;
	}

	public String getStatus()
	{
		return status;
	}

	public String getStatusDetails()
	{
		return statusDetails;
	}

	private static String waitKey(String userId, String deviceId, String topic)
	{
		// Lower-cased so that a reply is matched whatever the case of its ids and topic, for
		// example "Ann#Dev1#RESP" becomes "ann#dev1#resp".
		return (userId + "#" + deviceId + "#" + topic).toLowerCase();
	}

	/**
	 * Sends the request and waits for the response; no response in time, or a failed send, throws.
	 */
	public void sendRequest() throws ProtocolException
	{
		sendRequest(getRequestTopic());
	}

	public void sendRequest(String topic) throws ProtocolException
	{
		// Keyed by the response topic, because that is the topic the reply arrives on, whatever
		// topic the request used.
		String key = waitKey(userId, deviceId, getResponseTopic());
		CountDownLatch latch = new CountDownLatch(1);
		// Set before registering and sending, so a reply arriving right after the send finds the
		// latch.
		replied = latch;
		try
		{
			BaseProtocol prior;
			// Only one sender per key at a time. A later sender waits up to TIMEOUT_SECS on the
			// earlier one's latch, then tries to register again.
			while ((prior = waiting.putIfAbsent(key, this)) != null)
			{
				prior.replied.await(TIMEOUT_SECS, TimeUnit.SECONDS);
			}
			sendRequestNonBlocking(topic);
			// If this times out, the finally removes the entry, so a late reply goes to the
			// registered handler object instead.
			if (!latch.await(TIMEOUT_SECS, TimeUnit.SECONDS))
			{
				throw new ProtocolException(userId, deviceId, topic, "no response in " + TIMEOUT_SECS + "s", null);
			}
		}
		catch (InterruptedException e)
		{
			throw new ProtocolException(userId, deviceId, topic, "interrupted", e);
		}
		finally
		{
			// The two-argument remove leaves alone an entry another sender has put under the same
			// key.
			waiting.remove(key, this);
		}
	}

	public void sendRequestNonBlocking() throws ProtocolException
	{
		sendRequestNonBlocking(getRequestTopic());
	}

	public void sendRequestNonBlocking(String topic) throws ProtocolException
	{
		try
		{
			service.getMessageService().sendMessage(userId, deviceId, topic, XMLUtil.mapToXML(requestData));
		}
		catch (Exception e)
		{
			throw new ProtocolException(userId, deviceId, topic, e.getMessage(), e);
		}
	}

	/**
	 * Sends responseData and the status pair to the device the request came from.
	 */
	public void sendResponse() throws Exception
	{
		sendResponse(getResponseTopic());
	}

	public void sendResponse(String topic) throws Exception
	{
		// The status keys go into a copy, so responseData itself holds only the payload.
		Map<String, String> data = new HashMap<String, String>(responseData);
		data.put(STATUS, status);
		data.put(STATUS_DETAILS, statusDetails == null ? "" : statusDetails);
		service.getMessageService().sendMessage(userId, deviceId, topic, XMLUtil.mapToXML(data));
	}

	/**
	 * The response topic goes to the sender waiting for it (else to this object) as responseData;
	 * any other topic is a request: its /content becomes requestData.
	 */
	@Override
	public void handleMessage(String userId, String deviceId, String topic, XMLObject message)
	{
		// A message without /content is handled as empty data.
		Map<String, String> content = message.getProperties("/content");
		if (content == null)
		{
			content = new HashMap<String, String>();
		}
		try
		{
			// If both topics are equal apart from case, every message is handled as a request. The
			// remove hands one reply to one waiting sender.
			if (topic.equalsIgnoreCase(getResponseTopic()) && !topic.equalsIgnoreCase(getRequestTopic()))
			{
				BaseProtocol sender = waiting.remove(waitKey(userId, deviceId, topic));
				(sender == null ? this : sender).takeResponse(userId, deviceId, topic, content);
				return;
			}
			// Per-request state replaces the previous request's on this handler object, and the
			// status is reset to OK.
			this.userId = userId;
			this.deviceId = deviceId;
			this.topic = topic;
			requestData = new HashMap<String, String>(content);
			responseData = new HashMap<String, String>();
			setStatus(STATUS_OK, "");
			handleRequest();
		}
		catch (Exception e)
		{
			// Failures end here in the log. Nothing is thrown back to the message service.
			LogService.log("protocol " + topic + " from " + userId + "#" + deviceId + " failed:" + e.getMessage(), Level.SEVERE);
		}
	}

	private void takeResponse(String userId, String deviceId, String topic, Map<String, String> content)
	{
		this.userId = userId;
		this.deviceId = deviceId;
		this.topic = topic;
		responseData = new HashMap<String, String>(content);
		// The status keys are taken out of the payload, and a missing status counts as OK.
		setStatus(responseData.containsKey(STATUS) ? responseData.remove(STATUS) : STATUS_OK,
				responseData.containsKey(STATUS_DETAILS) ? responseData.remove(STATUS_DETAILS) : "");
		try
		{
			handleResponse();
		}
		finally
		{
			// Released in finally, so a failing handleResponse still wakes the sender. replied is
			// null when this object never sent blocking.
			if (replied != null)
			{
				replied.countDown();
			}
		}
	}

	/**
	 * Registers this object with the message service for its request and response topics.
	 */
	public void registerProtocols()
	{
		// One object serves both topics, and handleMessage tells them apart by topic.
		service.getMessageService().setProtocolHandler(getRequestTopic(), this);
		service.getMessageService().setProtocolHandler(getResponseTopic(), this);
	}
}
