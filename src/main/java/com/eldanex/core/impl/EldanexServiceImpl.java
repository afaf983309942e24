/*
 * Builds and tears down the set of services behind one logged-in session. Every public constructor
 * first runs the private one, which creates the network, private-cloud and message services. Each
 * public constructor then creates the user session, initialises persistence, and creates the
 * download and preferences services. initServices() runs init() to build the remaining services,
 * then starts them in a fixed order. logout() stops them in reverse-like order and clears the
 * fields. The transfersAllowed flag doubles as the logged-in marker that logout() checks.
 */
package com.eldanex.core.impl;

import com.eldanex.base.http.IHttpService;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.IErrors;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPlatformService;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.IVersion;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.SchedulerService;
import com.eldanex.base.service.TransfersService;
import com.eldanex.base.util.ErrorException;
import com.eldanex.base.util.Xfer;
import com.eldanex.core.persistence.IPersistenceService;
import com.eldanex.core.service.IChatService;
import com.eldanex.core.service.ICommentsService;
import com.eldanex.core.service.ICompressionSavingsService;
import com.eldanex.core.service.IContactsService;
import com.eldanex.core.service.IConversationService;
import com.eldanex.core.service.IDownloadService;
import com.eldanex.core.service.IErrorsService;
import com.eldanex.core.service.IFileService;
import com.eldanex.core.service.IFileTransferService;
import com.eldanex.core.service.ILicenseService;
import com.eldanex.core.service.IMessageService;
import com.eldanex.core.service.INetworkService;
import com.eldanex.core.service.IPreferencesService;
import com.eldanex.core.service.IPrivateCloudService;
import com.eldanex.core.service.IReportService;
import com.eldanex.core.service.IService;
import com.eldanex.core.service.ISpaceService;
import com.eldanex.core.service.ISyncService;
import com.eldanex.core.service.IUsageService;
import com.eldanex.core.service.IUserService;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

public final class EldanexServiceImpl implements IService {

	private IPersistenceService persistenceService;
	ISpaceService spaceService;
	IUserService userService;
	private IMessageService messageService;
	IFileService filesService;
	IPreferencesService preferencesService;
	private IPrivateCloudService privateCloudService;
	private ICommentsService commentsService;
	IContactsService contactsService;
	private IConversationService conversationService;
	ISyncService syncService;
	ILicenseService licenseService;
	private IDownloadService downloadService;
	IFileTransferService fileTransferService;
	INetworkService networkService;
	IUsageService usageService;
	IReportService reportService;
	private IChatService chatService;
	IHttpService httpService;
	IErrorsService errorsService;
	private ICompressionSavingsService compressionSavingsService;
	private IPlatformService platformService;

	/**
	 * Shared first step of every public constructor. It leaves user, persistence-initialised and
	 * preference-dependent services unset; those are created by the caller afterwards.
	 */
	private EldanexServiceImpl(IPersistenceService persistence,IPlatformService platform) {
		this.platformService = platform;
		this.persistenceService = persistence;
		this.networkService = new NetworkServiceImpl(this);
		this.privateCloudService = new PrivateCloudImpl(this);
		this.messageService = new MessageServiceImpl(this);

		String devicetype = EldanexProperties.getProperty(IUser.DEVICETYPE);
		if (devicetype == null || devicetype.isEmpty()) {
			devicetype = IUser.DEVICETYPE_DESKTOP;
		}
	}

	// login Constructors
	public EldanexServiceImpl(String userid, String password,
			IPersistenceService persistence,IPlatformService platform) throws Exception {
		// Preferences are created only after persistence.init(userid, password), so the
		// preferences service is built against an already-initialised store. init() reads
		// preferences, so this constructor must finish before initServices() is called.
		this(persistence,platform);
		this.userService = new UserSessionImpl(this, userid, password);
		// An unset or empty DEVICETYPE property falls back to the desktop type before it is passed
		// to the user session.
		String devicetype = EldanexProperties.getProperty(IUser.DEVICETYPE);
		if (devicetype == null || devicetype.isEmpty()) {
			devicetype = IUser.DEVICETYPE_DESKTOP;
		}
		this.userService.setDeviceType(devicetype);
		persistence.init(userid, password);
		this.downloadService = new DownloadServiceImpl(this);
		this.preferencesService = new PreferencesServiceImpl(this);
	}

