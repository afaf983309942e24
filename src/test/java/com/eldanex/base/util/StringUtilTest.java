/*
 * Checks that shorten on the text 0123456789 with arguments 4 and 5 returns 45.
 */
package com.eldanex.base.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StringUtilTest {

	@Test
	void shortenFromAnOffsetKeepsThePartAfterTheOffset() {
		assertEquals("45", new StringUtil().shorten("0123456789", 4, 5));
	}
}
