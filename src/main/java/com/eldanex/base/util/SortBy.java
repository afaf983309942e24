/*
 * Sorts a list of maps in place by one key whose values are epoch-millisecond strings, in either
 * direction.
 */
package com.eldanex.base.util;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class SortBy {
	private String sortKey;
	private boolean ascending;
	
	/**
	 * 
	 * @param src
	 * @param sortKey
	 * @param ascending
	 */
	public void sort(List<Map<String, String>> src, String sortKey, boolean ascending) {
		// The key and direction are stored in fields before sorting because the shared comparator
		// reads them from there.
		this.ascending = ascending;
		this.sortKey = sortKey;
		Collections.sort(src, comparator);
	}
	
	// compares the values under sortKey as epoch milliseconds
    private Comparator<Map<String, String>> comparator = new Comparator<Map<String, String>>() {
		public int compare(Map<String, String> o1, Map<String, String> o2) {
        	try {
        		Calendar c1 = Calendar.getInstance();
        		// A value such as "1000" becomes a Calendar at 1000 ms after the epoch. "1000"
        		// against "2000" compares below zero when ascending.
        		c1.setTimeInMillis(Long.parseLong(o1.get(sortKey)));

        		Calendar c2 = Calendar.getInstance();
        		c2.setTimeInMillis(Long.parseLong(o2.get(sortKey)));

        		// ascending true gives oldest first, false newest first
        		if (ascending) {
        			return c1.compareTo(c2);
        		}
        		
                return c2.compareTo(c1);
        	} catch (Exception e) {
    			// A missing or non-numeric value on either side makes the pair compare as equal,
    			// so those rows keep no defined order.
    			return 0;
    		}
        }
    };		
}