	/**
	 * Logs in from a private cloud access file. An unreadable file, or one with no properties,
	 * throws PC_FILE_INVALID, and nothing is written to EldanexProperties in that case.
	 */
	public EldanexServiceImpl(File pcfile, IPersistenceService persistence,IPlatformService platform) throws Exception {
		this(persistence,platform);

		File providedpcfile = pcfile;
		EldanexServiceImpl eldanexService = this;
		Map<String, String> pcdata = eldanexService.privateCloudService.getAccessFileProperties(pcfile);

		// A null or empty property map takes the else branch and throws before any property is
		// written.
		if (pcdata != null && !pcdata.isEmpty()) {
			// try computing the private cloud file path...
			try {
				File conf = DownloadService.getConfDir();
				if (conf != null && !conf.exists()) {
					conf.mkdirs();
				}

				// Paths are compared case-insensitively. A file already inside the conf directory
				// stays where it is; any other file is moved there.
				if (!pcfile.getParentFile().getAbsolutePath().equalsIgnoreCase(conf.getAbsolutePath())) {
					File newpcfile = new File(conf, pcfile.getName());
					// A file of the same name in the conf directory is deleted first so renameTo
					// has a free target.
					if (newpcfile.exists()) {
						newpcfile.delete();
					}

					// If the move fails, PCFILE keeps pointing at the file's original location, so
					// later loading still finds it.
					if (pcfile.renameTo(newpcfile)) {
						EldanexProperties.setProperty("PCFILE", newpcfile.getAbsolutePath());
					} else {
						EldanexProperties.setProperty("PCFILE", pcfile.getAbsolutePath());
					}
				} else {
					EldanexProperties.setProperty("PCFILE", pcfile.getAbsolutePath());
				}
			} catch (Exception ex) {
				// ignore
			}

			// Every access-file property is copied into the global properties. The three identity
			// keys below are then set again from the same map.
			for (String pckey : pcdata.keySet()) {
				EldanexProperties.setProperty(pckey, pcdata.get(pckey));
			}

			EldanexProperties.setProperty(IUser.ACCOUNTID, pcdata.get(IUser.ACCOUNTID));
			EldanexProperties.setProperty(IUser.USERID, pcdata.get(IUser.USERID));
			EldanexProperties.setProperty(IUser.DEVICEID, pcdata.get(IUser.DEVICEID));

			// at this point, deviceid, userid is avaialable in properties
			EldanexProperties.setProperty(IPreferences.INSTALLTYPE, IEldanex.INSTALL_TYPE.CLIENT.name());

			String userid = pcdata.get(IUser.USERID);
			// The password comes from the access file itself rather than from a caller argument.
			String password = pcdata.get(IUser.PASSWORD);
			eldanexService.userService = new UserSessionImpl(eldanexService, userid, password);

			String devicetype = EldanexProperties.getProperty(IUser.DEVICETYPE);
			if (devicetype == null || devicetype.isEmpty()) {
				devicetype = IUser.DEVICETYPE_DESKTOP;
			}
			eldanexService.userService.setDeviceType(devicetype);

			eldanexService.persistenceService.init(userid, password);
			eldanexService.downloadService = new DownloadServiceImpl(eldanexService);
			eldanexService.preferencesService = new PreferencesServiceImpl(eldanexService);

			// The access file is reloaded from the PCFILE path, which is the moved location when
			// the rename succeeded. Properties are then saved so PCFILE and the copied keys
			// persist.
			eldanexService.privateCloudService.loadAccessFile(new File(EldanexProperties.getProperty("PCFILE")));
			EldanexProperties.save();
			return;
		} else {
			throw new ErrorException(IErrors.CODE.PC_FILE_INVALID, "Check file is valid: "+providedpcfile.getAbsolutePath(), null);
		}
	}

	/**
	 * Login with a token. userMap supplies USERID and PASSWORD and is also passed whole to the
	 * user session.
	 */
	public EldanexServiceImpl(String token, Map<String, String> userMap,  IPersistenceService persistence,IPlatformService platform) throws Exception {

		this(persistence,platform);
		String userid = userMap.get(IUser.USERID);
		String password = userMap.get(IUser.PASSWORD);

		EldanexServiceImpl eldanexService = this;
		eldanexService.userService = new UserSessionImpl(eldanexService, userid, password,token,userMap);
		String devicetype = EldanexProperties.getProperty(IUser.DEVICETYPE);
		if (devicetype == null || devicetype.isEmpty()) {
			devicetype = IUser.DEVICETYPE_DESKTOP;
		}
		eldanexService.userService.setDeviceType(devicetype);

		eldanexService.persistenceService.init(userid, password);
		eldanexService.downloadService = new DownloadServiceImpl(eldanexService);
		eldanexService.preferencesService = new PreferencesServiceImpl(eldanexService);

		// Each userMap entry, including USERID and PASSWORD if present, is stored as a preference.
		// This can only happen after the preferences service exists.
		for (String pckey : userMap.keySet()) {
			eldanexService.preferencesService.setPref(pckey, userMap.get(pckey));
		}

	}

