/*
 * Turns stored or supplied startup settings into a running service session. Each login entry point
 * first writes its values into the static EldanexProperties store. All except the account login
 * then call the no-argument login(), which picks the PC-file, portable or standard path from the
 * stored install type. The chosen path builds an EldanexServiceImpl into the service field. The
 * PC-file and standard paths skip their work while ready is set, and logout clears it. Other
 * methods post account requests to a remote endpoint and write device profile settings.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.IEnc;
import com.eldanex.base.service.IErrors;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.IPlatformService;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.service.SchedulerService;
import com.eldanex.base.util.Base64;
import com.eldanex.base.util.Collections;
import com.eldanex.base.util.Email;
import com.eldanex.base.util.ErrorException;
import com.eldanex.base.util.NetworkInfo;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.persistence.IPersistenceService;
import com.eldanex.core.service.IService;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * provides login operations
 * 
 */
public class LoginController {

	/**
	 * Null until a login path builds an EldanexServiceImpl, so getService returns null before any
	 * login.
	 */
	protected IService service;

	protected IPlatformService platformService;
	
	protected IPersistenceService persistenceService;
	
	/**
	 * Set only by the failed standard login and the missing PC-file path; a later successful login
	 * does not clear it.
	 */
	public String errorMessage;

	/**
	 * Set after initServices succeeds on the standard, PC-file and account paths, and cleared by
	 * logout.
	 */
	public boolean ready = false;
	
	/**
	 * The current session's user id, or the PC file's name on the PC-file path; logout writes it
	 * into its log line.
	 */
	private String userId;
	
	/**
	 * constructor
	 */
	protected LoginController(IPersistenceService persistenceService, IPlatformService platformService) throws Exception {
		super();
		this.platformService = platformService;
		this.persistenceService = persistenceService;		
	}


	/**
	 * logins 
	 * 
	 * @param userId
	 * @param password
	 */
	protected void login(String userId, String password, boolean autologin) throws Exception {
		// Only the lowercased id is stored, so the saved properties never keep the caller's
		// casing.
		String userIdLowerCase = userId.toLowerCase();

		EldanexProperties.setProperty(IUser.USERID, userIdLowerCase);
		EldanexProperties.setProperty(IUser.DEVICEID, NetworkService.getSelfNetworkInfo().deviceID);
		EldanexProperties.setProperty(IUser.PASSWORD, password);
		EldanexProperties.setProperty(IPreferences.AUTOLOGIN, Boolean.toString(autologin));
		// The values are persisted before login() reads them back from the same store, so they
		// remain saved even if the login then fails.
		EldanexProperties.save();
		login();
	}

	protected void login(Map<String, String> props) throws Exception {
		// The install type that login() branches on must already be in the store or be supplied in
		// this map.
		EldanexProperties.loadFromArgs(props);
		login();
	}
	
