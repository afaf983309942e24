package com.eldanex.web.shared.service;

import java.io.Serializable;

/**
 * The public address through which an account's devices reach this server (the domain of the
 * network settings).
 */
public class Relay implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String accountId;
	private final String host;
	private final int port;
	private final boolean https;

	public Relay(String accountId, String host, int port, Boolean https) {
		this.accountId = accountId;
		this.host = host;
		this.port = port;
		// A null https counts as plain http.
		this.https = Boolean.TRUE.equals(https);
	}

	public String getAccountId() {
		return accountId;
	}

	@Override
	public String toString() {
		return (https ? "https://" : "http://") + host + ":" + port + " (account " + accountId + ")";
	}
}
