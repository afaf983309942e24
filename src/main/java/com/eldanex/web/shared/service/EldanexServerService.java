package com.eldanex.web.shared.service;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.GenericPlatformService;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.core.service.EldanexService;
import com.eldanex.core.service.IService;
import com.eldanex.persistence.sql.SqlPersistenceService;

import java.io.File;
import java.util.logging.Level;

/**
 * Server-side hub of the web UIs (see IEldanexServerService). It owns the core login: the
 * persistence and platform services are made here and handed to EldanexService.
 */
public class EldanexServerService implements IEldanexServerService {

	/**
	 * Created on first use under the class lock in getInstance.
	 */
	private static EldanexServerService instance = null;

	private EldanexService core;

	private EldanexServerService() {
	}

	public static synchronized EldanexServerService getInstance() {
		if (instance == null) {
			instance = new EldanexServerService();
		}
		return instance;
	}

	/** True when this install is a self-managed or managed server. */
	public static boolean isServer() {
		IEldanex.INSTALL_TYPE type = NetworkService.getInstallType();
		// Only these two install types count as servers.
		return type == IEldanex.INSTALL_TYPE.SERVER || type == IEldanex.INSTALL_TYPE.SERVER_MANAGED;
	}

	@Override
	public synchronized void completeSetup(long accountId, String email, String loginId, String password, String dataDir,
			String systemDir, String deviceIdOrPcFile, IEldanex.INSTALL_TYPE installType) throws Exception {
		// An id of 0 or less, a null or empty user, and a null password each leave the saved value
		// unchanged.
		if (accountId > 0) {
			EldanexProperties.setProperty(IUser.ACCOUNTID, Long.toString(accountId));
		}
		// A non-empty loginId takes precedence over the e-mail as USERID.
		String userId = loginId != null && !loginId.isEmpty() ? loginId : email;
		if (userId != null && !userId.isEmpty()) {
			EldanexProperties.setProperty(IUser.USERID, userId);
		}
		if (password != null) {
			EldanexProperties.setProperty(IUser.PASSWORD, password);
		}
		EldanexProperties.setProperty(IPreferences.DOWNLOADPATH, dataDir);
		EldanexProperties.setProperty(IPreferences.SYSTEMPATH, systemDir);
		// an access link or file is the PC file; anything else names this device
		if (deviceIdOrPcFile != null && !deviceIdOrPcFile.isEmpty()) {
			if (deviceIdOrPcFile.startsWith("http") || new File(deviceIdOrPcFile).isFile()) {
				EldanexProperties.setProperty("PCFILE", deviceIdOrPcFile);
			} else {
				EldanexProperties.setProperty(IUser.DEVICENAME, deviceIdOrPcFile);
			}
		}
		EldanexProperties.setProperty(IPreferences.INSTALLTYPE, installType.name());
		EldanexProperties.setProperty(IPreferences.ISINITED, Boolean.TRUE.toString());
		EldanexProperties.setProperty("ISSETUPCOMPLETED", Boolean.TRUE.toString());
		// Saved before the re-login, so the new core reads the new settings.
		EldanexProperties.save();

		// a core that runs with the former settings is replaced
		logout();
		login();
	}

	/**
	 * Logs the core in as LoginController dispatches on INSTALLTYPE. A refused login leaves the
	 * core not ready and throws with the reason.
	 */
	public synchronized void login() throws Exception {
		if (core != null && core.isLoggedIn()) {
			return;
		}
		// SYSTEMPATH and DOWNLOADPATH must be set: new File(null) throws NullPointerException.
		EldanexService svc = new EldanexService(new SqlPersistenceService(), new GenericPlatformService(
				new File(EldanexProperties.getProperty(IPreferences.SYSTEMPATH)),
				new File(EldanexProperties.getProperty(IPreferences.DOWNLOADPATH))));
		try {
			// the desktop start sets INSTALLTYPE=DESKTOP; a client that setup joined with an access
			// file logs in with it again, as LoginController dispatches CLIENT
			String pcFile = EldanexProperties.getProperty("PCFILE");
			if (NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.DESKTOP && pcFile != null && !pcFile.isEmpty()) {
				svc.loginPCClient();
			} else {
				svc.login();
			}
		} catch (Exception e) {
			LogService.log("EXPN. core login failed, the core is not ready: " + e.getMessage(), Level.SEVERE);
			// stop what the failed login started
			try {
				if (svc.getService() != null) {
					svc.getService().logout();
				}
			} catch (Throwable t) {
			}
			throw e;
		}
		// A login that throws nothing may still leave no service. errorMessage carries the reason.
		if (svc.getService() == null) {
			throw new Exception("core is not ready: " + svc.errorMessage);
		}
		// handed out only now, so no console sign-in meets a core without its account
		core = svc;
		LogService.log("core logged in, install type " + EldanexProperties.getProperty(IPreferences.INSTALLTYPE), Level.WARNING);
	}

	@Override
	public synchronized void logout() throws Exception {
		if (core != null) {
			// If core.logout throws, the field keeps the old core.
			core.logout();
			core = null;
		}
	}

	@Override
	public IService getCoreService() {
		// The field is read once into a local, so the null check and the call see the same core.
		EldanexService c = core;
		return c == null ? null : c.getService();
	}

	// ---- web console: session, devices and the console's services ----

	/** VaadinSession attributes of a console log-in. */
	static final String SESSION_ACCOUNTID = "eldanex.session.accountId";
	static final String SESSION_USERID = "eldanex.session.userId";
	static final String SESSION_DEVICE = "eldanex.session.device";

