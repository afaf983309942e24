/*
 * Wraps a device property map, keeping the caller's map rather than a copy, and defines identity
 * by device id ignoring case, so instances can be used as set or map keys. The remaining methods
 * build display strings from the same map.
 */
package com.eldanex.server.ui.util;

import com.eldanex.base.service.IUser;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

public final class OfflineDevice
		implements Serializable {

	private Map<String, String> properties;

	public OfflineDevice(Map<String, String> properties) {
		this.properties = properties;
	}

	private String getDeviceId() {
		return properties.get(com.eldanex.base.service.IUser.DEVICEID);
	}

	@Override
	public final int hashCode() {
		// Normalising the case makes ids that are equal ignoring case hash alike, which keeps
		// hashCode consistent with equals.
		return properties.get(com.eldanex.base.service.IUser.DEVICEID).toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode();
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		if (!((OfflineDevice) obj).getDeviceId()
				.equalsIgnoreCase(this.getDeviceId()))
			return false;
		return true;
	}

	@Override
	public final String toString() {
		return properties.get(com.eldanex.base.service.IUser.USERID) + " (offline)";
	}
	
	/**
	 * Returns an empty string when the value is absent (the thrown exception is caught) or is the
	 * literal text "null".
	 */
	public final String getName(){
		StringBuilder deviceNameAndVersion = new StringBuilder();
		try {
			deviceNameAndVersion.append(properties.get("041224.1010").equals("null")?"":properties.get("041224.1010"));
		} catch (Exception e) {
		}
		return deviceNameAndVersion.toString();
	}

	/**
	 * Joins BIN_VER, BIN_REV and BIN_BUILD with dots, for example "6.2.15"; an absent value is
	 * appended as the text "null".
	 */
	public final String getVersion() {
		StringBuilder deviceNameAndVersion = new StringBuilder();
		try {
			deviceNameAndVersion.append(properties.get("BIN_VER"));
		} catch (Exception e) {
		}
		deviceNameAndVersion.append(".");
		try {
			deviceNameAndVersion.append(properties.get("BIN_REV"));
		} catch (Exception e) {
		}
		deviceNameAndVersion.append(".");
		try {
			deviceNameAndVersion.append(properties.get("BIN_BUILD"));
		} catch (Exception e) {
		}
		return deviceNameAndVersion.toString();
	}
}
