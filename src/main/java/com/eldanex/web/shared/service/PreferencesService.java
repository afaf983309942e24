package com.eldanex.web.shared.service;

/**
 * Per-user settings of the console (last menu item, last tab, selected device, co-branding), kept
 * per account and user; the user "ALL" holds the account-wide ones.
 */
public class PreferencesService {

	private final WebStore store;

	PreferencesService(WebStore store) {
		this.store = store;
	}

	public String get(long accountId, String userId, String key, String defaultValue) {
		String v = store.get(key(accountId, userId, key));
		return v == null ? defaultValue : v;
	}

	public void set(long accountId, String userId, String key, String value) {
		store.set(key(accountId, userId, key), value);
	}

	private static String key(long accountId, String userId, String key) {
		// Only the user id is lower-cased; the key keeps its case. Account 12, user "U1" and key
		// "tab" give "PREF.12.u1.tab".
		return "PREF." + accountId + "." + WebStore.id(userId) + "." + key;
	}
}