	protected void login(String[] args) throws Exception {
		// args[1] selects the install type and later indices hold that type's settings; args[0] is
		// not read here.
		if (args.length > 0) {
			try {
				// Stored uppercased as the install type that login() later branches on; the
				// comparisons below ignore case.
				EldanexProperties.setProperty(IPreferences.INSTALLTYPE, args[1].toUpperCase());
				//installation type is in [1]
				if (args[1].equalsIgnoreCase(IEldanex.INSTALL_TYPE.SERVER.name()) || 
							args[1].equalsIgnoreCase(IEldanex.INSTALL_TYPE.CLIENT_LITE.name()) ) {
					//parse server args
					EldanexProperties.setProperty("IS_SERVER", "true");
					// For SERVER and CLIENT_LITE, indices 2 to 6 must exist: user id, password,
					// HTTP port, download path and system path.
					if (args[2] != null) {
						EldanexProperties.setProperty(IUser.USERID, args[2]);
					}
					if (args[3] != null) {
						EldanexProperties.setProperty(IUser.PASSWORD, args[3]);
					}
					if (args[4] != null) {
						EldanexProperties.setProperty(INetwork.HTTPPORT, args[4]);
					}
					if (args[5] != null) {
						EldanexProperties.setProperty(IPreferences.DOWNLOADPATH, args[5]);
					}
					if (args[6] != null) {
						EldanexProperties.setProperty(IPreferences.SYSTEMPATH, args[6]);
					}
					// Index 7, the install dir, is optional: on a seven-element array the
					// out-of-range exception is swallowed and INSTALLDIR keeps its prior value.
					try {
						if (args[7] != null) {
							EldanexProperties.setProperty(IPreferences.INSTALLDIR, args[7]);
						}
					} catch (Exception e) {						
					}
				} else if (args[1].equalsIgnoreCase(IEldanex.INSTALL_TYPE.CLIENT.name())) {
					EldanexProperties.setProperty("IS_SERVER", "false");
					// CLIENT puts the PC file at index 2 in place of user id and password, so port
					// is 3, download path 4, system path 5 and the optional install dir 6.
					if (args[2] != null) {
						EldanexProperties.setProperty("PCFILE", args[2]);
					}
					if (args[3] != null) {
						EldanexProperties.setProperty(INetwork.HTTPPORT, args[3]);
					}
					if (args[4] != null) {
						EldanexProperties.setProperty(IPreferences.DOWNLOADPATH, args[4]);
					}
					if (args[5] != null) {
						EldanexProperties.setProperty(IPreferences.SYSTEMPATH, args[5]);
					}
					try {
						if (args[6] != null) {
							EldanexProperties.setProperty(IPreferences.INSTALLDIR, args[6]);
						}
					} catch (Exception e) {						
					}
				} else if (args[1].equalsIgnoreCase(IEldanex.INSTALL_TYPE.ENDPOINT.name())) {
					EldanexProperties.setProperty("IS_SERVER", "false");
					// The endpoint parameters in args[2] are parsed and loaded into
					// EldanexProperties here.
					EldanexProperties.loadFromArgs(Collections.paramsToMap(args[2], ",", "="));

				} else {
					//unsupported
					StringBuilder sb = new StringBuilder();
					// Every argument is echoed into the log and the exception text, with
					// args[3] masked as it may hold a password.
					for (int i = 0; i < args.length; i++) {
						sb.append(i == 3 ? "***" : args[i]);
						sb.append(", ");
					}
					LogService.log("Unsupported installation parameters: " + sb.toString(), Level.SEVERE);
					throw new Exception("Unsupported installation parameters: " + sb.toString());
				}
				// Reached only for a recognised install type, because the unsupported branch
				// throws first.
				login();
			} catch (Exception e) {
				throw e;
			}
		} else {
			throw new Exception("Arguments size is less than 1");
		}
	}
	
	/**
	 * logins using the stored properties
	 */
	protected void login() throws Exception {
		// CLIENT goes to the PC-file login, PORTABLE is handled inline, and every other install
		// type falls through to the standard login.
		if (EldanexProperties.getProperty(IPreferences.INSTALLTYPE).equalsIgnoreCase(IEldanex.INSTALL_TYPE.CLIENT.name())) {
			loginPCClient();
		} else if (EldanexProperties.getProperty(IPreferences.INSTALLTYPE).equalsIgnoreCase(IEldanex.INSTALL_TYPE.PORTABLE.name())) {

			userId = EldanexProperties.getProperty(IUser.USERID);
			if (userId == null || userId.isEmpty()) {
				throw new Exception("Userid is invalid");
			}
			

			// The user id is passed in both of the first two constructor slots; no password is
			// read on this path.
			service = new EldanexServiceImpl(userId, userId, persistenceService, platformService);
			EldanexServiceImpl bs = (EldanexServiceImpl)service;
			// The order is init, EventService.init, the user message queue and then the files
			// service, and all four run before any preference is written.
			bs.init();

			EventService.init();
			
			bs.getUserService().initMQ();
			bs.getFilesService().init();

			// Paths from the property store and values found at runtime (build number, port,
			// internal and external IP) are copied into the session's preferences.
			bs.getPreferencesService().setPref(IPreferences.DOWNLOADPATH, EldanexProperties.getProperty(IPreferences.DOWNLOADPATH));
			bs.getPreferencesService().setPref(IPreferences.SYSTEMPATH, EldanexProperties.getProperty(IPreferences.SYSTEMPATH));
			bs.getPreferencesService().setPref(IPreferences.INSTALLDIR, EldanexProperties.getProperty(IPreferences.INSTALLDIR));
			bs.getPreferencesService().setPref(IPreferences.SELF_BUILD, bs.getUserService().getSelfBuildNumber());

			// 1212 is passed as the fallback when HTTPPORT is not set.
			bs.getPreferencesService().setPref(INetwork.HTTPPORT, Integer.toString(EldanexProperties.getIntegerProperty(INetwork.HTTPPORT, 1212)));
			bs.getPreferencesService().setPref(INetwork.INTERNALIP, bs.getNetworkService().getSelfInternalIP());
			bs.getPreferencesService().setPref(INetwork.EXTERNALIP, bs.getNetworkService().getSelfExternalIP());

			final LoginController loginController = this;
			// The HTTP server starts on its own thread so login returns without waiting for it; a
			// start failure is only logged.
			Thread th = new Thread() {
				@Override
				public final void run() {
					try {
						loginController.service.getNetworkService().startHTTP();
					} catch (Exception e) {
						LogService.log("http server not started, err:" + e.getMessage(), Level.SEVERE);
					}
				}
			};
			th.start();

			//schedule PING notification
			Calendar nextPingTime = Calendar.getInstance();
			// The first ping is scheduled one minute from now with 30 minutes passed as the repeat
			// interval; exceptions from pingAllContacts are swallowed inside the task.
			nextPingTime.add(Calendar.MINUTE, 1);
			SchedulerService.getInstance().scheduleWork("PingPong", new Runnable() {
				@Override
				public void run() {
					Thread.currentThread().setName("B.PINGPONG");
					try {
						loginController.service.getContactsService().pingAllContacts();
					} catch (Exception e) {
					}				
				}
			}, nextPingTime, 30, TimeUnit.MINUTES);
		} else {
			this.loginStandard();
		}
	}
	