	/**
	 * The store gets getCoreService as a method reference, not a core, so it is not bound to the
	 * core present at construction.
	 */
	private final WebStore store = new WebStore(this::getCoreService);
	private final PreferencesService preferencesService = new PreferencesService(store);
	private final AccountService accountService = new AccountService(store);
	private final PermissionsService permissionsService = new PermissionsService(store, accountService);
	private final LicenseService licenseService = new LicenseService(store, accountService);
	private final MFAService mfaService = new MFAService(store);
	private final SpaceService spaceService = new SpaceService(store);
	private com.eldanex.service.ext.service.IService localService;

	public PreferencesService getPreferencesService() {
		return preferencesService;
	}

	public AccountService getAccountService() {
		return accountService;
	}

	public PermissionsService getPermissionsService() {
		return permissionsService;
	}

	public LicenseService getLicenseService() {
		return licenseService;
	}

	public MFAService getMFAService() {
		return mfaService;
	}

	public SpaceService getSpaceService() {
		return spaceService;
	}

	/**
	 * Signs a user in to the console's session: checks the password and keeps the account and user
	 * in the VaadinSession.
	 */
	public void authenticate(com.eldanex.vaadin.IWebApp app, String userId, String password) throws Exception {
		// A refused login throws here, before the session is touched, so the previous sign-in
		// stays as it was.
		long accountId = accountService.authenticate(userId, password);
		com.vaadin.server.VaadinSession session = app.getApplication().getSession();
		session.setAttribute(SESSION_ACCOUNTID, accountId);
		// The user id is kept trimmed and in lower case. The chosen device resets to this server.
		session.setAttribute(SESSION_USERID, userId.trim().toLowerCase());
		session.setAttribute(SESSION_DEVICE, null);
	}

	private static Object sessionAttribute(com.eldanex.vaadin.IWebApp app, String name) {
		com.vaadin.server.VaadinSession session = app.getApplication().getSession();
		return session == null ? null : session.getAttribute(name);
	}

	/** The account of the signed-in user; -1 when nobody signed in. */
	public long getSessionAccountId(com.eldanex.vaadin.IWebApp app) {
		Object v = sessionAttribute(app, SESSION_ACCOUNTID);
		// authenticate stores the account as a boxed long, so the cast holds.
		return v == null ? -1 : (Long) v;
	}

	/** The signed-in user, or null. */
	public String getSessionUserId(com.eldanex.vaadin.IWebApp app) {
		return (String) sessionAttribute(app, SESSION_USERID);
	}

	/** The device the session works on; this server until another is picked. */
	public String getCurrentDevice(com.eldanex.vaadin.IWebApp app) {
		Object v = sessionAttribute(app, SESSION_DEVICE);
		return v == null ? getRootUserId() : (String) v;
	}

	public void setCurrentDevice(com.eldanex.vaadin.IWebApp app, String device) {
		app.getApplication().getSession().setAttribute(SESSION_DEVICE, device);
	}

	public boolean isAccountOwner(com.eldanex.vaadin.IWebApp app) {
		String owner = accountService.getOwner(getSessionAccountId(app));
		return owner != null && owner.equalsIgnoreCase(getSessionUserId(app));
	}

	/** The signed-in user is the server's own user. */
	public boolean isServerAdmin(com.eldanex.vaadin.IWebApp app) {
		String user = getSessionUserId(app);
		// Both the user and the account must be the root's. The root user signed in to another
		// account is not the admin.
		return user != null && user.equalsIgnoreCase(getRootUserId()) && getSessionAccountId(app) == getRootAccountId();
	}

	public boolean isCurrentDeviceServer(com.eldanex.vaadin.IWebApp app) {
		String device = getCurrentDevice(app);
		return device != null && device.equalsIgnoreCase(getRootUserId());
	}

	/** The core's account (-1 when it has none or the core is not logged in). */
	public long getRootAccountId() {
		IService c = getCoreService();
		return c == null ? -1 : c.getUserService().getAccountId();
	}

	/** The core's user: this server, as a user and as a device. */
	public String getRootUserId() {
		IService c = getCoreService();
		return c == null ? null : c.getUserService().getSelfID();
	}

	/** The service of a device of the account: this server's, or another device's. */
	public com.eldanex.service.ext.service.IService getService(long accountId, String deviceUserId) throws Exception {
		if (getCoreService() == null) {
			throw new Exception("The server is not logged in");
		}
		// A null id, an empty id and the root's id all mean this server.
		if (deviceUserId == null || deviceUserId.isEmpty() || deviceUserId.equalsIgnoreCase(getRootUserId())) {
			return getLocalService(accountId);
		}
		return getRemoteService(accountId, deviceUserId, AccountService.deviceIdOf(accountId, deviceUserId));
	}

	/** This server's own device service. */
	public synchronized com.eldanex.service.ext.service.IService getLocalService(long accountId) {
		IService c = getCoreService();
		// The cached service is rebuilt when the core has changed, for example after a re-login.
		// It is null while there is no core.
		if (localService == null || localService.getCoreService() != c) {
			localService = c == null ? null : new com.eldanex.service.ext.service.LocalService(c);
		}
		return localService;
	}

	public com.eldanex.service.ext.service.IService getRemoteService(long accountId, String userId, String deviceId) {
		// Each call builds a new RemoteService on the current core.
		return new com.eldanex.service.ext.service.RemoteService(getCoreService(), userId, deviceId);
	}
}
