package com.eldanex.web.shared.service;

import com.eldanex.base.service.ILicense.APPS_LICENSE;
import com.eldanex.common.util.ItemBean;
import com.eldanex.web.shared.service.IPermissions.PERMISSION;
import com.eldanex.web.shared.service.IPermissions.REPORTS_PERMISSION;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * What each user of an account may do: a PERMISSION per module, the reports the user may open, and
 * the devices the user may work on. The account's owner may do everything on every device of the
 * account. A module never set counts as VIEW, as the permissions screen shows it.
 */
public class PermissionsService {

	private final WebStore store;
	private final AccountService accounts;

	PermissionsService(WebStore store, AccountService accounts) {
		this.store = store;
		this.accounts = accounts;
	}

	/** The stored permission, or null when none was set. */
	public PERMISSION getPermissionForModule(long accountId, String userId, APPS_LICENSE module) {
		// A stored name that is no longer a PERMISSION constant throws IllegalArgumentException.
		String v = store.get(key(accountId, userId, module.name()));
		return v == null ? null : PERMISSION.valueOf(v);
	}

	public void setPermission(long accountId, String userId, APPS_LICENSE module, PERMISSION permission) {
		// Null removes the record, so the module falls back to VIEW.
		store.set(key(accountId, userId, module.name()), permission == null ? null : permission.name());
	}

	public boolean hasPermission(long accountId, String userId, APPS_LICENSE module) {
		// Relies on the enum order NONE < VIEW < ADD_MODIFY < ALL.
		return level(accountId, userId, module).compareTo(PERMISSION.VIEW) >= 0;
	}

	public boolean hasAddPermission(long accountId, String userId, APPS_LICENSE module) {
		return level(accountId, userId, module).compareTo(PERMISSION.ADD_MODIFY) >= 0;
	}

	public boolean hasDeletePermission(long accountId, String userId, APPS_LICENSE module) {
		return level(accountId, userId, module) == PERMISSION.ALL;
	}

	public Collection<REPORTS_PERMISSION> getReportsPermissions(long accountId, String userId) {
		// The owner gets every report, whatever is stored.
		if (isOwner(accountId, userId)) {
			return new LinkedList<>(Arrays.asList(REPORTS_PERMISSION.values()));
		}
		// A set, so a name stored twice is listed once, in stored order.
		Collection<REPORTS_PERMISSION> reports = new LinkedHashSet<>();
		for (String r : store.getList(key(accountId, userId, "REPORTS"))) {
			reports.add(REPORTS_PERMISSION.valueOf(r));
		}
		return reports;
	}

	public void setReportsPermissions(long accountId, String userId, Collection<REPORTS_PERMISSION> reports) {
		List<String> names = new LinkedList<>();
		for (REPORTS_PERMISSION r : reports) {
			names.add(r.name());
		}
		store.setList(key(accountId, userId, "REPORTS"), names);
	}

	/** The names of the devices the user may use; the owner may use all of the account's. */
	public Collection<String> getAllowedDevices(long accountId, String userId) {
		if (isOwner(accountId, userId)) {
			List<String> all = new LinkedList<>();
			for (ItemBean device : accounts.getDevices(accountId, "*", "*", "*")) {
				all.add(device.getName());
			}
			return all;
		}
		// The stored names are returned as kept, without checking them against the account's
		// current devices.
		return store.getList(key(accountId, userId, "DEVICES"));
	}

	public void setAllowedDevices(long accountId, String userId, Collection<ItemBean> devices) {
		List<String> names = new LinkedList<>();
		for (ItemBean device : devices) {
			// Nulls, nameless devices and repeated names are skipped; the first occurrence keeps
			// its place.
			if (device != null && device.getName() != null && !names.contains(device.getName())) {
				names.add(device.getName());
			}
		}
		// An empty list removes the record, and the user then has no device.
		store.setList(key(accountId, userId, "DEVICES"), names);
	}

	private PERMISSION level(long accountId, String userId, APPS_LICENSE module) {
		if (isOwner(accountId, userId)) {
			return PERMISSION.ALL;
		}
		PERMISSION p = getPermissionForModule(accountId, userId, module);
		// A module never set counts as VIEW, not NONE.
		return p == null ? PERMISSION.VIEW : p;
	}

	private boolean isOwner(long accountId, String userId) {
		String owner = accounts.getOwner(accountId);
		// Case is ignored, matching the lower-cased user ids in the keys.
		return owner != null && userId != null && owner.equalsIgnoreCase(userId);
	}

	private static String key(long accountId, String userId, String what) {
		// Example: account 12, user "U1" and module name M give "PERM.12.u1.M".
		return "PERM." + accountId + "." + WebStore.id(userId) + "." + what;
	}
}
