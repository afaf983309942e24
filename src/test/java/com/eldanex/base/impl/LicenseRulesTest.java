/*
 * Tests the static licence rules of LicenseService on licences built as maps keyed by
 * ILicense.PROPS names. lic fills in a name, an optional expiry given as millisecond timestamp
 * text, and, when allowedMb is not negative, an allowance in megabytes with nothing consumed. The
 * validity test covers expiry handling. The quota test builds two live 1 MB licences and one
 * expired 100 MB licence, then checks that the remaining, consumed and percentage figures count
 * only the live ones and that consumption spills from one licence into the next.
 */
package com.eldanex.base.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.LicenseService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LicenseRulesTest {

    private static final long MB = 1024 * 1024;
    private static final long DAY = 24L * 3600 * 1000;

    private static Map<String, Object> lic(String name, String expiresOn, long allowedMb) {
        Map<String, Object> m = new HashMap<>();
        m.put(ILicense.PROPS.NAME.name(), name);
        if (expiresOn != null) m.put(ILicense.PROPS.EXPIRESON.name(), expiresOn);
        // A negative allowedMb leaves out both bandwidth keys, which is how the validity test
        // builds licences with no quota.
        if (allowedMb >= 0) {
            m.put(ILicense.PROPS.ALLOWEDBANDWIDTH.name(), Long.toString(allowedMb));
            m.put(ILicense.PROPS.CONSUMEDBANDWIDTH.name(), "0");
        }
        return m;
    }

    @Test
    void validity() {
        String future = Long.toString(System.currentTimeMillis() + DAY);
        String past = Long.toString(System.currentTimeMillis() - DAY);
        assertTrue(LicenseService.isLicenseValid(lic("Data_Monthly", future, -1)));
        assertFalse(LicenseService.isLicenseValid(lic("Data_Monthly", past, -1)));
        // A licence with no expiry counts as invalid, yet the Applications server licence stays
        // valid even though its expiry has passed.
        assertFalse(LicenseService.isLicenseValid(lic("Data_Monthly", null, -1)));
        assertTrue(LicenseService.isLicenseValid(lic(ILicense.APPS_LICENSE.Applications.name() + "_Server", past, -1)));
    }

    @Test
    void quotaCountsOnlyValidLicencesAndSpillsOver() {
        String future = Long.toString(System.currentTimeMillis() + DAY);
        String past = Long.toString(System.currentTimeMillis() - DAY);
        List<Map> lics = new ArrayList<>();
        lics.add(lic("Data_A", future, 1));
        lics.add(lic("Data_B", future, 1));
        lics.add(lic("Data_Old", past, 100));

        // Only the two live licences count, giving 2 × 1,048,576 bytes; the expired 100 MB licence
        // adds nothing.
        assertEquals(2 * MB, LicenseService.getLicenseRemainingData(lics));
        // Charging 1.5 MB is more than the first licence's 1 MB, so the extra 0.5 MB must go to
        // the second licence, leaving 0.5 MB of the 2 MB.
        LicenseService.updateConsumedData(lics, MB + MB / 2);
        assertEquals(MB / 2, LicenseService.getLicenseRemainingData(lics));
        assertEquals(MB + MB / 2, LicenseService.getLicenseConsumed(lics));
        // 1.5 MB of 2 MB is 75 %, which is above 70 and below 80.
        assertTrue(LicenseService.isLicenseConsumedAbovePercentage(lics, 70));
        assertFalse(LicenseService.isLicenseConsumedAbovePercentage(lics, 80));
        // an expired licence is not charged
        assertEquals("0", lics.get(2).get(ILicense.PROPS.CONSUMEDBANDWIDTH.name()));
    }
}
