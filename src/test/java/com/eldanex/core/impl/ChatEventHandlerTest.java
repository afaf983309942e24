/*
 * Runs ChatEventHandler through its constructor, which takes the core's services and one chat
 * message, and checks what it stores. TestCore answers interface calls with lambdas looked up by
 * method name. Here getSpaceIdForContact gives "private-" plus the contact, while addPrivateChat
 * and addMessage record their first argument in lists the tests read. JUnit makes a new instance
 * for each test, so both lists start empty. The system path and EventService are set up once for
 * the class, in a temporary folder.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.ChatMessage;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IMessage;
import com.eldanex.core.TestCore;
import com.eldanex.core.service.IChatService;
import com.eldanex.core.service.ISpaceService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ChatEventHandlerTest {

	@BeforeAll
	static void folders(@TempDir Path dir) {
		// The system path is set before EventService.init, so the init and any files the handler
		// writes use the temporary folder.
		EldanexProperties.setProperty(IPreferences.SYSTEMPATH, dir.toString());
		EventService.init();
	}

	private final List<ChatMessage> stored = new ArrayList<>();
	private final List<String> privateChats = new ArrayList<>();
	private final TestCore core = new TestCore();

	ChatEventHandlerTest() {
		// ArrayList.add always returns true, so each recording lambda hands the handler a new
		// empty map and never null.
		core.put(IChatService.class, Map.of(
				"getSpaceIdForContact", a -> "private-" + a[0],
				"addPrivateChat", a -> privateChats.add((String) a[0]) ? new HashMap<>() : null,
				"addMessage", a -> stored.add((ChatMessage) a[0]) ? new HashMap<>() : null));
	}

	/** A private chat message with a thumbnail: the chat is made, the thumbnail written, the message stored as incoming. */
	@Test
	void incomingMessageIsStored() throws Exception {
		// The thumbnail travels Base64-encoded in CONTENT, and the last assertion expects the
		// written file to hold the decoded text "thumb".
		String thumb = Base64.getEncoder().encodeToString("thumb".getBytes(StandardCharsets.UTF_8));
		new ChatEventHandler(core.service, TestCore.message("bob", "b1", IMessage.MSG_CHAT,
				"<SPACEID>private-bob</SPACEID><MESGID>42</MESGID><DESCRIPTION>hello</DESCRIPTION><CREATED>1000</CREATED>"
						+ "<FILES><FILE><NAME>pic.png</NAME><FILEID>f1</FILEID><CONTENT>" + thumb + "</CONTENT></FILE></FILES>"));

		// A message from bob in space private-bob opens exactly one private chat, for bob.
		assertEquals(List.of("bob"), privateChats);
		ChatMessage m = stored.get(0);
		assertEquals("private-bob", m.spaceid);
		assertEquals(42, m.mesgid);
		assertEquals("b1", m.deviceid);
		assertEquals("hello", m.desc);
		// The test expects 0 as the flow value of an incoming message.
		assertEquals(0, m.mesgFlow);
		assertEquals(1000, m.timestamp);
		assertEquals("f1", m.fileid);
		assertEquals("thumb", Files.readString(m.file.toPath()));
	}

	/** A group chat this device does not hold is dropped. */
	@Test
	void messageForUnknownGroupIsDropped() throws Exception {
		// No ISpaceService answers are registered here, and the test expects the handler to store
		// nothing for group-9 and open no private chat.
		new ChatEventHandler(core.service, TestCore.message("bob", "b1", IMessage.MSG_CHAT,
				"<SPACEID>group-9</SPACEID><MESGID>43</MESGID><DESCRIPTION>hi all</DESCRIPTION>"));
		assertTrue(stored.isEmpty());
		assertTrue(privateChats.isEmpty());
	}

	/** A group chat is stored from its member; a device that is not a member can't write into it. */
	@Test
	void groupChatTakesMessagesFromItsMembersOnly() throws Exception {
		// getSpaceById returns group-9 for any id. isMember is true only for space group-9, user
		// bob and device b1, so eve on e1 is refused and bob on b1 is accepted.
		core.put(ISpaceService.class, Map.of(
				"getSpaceById", a -> new HashMap<>(Map.of("SPACEID", "group-9")),
				"isMember", a -> a[0].equals("group-9") && a[1].equals("bob") && a[2].equals("b1")));
		new ChatEventHandler(core.service, TestCore.message("eve", "e1", IMessage.MSG_CHAT,
				"<SPACEID>group-9</SPACEID><MESGID>44</MESGID><DESCRIPTION>not mine</DESCRIPTION>"));
		assertTrue(stored.isEmpty());
		new ChatEventHandler(core.service, TestCore.message("bob", "b1", IMessage.MSG_CHAT,
				"<SPACEID>group-9</SPACEID><MESGID>45</MESGID><DESCRIPTION>hi all</DESCRIPTION>"));
		assertEquals("hi all", stored.get(0).desc);
		// A group message must not open a private chat.
		assertTrue(privateChats.isEmpty());
	}
}
