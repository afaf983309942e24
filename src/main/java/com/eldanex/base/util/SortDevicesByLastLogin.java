/*
 * Sorts a list of device property maps in place by last-login time, read as epoch milliseconds
 * under INetwork.LASTLOGINDATE. sortDevices stores the direction in a field that the shared
 * comparator reads during the sort, so one instance should not run two sorts at once.
 */
package com.eldanex.base.util;

import com.eldanex.base.service.INetwork;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class SortDevicesByLastLogin {
	private boolean descending;

	public void sortDevices(List<Map<String, String>> devices, boolean descending) {
		this.descending = descending;
		Collections.sort(devices, lastLoginComparator);
	}

	private Comparator<Map<String, String>> lastLoginComparator = new Comparator<Map<String, String>>() {
		@Override
		public int compare(Map<String, String> map1, Map<String, String> map2) {
			try {
				// A missing or non-numeric timestamp stays at Long.MIN_VALUE, so such devices sort
				// first when ascending and last when descending.
				long milliSeconds1 = Long.MIN_VALUE;
				try {
					milliSeconds1 = Long.parseLong(map1.get(INetwork.LASTLOGINDATE));
				} catch (Exception e) {
				}
				Calendar calendar1 = Calendar.getInstance();
				calendar1.setTimeInMillis(milliSeconds1);

				long milliSeconds2 = Long.MIN_VALUE;
				try {
					milliSeconds2 = Long.parseLong(map2.get(INetwork.LASTLOGINDATE));
				} catch (Exception e) {
				}
				Calendar calendar2 = Calendar.getInstance();
				calendar2.setTimeInMillis(milliSeconds2);

				// Descending order swaps the operands instead of negating the result.
				if (descending)
					return calendar2.compareTo(calendar1);
				else
					return calendar1.compareTo(calendar2);
			} catch (Exception e) {
				return 0;
			}
		}
	};
}
