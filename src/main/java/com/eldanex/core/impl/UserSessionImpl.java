/*
 * Manages one user's session with the server. Login sends an XML record of this device together
 * with usage counts and, for private-cloud clients, the contact list; it then checks the reply,
 * stores licences and preferences, and handles pending connection requests. init must run first:
 * it logs in, rebuilds the self-devices group, schedules periodic contact pings and an hourly
 * relogin, and then starts message retrieval as either a polled job or a long-running consumer,
 * chosen by a preference. close posts a final report, cancels scheduled jobs by name and shuts
 * down services, ignoring every error. The userId and password fields feed every login, the
 * encrypted licence file and the preference store.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EncryptionService;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.IEnc;
import com.eldanex.base.service.IErrors;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IStrings;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.service.SchedulerService;
import com.eldanex.base.service.SpaceService;
import com.eldanex.base.util.ErrorDetector;
import com.eldanex.base.util.ErrorException;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;
import com.eldanex.core.service.IUserService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public final class UserSessionImpl implements IUserService {
	static {
		try {
			// This runs in a static initializer, so the property is set when the class loads,
			// before any instance can log in; any failure here is ignored.
			System.setProperty("java.net.preferIPv4Stack", "true");
		} catch (Throwable t) {}
	}
	
	private String userId;
	/**
	 * Every login, including the hourly relogin, resends this value, and changePassword replaces
	 * it.
	 */
	private String password;

	/**
	 * This stays null until initMQ picks consumer mode, and initMQ resets it to null when it
	 * switches to polling.
	 */
	private MessageConsumerImpl messageConsumer;
	
	IService s;
	
	/**
	 * Sent as the device type both in getSelfInfo and in fcmRegister.
	 */
	private String deviceType = IUser.DEVICETYPE_DESKTOP;
	
	/**
	 * Only the second constructor sets these; a non-null serverUrl makes login post directly to
	 * that URL and append each extraParams entry as a tag.
	 */
	private String serverUrl;
	private Map<String, String> extraParams;

	/**
	 * Only stores its arguments; nothing goes over the network until init runs.
	 */
	public UserSessionImpl(IService _services, String _userId, String _pass) throws Exception {
		s = _services;
		userId = _userId;
		password = _pass;
	}

	public UserSessionImpl(IService _services, String _userId, String _pass, String _serverUrl, Map<String, String> extraLoginParams) throws Exception {
		this(_services, _userId, _pass);
		
		serverUrl = _serverUrl;
		extraParams = extraLoginParams;
	}

	@Override
	public void init() throws Exception {
		this.login();

		// Runs after login and outside any try, so if getSelfDevices throws, init stops before any
		// job is scheduled.
		this.initSelfDevices();

		// Both jobs first run one minute from now, because one minute is added; each later run
		// does nothing while allowTransfers returns false.
		Calendar one_sec_after_login = Calendar.getInstance();
		one_sec_after_login.add(Calendar.MINUTE, 1);
		
		//Ping every contact every 30 minutes
		SchedulerService.getInstance().scheduleWork("PingPong", new Runnable() {
			public void run() {
				if (s.allowTransfers()) {
					Thread.currentThread().setName("B.PINGPONG");
					
					try {
						s.getContactsService().pingAllContacts();
					} catch (Exception e) {}
				}
			}
		}, one_sec_after_login, 30, TimeUnit.MINUTES);
		
		//Relogin every hour
		SchedulerService.getInstance().scheduleWork("Relogin", new Runnable() {
			public void run() {
				if (s.allowTransfers()) {
					Thread.currentThread().setName("B.RELOGIN");
					
					try {
						// A failed relogin is only logged, and the rules reload, usage flush and
						// queue reset in the same run still go ahead.
						login();
					} catch (Exception e) {
						LogService.log(">> Failed to relogin because " + e.getMessage(), Level.SEVERE);
					}
					
					try {
						s.getSyncService().reloadRulesXML();
					} catch (Exception e) {}
					
					try {
						s.getFilesService().flushUsageBuffer();
					} catch (Exception e) {}
					
					UpdateSender.resetAllQueues();
				}
			}
		}, one_sec_after_login, 60, TimeUnit.MINUTES);
		
		// Started last, so message retrieval begins only after login and group setup have
		// succeeded.
		initMQ();
	}
	
	@Override
	public void close() {
		try {
			try {
				// The logout report holds self info, usage counts and usage XML, posted as an "lo"
				// message before any service below is closed.
				StringBuilder b = new StringBuilder();
				b.append(XMLUtil.mapToXML(getSelfInfo()));
				
				appendUsageCounts(b);
				
				b.append(s.getUsageService().getUsageXML());
				
				s.getMessageService().postXMLMessage("lo", b.toString());
			} catch (Exception e) {}
		} catch (Exception e) {}
		
		try {
			// Each name must match the one given to scheduleWork; all five cancels share one try,
			// so they run in order until one throws.
			SchedulerService.getInstance().cancelWork("PingPong");
			SchedulerService.getInstance().cancelWork("Relogin");
			SchedulerService.getInstance().cancelWork("PushUpdates");
			SchedulerService.getInstance().cancelWork("ConvSync");
			SchedulerService.getInstance().cancelWork("MQSCHEDULER");
		} catch (Exception e) {}
		
		try {
			UpdateSender.clearAll();
		} catch (Exception e) {}
		
		try {
			s.getChatService().close();
		} catch (Exception e) {}
		
		try {
			messageConsumer.close();
		} catch (Exception e) {}
		
		try {
			s.getFileTransferService().close();
		} catch (Exception e) {}
		
		try {
			s.getContactsService().close();
		} catch (Exception e) {}
		
		try {
			// close blocks its caller for five seconds before it returns.
			Thread.currentThread().sleep(5000);
		} catch (Exception e) {}
	}

	@Override
	public void authenticateUser() throws Exception {
		// Sends only the user id and password. A reply whose /status is "error", in any case,
		// throws with /details as its message; any other status returns without storing anything.
		StringBuilder loginData = new StringBuilder();
		
		loginData.append(XMLUtil.xmlTag(IUser.USERID, userId));
		loginData.append(XMLUtil.xmlTag(IUser.PASSWORD, password));
		
		String loginStatus = s.getMessageService().postXMLMessage("l", loginData.toString());
		XMLObject xml = new XMLObject(loginStatus);
		String status = xml.getNodeText("/status");
		String details = xml.getNodeText("/details");
		
		if (status.equalsIgnoreCase("error")) {
			throw new Exception(details);
		}
	}

	private StringBuilder buildLoginXml() {
		// Order of parts: device record, password, extra login properties, usage counts, contacts,
		// usage XML. Each optional part has its own try, so a failure in one leaves the others in
		// place.
		StringBuilder loginData = new StringBuilder();
		
		loginData.append(XMLUtil.mapToXML(this.getSelfInfo()));
		
		loginData.append(XMLUtil.xmlTag(IUser.PASSWORD, password));
		
		try {
			Properties bprop = EldanexProperties.getLoginExtraProperties();
			
			// Each key is tried on its own, so a key whose value throws on toString drops only
			// that tag.
			for (Object key : bprop.keySet()) {
				try {
					loginData.append(XMLUtil.xmlTag(key.toString(), bprop.get(key).toString()));
				} catch (Exception e) {}
			}
		} catch (Exception e) {}
		
		//usage data
		appendUsageCounts(loginData);
		
		//contact list
		appendContacts(loginData);
		
		try {
			loginData.append(s
					.getUsageService()
					.getUsageXML());
		} catch (Exception e) {}
		return loginData;
	}
	
	private void appendUsageCounts(StringBuilder b) {
		// tell server the messages count
		try {
			// Counts are read from preferences as text. For example, "5" appends a tag with 5,
			// while "0", a negative number or "abc" (a caught NumberFormatException) appends
			// nothing.
			int chat = Integer.parseInt(s.getPreferencesService().getPref(IUser.USAGE_CHATMSGCOUNT, Integer.toString(0)));
			
			if (chat > 0) {
				b.append(XMLUtil.xmlTag(IUser.USAGE_CHATMSGCOUNT, Integer.toString(chat)));
			}
		} catch (Exception e) {}
		try {
			int nofiles = Integer.parseInt(s.getPreferencesService().getPref(IUser.USAGE_NOFILESMSGCOUNT, Integer.toString(0)));
			
			if (nofiles > 0) {
				b.append(XMLUtil.xmlTag(IUser.USAGE_NOFILESMSGCOUNT, Integer.toString(nofiles)));
			}
		} catch (Exception e) {}
		
		//profile picture?
		try {
			// parseBoolean yields true only for "true" in any case, so any other stored text
			// appends nothing.
			boolean isProfilePic = Boolean.parseBoolean(s.getPreferencesService().getPref(IUser.USAGE_PROFILEPIC, Boolean.toString(false)));
			
			if (isProfilePic) {
				b.append(XMLUtil.xmlTag(IUser.USAGE_PROFILEPIC, Boolean.toString(true)));
			}
		} catch (Exception e) {}
	}
	
	private void appendContacts(StringBuilder b) {
		// private cloud clients send their contact list to the server
		if (s.getPrivateCloudService().isClient()) {
			try {
				Collection<String> uniqueContacts = new HashSet<>();
				List<Map<String, String>> contacts = s.getContactsService().getMyContacts();
				if (!contacts.isEmpty()) {
					b.append(XMLUtil.xmlStartTag("contacts"));
					for (Map<String, String> c : contacts) {
						try {
							String contact = c.get(IUser.USERID);
							
							if (uniqueContacts.contains(contact)) {
								continue;
							}
							
							uniqueContacts.add(contact);
							
							b.append(XMLUtil.xmlTag("contact", c.get(IUser.USERID)));
						} catch (Exception e) {}
					}
					b.append(XMLUtil.xmlEndTag("contacts"));
				}
			} catch (Exception e) {}
		}
	}

	@Override
	public void login() throws Exception {
		//Fill in the network information
		try {
			// Runs before buildLoginXml, whose device record reads network values; any failure is
			// ignored and login goes on with whatever values are present.
			s.getNetworkService().extractNetworkInfo();
		} catch (Exception e) {}

		StringBuilder loginData = buildLoginXml();
		
		// Stays empty when the post throws but ErrorDetector reports NO_ERROR; that empty text is
		// then passed to updateLoginData.
		String loginRet = "";
	    try {
			if (serverUrl == null) {
				loginRet = s
					    .getMessageService()
					    .postXMLMessage(
					    	"l",
					    	loginData.toString());
			} else {
				// Extra parameters go after the usage XML, inside the login data and not in the
				// envelope.
				for (Object key : extraParams.keySet()) {
					try {
						loginData.append(XMLUtil.xmlTag(key.toString(), extraParams.get(key).toString()));
					} catch (Exception e) {}
				}
				
				// The direct post wraps the login data in a request element that first names the
				// sender id, the device id and the install type.
				StringBuilder lb = new StringBuilder();
				
				lb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				lb.append("<request>");
				
				lb.append(XMLUtil.xmlTag(IUser.FROM, s.getUserService().getSelfID()));
				lb.append(XMLUtil.xmlTag(IUser.DEVICEIDFROM, s.getNetworkService().getSelfDeviceID()));
				lb.append(XMLUtil.xmlTag(IPreferences.INSTALLTYPE, NetworkService.getInstallType().name()));
				
				lb.append(loginData.toString());
				
				lb.append("</request>");
				
				// nameUUIDFromBytes is a deterministic type-3 UUID, so the same constant gives the
				// same value on every call.
				loginRet = NetworkService.post(serverUrl, new HashMap<>(), lb.toString(), 
					UUID.nameUUIDFromBytes(IEnc.SK2.getBytes()).toString());
			}
	    } catch (Throwable e) {
	    	// The failure is wrapped in an exception whose message is the FAILED_TO_AUTHENTICATE
	    	// code name. Login throws only when ErrorDetector's errorCode is not NO_ERROR;
	    	// otherwise it goes on to parse loginRet.
	    	ErrorDetector ed = new ErrorDetector(new Exception(IErrors.CODE.FAILED_TO_AUTHENTICATE.name(), e));
	    	
	    	if (ed.errorCode != IErrors.CODE.NO_ERROR) {
	    		throw new ErrorException(ed.errorCode, ed.errorMessage, e);
	    	}
	    }

	    // updateLoginData already throws on "error". Here any status other than "success"
	    // (case-insensitive) also throws, so a reply of "pending" fails with its /details.
	    XMLObject xml = updateLoginData(loginRet);
	    String status = xml.getNodeText("/status");
	    
	    if (status.equalsIgnoreCase("success")) {
	    	// SAVE USERNAME AND PASSWORD
			s.getPreferencesService().setPref(IUser.USERID, userId);
			s.getPreferencesService().setPref(IUser.PASSWORD, password);
			
			// Contacts are refreshed from the reply before pending requests are handled.
			s.getContactsService().updateContacts(xml, true, true);

			// handle pending connection requests
			publishPendingContacts(xml);
	    } else {
	    	String details = xml.getNodeText("/details");
	    	
	    	throw new ErrorException(IErrors.CODE.FAILED_TO_AUTHENTICATE, details, null);
	    }
	}
	
	@Override
	public XMLObject updateLoginData(String loginRet) throws Exception {
		// Steps run in order: error check, licence update, encrypted licence file, preferences,
		// device id. Each step after the error check has its own try, so one failing step leaves
		// the rest intact.
		XMLObject xml = new XMLObject(loginRet);
		String status = xml.getNodeText("/status");
		String details = xml.getNodeText("/details");
		
		if (status.equalsIgnoreCase("error")) {
			throw new ErrorException(IErrors.CODE.FAILED_TO_AUTHENTICATE, details, null);
		}
		
		try {
			// Licences are updated only when the reply holds at least one /licenses/license node.
			if (!xml.getNodes("/licenses/license").isEmpty()) {
				s.getLicenseService().updateLicenses(xml);
			}
		} catch (Exception e) {
		}

		// store the login xml encrypted in the local .lic file
		try {
			// The credentials are added under /account before encryption, so the stored copy holds
			// them. The file is named after the self id, and its key string joins the self id, a
			// fixed middle part and the device id in effect at write time.
			xml.addValue("/account", IUser.USERID, userId);
			xml.addValue("/account", IUser.PASSWORD, password);
			
			try (FileOutputStream out = new FileOutputStream(
				new File(
					DownloadService.getConfDir(),
					s.getUserService().getSelfID() + ".lic"))) {
				EncryptionService.writeEnc(out,
					xml.toString(),
					s.getUserService().getSelfID() + "LICENSE_FILE_KEY_PLACEHOLDER" + s.getNetworkService().getSelfDeviceID());
			}
		} catch (Exception e) {
		}

		// SAVE PREFERENCES
		try {
			// Every property under /preferences overwrites the local preference of the same name,
			// DEVICEID included.
			Map<String, String> preferences = xml.getProperties("/preferences");
			
			for (String key : preferences.keySet()) {
				s.getPreferencesService().setPref(key, preferences.get(key));
			}
			
			try {
				if (preferences.containsKey(IUser.DEVICEID)) {
					String s_devId = preferences.get(IUser.DEVICEID);
					
					//a device ID sent by the server replaces the running one
					if (!s_devId.equalsIgnoreCase(s.getNetworkService().getSelfDeviceID())) {
						NetworkService.setDeviceId(s_devId);
					}
				}
			} catch (Exception e) {}
		} catch (Exception e) {
		}
		
		return xml;
	}

	/**
	 * Synchronized on this session, so two login calls on it, for example the relogin job and
	 * setSYS_UNAME, run this method one at a time.
	 */
	synchronized private void publishPendingContacts(XMLObject xml) throws Exception {
		if (s.getLicenseService().isLicenseConsumedAbovePercentage(80)) {
			// The same 80 is used for the check and the text, which becomes "More than 80 license
			// consumed". LICENSEREFRESHED is published on every call, even with no pending
			// contacts.
			EventService.publish(IEvent.EVENT.PROBLEM, "More than $PERCENT license consumed"
		              .replace("$PERCENT", "80"));
		}
		
		EventService.publish(IEvent.EVENT.LICENSEREFRESHED, "");
		
		List<Node> pendingConReqs = xml.getNodes("/pendingcontacts/contact");
	
		// Auto-accept is on when the preference is unset. With auto-accept, linkContact runs for
		// every node; without it, only nodes that carry a user id raise an event. An exception
		// skips only that node.
		boolean isAutoAccept = s.getPreferencesService().getBooleanPref(IPreferences.AUTOACCEPTCONNECTIONREQUESTS, true);
		
		for (Node c : pendingConReqs) {
			try {
				Map<String, String> map = c.getProperties();
				
				//add the contact
				if (isAutoAccept) {
					s.getContactsService().linkContact(map.get(IUser.USERID), true);
					EventService.publish(IEvent.EVENT.PENDINGCONNECTION, map);
				} else if (map.get(IUser.USERID) != null) {
					EventService.publish(IEvent.EVENT.PENDINGCONNECTION, map);
				}
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	public void initMQ() {
		// A value of 0 selects polling and any other value selects the consumer; the default of 1
		// means consumer. Each branch undoes the other: polling closes and drops the consumer, and
		// consumer mode cancels the polling job.
		int type = s.getPreferencesService().getIntegerPref(IPreferences.MQALGO, 1);
		
		if (type == 0) {
			if (messageConsumer != null) {
				messageConsumer.close();
				messageConsumer = null;
			}
			
			SchedulerService.getInstance().scheduleWork("MQSCHEDULER", new Runnable() {
				public void run() {
					if (s.allowTransfers()) {
						Thread.currentThread().setName("B.MQ");
						
						try {
							s.getMessageService().checkMessage();
						} catch (Exception e) {}
					}
				}
			}, null, s.getPreferencesService().getIntegerPref(IPreferences.MQWORKPOLLMILLISEC, IPreferences.MQWORKPOLLMILLISEC_DEFAULT), TimeUnit.MILLISECONDS);
		} else {
			try {
				SchedulerService.getInstance().cancelWork("MQSCHEDULER");
			} catch (Exception e) {}
			
			// A consumer is created only when none exists, so repeated calls in consumer mode keep
			// a single instance.
			if (messageConsumer == null) {
				messageConsumer = new MessageConsumerImpl(s, s.getMessageService().getGetMessageUrl(), s.getNetworkService().getSelfQ());
				messageConsumer.start();
			}
		}
	}

	@Override
	public void pushUpdates() {
		try {
			UpdateSender.pushUpdatesToOnlineDevices(s);
		} catch (Exception e) {}
	}

	private void initSelfDevices() throws Exception {
		// Ensures the group exists, empties its space, then adds back every listed device of this
		// user except the running one.
		String groupName = "My Devices";
		
		try {
			s.getContactsService().addGroup(groupName);
			
			//clear the members of the self devices group space
			String spaceName = SpaceService.createSpaceID(
				groupName,
				ISpace.SPACE_TYPE_GROUP,
				s.getNetworkService().getSelfDeviceID());

			for (Map<String, String> m: s.getSpaceService().getMembers(spaceName)) {
				try {
					s.getSpaceService().deleteMember(
						spaceName,
						m.get(IUser.USERID),
						m.get(IUser.DEVICEID));
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
		
		//if there were previous self-devices, add them back now
		List<Map<String, String>> devs = s.getContactsService().getSelfDevices();
		
		devs.stream().forEach(dev-> {
			try {
				// User ids are compared case-insensitively. A device missing a user id or device
				// id throws and is skipped on its own.
				if (dev.get(IUser.USERID).equalsIgnoreCase(getSelfID())) {
					if (!dev.get(IUser.DEVICEID).equalsIgnoreCase(s.getNetworkService().getSelfDeviceID())) {
						s.getContactsService().addDeviceToGroup(groupName, dev);
					}
				}
			} catch (Exception e) {
			}
		});
	}

	@Override
	public String getSYS_UNAME() {
		// Falls back to the operating-system account name when no preference is stored.
		return s.getPreferencesService().getPref(IUser.SYS_UNAME, System.getProperty("user.name"));
	}

	@Override
	public void setSYS_UNAME(String name) throws Exception {
		// The length check alone covers the empty case: "abc" is rejected and "abcd" accepted. The
		// name is saved before the relogin, so it stays saved even if login throws.
		if (name != null && !name.isEmpty() && name.length() >= 4) {
			s.getPreferencesService().setPref(IUser.SYS_UNAME, name);
			
			this.login();
			
			s.getContactsService().pingAllContactsBG();
			
			return;
		}
		
		throw new Exception("Device name must be at least 4 characters");
	}
		
	@Override
	public String getSelfID() {
		return userId;
	}

	@Override
	public String getSelfPassword() {
		return password;
	}

	@Override
	public void publishNotification(String subject, String description) {
		Map<String, Object> m = new HashMap<>();
		
		m.put(ISpace.SUBJECT, subject);
		m.put(ISpace.DESCRIPTION, description);
		
		EventService.publish(IEvent.EVENT.NOTIFY, m);
	}

	@Override
	@Deprecated
	public boolean applyPromoCode(String promoCode) {
		// Returns true once the post returns, whatever the reply says. Private-cloud clients skip
		// the relogin, and a relogin failure gives false even though the code was already posted.
		boolean ret = false;
		
		try {
			StringBuilder signupData = new StringBuilder();
			
			signupData.append(XMLUtil.xmlTag(IUser.USERID, this.getSelfID()));
			signupData.append(XMLUtil.xmlTag(ILicense.PROPS.PROMOCODE.name(), promoCode));
			
			s.getMessageService().postXMLMessage("pc", signupData.toString());
			
			if (!s.getPrivateCloudService().isClient()) {
				login();
			}
			
			ret = true;
		} catch (Exception e) {}
		
		return ret;
	}

	@Override
	public void fcmRegister(String id) {
		// The local property is set first; if that throws, the cloud post is skipped. All errors
		// are ignored.
		try {
			//save locally
			s.getContactsService().setDeviceProperty (
					getSelfID(),
					s.getNetworkService().getSelfDeviceID(),
					IUser.DEVICEIDFCM, id);

			//save in cloud
			StringBuilder b = new StringBuilder();
			b.append(XMLUtil.xmlTag(IUser.USERID, this.getSelfID()));
			b.append(XMLUtil.xmlTag(IUser.DEVICEID, s.getNetworkService().getSelfDeviceID()));
			b.append(XMLUtil.xmlTag(IUser.DEVICEIDFCM, id));
			b.append(XMLUtil.xmlTag(IUser.DEVICETYPE, getDeviceType()));
			
			s.getMessageService().postXMLMessage("fcmreg", b.toString());
		} catch (Exception e) {
		}
	}
	
	//checks that the string length is between minLength and 32
	public static void validateLength(String keyName, String theStr, int minLength) throws Exception {
		// With minLength 4, null and "abc" fail, a 32-character string passes and a 33-character
		// one fails; the message reads "<keyName> must be between 4 and 32".
		if (theStr == null
				|| theStr.length() < minLength
				|| theStr.length() > 32) {
			throw new Exception(keyName + " must be between " + minLength + " and " + 32);
		}
	}
	
	@Override
	public String getSelfBuildNumber() {
		StringBuilder b = new StringBuilder();
		
		try {
			b.append(6.0);
		} catch (Exception e) {}
		
		b.append(".");
		
		try {
			b.append(9.92);
		} catch (Exception e) {}
		
		b.append("-");
		
		try {
			b.append("092224.1200");
		} catch (Exception e) {}
		
		return b.toString();
	}
	
	@Override
	public void setDeviceType(String dt) {
		this.deviceType = dt;
	}

	@Override
	public String getDeviceType() {
		return this.deviceType;
	}

	@Override
	public void changePassword(String password, String newPassword, String confirmPassword) throws Exception {
		// The password parameter is the current password as typed and shadows the field. Local
		// state changes only when resetPassword returns true: the properties file is saved, then
		// the preference, then the field, so later relogins use the new value.
		if (PasswordManager.resetPassword(userId, password, newPassword, confirmPassword, false)) {
			EldanexProperties.setProperty(IUser.PASSWORD, newPassword);
			EldanexProperties.save();
			
			s.getPreferencesService().setPref(IUser.PASSWORD, newPassword);
			
			this.password = newPassword;
		} else {
			throw new Exception("Failed to reset password");
		}
	}
	
	@Override
	public long getAccountId() {
		// Returns -1 when neither source parses. The preference is tried only when the property
		// fails to parse, so a property of "0" returns 0 without any fallback. A result of 0 or
		// below is logged as severe.
		long accountId = -1;
		
		String accountIdStr = EldanexProperties.getProperty(IUser.ACCOUNTID);
		
		try {
			accountId = Long.parseLong(accountIdStr);
		} catch (Exception e) {
			//fall back to the stored preference
			String invAccountIdStr = s.getPreferencesService().getPref(IUser.ACCOUNTID, "");
			
			try {
				accountId = Long.parseLong(invAccountIdStr);
			} catch (Exception e1) {}
		}
		
		if (accountId <= 0) {
			LogService.log(new StringBuilder().append("invalid account id for ").append(userId).toString(), Level.SEVERE);
		}
		
		return accountId;
	}

	@Override
	public Map<String, String> getSelfInfo() {
		// Every value is text. Unknown IPs and an invalid account id are left out, and each system
		// or private-cloud lookup has its own try, so one failure drops only its own key.
		Map<String, String> record = new HashMap<>();
		
		record.put(IUser.USERID, userId);
		record.put(IUser.DEVICEID, s.getNetworkService().getSelfDeviceID());
		
		record.put(INetwork.HTTPPORT, Integer.toString(s.getNetworkService().getSelfHttpPort()));
		record.put(INetwork.ADMINPORT, s.getPreferencesService().getPref(INetwork.ADMINPORT, ""));
		record.put(INetwork.ENCRYPTED, s.getPreferencesService().getPref(INetwork.ENCRYPTED, Boolean.toString(false)));
		record.put(IPreferences.THROTTLE_SPEED, s.getPreferencesService().getPref(IPreferences.THROTTLE_SPEED, Integer.toString(-1)));
		record.put(INetwork.COMPRESSION, s.getPreferencesService().getPref(INetwork.COMPRESSION, Integer.toString(0)));
		record.put(INetwork.ISONLINE, IStrings.STR_TRUE);
		
		//runtime properties
		record.put(INetwork.PEERTYPE, Byte.toString(s.getNetworkService().getSelfPeerType()));
		record.put(IUser.CLIENT, s.getNetworkService().getClientOS());
		
		record.put(IUser.DEVICETYPE, getDeviceType());
		
		//version info
		record.put("BIN_VER", Double.toString(6.0));
		record.put("BIN_REV", Double.toString(9.92));
		record.put("BIN_BUILD", "092224.1200");
		
		//options
		record.put(IPreferences.WEBPICKUPCUSTOMURL, s.getPreferencesService().getPref(IPreferences.WEBPICKUPCUSTOMURL, ""));
		
		record.put(IPreferences.SENDDEVICEOFFLINEEMAIL, s.getPreferencesService().getPref(IPreferences.SENDDEVICEOFFLINEEMAIL, Boolean.toString(true)));
		
		record.put(IPreferences.DO_AUTO_UPDATES, s.getPreferencesService().getPref(IPreferences.DO_AUTO_UPDATES, Boolean.toString(true)));
		
		//hidden devices
		record.put(IPreferences.DEVICEHIDDEN, s.getPreferencesService().getPref(IPreferences.DEVICEHIDDEN, Boolean.toString(false)));
		
		// Unlike its neighbours, this value is read from the properties file rather than
		// preferences, defaulting to "1".
		record.put(IPreferences.DEVICEPROFILE, EldanexProperties.getProperty(IPreferences.DEVICEPROFILE, Byte.toString((byte) 1)));
		
		//monthly data limits
		record.put(IPreferences.DATA_IN_MAXUSAGE_PERMONTH, s.getPreferencesService().getPref(IPreferences.DATA_IN_MAXUSAGE_PERMONTH, Integer.toString(-1)));
		record.put(IPreferences.DATA_OUT_MAXUSAGE_PERMONTH, s.getPreferencesService().getPref(IPreferences.DATA_OUT_MAXUSAGE_PERMONTH, Integer.toString(-1)));
		
		//will receive acks
		record.put(IPreferences.WILL_ACK_RECEIVES, s.getPreferencesService().getPref(IPreferences.WILL_ACK_RECEIVES, Boolean.toString(true)));
		
		if (s.getNetworkService().getSelfExternalIP() != null) {
			record.put(INetwork.EXTERNALIP, s.getNetworkService().getSelfExternalIP());
		}
		if (s.getNetworkService().getSelfInternalIP() != null) {
			record.put(INetwork.INTERNALIP, s.getNetworkService().getSelfInternalIP());
		}
		
		//system properties
		try {
			record.put(IUser.SYS_OS_NAME, System.getProperty("os.name"));
			record.put(IUser.SYS_OS_VER, System.getProperty("os.version"));
		} catch (Throwable e) {}
		
		try {
			record.put(IUser.SYS_JVM,
					System.getProperty("java.vm.name") + "-"
							+ System.getProperty("java.vm.version")
							+ "-"
							+ System.getProperty("java.vm.vendor"));
			
			record.put(IUser.SYS_UNAME, getSYS_UNAME());
		} catch (Throwable e) {}
		
		try {
			record.put(IUser.SYS_FREESPACE, Long.toString(DownloadService.getDataDir().getFreeSpace()));
		} catch (Throwable e) {}

		//only when a valid account id is known
		long accountId = getAccountId();
		
		if (accountId > 0) {
			record.put(IUser.ACCOUNTID, Long.toString(accountId));
		}
		
		try {
			record.put(IPreferences.INSTALLTYPE, NetworkService.getInstallType().name());
		} catch (Exception e) {}
		try {
			record.put(IPreferences.CLIENTTYPE, NetworkService.getClientType().name());
		} catch (Exception e) {}
		try {
			record.put(INetwork.DOMAIN, s.getPrivateCloudService().getDomain());
		} catch (Exception e) {}
		try {
			record.put(INetwork.DOMAINPORT, Integer.toString(s.getPrivateCloudService().getDomainPort()));
		} catch (Exception e) {}
		try {
			record.put(INetwork.DOMAINPROTOCOL, s.getPrivateCloudService().getDomainProtocol());
		} catch (Exception e) {}
		try {
			record.put(INetwork.DOMAINHTTPS, s.getPrivateCloudService().getDomainHttps());
		} catch (Exception e) {}
		
		return record;
	}
}
