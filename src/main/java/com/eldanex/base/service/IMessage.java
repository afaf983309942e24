/*
 * Publishes message property keys, byte codes for their values and message type identifiers as
 * interface constants. Each key comes from the name of an IMessageImpl.PROPS constant, and each
 * type identifier comes from value() on an IMessageImpl.MESSAGES constant. Because IMessage
 * extends IMessageImpl, implementers and callers see both the raw enums and these flattened
 * aliases. The byte codes sit right after the key they belong to, so FLOW is read together with
 * FLOW_IN and FLOW_OUT. All fields are implicitly public, static and final and are set once when
 * the interface is initialized.
 */
package com.eldanex.base.service;

import com.eldanex.base.impl.IMessageImpl;

public interface IMessage extends IMessageImpl
{
	// enum PROPS
	String  	STATUS_DELIVERY							= IMessageImpl.PROPS.STATUS_DELIVERY.name();
	/**
	 * Delivery states for the STATUS_DELIVERY key use the four distinct bytes 0 to 3 with no gaps,
	 * so a state added here needs a byte outside that range to stay distinguishable from the
	 * existing ones.
	 */
	byte		STATUS_DELIVERY_PENDING					= 0;
	byte		STATUS_DELIVERY_PENDING_FCM_SENT		= 1;
	byte		STATUS_DELIVERY_DELIVERED				= 2;
	byte		STATUS_DELIVERY_FAILED					= 3;
	String		MESGID									= IMessageImpl.PROPS.MESGID.name();
	String		QUEUE									= IMessageImpl.PROPS.QUEUE.name();
	String		FLOW									= IMessageImpl.PROPS.FLOW.name();
	/**
	 * FLOW_IN and FLOW_OUT, 0 and 1, are the only direction codes defined for the FLOW key.
	 */
	byte		FLOW_IN									= 0;
	byte		FLOW_OUT								= 1;
	String		CREATED									= IMessageImpl.PROPS.CREATED.name();
	String		MODIFIED								= IMessageImpl.PROPS.MODIFIED.name();
	String		HASFILES								= IMessageImpl.PROPS.HASFILES.name();
	/**
	 * HASFILES here and STATUS_READ below are both flags coded the same way, 0 for false and 1 for
	 * true.
	 */
	byte		HASFILES_FALSE							= 0;
	byte		HASFILES_TRUE							= 1;
	String		STATUS_READ								= IMessageImpl.PROPS.STATUS_READ.name();
	byte		STATUS_READ_FALSE						= 0;
	byte		STATUS_READ_TRUE						= 1;
	String		DESCRIPTION								= IMessageImpl.PROPS.DESCRIPTION.name();
	String		FCMSENT									= IMessageImpl.PROPS.FCMSENT.name();
	String		FCMPAYLOAD								= IMessageImpl.PROPS.FCMPAYLOAD.name();
	String		COUNT									= IMessageImpl.PROPS.COUNT.name();
	String		MESGCOUNTTOTAL							= IMessageImpl.PROPS.MESGCOUNTTOTAL.name();
	/**
	 * The constant names differ from the key text they hold: name() returns the enum constant's
	 * declared name, so LONGPOLL is the string "LP" and LONGPOLLVAL is "LPV".
	 */
	String		LONGPOLL								= IMessageImpl.PROPS.LP.name();
	String		LONGPOLLVAL								= IMessageImpl.PROPS.LPV.name();
	String		TOPIC									= IMessageImpl.PROPS.TOPIC.name();
	String		CONTENT									= IMessageImpl.PROPS.CONTENT.name();
	String		FILES									= IMessageImpl.PROPS.FILES.name();
	String		IMAGE									= IMessageImpl.PROPS.IMAGE.name();
	String		EMBEDDEDIMAGES							= IMessageImpl.PROPS.EMBEDDEDIMAGES.name();
	String		ISGROUPCHAT								= IMessageImpl.PROPS.ISGROUPCHAT.name();
	String		MEMBERS									= IMessageImpl.PROPS.MEMBERS.name();

	// enum MESSAGES
	String  	MSG_SEND_UPDATES						= IMessageImpl.MESSAGES.MSG_SEND_UPDATES.value();
	/**
	 * Unlike the property keys, these identifiers come from value() rather than name(), so their
	 * text is whatever MESSAGES defines, not necessarily the constant's own name.
	 */
	String  	MSG_UPDATES_SENT						= IMessageImpl.MESSAGES.MSG_UPDATES_SENT.value();

	// File Transfer
	String  	MSG_SENDFILE							= IMessageImpl.MESSAGES.MSG_SENDFILE.value();
	String  	MSG_FILERCVD_ACK						= IMessageImpl.MESSAGES.MSG_FILERCVD_ACK.value();
	String  	MSG_SENDERFILEREMOVED					= IMessageImpl.MESSAGES.MSG_SENDERFILEREMOVED.value();
	String  	MSG_SENDERSPACEREMOVED					= IMessageImpl.MESSAGES.MSG_SENDERSPACEREMOVED.value();
	String  	MSG_COMPLETEDMSGS						= IMessageImpl.MESSAGES.MSG_COMPLETEDMSGS.value();

	String  	MSG_CHAT								= IMessageImpl.MESSAGES.MSG_CHAT.value();
	String  	MSG_CHAT_READ							= IMessageImpl.MESSAGES.MSG_CHAT_READ.value();

	String  	MSG_PING								= IMessageImpl.MESSAGES.MSG_PING.value();
	String  	MSG_PONG								= IMessageImpl.MESSAGES.MSG_PONG.value();

