/*
 * Runs setProfilePhone with INSTALLDIR set to a temporary folder, then checks that STARTREPORTWORK
 * reads false and STARTSYNCWORK reads true. The eleven listed properties are saved before the call
 * and written back in the finally block. That way, later tests in the same JVM see the earlier
 * values.
 */
package com.eldanex.core.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IPreferences;
import com.eldanex.core.service.EldanexService;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoginControllerTest {

	@TempDir
	Path dir;

	@Test
	void phoneProfileTurnsReportWorkOffAndLeavesSyncWorkOn() throws Exception {
		Map<String, String> before = new HashMap<>();
		for (String k : new String[] { IPreferences.INSTALLDIR, IPreferences.STARTSERVER, IPreferences.DEVICEPROFILE,
				IPreferences.STARTSERVERBG, IPreferences.STARTPUSHPULLWORK, IPreferences.STARTREPORTWORK,
				IPreferences.STARTSENDRULESWORK, IPreferences.STARTCONVSYNCWORK, IPreferences.SENDDEVICEOFFLINEEMAIL,
				IPreferences.SENDDEVICEONLINEEMAIL, IPreferences.STARTSYNCWORK })
			before.put(k, EldanexProperties.getProperty(k));
		try {
			EldanexProperties.setProperty(IPreferences.INSTALLDIR, dir.toString());
			// Only setProfilePhone is exercised, so the service is built with null for both
			// arguments.
			new EldanexService(null, null).setProfilePhone();
			// With a default of true, this passes only if the property is present and set to
			// false.
			assertFalse(EldanexProperties.getBooleanProperty(IPreferences.STARTREPORTWORK, true));
			assertTrue(EldanexProperties.getBooleanProperty(IPreferences.STARTSYNCWORK, true));
		} finally {
			before.forEach(EldanexProperties::setProperty);
		}
	}
}
