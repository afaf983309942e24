/*
 * Builds the XML text of a message and the queue name of a contact's device; both are plain string
 * building with no shared state.
 */
package com.eldanex.base.impl;

import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.LogService;
import com.eldanex.base.xml.XMLUtil;

import java.util.Map;
import java.util.logging.Level;

/**
 * Builds message XML and the queue name of a contact's device (moved here from
 * EldanexPreferences).
 */
public final class MessageBuilder
{
	/**
	 * Example: getContactQ("alice", "dev1") gives "alice#dev1"; a null or empty device returns the user
	 * unchanged.
	 */
	public static String getContactQ(String key, String ext){
		if(ext == null || ext.length() == 0)
			return key;
		else
			return key+"#"+ext;
	}

	public static String createMessage(String from, String deviceIdFrom, String to, String deviceIdTo, 
			String topic, String content, Map<String,String> msgheaders){
		StringBuilder b = new StringBuilder();
		b.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><message>")
		.append(XMLUtil.xmlTag(IMessage.TOPIC, topic))
		.append(XMLUtil.xmlTag(com.eldanex.base.service.IUser.FROM, from))
		.append(XMLUtil.xmlTag(com.eldanex.base.service.IUser.DEVICEIDFROM, deviceIdFrom))
		.append(XMLUtil.xmlTag(com.eldanex.base.service.IUser.TO, to))
		.append(XMLUtil.xmlTag(com.eldanex.base.service.IUser.DEVICEIDTO, deviceIdTo));
		
		// msgheaders must not be null, since isEmpty is called on it; an empty map leaves the
		// msgheaders element out entirely.
		if(!msgheaders.isEmpty()){
			b.append("<msgheaders>");
			for(String k : msgheaders.keySet()){
				// A header whose tag cannot be built is logged and skipped, so the remaining
				// headers and the message still go out.
				try{
					b.append(XMLUtil.xmlTag(k, msgheaders.get(k)));
				}catch(Exception e){
					LogService.log("expn creating message tag for:"+k+", headers:"+msgheaders, Level.WARNING);
				}
			}
			b.append("</msgheaders>");
		}
		
		// content is appended as given, not through xmlTag, and then the content element and the
		// message root are closed.
		b.append("<content>").append(content).append("</content></message>");
		return b.toString();
	}
}
