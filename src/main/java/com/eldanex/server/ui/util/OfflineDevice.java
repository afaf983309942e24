/*
 * Wraps a device's property map for display and for use in hashed collections. Identity is the
 * DEVICEID property compared without regard to case, so wrappers whose ids differ only in case are
 * equal and hash alike. toString shows the USERID followed by "(offline)", and the getters build
 * patch level and version strings from the same map.
 */
package com.eldanex.server.ui.util;

import com.eldanex.base.service.IUser;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

public final class OfflineDevice implements Serializable {

    private Map<String, String> properties;

    public OfflineDevice(final Map<String, String> properties) {
        this.properties = properties;
    }

    private String getDeviceId() {
        return properties.get(IUser.DEVICEID);
    }

    @Override
    public final int hashCode() {
        // Hashes by DEVICEID without its case, as equals ignores case; a missing DEVICEID throws.
        return properties.get(IUser.DEVICEID).toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final OfflineDevice other = (OfflineDevice) obj;
        // The other device must have a DEVICEID or this call throws; a missing id on this side
        // only makes the result false.
        if (!other.getDeviceId().equalsIgnoreCase(getDeviceId())) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        return properties.get(IUser.USERID) + " (offline)";
    }

    public final String getPatchLevel() {
        final StringBuilder sb = new StringBuilder();
        try {
            // A value stored as the literal string "null" is shown as empty. A missing key throws
            // on equals, and the catch turns that into an empty result.
            sb.append(properties.get("092224.1200").equals("null") ? "" : properties.get("092224.1200"));
        } catch (Exception e) {
        }
        return sb.toString();
    }

    public final String getVersion() {
        final StringBuilder sb = new StringBuilder();
        try {
            sb.append(properties.get("BIN_VER"));
        } catch (Exception e) {
        }
        // Dots are added even when a part is missing, and StringBuilder appends a null part as
        // "null", so only BIN_VER=3 gives "3.null.null".
        sb.append(".");
        try {
            sb.append(properties.get("BIN_REV"));
        } catch (Exception e) {
        }
        sb.append(".");
        try {
            sb.append(properties.get("BIN_BUILD"));
        } catch (Exception e) {
        }
        return sb.toString();
    }
}
