/*
 * Holds literal keys for private-cloud server credentials, device, file and guest access, and sets
 * guest access to true by default.
 */
package com.eldanex.base.service;

public interface IPrivateCloud {
	public static final String SERVER_USERID="SERVER_USERID", SERVER_PASSWORD="SERVER_PASSWORD",SERVER_DEVICEID="SERVER_DEVICEID";
	public static final String PC_FILE = "PCFILE";
	public static final String PC_OPTION_ALLOW_GUEST="PC_OPTION_ALLOW_GUEST";
	public static final boolean PC_OPTION_ALLOW_GUEST_DEFAULT=true;
}
