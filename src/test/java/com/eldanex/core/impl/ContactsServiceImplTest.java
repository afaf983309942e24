/*
 * Tests the device registry of ContactsServiceImpl over a TestCore: filling it from a login reply,
 * marking devices online or offline from pings, and loading it again after a restart. Before each
 * test, the system path property is pointed at a fresh temporary directory, so every test starts
 * from an empty folder, and the restart test reads back what the first instance stored there.
 * EventService is initialised once before all tests, and each test closes the services it creates.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IUser;
import com.eldanex.core.TestCore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ContactsServiceImplTest {

	/**
	 * The reply lists two of this user's own devices, one of them this core's d0, plus one contact
	 * and that contact's single device with its names and relay address.
	 */
	static final String LOGIN_REPLY = "<response><status>success</status>"
			+ "<mydevices><device><USERID>me</USERID><DEVICEID>d0</DEVICEID></device>"
			+ "<device><USERID>me</USERID><DEVICEID>laptop</DEVICEID><FNAME>Me</FNAME></device></mydevices>"
			+ "<contacts><contact>bob</contact></contacts>"
			+ "<contactdevices><device><USERID>bob</USERID><DEVICEID>b1</DEVICEID><FNAME>Bob</FNAME>"
			+ "<LNAME>Stone</LNAME><RELAYIP>127.0.0.1</RELAYIP></device></contactdevices></response>";

	@TempDir
	Path dir;

	@BeforeAll
	static void events() {
		EventService.init();
	}

	@BeforeEach
	void folders() {
		EldanexProperties.setProperty(IPreferences.SYSTEMPATH, dir.toString());
	}

	/** The login reply fills the registry; a PING from a device marks it online and is answered with a PONG. */
	@Test
	void loginReplyAndPingAnsweredWithPong() throws Exception {
		TestCore core = new TestCore();
		ContactsServiceImpl contacts = new ContactsServiceImpl(core.service);
		contacts.updateContacts(TestCore.xml(LOGIN_REPLY), true, false);

		assertEquals(2, contacts.getDevices(false).size());
		assertEquals(1, contacts.getSelfDevices().size());
		assertEquals("Bob Stone", contacts.getFullName("bob"));
		assertEquals("127.0.0.1", contacts.getRELAYIP("bob", "b1"));
		// A contact listed in the reply counts as connected even before any of its devices is
		// online, while an unknown user does not.
		assertTrue(contacts.isContactConnected("bob"));
		assertFalse(contacts.isContactConnected("stranger"));
		assertFalse(contacts.isOnline("bob", "b1"));

		Map<String, String> ping = new HashMap<>(Map.of(IUser.USERID, "bob", IUser.DEVICEID, "b1", INetwork.ISONLINE, "true"));
		// A map with ISONLINE set to true from the contact's device acts as a ping: it marks the
		// device online and sends a PONG back to that device.
		contacts.updateContactInfo("bob", "b1", ping, false);

		assertTrue(contacts.isOnline("bob", "b1"));
		String[] pong = core.sent.get(0);
		assertArrayEquals(new String[] { "bob", "b1", IMessage.MSG_PONG }, new String[] { pong[0], pong[1], pong[2] });
		// The PONG body carries this core's user id wrapped in CDATA.
		assertTrue(pong[3].contains("<USERID><![CDATA[me]]></USERID>"));
		contacts.close();
	}

	/** Each ping raises the count; a device that leaves three unanswered goes offline. */
	@Test
	void unansweredPingsMarkDeviceOffline() throws Exception {
		TestCore core = new TestCore();
		ContactsServiceImpl contacts = new ContactsServiceImpl(core.service);
		// Marking the device online directly is enough for pingAllContacts to ping it, as the
		// final count of three PING messages shows.
		contacts.setOnlineStatus("bob", "b1", true);
		contacts.pingAllContacts();
		contacts.pingAllContacts();
		assertTrue(contacts.isOnline("bob", "b1"));
		contacts.pingAllContacts();
		assertFalse(contacts.isOnline("bob", "b1"));
		assertEquals(3, core.sent.stream().filter(m -> m[2].equals(IMessage.MSG_PING)).count());
		contacts.close();
	}

	/** The registry is kept in the conf dir: a new session knows the devices, offline until they answer. */
	@Test
	void registrySurvivesRestart() throws Exception {
		// Each instance gets its own TestCore, so only the files under the temporary system path
		// connect the two sessions.
		ContactsServiceImpl first = new ContactsServiceImpl(new TestCore().service);
		first.updateContacts(TestCore.xml(LOGIN_REPLY), true, false);
		first.setOnlineStatus("bob", "b1", true);
		first.close();

		ContactsServiceImpl second = new ContactsServiceImpl(new TestCore().service);
		assertEquals("Bob", second.getFirstName("bob"));
		// Online state is not restored: the stored device comes back offline even though it was
		// online when the first instance closed.
		assertFalse(second.isOnline("bob", "b1"));
		second.close();
	}
}
