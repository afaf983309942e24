package com.eldanex.web.shared.service;

import com.eldanex.base.service.IEldanex;
import com.eldanex.core.service.IService;

/**
 * Server-side hub of the web UIs: completes the setup, logs the core in and out, and hands the
 * core service on.
 */
public interface IEldanexServerService {

	void completeSetup(long accountId, String email, String loginId, String password, String dataDir, String systemDir,
			String deviceIdOrPcFile, IEldanex.INSTALL_TYPE installType) throws Exception;

	void logout() throws Exception;

	/**
	 * Null until the core is logged in; WebAppsConnection treats null as the server not logged in.
	 */
	IService getCoreService();
}
