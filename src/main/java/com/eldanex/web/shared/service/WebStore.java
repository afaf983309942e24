package com.eldanex.web.shared.service;

import com.eldanex.core.persistence.IPreferencesPersistenceService;
import com.eldanex.core.service.IService;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The console's records (users, accounts, devices, permissions, MFA, UI settings), kept in the
 * preferences table of the core's persistence layer (directly: the core's preferences service
 * drops values over 256 characters). A list is one line an item, a map one "key=value" line an
 * entry, each part URL-encoded.
 */
class WebStore {

	/**
	 * Keeps the console's keys apart from the core's own preferences: "MFA.1" is stored as
	 * "WEB.MFA.1".
	 */
	private static final String PREFIX = "WEB.";

	private final Supplier<IService> core;

	WebStore(Supplier<IService> core) {
		this.core = core;
	}

	IService core() {
		IService c = core.get();
		if (c == null) {
			// Unchecked, so while the core is logged out every service method fails this way.
			throw new IllegalStateException("The server is not logged in");
		}
		return c;
	}

	/** The server's own account: the core's. */
	long rootAccountId() {
		return core().getUserService().getAccountId();
	}

	/** The server's own user, which is also its device in the account's device lists. */
	String rootUserId() {
		return core().getUserService().getSelfID();
	}

	private IPreferencesPersistenceService prefs() {
		return core().getPersistenceService().getPreferencesService();
	}

	/** The stored value, or null. */
	String get(String key) {
		String v = prefs().getPref(PREFIX + key, null);
		// An empty stored value reads as null.
		return v == null || v.isEmpty() ? null : v;
	}

	/** Stores the value; null removes it. */
	void set(String key, String value) {
		prefs().setPref(PREFIX + key, value);
	}

	List<String> getList(String key) {
		List<String> list = new LinkedList<>();
		String v = get(key);
		if (v != null) {
			for (String line : v.split("\n")) {
				// Empty lines are skipped. Items are URL-encoded, so none of them holds a line
				// break.
				if (!line.isEmpty()) {
					list.add(dec(line));
				}
			}
		}
		return list;
	}

	void setList(String key, Collection<String> items) {
		StringBuilder b = new StringBuilder();
		for (String item : items) {
			// Encoding turns "\n" and "=" into %0A and %3D, so an item cannot split a line. An
			// empty collection removes the record.
			b.append(enc(item)).append('\n');
		}
		set(key, b.length() == 0 ? null : b.toString());
	}

	/** The stored map, or null when there is none. */
	Map<String, String> getMap(String key) {
		String v = get(key);
		if (v == null) {
			return null;
		}
		Map<String, String> map = new LinkedHashMap<>();
		for (String line : v.split("\n")) {
			int eq = line.indexOf('=');
			// The first "=" separates key from value, since encoded keys hold none. Lines without
			// a key are skipped.
			if (eq > 0) {
				map.put(dec(line.substring(0, eq)), dec(line.substring(eq + 1)));
			}
		}
		return map;
	}

	void setMap(String key, Map<String, String> map) {
		if (map == null) {
			set(key, null);
			return;
		}
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : map.entrySet()) {
			// Entries with a null key or value are left out. An empty map is stored as "", which
			// reads back as null.
			if (e.getKey() != null && e.getValue() != null) {
				b.append(enc(e.getKey())).append('=').append(enc(e.getValue())).append('\n');
			}
		}
		set(key, b.toString());
	}

	/** Keys hold ids and e-mail addresses; they are kept in lower case so a lookup ignores case. */
	static String id(Object o) {
		// Null becomes "", so all null ids share one key.
		return o == null ? "" : o.toString().trim().toLowerCase();
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}
}