	String  	MSG_PROXY_REQ_PING						= IMessageImpl.MESSAGES.MSG_PROXY_REQ_PING.value();
	String  	MSG_PROXY_RCV_FILE						= IMessageImpl.MESSAGES.MSG_PROXY_RCV_FILE.value();
	String  	MSG_PROXY_FILERCVD						= IMessageImpl.MESSAGES.MSG_PROXY_FILERCVD.value();
	String  	MSG_PROXY_SEND_SPACE					= IMessageImpl.MESSAGES.MSG_PROXY_SEND_SPACE.value();
	String  	MSG_PROXY_SPACE_SENT					= IMessageImpl.MESSAGES.MSG_PROXY_SPACE_SENT.value();

	String		MSG_DOAUTH								= IMessageImpl.MESSAGES.MSG_DOAUTH.value();
	String		MSG_RESTART								= IMessageImpl.MESSAGES.MSG_RESTART.value();
	String		MSG_CONTACT_LOGOUT						= IMessageImpl.MESSAGES.MSG_CONTACT_LOGOUT.value();
	String		MSG_NOMESSAGE							= IMessageImpl.MESSAGES.MSG_NOMESSAGE.value();
	String		MSG_XFERABORTED							= IMessageImpl.MESSAGES.MSG_XFERABORTED.value();
	/**
	 * The space before .MSG_SPACE is legal Java whitespace, so this still evaluates
	 * MESSAGES.MSG_SPACE.value(), and the same holds for the next line.
	 */
	String		MSG_SPACE								= IMessageImpl.MESSAGES .MSG_SPACE.value();
	String		MSG_ACCOUNTDEACTIVATED					= IMessageImpl.MESSAGES .MSG_ACCOUNTDEACTIVATED.value();

	// rest
	String		MSG_FORCELOGOUT							= IMessageImpl.MESSAGES.MSG_FORCELOGOUT.value();
	String		MSG_VERSIONMISMATCH						= IMessageImpl.MESSAGES.MSG_VERSIONMISMATCH.value();
	String		MSG_PROXY_SEND_COMMENTS					= IMessageImpl.MESSAGES.MSG_PROXY_SEND_COMMENTS.value();
	String		MSG_PROXY_COMMENTS_SENT					= IMessageImpl.MESSAGES.MSG_PROXY_COMMENTS_SENT.value();
	String		MSG_PROXY_ADD_COMMENT					= IMessageImpl.MESSAGES.MSG_PROXY_ADD_COMMENT.value();
	String		MSG_PROXY_SEND_FILEUPLOADSPACE			= IMessageImpl.MESSAGES.MSG_PROXY_SEND_FILEUPLOADSPACE.value();
	String		MSG_PROXY_FILEUPLOADSPACE_SENT			= IMessageImpl.MESSAGES.MSG_PROXY_FILEUPLOADSPACE_SENT.value();
	String		MSG_SYNCFILEREMOVED						= IMessageImpl.MESSAGES.MSG_SYNCFILEREMOVED.value();
	String		MSG_SYNCFILEREMOVED_ACK					= IMessageImpl.MESSAGES.MSG_SYNCFILEREMOVED_ACK.value();
	String		MSG_REMOVEPCFILE						= IMessageImpl.MESSAGES.MSG_REMOVEPCFILE.value();
	String		MSG_REMOVEMEMBER						= IMessageImpl.MESSAGES.MSG_REMOVEMEMBER.value();
	String		MSG_SENDSPACE							= IMessageImpl.MESSAGES.MSG_SENDSPACE.value();
	String		MSG_REMOVECONTACT						= IMessageImpl.MESSAGES.MSG_REMOVECONTACT.value();
	String		MSG_LEAVECHAT							= IMessageImpl.MESSAGES.MSG_LEAVECHAT.value();
	String		MSG_NOTIFICATION						= IMessageImpl.MESSAGES.MSG_NOTIFICATION.value();
	String		MSG_CLEARSPACE							= IMessageImpl.MESSAGES.MSG_CLEARSPACE.value();
	/**
	 * Request/response used when the recipient has no protocol handler registered.
	 */
	String		MSG_NOPROTOCOLHANDLER_REQUEST           = IMessageImpl.MESSAGES.MSG_NOPROTOCOLHANDLER_REQUEST.value();
	String		MSG_NOPROTOCOLHANDLER_RESPONSE          = IMessageImpl.MESSAGES.MSG_NOPROTOCOLHANDLER_RESPONSE.value();

	/**
	 * A plain int of 4 that is not drawn from either enum, so it is neither a message key nor a
	 * type identifier despite sharing the MSG_ prefix.
	 */
	int			MSG_WORKERTHREADS_PER_CLIENT            = 4;

	/**
	 * network_detail message get request/reply
	 */
	String		MSG_NETWORK_DETAIL_GET_REQUEST          = IMessageImpl.MESSAGES.MSG_SYNC_NETWORK_DETAIL_GET_REQUEST.value();
	/**
	 * These two names leave out the SYNC part of the enum constants they read, so
	 * MSG_NETWORK_DETAIL_GET_REQUEST holds MESSAGES.MSG_SYNC_NETWORK_DETAIL_GET_REQUEST.value();
	 * search by the enum name when tracing this pair.
	 */
	String		MSG_NETWORK_DETAIL_GET_REPLY            = IMessageImpl.MESSAGES.MSG_SYNC_NETWORK_DETAIL_GET_REPLY.value();

}
