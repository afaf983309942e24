/*
 * Exercises the console's account, permission, licence, MFA and space-code services against a core
 * built from the real space and licence services over SQL persistence in a temporary folder. The
 * user service is faked to report that the server's user is "me" in account 7 with password "pw".
 * Each test gets a fresh folder, persistence and core from setUp, while the event service is
 * started once for the class and closed after the last test. WebStore reaches the core through a
 * supplier, and the other services are built on the store and, where needed, on AccountService.
 */
package com.eldanex.web.shared.service;

import com.eldanex.base.service.EventService;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.ILicense.APPS_LICENSE;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.common.util.ItemBean;
import com.eldanex.core.TestCore;
import com.eldanex.core.impl.LicenseHandler;
import com.eldanex.core.impl.SpaceServiceImpl;
import com.eldanex.core.persistence.IPersistenceService;
import com.eldanex.core.service.ILicenseService;
import com.eldanex.core.service.ISpaceService;
import com.eldanex.core.service.IUserService;
import com.eldanex.persistence.sql.SqlPersistenceService;
import com.eldanex.web.shared.service.IPermissions.PERMISSION;
import com.eldanex.web.shared.service.IPermissions.REPORTS_PERMISSION;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The console's services over a core whose spaces, licences and preferences are the real ones
 * (SQL persistence in a temp dir); the server's own user is "me" in account 7.
 */
class ConsoleServicesTest {

	/**
	 * JUnit gives each test its own empty directory, so persisted data never carries over from one
	 * test to the next.
	 */
	@TempDir
	File dir;

	private SqlPersistenceService persistence;
	private TestCore core;
	private WebStore store;
	private AccountService accounts;

	@BeforeAll
	static void events() {
		// Started once for the whole class and closed only after the last test, so every test runs
		// with it running.
		EventService.init();
	}

	@AfterAll
	static void closeEvents() {
		EventService.close();
	}

	@BeforeEach
	void setUp() throws Exception {
		persistence = new SqlPersistenceService(dir);
		// Opened with the same "me" and "pw" that the faked user service reports.
		persistence.init("me", "pw");
		core = new TestCore();
		core.put(IPersistenceService.class, persistence);
		// The user service is given only as answers keyed by method name. Each lambda ignores its
		// argument, so getSelfID is always "me", getAccountId always 7 and getSelfPassword always
		// "pw".
		core.put(IUserService.class, Map.of("getSelfID", a -> "me", "getAccountId", a -> 7L, "getSelfPassword", a -> "pw"));
		core.put(ISpaceService.class, new SpaceServiceImpl(core.service));
		core.put(ILicenseService.class, new LicenseHandler(core.service));
		store = new WebStore(() -> core.service);
		accounts = new AccountService(store);
	}

	@AfterEach
	void tearDown() {
		persistence.close();
	}

	@Test
	void userAddedToAccountIsFoundAgainAndSignsInOnceActivated() throws Exception {
		// The address goes in with mixed case and is read back in lower case, and the later
		// sign-in as "ANN@..." still matches, so user ids are compared without case.
		accounts.addUserToAccount(7, "Ann@Example.test");

		ItemBean ann = accounts.getUser("ann@example.test");
		assertEquals("false", ann.getProperty(IUser.ACTIVATED), "an invited user is not active yet");
		assertEquals(List.of("7"), ann.getProperty(AccountService.ACCOUNTS));
		// The owner "me" is listed first and the invited user after.
		assertEquals(List.of("me", "ann@example.test"), accounts.getUsers(7).stream().map(u -> u.get(IUser.USERID)).toList());
		assertThrows(Exception.class, () -> accounts.authenticate("ann@example.test", "secret"), "no password yet");

		accounts.addNewUser(7, "ann@example.test", "secret", Map.of(IUser.FNAME, "Ann"));
		assertEquals(7, accounts.authenticate("ANN@example.test", "secret"));
		assertThrows(Exception.class, () -> accounts.authenticate("ann@example.test", "wrong"));
		assertEquals(7, accounts.authenticate("me", "pw"), "the server's user signs in with the core's password");

		// Removing the account's owner throws. Removing ann leaves one user in the account, and
		// her user record is kept with an empty account list instead of being deleted.
		assertThrows(Exception.class, () -> accounts.removeUser(7, "me"), "the owner stays");
		accounts.removeUser(7, "ann@example.test");
		assertEquals(1, accounts.getUsers(7).size());
		assertTrue(((Collection<?>) accounts.getUser("ann@example.test").getProperty(AccountService.ACCOUNTS)).isEmpty());
	}