	/**
	 * normal flow
	 * @throws Exception
	 */
	protected synchronized void loginStandard() throws Exception {
		try {
			// Being synchronized and checking ready makes a second call a logged no-op until
			// logout clears the flag.
			if (!ready) {
				userId = EldanexProperties.getProperty(IUser.USERID);
				String password = EldanexProperties.getProperty(IUser.PASSWORD);
				
				//check for user credentials
				if ((userId != null) && (password != null)) {
					
					// ready is set only after initServices returns, so a failure there leaves
					// ready false and the exception reaches the caller.
					service = new EldanexServiceImpl(userId, password, persistenceService, platformService);
					service.initServices();

					//now we are ready to get credentials
					ready = true;
					LogService.log("login done:" + userId + "#" + service.getNetworkService().getSelfDeviceID() + 
							", release:6.0.9.92.092224.1200", Level.WARNING);
				} else {
					// Missing credentials do not throw: the caller sees only errorMessage, with
					// ready still false, and the password is shown masked.
					errorMessage = "EXPN: no user authentication or pc file does not exists. userid:" + userId + 
										", password:" + (password == null ? null : "***");
					LogService.log(errorMessage, Level.WARNING);
				}
			} else {
				LogService.log("system is already in ready state", Level.WARNING);
			}
		} catch (Exception e) {
			throw e;
		} finally {
		}
	}

