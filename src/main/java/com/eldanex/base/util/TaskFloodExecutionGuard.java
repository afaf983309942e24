package com.eldanex.base.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TaskFloodExecutionGuard {
	private static Map<String, Long> lastAllowedTimes = Collections.synchronizedMap(new HashMap<String, Long>());

	/** Checks if given task needs to be processed. Limits flooding of the same task. */
	public static boolean allow(String key, long interval) {
		long lastprocessedTime = 0;
		long now = System.currentTimeMillis();
		try {
			if (lastAllowedTimes.containsKey(key))
				lastprocessedTime = lastAllowedTimes.get(key);
		} catch (Exception e) {
		}
		if (now - lastprocessedTime > interval) {
			lastAllowedTimes.put(key, now);
			return true;
		}
		return false;
	}

}
