/*
 * Prepares process-wide settings and starts the embedded on-premises server, then forwards logout
 * and core-service lookups to the EldanexServerService singleton. In init, INSTALLDIR is set
 * before EldanexProperties.load, and the path and port defaults are applied only after loading, so
 * stored values win over them. INSTALLTYPE is the one setting init always overwrites after
 * loading.
 */
package com.eldanex.server.desktop;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.util.Collections;
import com.eldanex.core.service.IService;
import com.eldanex.server.main.EldanexOnPremServer;
import com.eldanex.web.shared.service.EldanexServerService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Desktop service class
 */
public class EldanexServerDesktopService {

	private static EldanexServerDesktopService instance = null;
	private IService service;

	private EldanexServerDesktopService() {
		// avoid instantiation
	}

	/**
	 * Only args[0] is parsed here, as comma-separated key=value pairs, and only its INSTALLDIR
	 * entry is used; the full array is passed to EldanexOnPremServer.start.
	 */
	public static void init(String[] args) {
		Map<String, String> props = new HashMap<>();
		if (args != null && args.length > 0) {
			props = Collections.paramsToMap(args[0], ",", "=");
		}

		// The empty path resolves to the working directory, used for INSTALLDIR when none is given
		// and as the home fallback.
		String currPath = new File("").getAbsolutePath();
		if (!props.containsKey(IPreferences.INSTALLDIR)) {
			EldanexProperties.setProperty(IPreferences.INSTALLDIR, currPath);
		} else {
			EldanexProperties.setProperty(IPreferences.INSTALLDIR, props.get(IPreferences.INSTALLDIR));
		}

		EldanexProperties.load();

		// Overrides any INSTALLTYPE value that load brought in.
		EldanexProperties.setProperty(IPreferences.INSTALLTYPE, IEldanex.INSTALL_TYPE.DESKTOP.name());

		String userHomePath;
		try {
			userHomePath = new File(System.getProperty("user.home")).getAbsolutePath();
		} catch (Exception e) {
			userHomePath = currPath;
		}
		// Only fills missing paths. With home /home/u this gives /home/u/Eldanex and
		// /home/u/Desktop/Eldanex.
		if (!EldanexProperties.hasProperty(IPreferences.SYSTEMPATH)) {
			EldanexProperties.setProperty(IPreferences.SYSTEMPATH, new File(userHomePath, "Eldanex").getAbsolutePath());
		}

		if (!EldanexProperties.hasProperty(IPreferences.DOWNLOADPATH)) {
			EldanexProperties.setProperty(IPreferences.DOWNLOADPATH, new File(userHomePath, "Desktop/Eldanex").getAbsolutePath());
		}

		// 1212 is written only when no HTTPPORT was stored.
		int port = 1212;
		if (!EldanexProperties.hasProperty(INetwork.HTTPPORT)) {
			EldanexProperties.setProperty(INetwork.HTTPPORT, "" + port);
		}

		EldanexOnPremServer.start(args);
	}

	/**
	 * Lazily creates the single instance on the first call.
	 */
	public static EldanexServerDesktopService getInstance() {
		if (instance == null) {
			instance = new EldanexServerDesktopService();
		}
		return instance;
	}

	public void login(String email, String password, String link) throws Exception {
	}

	/**
	 * Errors are swallowed so callers such as _logout carry on to exit.
	 */
	public void logout() {
		try {
			EldanexServerService.getInstance().logout();
		} catch (Exception e) {
		}
	}

	public IService getCoreService() {
		return EldanexServerService.getInstance().getCoreService();
	}
}
