package com.eldanex.core.exchange;

import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.LogService;
import com.eldanex.base.util.ProtocolException;
import com.eldanex.core.service.IService;

import java.util.Map;
import java.util.logging.Level;

/**
 * The owner of a space tells a member device to clear its copy (files, folders, deleted files and
 * transfer logs; the space stays). The member obeys only the space's owner. No reply is sent:
 * the owner does not wait (SpaceServiceImpl.clearSpaceForMember sends non-blocking).
 */
public class ClearSpaceProtocol extends BaseProtocol
{
	public ClearSpaceProtocol(IService service)
	{
		super(service);
	}

	public ClearSpaceProtocol(String userId, String deviceId, IService service)
	{
		super(userId, deviceId, service);
	}

	/**
	 * No reply is awaited, so this returns once the message is sent.
	 */
	public void sendClearSpace(String spaceId) throws ProtocolException
	{
		setRequestData(ISpace.SPACEID, spaceId);
		sendRequestNonBlocking();
	}

	@Override
	protected void handleRequest()
	{
		String spaceId = getRequestData(ISpace.SPACEID);
		Map<String, String> space = service.getSpaceService().getSpaceById(spaceId);
		// Only the space's owner, compared case-insensitively with the sending user, may clear it.
		// An unknown space is refused as well.
		if (space != null && userId.equalsIgnoreCase(space.get(ISpace.OWNER)))
		{
			service.getSpaceService().clearSpace(spaceId);
			// The status stays on this object: handleMessage sends no response.
			setStatus(STATUS_OK, "");
		}
		else
		{
			setStatus(STATUS_ERROR, "not the owner of space " + spaceId);
			LogService.log("clear space refused:" + spaceId + ", from:" + userId + "#" + deviceId, Level.WARNING);
		}
	}

	@Override
	protected void handleResponse()
	{
	}

	@Override
	protected String getRequestTopic()
	{
		return IMessage.MSG_CLEARSPACE;
	}

	/** The topic MessageHandler drops: nothing answers a clear. */
	@Override
	protected String getResponseTopic()
	{
		return IMessage.MSG_NOPROTOCOLHANDLER_RESPONSE;
	}
}
