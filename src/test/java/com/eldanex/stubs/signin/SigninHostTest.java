package com.eldanex.stubs.signin;

import com.eldanex.base.service.AuthenticationInfo;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.NetworkService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The setup's credential check (NetworkService.authenticateUser) against the sign-in stand-in,
 * reached through the code's test-mode settings: an account but no licence, or a refusal with the
 * reason.
 */
class SigninHostTest {

	static SigninHost signin;

	@BeforeAll
	static void start() throws Exception {
		signin = new SigninHost(0, Map.of("owner@local.test", "pw1"));
		// These settings are system-wide and must be in place before authenticateUser runs. stop()
		// does not reset them.
		System.setProperty("eldanex.testMode", "true");
		EldanexProperties.setProperty(INetwork.RELAYDN, "127.0.0.1");
		EldanexProperties.setProperty(INetwork.RELAYPORT, Integer.toString(signin.getPort()));
	}

	@AfterAll
	static void stop() {
		signin.stop();
	}

	@Test
	void acceptedCredentialsGiveTheAccountButNoLicence() throws Exception {
		AuthenticationInfo info = NetworkService.authenticateUser("owner@local.test", "pw1");
		assertTrue(info.isSuccess());
		assertEquals(1000, info.getAccountId());
		assertTrue(info.getLicenses().isEmpty());
		// the setup wizard's gate for a self-managed server: no Applications_Server package
		assertNull(info.getLicensePackage());
		assertEquals("auth", signin.actions.get(signin.actions.size() - 1));
	}

	@Test
	void refusedCredentialsSayWhy() {
		Exception e = assertThrows(Exception.class, () -> NetworkService.authenticateUser("owner@local.test", "bad"));
		assertEquals("Invalid user id or password", e.getMessage());
	}
}
