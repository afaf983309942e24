/*
 * Static front over MessageBuilder, plus a key derived from a file id.
 */
package com.eldanex.base.service;

import com.eldanex.base.impl.MessageBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MessageService
{
	public static String getMessageKey(String fileId)
	{
		// Deterministic: the same fileId always yields the same name-based UUID from its
		// default-charset bytes, followed by the SK1 value.
		return UUID.nameUUIDFromBytes(fileId.getBytes()).toString() + com.eldanex.base.impl.IEnc.KEYS.SK1.value();
	}
	
	public static String createMessage(String id, String to, String toClient, 
			String from, String fromClient, String msg, Map<String, String> props)
	{
		return MessageBuilder.createMessage(id, to, toClient, from, fromClient, msg, props);
	}

	public static String createMessage(String id, String to, String toClient, 
			String from, String fromClient, String msg)
	{
		// Passes an empty map so the builder always gets non-null props.
		return MessageBuilder.createMessage(id, to, toClient, from, fromClient, msg, new HashMap<String, String>());
	}
	
	public static String getContactQ(String inFrom, String inTo)
	{
		return MessageBuilder.getContactQ(inFrom, inTo);
	}
}