	/**
	 * loging via pc client
	 */
	protected synchronized void loginPCClient() throws Exception {
		if (!ready) {
			
			String pcFile = EldanexProperties.getProperty("PCFILE");
			// An empty or missing PC file is logged; a missing value then ends the login with an
			// error.
			if (pcFile == null || pcFile.isEmpty()) {
				LogService.log("Invalid PC file. System may not have been setup." + pcFile, Level.SEVERE);
			}
			if (pcFile == null) {
				throw new ErrorException(IErrors.CODE.PC_FILE_NOT_FOUND, "PC file is not set", null);
			}
			// A value starting with http is treated as a URL: the file is downloaded into the conf
			// dir and PCFILE is replaced by the local path.
			if (pcFile.startsWith("http")) {
				//download file and use that
				pcFile = EldanexProperties.getProperty("PCFILE");
				if (pcFile != null) {
					// The local file name comes from the response header named by IFile.FILENAME.
					HttpURLConnection conn = (HttpURLConnection)new URL(pcFile).openConnection();
					conn.connect();
					String fileName = conn.getHeaderField(IFile.FILENAME);
					//output
					LogService.log("downloading pc file to " + DownloadService.getConfDir() + ", fileName:" + fileName, Level.SEVERE);
					DownloadService.getConfDir().mkdirs();
					// only the last path part of the server supplied name is used
					File targetFile = new File(DownloadService.getConfDir(), new File(fileName).getName());
					LogService.log("downloading pc file to " + targetFile.getAbsolutePath(), Level.SEVERE);
					FileOutputStream fout = new FileOutputStream(targetFile);
					IOService.writeStreamToStream(conn.getInputStream(), fout);
					fout.close();
					conn.disconnect();
					// PCFILE is switched to the local absolute path only if the target file exists
					// after writing.
					if (targetFile.exists()) {
						//downloaded
						EldanexProperties.setProperty("PCFILE", targetFile.getAbsolutePath());
					} else {
						//failed to download
						LogService.log("failed to download PC file from " + pcFile, Level.SEVERE);
					}
					
				}
				pcFile = EldanexProperties.getProperty("PCFILE");
			}
			
			// If the download did not replace the URL, PCFILE still starts with http and the login
			// stops here.
			if (pcFile.startsWith("http")) {
				//failed to download
				throw new Exception("Failed to download PC file " + pcFile);
			}
			
			File f = new File(pcFile);
			// The path must name an existing non-directory file; otherwise
			// EldanexProperties.delete() runs before the error is thrown.
			if (f.exists() && !f.isDirectory()) {

				service = new EldanexServiceImpl(f, persistenceService, platformService);
				service.initServices();
				
				//now we are ready to get credentials
				ready = true;
				
				// Example: a PCFILE of /conf/alice.pc makes userId alice.pc.
				userId = f.getName();
						
				LogService.log("login done:" + service.getUserService().getSelfID() + "#" + 
								service.getNetworkService().getSelfDeviceID() + ", release:6.0.9.92.092224.1200", 
						   	   Level.WARNING);
			} else {
				errorMessage = "WARNING: pc file does not existor is invalid";
				EldanexProperties.delete();
				LogService.log(errorMessage, Level.WARNING);
				throw new ErrorException(IErrors.CODE.PC_FILE_NOT_FOUND, "Check expected location: " + f.getAbsolutePath(), null);
			}
		}
	}
	
	public void login(String accountId, Map<String, String> props) throws Exception {

		// Account logins copy every entry of props into EldanexProperties after adding the derived
		// device id and the private-cloud endpoint flag; the caller's map is changed in place.
		userId = props.get(IUser.USERID);

		//check for user credentials
		if ((userId != null) && (!userId.isEmpty())) {
			
			// Only the local copy is lowercased; props keeps the caller's casing, and that form is
			// what gets written to EldanexProperties. For example, Alice derives the device id
			// from alice but is stored as Alice.
			userId = userId.toLowerCase();

			// The device id is derived from the account id and the lowercased user id, then added
			// to props so that it is saved with the rest.
			String deviceId = NetworkService.getDeviceIdFromUserId(props.get(IUser.ACCOUNTID), userId);
			props.put(IUser.DEVICEID, deviceId);
			props.put(INetwork.ISPRIVATECLOUD_ENDPOINT, Boolean.TRUE.toString());

			//save props
			for (String key : props.keySet()) {
				EldanexProperties.setProperty(key, props.get(key));
			}
			
			// ready is set only after initServices returns, so a failure leaves it unchanged and
			// propagates to the caller.
			service = new EldanexServiceImpl(accountId, props, persistenceService, platformService);
			service.initServices();

			//now we are ready to get credentials
			ready = true;
			LogService.log("login done:" + userId + "#" + service.getNetworkService().getSelfDeviceID() + 
					", release:6.0.9.92.092224.1200", Level.WARNING);
		} else {
			throw new Exception("Please define a valid userid");
		}
	}
	
