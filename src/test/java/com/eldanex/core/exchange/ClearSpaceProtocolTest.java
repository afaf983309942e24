/*
 * Checks that ClearSpaceProtocol lets only a space's owner clear it. The owner's TestCore records
 * two clear requests, and each recorded message is then delivered to the member's handler. The
 * member's space service reports s1 as owned by the sender and s2 as owned by someone else.
 */
package com.eldanex.core.exchange;

import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.ISpace;
import com.eldanex.core.TestCore;
import com.eldanex.core.service.IProtocol;
import com.eldanex.core.service.ISpaceService;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ClearSpaceProtocolTest {

	/** The owner's clear request reaches the member, which clears only spaces the sender owns. */
	@Test
	void clearSpaceObeysOnlyTheOwner() throws Exception {
		TestCore owner = new TestCore();
		TestCore member = new TestCore();
		List<String> cleared = new ArrayList<>();
		member.put(ISpaceService.class, Map.of(
				"getSpaceById", a -> new HashMap<>(Map.of(ISpace.SPACEID, (String) a[0], ISpace.OWNER,
						a[0].equals("s1") ? "owner" : "someone")),
				"clearSpace", a -> cleared.add((String) a[0])));
		ClearSpaceProtocol memberHandler = new ClearSpaceProtocol(member.service);

		new ClearSpaceProtocol("member", "m1", owner.service).sendClearSpace("s1");
		new ClearSpaceProtocol("member", "m1", owner.service).sendClearSpace("s2");
		// Each entry of owner.sent holds user, device, topic and body, so index 2 is the topic and
		// index 3 the body.
		for (String[] m : owner.sent) {
			assertEquals(IMessage.MSG_CLEARSPACE, m[2]);
			memberHandler.handleMessage("owner", "o1", m[2], TestCore.message("owner", "o1", m[2], m[3]));
		}

		assertEquals(List.of("s1"), cleared);
		// Only s1 is cleared, and the refused s2 request, handled last, leaves the handler's
		// status at error.
		assertEquals(IProtocol.STATUS_ERROR, memberHandler.getStatus());
	}
}
