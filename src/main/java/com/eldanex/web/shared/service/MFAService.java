package com.eldanex.web.shared.service;

import com.eldanex.base.service.LogService;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.logging.Level;

/**
 * Verification codes sent by e-mail (sign-up, password reset, and the second factor of a console
 * log-in when the account has MFA on). The mail goes out through the core's message service (the
 * relay's e-mail action); the code is kept until it is removed.
 */
public class MFAService {

	private final WebStore store;
	private final SecureRandom random = new SecureRandom();

	MFAService(WebStore store) {
		this.store = store;
	}

	/** Makes a new 6-digit code for the user, keeps it and mails it to the user. */
	public String createVerificationCode(String userId) {
		// Zero-padded so every code has six digits: 4217 becomes "004217".
		String code = String.format("%06d", random.nextInt(1000000));
		// Kept before mailing, so a failed mail still leaves the returned code valid.
		store.set(key(userId), code);
		try {
			store.core().getMessageService().sendEmail(Collections.singletonList(userId), "Verification code",
					"Your verification code is " + code);
		} catch (Exception e) {
			LogService.log("verification code not mailed to " + userId + ": " + e.getMessage(), Level.WARNING);
		}
		return code;
	}

	public void removeVerificationCode(String userId) {
		// Null deletes the record.
		store.set(key(userId), null);
	}

	public boolean isMFAEnabled(long accountId) {
		// No record reads as false.
		return Boolean.parseBoolean(store.get("MFA." + accountId));
	}

	public void setMFAEnabled(long accountId, Boolean enabled) {
		// Null is stored as "false".
		store.set("MFA." + accountId, Boolean.toString(Boolean.TRUE.equals(enabled)));
	}

	/** The code waiting for the user, or null. */
	String getVerificationCode(String userId) {
		return store.get(key(userId));
	}

	private static String key(String userId) {
		// The user id is trimmed and lower-cased, so a code is found whatever the case of the id.
		return "MFA.CODE." + WebStore.id(userId);
	}
}