	/**
	 * logs in as proxy user
	 */
	@Deprecated
	public void loginAsProxy(String contactId, String contactDeviceId) throws Exception {
		try {
			// The local device id is captured first and stored with the contact's credentials
			// below.
			NetworkInfo ni = NetworkService.getSelfNetworkInfo();
			
			//do login stuff
			StringBuilder xml = new StringBuilder();
			xml.append(XMLUtil.xmlTag(IUser.USERID, contactId));
			xml.append(XMLUtil.xmlTag(IUser.DEVICEID, contactDeviceId));

			String response = NetworkService.serverAction("Examplesoft", IEldanex.eldanexSystemDeviceId, "ci", xml.toString());
			
			XMLObject resXml = new XMLObject(response);
			
			// The contact's password arrives Base64-encoded under /contact and is decoded before
			// it is stored.
			String password = resXml.getProperties("/contact").get(IUser.PASSWORD);
			
			EldanexProperties.setProperty(IUser.USERID, contactId);
			EldanexProperties.setProperty(IUser.DEVICEID, ni.deviceID);
			EldanexProperties.setProperty(IUser.PASSWORD, new Base64().decodeToStr(password));
			EldanexProperties.setProperty(IPreferences.AUTOLOGIN, Boolean.FALSE.toString());
			// There are two saves: the first holds the credentials with autologin off, and the
			// second adds device profile 2 with auto-updates off.
			EldanexProperties.save();

			EldanexProperties.setProperty(IPreferences.DEVICEPROFILE, Byte.toString((byte) 2));
			EldanexProperties.setProperty(IPreferences.DO_AUTO_UPDATES, Boolean.FALSE.toString());

			EldanexProperties.save();
			
			// login() dispatches on the stored install type; the preference calls below need the
			// service that it builds.
			login();
			
			service.getPreferencesService().setPref(IPreferences.DEVICEHIDDEN, "true");
			service.getPreferencesService().setPref("DOWNLOAD_FOLDER_INC_SELFID", Boolean.FALSE.toString());
			service.getPreferencesService().getPref("DOWNLOAD_FOLDER_ALGO", Integer.toString(4));
		} catch (Exception e) {
			throw e;
		}
	}

	protected synchronized void logout() {
		if (ready) {
			try {
				// ready is cleared before service.logout, so the controller counts as logged out
				// even when that call throws; the error is logged and not rethrown.
				ready = false;
				service.logout();
				LogService.log("logout done:" + userId, Level.WARNING);
			} catch (Exception e) {
				LogService.log("logout failed. err:" + e.getMessage(), Level.WARNING);
			}
		}
	}
	
	/**
	 * creates account for user
	 */
	@Deprecated
	protected static boolean createAccount(String firstName, String lastName, String userId, 
										   String password, String reminderQuestion, String reminderAnswer) throws Exception {
		// The id is trimmed and lowercased before any check, so the email test and the request
		// both use that form.
		userId = userId.trim().toLowerCase();
		UserSessionImpl.validateLength("First Name", firstName, 2);
		UserSessionImpl.validateLength("Last Name", lastName, 2);
		UserSessionImpl.validateLength("Password", password, 4);
		UserSessionImpl.validateLength("Reminder Answer", password, 2);
		if (!(new Email(userId).isValidEmail())) {
			throw new Exception("Email is invalid");
		}

		try {
			StringBuilder sb = new StringBuilder();
			sb.append(XMLUtil.xmlTag(IUser.USERID, userId));
			sb.append(XMLUtil.xmlTag(IUser.PASSWORD, password));
			sb.append(XMLUtil.xmlTag(IUser.FNAME, firstName));
			sb.append(XMLUtil.xmlTag(IUser.LNAME, lastName));
			sb.append(XMLUtil.xmlTag(IUser.REMQ, reminderQuestion));
			sb.append(XMLUtil.xmlTag(IUser.REMA, reminderAnswer));
			
			StringBuilder postData = new StringBuilder();
			postData.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			postData.append("<request>");
			postData.append(sb);								 
			postData.append("</request>");
			
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("a", "ca");
			
			// The action ca is sent both in the form data and in the query string. The last
			// argument is a name-based UUID from the bytes of IEnc.SK2, so it is the same on every
			// call.
			String xml = NetworkService.post("https://www.examplesoft.example/b4/x/a?a=ca", data, postData.toString(), UUID.nameUUIDFromBytes(IEnc.SK2.getBytes()).toString());
		
			XMLObject xmlo = new XMLObject(xml);
			String status = xmlo.getNodeText("/status");
			String details = xmlo.getNodeText("/details");
			
			// Only a status of error, in any case, fails, and the server's details text becomes
			// the exception message; any other status returns true.
			if (status.equalsIgnoreCase("error")) {
				throw new Exception(details);
			}
			
		} catch (Exception e) {
			throw e;
		}
		return true;
	}