	/**
	 * Builds the services that need a user session and applies the throttle prefs: the part of
	 * initServices() without the HTTP start, the cloud login and postLogin (the PORTABLE login
	 * does those steps itself).
	 */
	final void init() throws Exception {
		// Each service receives this object, so services built later can reach the ones built
		// earlier through the getters.
		this.commentsService = new CommentsServiceImpl(this);
		this.conversationService = new ConversationServiceImpl(this);
		this.spaceService = new SpaceServiceImpl(this);
		this.syncService = new RuleSyncService(this);
		this.licenseService = new LicenseHandler(this);

		this.filesService = new FileServiceImpl(this);

		this.fileTransferService = new FileTransferServiceImpl(this);

		this.usageService = new UsageTracker(this);

		// A failing chat service constructor is swallowed, leaving chatService null and
		// getChatService() returning null.
		try {
			this.chatService = new ChatServiceImpl(this);
		} catch (Exception ex) {
			// no op
		}

		this.contactsService = new ContactsServiceImpl(this);

		this.reportService = new ReportServiceImpl(this);

		this.httpService = new HttpMessageHandler(this);

		this.errorsService = new ErrorsServiceDelegate(this);

		this.compressionSavingsService = new CompressionSavingsServiceImpl(this);

		try {
			// Throttling is applied only when THROTTLE_ENABLED is true and THROTTLE_SPEED parses
			// to a positive int. For example, "500" calls setThrottle(true, 500). "0", "-1" or a
			// missing value take the else branch.
			boolean throttle = this.preferencesService.getBooleanPref(IPreferences.THROTTLE_ENABLED, false);
			if (throttle) {
				int throttle_speed = Integer.parseInt(this.preferencesService
						.getPref(IPreferences.THROTTLE_SPEED, "-1"));
				if (throttle_speed > 0) {
					Xfer.setThrottle(true, throttle_speed);
				} else {
					// A non-positive speed turns throttling off and rewrites both prefs to "false"
					// and "-1". The stored prefs then agree with the disabled state.
					Xfer.setThrottle(false, 0);
					this.preferencesService.setPref(IPreferences.THROTTLE_ENABLED, "false");
					this.preferencesService.setPref(IPreferences.THROTTLE_SPEED, "-1");
				}
			} else {
				Xfer.setThrottle(false, 0);
				this.preferencesService.setPref(IPreferences.THROTTLE_ENABLED, "false");
				this.preferencesService.setPref(IPreferences.THROTTLE_SPEED, "-1");
			}
		} catch (Exception ex) {
			// A non-numeric THROTTLE_SPEED throws NumberFormatException and lands here. That
			// resets the prefs the same way as the disabled case.
			Xfer.setThrottle(false, 0);
			this.preferencesService.setPref(IPreferences.THROTTLE_ENABLED, "false");
			this.preferencesService.setPref(IPreferences.THROTTLE_SPEED, "-1");
		}
	}

	@Override
	public final void initServices() throws Exception {

		try {
			// A failure to start the HTTP server is only logged, and login carries on without it.
			this.networkService.startHTTP();
		} catch (Exception th) {
			LogService.log("http server not started, err:" + th.getMessage(),
					Level.SEVERE);
		}

		long t1 = System.currentTimeMillis();

		// init() must come first so the files, sync and user services exist before their own init
		// calls below.
		init();

		EventService.init();
		this.userService.init();

		this.filesService.init();

		this.syncService.initRules();

		// For a private-cloud client or server, received files that already exist are always
		// overwritten.
		if (this.privateCloudService.isClient() || this.privateCloudService.isServer()) {
			this.preferencesService.setPref("RECEIVEPOLICY",
					IVersion.RECEIVEFILEEXISTPOLICY.OVERWRITE.name());
		}

		// Path settings are copied from the global properties into the per-user preferences on
		// every login.
		this.preferencesService.setPref(IPreferences.DOWNLOADPATH,
				EldanexProperties.getProperty(IPreferences.DOWNLOADPATH));
		this.preferencesService.setPref(IPreferences.SYSTEMPATH,
				EldanexProperties.getProperty(IPreferences.SYSTEMPATH));
		this.preferencesService.setPref(IPreferences.INSTALLDIR,EldanexProperties.getProperty(IPreferences.INSTALLDIR));
		this.preferencesService.setPref(IPreferences.SELF_BUILD,this.userService.getSelfBuildNumber());
		// Uses the HTTPPORT property, with 1212 passed as the default, and stores it as a string
		// preference.
		this.preferencesService.setPref(INetwork.HTTPPORT,Integer.toString(EldanexProperties.getIntegerProperty(INetwork.HTTPPORT, 1212)));

		try{
		// Failures in the platform's post-login hook are swallowed so they cannot fail the login.
		this.platformService.postLogin();
		}catch(Exception th){
		  //no op
		}
	}