	@Test
	void permissionsAreKeptPerUserAndModuleAndTheOwnerMayDoEverything() {
		PermissionsService permissions = new PermissionsService(store, accounts);
		// Permissions are stored per account, user and module. Reports is never set, so it reads
		// as null but hasPermission still allows it, and the same user in account 8 has nothing.
		permissions.setPermission(7, "ann@example.test", APPS_LICENSE.Sync, PERMISSION.ADD_MODIFY);
		permissions.setPermission(7, "ann@example.test", APPS_LICENSE.Inbox, PERMISSION.NONE);
		permissions.setReportsPermissions(7, "ann@example.test", List.of(REPORTS_PERMISSION.ERRORS));

		assertEquals(PERMISSION.ADD_MODIFY, permissions.getPermissionForModule(7, "ann@example.test", APPS_LICENSE.Sync));
		assertTrue(permissions.hasAddPermission(7, "ann@example.test", APPS_LICENSE.Sync));
		assertFalse(permissions.hasDeletePermission(7, "ann@example.test", APPS_LICENSE.Sync));
		assertFalse(permissions.hasPermission(7, "ann@example.test", APPS_LICENSE.Inbox));
		assertNull(permissions.getPermissionForModule(7, "ann@example.test", APPS_LICENSE.Reports));
		assertTrue(permissions.hasPermission(7, "ann@example.test", APPS_LICENSE.Reports), "never set reads as view");
		assertNull(permissions.getPermissionForModule(8, "ann@example.test", APPS_LICENSE.Sync), "per account");
		assertEquals(List.of(REPORTS_PERMISSION.ERRORS), List.copyOf(permissions.getReportsPermissions(7, "ann@example.test")));

		// "me" is the account owner according to the user service, so delete on Inbox and every
		// report permission hold even though none were set.
		assertTrue(permissions.hasDeletePermission(7, "me", APPS_LICENSE.Inbox));
		assertEquals(REPORTS_PERMISSION.values().length, permissions.getReportsPermissions(7, "me").size());
	}

	@Test
	void withoutLicenceEveryAppIsRefusedAndNoDataIsLeft() throws Exception {
		LicenseService licences = new LicenseService(store, accounts);
		accounts.addUserToAccount(7, "ann@example.test");

		assertFalse(licences.hasAppLicense(7, APPS_LICENSE.FileSharing.name()));
		assertFalse(licences.isAnyLicensePaid(7));
		// With no licence, no data remains and no user beyond the owner is allowed, so ann alone
		// puts the account one over the limit.
		assertEquals(0, licences.getDataRemaining(7));
		assertEquals(1, licences.checkUsersCountAgainstLicense(7), "every user beside the owner is over the limit");
		// addAccount returns a new id other than 7. A second call with the same email throws.
		long other = accounts.addAccount("bob@example.test", "pw2", Map.of(), Map.of(IUser.ACCOUNTNAME, "Bob Ltd"));
		assertNotEquals(7, other);
		assertFalse(licences.hasAppLicense(other, APPS_LICENSE.FileSharing.name()), "only the server's account has a licence source");
		assertThrows(Exception.class, () -> accounts.addAccount("bob@example.test", "x", Map.of(), Map.of()));
	}

	@Test
	void verificationCodeIsKeptUntilRemoved() {
		MFAService mfa = new MFAService(store);
		// The six-digit code is kept per email without regard to case until it is removed. MFA
		// starts off and is switched per account.
		String code = mfa.createVerificationCode("ann@example.test");

		assertTrue(code.matches("\\d{6}"));
		assertEquals(code, mfa.getVerificationCode("ANN@example.test"));
		mfa.removeVerificationCode("ann@example.test");
		assertNull(mfa.getVerificationCode("ann@example.test"));

		assertFalse(mfa.isMFAEnabled(7));
		mfa.setMFAEnabled(7, true);
		assertTrue(mfa.isMFAEnabled(7));
	}

	@Test
	void dropCodeResolvesToItsSpaceAndAnUnknownCodeIsRefused() throws Exception {
		ISpaceService spaces = core.service.getSpaceService();
		// The space gets the short code K7Q2. getCode resolves it to the space id, the server's
		// account "7" and "me" as the server holding the space.
		spaces.addSpace(null, "drop-1", "ann@example.test", "Uploads", "", ISpace.SPACE_TYPE_FILEUPLOAD, 1L);
		spaces.updateSpaceOption("drop-1", IEldanex.UID_SHORT, "K7Q2");
		SpaceService codes = new SpaceService(store);

		ItemBean code = codes.getCode("K7Q2");
		assertEquals("drop-1", code.getProperty(ISpace.SPACEID));
		assertEquals("7", code.getProperty(IUser.ACCOUNTID));
		assertEquals("me", code.getProperty(IUser.FROM), "the space is on this server");
		assertEquals("K7Q2", codes.getCodeBySpaceId("drop-1").getName());
		// An unknown code throws instead of returning null.
		assertThrows(Exception.class, () -> codes.getCode("NOPE"));
	}
}
