/*
 * Builds a Space from a property map with ISpace and IUser keys plus nested options and device
 * entries. It checks that the file count comes from TOTALFILESCOUNT, turned from "7" into 7. It
 * also checks that clone keeps the space map, the options and the members equal.
 */
package com.eldanex.base.util;

import static org.junit.jupiter.api.Assertions.*;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SpaceTest {

	@Test
	void spaceFromItsPropertiesCountsTheStoredFilesAndItsCloneKeepsEveryField() {
		Map<String, Object> properties = Map.of(ISpace.SPACEID, "s1", ISpace.SUBJECT, "Docs", ISpace.TOTALFILESCOUNT, "7",
				IUser.ACCOUNTID, "1000", IUser.FROM, "me", IUser.FROMDEVICEID, "d0", "options", Map.of("A", "1"),
				"device", List.of(Map.of(IUser.USERID, "bob")));
		Space space = new Space(properties);
		assertEquals(7, space.getFileCount());

		Space copy = space.clone();
		assertEquals(space.getSpace(), copy.getSpace());
		assertEquals(Map.of("A", "1"), copy.getOptions());
		assertEquals(space.getMembers(), copy.getMembers());
	}
}
