package com.eldanex.web.shared.service;

import com.eldanex.base.service.LogService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * The infrastructure relays of this server, one an account: the address the account's devices
 * are given to reach it. The network settings add one when the domain changes.
 */
public class RelayManager {

	private static final RelayManager instance = new RelayManager();

	/**
	 * Keyed by account id, so an account has one relay. ConcurrentHashMap takes no null key.
	 */
	private final Map<String, Relay> infraRelays = new ConcurrentHashMap<>();

	private RelayManager() {
	}

	public static RelayManager getInstance() {
		return instance;
	}

	/** Sets the account's relay, replacing the one it had. */
	public void addInfraRelay(Relay relay) {
		// A null account id is kept under the empty key; a later relay of the same account
		// replaces the earlier one.
		infraRelays.put(relay.getAccountId() == null ? "" : relay.getAccountId(), relay);
		LogService.log("infrastructure relay set: " + relay, Level.INFO);
	}
}
