/*
 * Tests how XMLObject reads and writes documents. It looks up paths in a message built by
 * MessageBuilder, reads repeated elements as Node lists with properties, and checks that a built
 * document survives toString and parsing unchanged. It also uses predicates that find nodes by
 * their child values. The last test follows the RULES/RULE/DEVICES/DEVICE layout and the
 * path-based create, update and remove calls used to edit it.
 */
package com.eldanex.base.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eldanex.base.impl.MessageBuilder;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class XMLObjectImplTest
{
	@Test
	void readsMessageContentByPathWithCdataUnwrapped() throws Exception
	{
		Map<String,String> content = new HashMap<String,String>();
		content.put("SPACEID", "space <1> & co");
		String msg = MessageBuilder.createMessage("alice", "d1", "bob", "d2", "CHAT", XMLUtil.mapToXML(content),
				new HashMap<String,String>());

		XMLObject xml = new XMLObject(msg);

		assertEquals("CHAT", xml.getNodeText("/TOPIC"));
		// Node text comes back with CDATA unwrapped, and the test expects each angle bracket of
		// the stored value to read back as '{' while '&' is kept.
		assertEquals("space {1{ & co", xml.getNodeText("/content/SPACEID"));
		assertEquals("space {1{ & co", xml.getProperties("/content").get("SPACEID"));
		// a missing node reads as "", as MessageHandler's getNodeText("/content/files").split(",") expects
		assertEquals("", xml.getNodeText("/content/MESGID"));
		// A parent path that does not exist gives an empty map, not null.
		assertTrue(xml.getProperties("/nothing").isEmpty());
	}

	@Test
	void repeatedElementsComeBackAsNodesWithProperties() throws Exception
	{
		XMLObject xml = new XMLObject("<response><status>success</status><contactdevices>"
				+ "<device><USERID><![CDATA[a@x]]></USERID><DEVICEID>1</DEVICEID></device>"
				+ "<device><USERID>b@x</USERID><DEVICEID>2</DEVICEID></device></contactdevices></response>");

		// Paths start below the root element, so response is not part of the path, just as message
		// is not named in /TOPIC above.
		List<Node> devices = xml.getNodes("/contactdevices/device");

		assertEquals(2, devices.size());
		// The first device's USERID is wrapped in CDATA and the second's is plain text, yet both
		// read back as plain values.
		assertEquals("a@x", devices.get(0).getProperties().get("USERID"));
		assertEquals("2", devices.get(1).getProperty("DEVICEID"));
		// The Node form of getNodeText reads a child of the given node.
		assertEquals("2", xml.getNodeText(devices.get(1), "DEVICEID"));
	}

	@Test
	void builtDocumentSurvivesToStringAndParse() throws Exception
	{
		XMLObject xml = new XMLObject();
		// An empty parent path adds the value directly under the root, where /POLLTIME later finds
		// it.
		xml.addValue("", "POLLTIME", "10");
		Node members = xml.createPath("members");
		// Each createNode call adds a new member element, even under the same parent, so there are
		// two members; the value holds markup characters that must be escaped on output and
		// restored on parse.
		xml.addValue(xml.createNode(members.getPath(), "member").getPath(), "USERID", "a<b>&\"c\"");
		xml.addValue(xml.createNode(members.getPath(), "member").getPath(), "USERID", "second");

		XMLObject back = new XMLObject(new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8)));

		assertEquals("10", back.getNodeText("/POLLTIME"));
		List<Node> read = back.getNodes("/members/member");
		assertEquals(2, read.size());
		assertEquals("a<b>&\"c\"", read.get(0).getProperty("USERID"));
		// Comparing the two toString results shows that the output stays the same through a parse.
		assertEquals(xml.toString(), back.toString());
	}

	@Test
	void nodePathsLocateRulesAndDevicesAsSyncRulesUsesThem() throws Exception
	{
		XMLObject rules = new XMLObject("<RULES note=\"n\"><POLLTIME><![CDATA[1]]></POLLTIME></RULES>");
		// Two RULE nodes are created so that removing one of them later leaves exactly one.
		rules.createNode("", "RULE");
		Node rule = rules.createNode("", "RULE");
		Node device = rules.createNode(rules.createNode(rule.getPath(), "DEVICES").getPath(), "DEVICE");
		rules.updateValue(device.getPath(), "USERID", "u");
		rules.updateValue(device.getPath(), "DEVICEID", "default");
		rules.updateValue(rules.createNode(rule.getPath(), "OPTIONS").getPath(), "UID", "42");

		// The predicate picks the RULE whose OPTIONS/UID child is 42, which is the second one
		// created, so its path must equal that node's path.
		Node found = rules.getNode("//RULE[OPTIONS/UID='42']");
		assertEquals(rule.getPath(), found.getPath());
		// Both chained predicates must match for the device to be found.
		Node dev = rules.getNode(found.getPath(), "//DEVICE[USERID='u'][DEVICEID='default']");
		assertNotNull(dev);
		rules.updateValue(dev.getPath(), "DEVICEID", "d9");
		// Reading DEVICES/DEVICE under the found rule shows the update made through the located
		// device's path.
		assertEquals("d9", rules.getNodes(found.getPath(), "DEVICES/DEVICE").get(0).getProperty("DEVICEID"));

		// Removing the rule by path takes its whole subtree with it, so one RULE remains and the
		// UID predicate finds nothing.
		rules.remove(found.getPath());
		assertEquals(1, rules.getNodes("//RULE").size());
		assertNull(rules.getNode("//RULE[OPTIONS/UID='42']"));
	}
}
