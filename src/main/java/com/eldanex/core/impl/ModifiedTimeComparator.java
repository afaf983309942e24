package com.eldanex.core.impl;

import java.util.Comparator;
import java.util.Map;

/**
 * Class that is used to compare rules to be sent or synced using the modified
 * date. The most recently modified rule is ranked highest.
 * 
 */
final class ModifiedTimeComparator implements Comparator {
	/**
	 * Compares two rules. The one that was most recently modified comes first.
	 * 
	 * @param map1
	 *            The first rule to compare.
	 * @param map2
	 *            The second rule to compare.
	 * @return The comparison between the two.
	 */
	private static int compareModified(Map<String, Object> map1, Map<String, Object> map2) {
		long v1 = 0L;

		try {
			v1 = Long.parseLong(map1.get("MODIFIED").toString());
		} catch (Exception e) {
		}

		long v2 = 0L;

		try {
			v2 = Long.parseLong(map2.get("MODIFIED").toString());
		} catch (Exception e) {
		}

		// The values are compared as longs, so large differences keep their order.
		// A missing value counts as 0, which sorts last.
		return Long.compare(v2, v1);
	}

	@Override
	public int compare(Object first, Object second) {
		return compareModified((Map<String, Object>) first, (Map<String, Object>) second);
	}
}
