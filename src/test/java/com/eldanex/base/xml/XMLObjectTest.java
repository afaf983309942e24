package com.eldanex.base.xml;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class XMLObjectTest {

    @Test
    void pathsAreRelativeToTheRootElement() throws Exception {
        XMLObject reply = new XMLObject("<?xml version=\"1.0\"?><response><status>success</status>"
                + "<licenses><license><NAME>A</NAME></license><license><NAME>B</NAME></license></licenses></response>");
        assertEquals("success", reply.getNodeText("/status"));
        assertNull(reply.getNodeText("/details"));
        assertEquals("B", reply.getNodes("/licenses/license").get(1).getProperty("NAME"));
    }

    @Test
    void createdNodesAreFoundAgainByTheirPath() throws Exception {
        XMLObject rules = new XMLObject("<RULES><POLLTIME><![CDATA[1]]></POLLTIME></RULES>");
        rules.createNode("", "RULE");
        Node rule = rules.createNode("", "RULE");
        Node device = rules.createNode(rules.createNode(rule.getPath(), "DEVICES").getPath(), "DEVICE");
        rules.updateValue(device.getPath(), "USERID", "u1");
        rules.updateValue(device.getPath(), "USERID", "u2");

        assertEquals("/RULE[2]", rule.getPath());
        Node found = rules.getNode(rule.getPath() + "/DEVICES/DEVICE[USERID='u2']");
        assertEquals(device.getPath(), found.getPath());
        assertEquals("1", rules.getNodeText("/POLLTIME"));
        rules.remove(rule.getPath());
        assertEquals(1, rules.getNodes("/RULE").size());
    }
}
