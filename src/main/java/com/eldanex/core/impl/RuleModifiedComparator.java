/*
 * Sorts Rule objects by modification time, newest first; a rule whose getModified throws counts as
 * time 0, so it sorts after any rule with a positive time.
 */
package com.eldanex.core.impl;

import com.eldanex.base.util.Rule;

import java.util.Comparator;

final class RuleModifiedComparator implements Comparator {

	private static int compareByModified(Rule o1, Rule o2) {
		long nor1 = 0;
		try {
			nor1 = o1.getModified();
		} catch (final Exception ee1) {
		}

		long nor2 = 0;
		try {
			nor2 = o2.getModified();
		} catch (final Exception ee1) {
		}

		return Long.compare(nor2, nor1); // descending
	}

	@Override
	public int compare(final Object param1, final Object param2) {
		return compareByModified((Rule) param1, (Rule) param2);
	}

}
