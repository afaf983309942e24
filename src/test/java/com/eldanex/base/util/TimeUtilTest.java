/*
 * Checks the ISO 8601 text for the epoch: eight date digits, T, four time digits, seconds 00, then
 * a signed four-digit offset.
 */
package com.eldanex.base.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import org.junit.jupiter.api.Test;

class TimeUtilTest {

	@Test
	void iso8601TimeEndsWithTheOffsetFromUtc() {
		String time = TimeUtil.getISO8601Time(new Date(0));
		assertTrue(time.matches("\\d{8}T\\d{4}00[+-]\\d{4}"), time);
	}
}
