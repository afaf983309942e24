/*
 * Checks that SortBy.sort reorders a list of maps in place by the time string under the given key,
 * ascending when the flag is true and descending when it is false.
 */
package com.eldanex.base.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SortByTest {

	@Test
	void sortsByTheTimeUnderTheKeyInTheOrderAsked() {
		// The list is wrapped in an ArrayList because sort works in place and List.of is
		// immutable.
		List<Map<String, String>> chats = new ArrayList<>(List.of(Map.of("MODIFIED", "2000"), Map.of("MODIFIED", "1000"),
				Map.of("MODIFIED", "3000")));
		new SortBy().sort(chats, "MODIFIED", true);
		assertEquals(List.of("1000", "2000", "3000"), chats.stream().map(m -> m.get("MODIFIED")).collect(Collectors.toList()));
		new SortBy().sort(chats, "MODIFIED", false);
		assertEquals(List.of("3000", "2000", "1000"), chats.stream().map(m -> m.get("MODIFIED")).collect(Collectors.toList()));
	}
}