	@Override
	public final synchronized void logout() {
		// The flag starts true and is cleared here. A second call therefore logs "already logged
		// out" and returns. Because the method is synchronized, two concurrent calls cannot both
		// pass this check.
		if (!this.allowTransfers()) {
			LogService.log("already logged out", Level.SEVERE);
			return;
		}
		this.setAllowTransfers(false);

		// Each shutdown step has its own try block, so one failing service does not stop the
		// others from closing.
		try {
			this.filesService.close();
		} catch (Exception th) {
			// ignore
		}		
		
		try {
			this.platformService.preLogout();
		} catch (Exception th) {
			//no op
		}

		try {
			SchedulerService.getInstance().close();
		} catch (Throwable th) {
			//no op
		}

		try {
			TransfersService.getInstance().stop();
		} catch (Exception th) {
			//no op
		}

		

		try {
			this.syncService.close();
		} catch (Exception th) {
			// no op
		}

        	try {
			this.networkService.stopHTTP();
		} catch (Exception th) {
			// no op
		}
       	try {
			this.userService.close();
		} catch (Exception th) {
			// no op
		}

		
		// Events are closed after the user service and before the message service and persistence.
		try {
			EventService.close();
		} catch (Throwable th) {
			
		}
		
		
		try {
			this.messageService.close();
		} catch (Throwable th) {
			// no op
		}
       
		try {
			this.persistenceService.close();
		} catch (Exception th) {
			// no op
		}

		try {
			this.platformService.postLogout();
		} catch (Exception th) {
			//no op
		}

		// Logging is closed last, after the platform's post-logout hook.
		try {
			LogService.close();
		} catch (Exception th) {
			// no op
		}

		// Once the fields are cleared, most getters return null, so callers must not use the
		// services after logout.
		this.spaceService = null;
		this.userService = null;
		this.messageService = null;
		this.filesService = null;
		this.persistenceService = null;
		this.preferencesService = null;
		this.privateCloudService = null;
		this.commentsService = null;
		this.contactsService = null;
		this.conversationService = null;
		this.syncService = null;
		this.licenseService = null;
		this.downloadService = null;
		this.fileTransferService = null;
		this.networkService = null;
		this.usageService = null;
		this.reportService = null;
		this.platformService = null;
		this.chatService = null;
		this.httpService = null;
	}

	@Override
	public final ISpaceService getSpaceService() {
		return spaceService;
	}

	@Override
	public final IUserService getUserService() {
		return userService;
	}

	@Override
	public final IMessageService getMessageService() {
		return messageService;
	}

	@Override
	public final IFileService getFilesService() {
		return filesService;
	}

	@Override
	public final IPersistenceService getPersistenceService() {
		return persistenceService;
	}

	@Override
	public final IPreferencesService getPreferencesService() {
		return preferencesService;
	}

	@Override
	public final IPrivateCloudService getPrivateCloudService() {
		return privateCloudService;
	}

	@Override
	public final ICommentsService getCommentsService() {
		return commentsService;
	}

	@Override
	public final IContactsService getContactsService() {
		return contactsService;
	}

	@Override
	public final IConversationService getConversationService() {
		return conversationService;
	}

	@Override
	public final ISyncService getSyncService() {
		return syncService;
	}

	@Override
	public final ILicenseService getLicenseService() {
		return licenseService;
	}

	@Override
	public final IDownloadService getDownloadService() {
		return downloadService;
	}

	@Override
	public final IFileTransferService getFileTransferService() {
		return fileTransferService;
	}

	@Override
	public final INetworkService getNetworkService() {
		return networkService;
	}

	@Override
	public final IUsageService getUsageService() {
		return usageService;
	}

	@Override
	public final IReportService getReportService() {
		return reportService;
	}

	@Override
	public final IPlatformService getPlatformService() {
		return platformService;
	}

	@Override
	public final IChatService getChatService() {
		return chatService;
	}

	@Override
	public final IHttpService getHttpService() {
		return httpService;
	}

	@Override
	public final IErrorsService getErrorsService() {
		return this.errorsService;
	}

	@Override
	public final ICompressionSavingsService getCompressionSavingsService() {
		return compressionSavingsService;
	}

	@Override
	public final File getLogFile() {
		return LogService.getLogFile("eldanex");
	}

	/**
	 * Starts true, so transfers are allowed from construction until logout() clears the flag.
	 * Nothing in this class sets it back to true.
	 */
	private AtomicBoolean transfersAllowed = new AtomicBoolean(true);

	@Override
	public final void setAllowTransfers(boolean b) {
		transfersAllowed.set(b);
	}

	@Override
	public final boolean allowTransfers() {
		return transfersAllowed.get();
	}

}
