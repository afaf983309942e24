/*
 * Gives a bounded random integer and the current time in milliseconds.
 */
package com.eldanex.base.util;

import java.util.Calendar;
import java.util.TimeZone;

public class NumberUtil {
	/**
	 * 
	 * @param min
	 * @param max
	 * @return
	 */
	public int getRandomNumber(int min, int max) {
		// Math.random() is in [0, 1), so for min 5 and max 10 the cast gives 0..4 and r is 5..9.
		// max itself is never returned.
		int r = (int) (Math.random() * (max - min)) + min;
		return r == 0 ? min : r;
	}
	
	/**
	 * 
	 * @return
	 */
	public long getUniqueId() {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// Milliseconds since the epoch. This value does not depend on the time zone given.
		return c.getTime().getTime();
	}
}
