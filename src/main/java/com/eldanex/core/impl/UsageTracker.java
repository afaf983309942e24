/*
 * Keeps usage statistics as text values in the preferences service and reports them as XML.
 * setUsage overwrites a value, addUsage adds to it and averageUsage blends it with the stored
 * value. getUsage reads one value back as a double, and getUsageXML collects every usage key and
 * each space type count that has a value. All errors are swallowed, so a failed read counts as 0
 * and a failed write is dropped silently.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUsage;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;
import com.eldanex.core.service.IUsageService;

public final class UsageTracker implements IUsageService {

    /* service */
    private IService service;
    public UsageTracker(final IService service) {
        this.service = service;
    }

    /**
     * Each update method has its own lock, so a call is serialized only against other calls of the
     * same method, not against the other update methods.
     */
    private Object setLock = new Object();
    @Override
    public final void setUsage(String key, Object value) {
        synchronized (setLock) {
            try {
                // Numbers and other objects are both stored through toString; a null value throws
                // inside the try and nothing is stored.
                if (value instanceof Number) {
                    Number usage = Number.class.cast(value);
                    service.getPreferencesService().setPref(key, usage.toString());
                } else {
                    service.getPreferencesService().setPref(key, value.toString());
                }
            } catch (Exception ignored){}
        }
    }

    private Object addLock = new Object();
    @Override
    public final void addUsage(String key, Object value) {
        synchronized (addLock) {
            try {
                if (value instanceof Number) {
                    Number usage = Number.class.cast(value);
                    Number current = null;
                    try {
                        // A missing key reads as 0; text that does not parse leaves current null,
                        // and it is reset to 0 below.
                        current = Number.class.cast(Double.parseDouble(service.getPreferencesService().getPref(key, "0")));
                    } catch (Exception ignored) {}
                    if (current == null) {
                        current = 0.0;
                    }

                    // The sum is stored as a double string, so adding 2 to a stored 3 stores 5.0.
                    Double newUsage = new Double(current.doubleValue() + usage.doubleValue());
                    service.getPreferencesService().setPref(key, newUsage.toString());
                } else {
                    // A non-number value replaces the stored one instead of being added.
                    service.getPreferencesService().setPref(key, value.toString());
                }
            } catch (Exception ignored){}
        }
    }

    private Object averageLock = new Object();
    @Override
    public final void averageUsage(String key, Object value) {
        synchronized (averageLock) {
            try {
                if (value instanceof Number) {
                    Number usage = Number.class.cast(value);
                    Number current = null;
                    try {
                        current = Number.class.cast(Double.parseDouble(service.getPreferencesService().getPref(key, "0")));
                    } catch (Exception ignored) {}
                    if (current == null) {
                        current = 0.0;
                    }

                    Double newUsage;
                    // Each new value weighs half against everything before it: stored 10 and value
                    // 4 give 7.0, then value 1 gives 4.0. A stored value of 0 or below, or one
                    // that does not parse, is replaced by the new value.
                    if (current.doubleValue() > 0) {
                        newUsage = new Double((current.doubleValue() + usage.doubleValue())/2);
                    } else {
                        newUsage = new Double(usage.doubleValue());
                    }

                    service.getPreferencesService().setPref(key, newUsage.toString());
                } else {
                    service.getPreferencesService().setPref(key, value.toString());
                }
            } catch (Exception ignored){}
        }
    }

    /**
     * returns statistics xml
     */
    @Override
    public final String getUsageXML() {
        StringBuilder sbUsage = new StringBuilder();
        sbUsage.append(XMLUtil.xmlStartTag("usage"));
        for (IUsage.USAGE usage : IUsage.USAGE.values()) {
            try {
                // An empty default means unset keys are left out rather than reported as 0.
                String usageValue = service.getPreferencesService().getPref(usage.name(), "");
                if (usageValue != null) {
                    if (!usageValue.isEmpty()) {
                        sbUsage.append(XMLUtil.xmlTag(usage.name(), usageValue));
                    }
                }
            } catch (Exception ignored) {}
        }
        
        // Each space type count is kept under its own key and read by appendSpaceTypeCount.
        appendSpaceTypeCount(sbUsage, ISpace.SPACE_TYPE_SENT);
        appendSpaceTypeCount(sbUsage, ISpace.SPACE_TYPE_RECEIVED);
        appendSpaceTypeCount(sbUsage, ISpace.SPACE_TYPE_FILEUPLOAD);
        appendSpaceTypeCount(sbUsage, ISpace.SPACE_TYPE_SYNC);
        appendSpaceTypeCount(sbUsage, ISpace.SPACE_TYPE_CONVERSATION);
        appendSpaceTypeCount(sbUsage, ISpace.SPACE_TYPE_SHARE);
        appendSpaceTypeCount(sbUsage, ISpace.SPACE_TYPE_COMMENT);
        appendSpaceTypeCount(sbUsage, ISpace.SPACE_TYPE_GROUP);
        appendSpaceTypeCount(sbUsage, ISpace.SPACE_TYPE_STREAM);
        
        try {
            // The flag is added only when the stored value parses as true.
            boolean isProfilePic = Boolean.parseBoolean(service.getPreferencesService().getPref(IUsage.USAGE.PROFILE_PIC_SET.name(), Boolean.toString(false)));
            if (isProfilePic) {
                sbUsage.append(XMLUtil.xmlTag(IUsage.USAGE.PROFILE_PIC_SET.name(), Boolean.toString(true)));
            }
        } catch (Exception ignored) {}

        sbUsage.append(XMLUtil.xmlEndTag("usage"));
        return sbUsage.toString();
    }
    
    private void appendSpaceTypeCount(StringBuilder sb, byte type) {
        try {
            // The key is the enum name followed by the type byte in decimal, so a type of 3 gives
            // SPACE_TYPE_COUNT_3.
            String key = IUsage.USAGE.SPACE_TYPE_COUNT_.name()+Byte.toString(type);
            String usageValue = service.getPreferencesService().getPref(key, "");
            if (usageValue != null) {
                if (!usageValue.isEmpty()) {
                    sb.append(XMLUtil.xmlTag(key, usageValue));
                }
            }
        } catch (Exception ignored) {}

    }

    @Override
    public final double getUsage(String key) {
        double value = 0.0;
        try {
            // A missing key passes null to parseDouble, which throws, so missing and unparsable
            // values both return 0.0.
            value = Double.parseDouble(service.getPreferencesService().getPref(key, null));
        } catch (Exception ignored) {}
        return value;
    }

}