	/**
	 * resets password
	 * 
	 * @param userId
	 * @param password
	 * @param reminderQuestion
	 * @param reminderAnswer
	 * @throws Exception
	 */
	@Deprecated
	protected static boolean resetPassword(String userId, String password, String reminderQuestion, String reminderAnswer,
								    boolean remember) throws Exception {
		userId = userId.trim().toLowerCase();

		try {
			StringBuilder sb = new StringBuilder();
			sb.append(XMLUtil.xmlTag(IUser.USERID, userId));
			sb.append(XMLUtil.xmlTag(IUser.PASSWORD, password));
			sb.append(XMLUtil.xmlTag(IUser.REMQ, reminderQuestion));
			sb.append(XMLUtil.xmlTag(IUser.REMA, reminderAnswer));
			// Unlike account creation, the remember flag is sent as the text true or false, and no
			// field is validated before posting.
			sb.append(XMLUtil.xmlTag(IUser.REME, Boolean.toString(remember)));
			
			StringBuilder postData = new StringBuilder();
			postData.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			postData.append("<request>");
			postData.append(sb);								 
			postData.append("</request>");
			
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("a", "rp");
			
			String url = "https://www.examplesoft.example/b4/x/a?a=rp";
			
			String xml = NetworkService.post(url, data, postData.toString(), UUID.nameUUIDFromBytes(IEnc.SK2.getBytes()).toString());
		
			XMLObject xmlo = new XMLObject(xml);
			String status = xmlo.getNodeText("/status");
			String details = xmlo.getNodeText("/details");
			
			// As with account creation, only an error status fails, and it carries the server's
			// details text.
			if (status.equalsIgnoreCase("error")) {
				throw new Exception(details);
			}
			
		} catch (Exception e) {
			throw e;
		}
		return true;
	}

	/**
	 * saves the download location if it exists
	 */
	protected void setDownloadLocation(String targetDir) throws Exception {
		// The check runs before anything is written, so a missing path leaves DOWNLOADPATH and the
		// saved file unchanged.
		if (!(new File(targetDir).exists())) {
			throw new Exception("Download location does not exist");
		}
		
		EldanexProperties.setProperty(IPreferences.DOWNLOADPATH, targetDir);
		EldanexProperties.save();
	}

	protected IService getService() {
		return service;
	}

	protected void setProfileDesktop() {
		// Sets profile value 1 with background server start off and push-pull work on, all saved
		// in one call.
		EldanexProperties.setProperty(IPreferences.DEVICEPROFILE, Byte.toString((byte) 1));
		EldanexProperties.setProperty(IPreferences.STARTSERVERBG, Boolean.FALSE.toString());
		EldanexProperties.setProperty(IPreferences.STARTPUSHPULLWORK, Boolean.TRUE.toString());
		EldanexProperties.save();
	}

	protected void setProfilePhone() {
		
		// STARTSERVER is saved on its own first. The remaining settings, profile value 0 with
		// every listed background job and device email off, are saved together afterwards.
		EldanexProperties.setProperty(IPreferences.STARTSERVER, Boolean.FALSE.toString());
		EldanexProperties.save();
		
		EldanexProperties.setProperty(IPreferences.DEVICEPROFILE, Byte.toString((byte) 0));
		EldanexProperties.setProperty(IPreferences.STARTSERVERBG, Boolean.FALSE.toString());
		EldanexProperties.setProperty(IPreferences.STARTPUSHPULLWORK, Boolean.FALSE.toString());
		EldanexProperties.setProperty(IPreferences.STARTREPORTWORK, Boolean.FALSE.toString());
		EldanexProperties.setProperty(IPreferences.STARTSENDRULESWORK, Boolean.FALSE.toString());
		EldanexProperties.setProperty(IPreferences.STARTCONVSYNCWORK, Boolean.FALSE.toString());

		EldanexProperties.setProperty(IPreferences.SENDDEVICEOFFLINEEMAIL, Boolean.FALSE.toString());
		EldanexProperties.setProperty(IPreferences.SENDDEVICEONLINEEMAIL, Boolean.FALSE.toString());
		
		EldanexProperties.save();
	}

	/**
	 * Returns ready, so it is true after a standard, PC-file or account login and false after
	 * logout; the portable path leaves it unchanged.
	 */
	public boolean isLoggedIn() {
		return ready;
	}
}
