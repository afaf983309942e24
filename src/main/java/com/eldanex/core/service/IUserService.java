/*
 * Declares the current user's account operations: authentication, init, login and close, the
 * user's own id, password, build number, account id and info, device type, push and notification
 * registration, password change and promo codes.
 */
package com.eldanex.core.service;

import com.eldanex.base.xml.XMLObject;

import java.util.Map;

public interface IUserService {
	void authenticateUser() throws Exception;
	void init() throws Exception;
	void close();
	XMLObject updateLoginData(String osType) throws Exception;
	void login() throws Exception;
	void publishNotification(String eventId, String time) ;
	String getSelfID();
	String getSelfPassword();
	boolean applyPromoCode(String promoCode);
	void setSYS_UNAME(String name) throws Exception;
	String getSYS_UNAME();
	void fcmRegister(String id);
	String getSelfBuildNumber();
	void setDeviceType(String deviceType);
	String getDeviceType();
	void pushUpdates();
	void changePassword(String userId, String password, String password2) throws Exception;
	long getAccountId();
	Map<String, String> getSelfInfo();
	void initMQ();
					
}
