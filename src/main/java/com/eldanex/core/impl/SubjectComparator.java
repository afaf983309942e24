package com.eldanex.core.impl;

import com.eldanex.base.service.ISpace;

import java.util.Comparator;
import java.util.Map;

/**
 * Class that is used to compare rules to be sent or synced using the subject
 * field.
 * 
 */
final class SubjectComparator implements Comparator {

	private static int compareSubject(Map<String, Object> map1, Map<String, Object> map2) {
		String v1 = "";

		try {
			v1 = map1.get(ISpace.SUBJECT).toString();
		} catch (Exception e) {
		}

		String v2 = "";

		try {
			v2 = map2.get(ISpace.SUBJECT).toString();
		} catch (Exception e) {
		}

		// A missing subject counts as an empty string, so such rules sort first; the comparison is
		// case-sensitive.
		return v1.compareTo(v2);
	}

	@Override
	public int compare(Object first, Object second) {
		return compareSubject((Map<String, Object>) first, (Map<String, Object>) second);
	}
}
