package com.eldanex.web.shared.service;

import com.eldanex.base.service.ILicense;
import com.eldanex.core.service.ILicenseService;

/**
 * The licences of an account, over the core's ILicenseService (LicenseHandler), which holds the
 * licences of the vendor sign-in reply. Only the server's own account has that source; any other
 * account has no licence. No licence means refused: no app, no data, every device and user above
 * the (zero) allowance.
 */
public class LicenseService {

	private final WebStore store;
	private final AccountService accounts;

	LicenseService(WebStore store, AccountService accounts) {
		this.store = store;
		this.accounts = accounts;
	}

	/** The core's licences when they are the account's, else null. */
	private ILicenseService licences(long accountId) {
		// Only the root account's licences exist here; any other id gets null, which every caller
		// reads as no licence.
		if (accountId != store.rootAccountId()) {
			return null;
		}
		return store.core().getLicenseService();
	}

	public boolean hasAppLicense(long accountId, String appName) {
		ILicenseService l = licences(accountId);
		return l != null && l.hasAppLicense(appName);
	}

	/** How many devices the account has above its licence (PrivateCloud_Clients); 0 when within. */
	public int checkDevicesCountAgainstLicense(long accountId) {
		// Example: 7 devices and PrivateCloud_Clients 5 give 2; with no licence the allowance is
		// 0, so all 7 are over.
		int devices = accounts.getDevices(accountId, "*", "*", "*").size();
		return Math.max(0, devices - allowed(accountId, ILicense.FEATURES_LICENSE_PRIVATECLOUD.PrivateCloud_Clients.name()));
	}

	/** How many users (besides the owner) the account has above its licence (Users_Count). */
	public int checkUsersCountAgainstLicense(long accountId) {
		// The owner is not counted: 4 users with Users_Count 2 give 3 - 2 = 1; an empty list
		// counts as 0.
		int users = Math.max(0, accounts.getUsers(accountId).size() - 1);
		return Math.max(0, users - allowed(accountId, ILicense.FEATURES_LICENSE_USERS.Users_Count.name()));
	}

	public long getDataRemaining(long accountId) {
		ILicenseService l = licences(accountId);
		return l == null ? 0 : l.getLicenseRemainingData();
	}

	public boolean isAnyLicensePaid(long accountId) {
		ILicenseService l = licences(accountId);
		return l != null && l.isAnyLicensePaid();
	}

	private int allowed(long accountId, String feature) {
		ILicenseService l = licences(accountId);
		// A negative allowance counts as 0.
		return l == null ? 0 : Math.max(0, l.getFeatureAllowedInteger(feature));
	}
}
