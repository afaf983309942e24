/*
 * Builds an XML change-password request from the user id and the old and new passwords, posts it,
 * and turns any reply whose status is not success into an exception carrying the reply's details.
 * The new password is checked against its confirmation and passed to
 * UserSessionImpl.validateLength before anything is built, so a mismatch never reaches the
 * network.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.IEnc;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;

import java.util.HashMap;
import java.util.UUID;

/**
 * Changes the account password at the vendor host, in the request shape of
 * LoginController.resetPassword (action "cp"), at NetworkService.vendorBaseUrl().
 */
final class PasswordManager {

	private PasswordManager() {
	}

	static boolean resetPassword(String userId, String password, String newPassword, String confirmPassword,
			boolean remember) throws Exception {
		// A null new password fails here as well, so it never reaches the request.
		if (newPassword == null || !newPassword.equals(confirmPassword)) {
			throw new Exception("Passwords do not match");
		}
		UserSessionImpl.validateLength("Password", newPassword, 4);

		StringBuilder postData = new StringBuilder();
		postData.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		postData.append("<request>");
		// The user id is trimmed and lower-cased, so userId must not be null.
		postData.append(XMLUtil.xmlTag(IUser.USERID, userId.trim().toLowerCase()));
		postData.append(XMLUtil.xmlTag(IUser.PASSWORD, password));
		postData.append(XMLUtil.xmlTag("NEWPASSWORD", newPassword));
		postData.append(XMLUtil.xmlTag(IUser.REME, Boolean.toString(remember)));
		postData.append("</request>");

		HashMap<String, String> data = new HashMap<String, String>();
		data.put("a", "cp");
		// The last argument is a name-based UUID derived from the bytes of IEnc.SK2, so it is the
		// same on every call.
		String xml = NetworkService.post(NetworkService.vendorBaseUrl() + "/x/a?a=cp", data, postData.toString(),
				UUID.nameUUIDFromBytes(IEnc.SK2.getBytes()).toString());

		XMLObject xmlo = new XMLObject(xml);
		// A null status counts as failure, and the status match ignores case.
		if (!"success".equalsIgnoreCase(xmlo.getNodeText("/status"))) {
			throw new Exception(xmlo.getNodeText("/details"));
		}
		// Failures always arrive as exceptions, so this never returns false.
		return true;
	}
}
