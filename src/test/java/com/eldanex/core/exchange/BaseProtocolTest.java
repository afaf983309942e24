/*
 * Runs NetworkGetDetailProtocol between two TestCore instances wired back to back. Each core's
 * sendMessage parses the outgoing body into a message and hands it straight to a handler on the
 * other side. A request therefore reaches the peer's handler, and the peer's reply reaches the
 * requester's handler, all within the sendRequest call. The second test checks that a failed send
 * surfaces as a ProtocolException carrying the request topic.
 */
package com.eldanex.core.exchange;

import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.ProtocolException;
import com.eldanex.core.TestCore;
import com.eldanex.core.protocol.NetworkGetDetailProtocol;
import com.eldanex.core.service.IMessageService;
import com.eldanex.core.service.IProtocol;
import com.eldanex.core.service.IUserService;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class BaseProtocolTest {

	/** A request from me#d0 to peer#d1 is answered by the peer's handler; the reply reaches the waiting sender. */
	@Test
	void requestIsAnsweredByTheHandlerOfThePeer() throws Exception {
		TestCore me = new TestCore();
		TestCore peer = new TestCore();
		// The peer core reports its own user and device, so its reply carries device d1.
		peer.put(IUserService.class, Map.of("getSelfID", a -> "peer", "getSelfInfo",
				a -> new HashMap<>(Map.of(IUser.USERID, "peer", IUser.DEVICEID, "d1"))));
		NetworkGetDetailProtocol peerHandler = new NetworkGetDetailProtocol(peer.service);
		NetworkGetDetailProtocol myReplyHandler = new NetworkGetDetailProtocol(me.service);
		me.put(IMessageService.class, Map.of("sendMessage", a -> {
			// The peer's handler runs synchronously inside sendMessage, so the request, the reply
			// and the delivery of that reply all finish in this one call chain.
			peerHandler.handleMessage("me", "d0", (String) a[2], TestCore.message("me", "d0", (String) a[2], (String) a[3]));
			return null;
		}));
		peer.put(IMessageService.class, Map.of("sendMessage", a -> {
			myReplyHandler.handleMessage("peer", "d1", (String) a[2], TestCore.message("peer", "d1", (String) a[2], (String) a[3]));
			return null;
		}));

		NetworkGetDetailProtocol request = new NetworkGetDetailProtocol("peer", "d1", me.service);
		request.sendRequest();

		assertEquals("d1", request.getResponseData(IUser.DEVICEID));
		assertEquals(IProtocol.STATUS_OK, request.getStatus());
	}

	@Test
	void failedSendIsAProtocolException() {
		TestCore me = new TestCore();
		me.put(IMessageService.class, Map.of("sendMessage", a -> {
			throw new IllegalStateException("no route");
		}));
		ProtocolException e = assertThrows(ProtocolException.class,
				() -> new NetworkGetDetailProtocol("peer", "d1", me.service).sendRequestNonBlocking());
		assertEquals(IMessage.MSG_NETWORK_DETAIL_GET_REQUEST, e.topic);
	}
}
