package com.eldanex.base.service;

import java.util.List;
import java.util.Map;

public interface IUserManager
{
	// returns true is login succeeds.
	public boolean login(String inUserId, String inPassword, String inDeviceId);

	// returns true is add (signup) succeeds.
	public boolean add(String inUserId, String inPassword, String inAccountId,
			Map<String, String> inProps);

	// returns true is delete succeeds.
	public boolean delete(String userId, String inDeviceId);

	// returns true is update succeeds.
	public boolean update(String userId, String inAccountId, String inDeviceName,
			Map<String, String> inProps);

	/**
	 * Returns a list of string property maps for the given user, not a single record.
	 */
	public List<Map<String, String>> get(String userId);
}
