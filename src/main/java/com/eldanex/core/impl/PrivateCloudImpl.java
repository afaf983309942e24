/*
 * Runs a private cloud: keeps per-account options and members in a space, writes encrypted
 * per-member access files, answers client login and device requests, and builds domain-based URLs.
 * Single-argument public methods resolve the caller's own account through getSelfAccountId and
 * delegate to the overloads that take an account id. Those overloads reach the space through
 * ensureSpaceId, which creates and registers the space on demand. Option and member writes raise
 * syncPending, which exportData checks together with transferActive so that exports and imports do
 * not overlap. handleRequest is the entry point for remote actions: it dispatches to
 * authenticateClient, device listing, logout handling, or forwardRequest.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EncryptionService;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.FileService;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.IEnc;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IStrings;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.service.SpaceService;
import com.eldanex.base.util.Base64;
import com.eldanex.base.util.Collections;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IPrivateCloudService;
import com.eldanex.core.service.IService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * Shared state is the services hub, the access-file key and the cached own-account space id. Every
 * account-specific operation goes through ensureSpaceId, so the space exists before any option or
 * member call reaches the space service.
 */
public final class PrivateCloudImpl implements IPrivateCloudService {
	/**
	 * Every collaborator (users, contacts, spaces, network, messages, preferences, license, sync)
	 * is reached through this hub on each call; none of them is cached here.
	 */
	private IService services;
	/**
	 * createAccessFile writes access files with this key and getAccessFileProperties reads them
	 * with it, so both sides must use the same value. It also forms part of the seed passed to
	 * createSpaceID for explicit account ids.
	 */
	private String encKey = IEnc.SK1 + "KEY_PLACEHOLDER" + IEnc.SK4;
	/**
	 * Failure replies are made by String.replace on $DETAILS, and the details text is inserted
	 * exactly as given.
	 */
	private String errorTemplate = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>"
			+ XMLUtil.xmlTag("status", "failed") + "<details>$DETAILS</details>" + "</response>";;
	/**
	 * Space id for the caller's own account. ensureSpaceId fills it lazily on its first call and
	 * never resets it.
	 */
	private String spaceId = null;

	/**
	 * Only stores the hub; no service is touched until a method runs.
	 */
	public PrivateCloudImpl(IService _services) {
		services = _services;
	}
	
	/**
	 * The user service reports a missing account as -1. That value becomes the empty string, which
	 * ensureSpaceId and getAccessFilesLocation treat as "own account". Example: account 42 gives
	 * "42", and -1 gives "".
	 */
	private String getSelfAccountId() {
		String accountId = Long.toString(services.getUserService().getAccountId());
		if(accountId.equalsIgnoreCase(("-1"))) {
			return "";
		}
		return accountId;
	}

	/**
	 * The cached own-account id is computed on the first call whatever the argument is, because
	 * the empty-account branch below depends on it.
	 */
	private String ensureSpaceId(String accountId) {
		if (spaceId == null) {
			spaceId = SpaceService.createSpaceID(
					services.getContactsService().getFirstName(services.getUserService().getSelfID())
							+ " Private Cloud",
					ISpace.SPACE_TYPE_PRIVATECLOUD, services.getNetworkService().getSelfQ());
		}
		
		// This local shadows the field, which is why the own-account branch reads the field
		// through PrivateCloudImpl.this.
		String spaceId;
		if(accountId.equalsIgnoreCase("")) {
			spaceId= PrivateCloudImpl.this.spaceId;
		}
		else {
			// An explicit account id gets its own space id, derived from the account id and encKey
			// + accountId rather than from this device's identity.
			spaceId = SpaceService.createSpaceID(accountId + " Private Cloud",
				ISpace.SPACE_TYPE_PRIVATECLOUD, encKey + accountId);
		}
		// The space is registered the first time its id is not found. Registration errors are
		// swallowed, so the id is returned even when the space could not be added.
		try {
			if (services.getSpaceService().getSpaceById(spaceId).isEmpty()) {
				services.getSpaceService().addSpace(null, spaceId, services.getUserService().getSelfID(),
						"Private Cloud", "", ISpace.SPACE_TYPE_PRIVATECLOUD, new Date().getTime());
			}
		} catch (Exception e) {
		}
		return spaceId;
	}

	@Override
	public Map<String, String> getOptions() {
		// Delegates with the own-account id, which is the empty string when no account is set.
		return getOptions(getSelfAccountId());
	}

	@Override
	public Map<String, String> getOptions(String accountId) {
		// The map from getSpaceOptions is changed in place below, so it must be mutable. Each
		// later ensureSpaceId call returns the same id for the same account.
		Map<String, String> options = services.getSpaceService().getSpaceOptions(ensureSpaceId(accountId));
		// carry the old ISSSLENABLED option over to RELAYHTTPS
		try {
			// ISSSLENABLED is copied into RELAYHTTPS, both in the stored options and in the
			// returned map. The old key is not removed, so the copy repeats on every read, and a
			// failed update does not stop the options being returned.
			if (options.containsKey("ISSSLENABLED")) {
				services.getSpaceService().updateSpaceOption(ensureSpaceId(accountId), INetwork.RELAYHTTPS,
						options.get("ISSSLENABLED"));
				options.put(INetwork.RELAYHTTPS, options.get("ISSSLENABLED"));
			}
		} catch (Exception e) {
		}
		return options;
	}

	@Override
	public String getOption(final String accountId, final String name) throws Exception {
		// Resolves through getOptions(accountId), so the ISSSLENABLED carry-over also applies to
		// single-option reads.
		Map<String, String> options = getOptions(accountId);
		return options.get(name);
	}

	@Override
	public void setOptions(Map<String, String> options) throws Exception {
		// The flag is set here and again in the overload; the second set is harmless.
		syncPending.set(true);
		setOptions(getSelfAccountId(), options);
	}

	@Override
	public void setOptions(final String accountId, Map<String, String> options) throws Exception {
		syncPending.set(true);
		// Each entry is written on its own, so an exception in the middle leaves the earlier
		// entries stored.
		for (String name : options.keySet()) {
			services.getSpaceService().updateSpaceOption(ensureSpaceId(accountId), name, options.get(name));
		}
		/*
		 * if a custom domain is set and its IP address does
		 * not match the external IP, throw error
		 */
		String domainOption = getDomain();
		// The domain check runs only after all options are stored, so a thrown mismatch does not
		// undo them. getDomain reads preferences and properties, not the options just written, and
		// with nothing configured it returns the external IP itself.
		if (domainOption != null && !domainOption.isEmpty()) {
			InetAddress address = InetAddress.getByName(domainOption);
			String domainOptionIP = address.getHostAddress();
			String externalIP = services.getNetworkService().getSelfExternalIP();
			if (!domainOptionIP.equalsIgnoreCase(externalIP)) {
				throw new Exception("The IP address of Domain is not same as your external IP.\nDomain: "
						+ domainOption + ".\nDomain IP: " + domainOptionIP + "\nDetected IP: " + externalIP);
			}
		}
	}

	@Override
	public void setOption(String name, String value) throws Exception {
		syncPending.set(true);
		// Raises syncPending so the next exportData call has work to do.
		services.getSpaceService().updateSpaceOption(ensureSpaceId(getSelfAccountId()), name, value);
	}

	@Override
	public void setOption(String accountId, String name, String value)
			throws Exception {
		syncPending.set(true);
		services.getSpaceService().updateSpaceOption(ensureSpaceId(accountId), name, value);
		
	}

	@Override
	public String getMemberDeviceID(String userId) {
		return getMemberDeviceID(getSelfAccountId(), userId);
	}
	@Override
	public String getMemberDeviceID(String accountId, String userId) {
		// The device id is derived from the account and user ids; membership, contacts, sync and
		// messaging all pass this derived id.
		return NetworkService.getDeviceIdFromUserId(accountId, userId);
	}

	@Override
	public void addMembers(String name) throws Exception {
		addMembers(getSelfAccountId(), name);
	}

	@Override
	public void addMembers(String accountId, String name) throws Exception {
		// The input is split on line breaks, and each line is taken as one user id.
		BufferedReader reader = new BufferedReader(new StringReader(name));
		String line = null;
		while ((line = reader.readLine()) != null) {
			try {
				// Trims the line and turns tabs into spaces; inner spaces stay. A blank line still
				// reaches addMember as an empty id.
				line = line.trim().replaceAll("\t", " ");
			} catch (Exception ex) {
			}
			addMember(accountId, line);
		}

	}

	@Override
	public void addMember(String accountId, String userId) throws Exception {
		// The space add runs only for non-members, but the access file is rewritten every time,
		// which refreshes it with the current options. On a non-server install isMember always
		// returns false, so the add is attempted each time.
		syncPending.set(true);
		if (!isMember(accountId, userId)) {
			services.getSpaceService().addMember(ensureSpaceId(accountId), userId, getMemberDeviceID(accountId, userId));
		}
		createAccessFile(accountId, userId);
	}

	@Override
	public void removeMember(final String userId) {
		removeMember(getSelfAccountId(), userId);
	}
	/*
	 * admin removes the user
	 */

	@Override
	public void removeMember(final String accountId, final String userId) {
		// Only server installs act; on a client this call does nothing.
		if (isServer()) {
			syncPending.set(true);
			// The member is dropped from the space, then from contacts, then from sync, each time
			// with the same derived device id.
			services.getSpaceService().deleteMember(ensureSpaceId(accountId), userId, getMemberDeviceID(accountId, userId));
			
			services.getContactsService().removeMyContact(userId, getMemberDeviceID(accountId, userId));
			services.getSyncService().removeMember(userId, getMemberDeviceID(accountId, userId));
			/*
			 * The removed user does not know about it, so tell them.
			 */
			if (isServer()) {
				try {
					services.getMessageService().sendMessage(userId, getMemberDeviceID(accountId, userId),
							IMessage.MSG_REMOVEPCFILE, "<empty/>");
				} catch (Exception ex) {	
				}
			} else {
				StringBuilder message = new StringBuilder();
				message.append(XMLUtil.xmlTag(IUser.USERID, services.getUserService().getSelfID()));
				try {
					services.getMessageService().sendMessage(userId, getMemberDeviceID(accountId, userId),
							IMessage.MSG_REMOVECONTACT, message.toString());
				} catch (Exception ex) {	
				}
			}	
		}
	}

	@Override
	public List<Map<String, String>> getMembers() {
		return getMembers(getSelfAccountId());
	}
	@Override
	public List<Map<String, String>> getMembers(String accountId) {
		// Each map describes one member; createAccessFiles reads the user id from it under
		// IUser.USERID.
		return services.getSpaceService().getMembers(ensureSpaceId(accountId));
	}

	@Override
	public boolean isMember(String userId) {
		return isMember(getSelfAccountId(), userId);
	}

	@Override
	public boolean isMember(String accountId, String userId) {
		// On a client install this logs and returns false, whichever user is asked about.
		if (isServer()) {
			return services.getSpaceService().isMember(ensureSpaceId(accountId), userId, getMemberDeviceID(accountId, userId));
		}
		LogService.log("Not server but still trying to add a member", Level.SEVERE);
		return false;
	}

	@Override
	public File getAccessFilesLocation() {
		return getAccessFilesLocation(getSelfAccountId());
	}
	@Override
	public File getAccessFilesLocation(String accountId) {
		// Each account has its own subdirectory. The own account ("") resolves to the base
		// access-file directory itself. mkdirs runs on every call and its result is ignored.
		File location = new File(DownloadService.getPCAccessFilesDir(), accountId);
		location.mkdirs();
		return location;
	}
	
	@Override
	public void createAccessFiles(String accountId) {
		// The whole directory is deleted first, so files of members who have left disappear.
		// createAccessFile recreates the directory through getAccessFilesLocation.
		FileService.deleteRecursive(getAccessFilesLocation(accountId).getAbsolutePath());
		List<Map<String, String>> accessFiles = getMembers(accountId);
		// A failing member is logged and skipped, and the remaining members are still processed.
		for (Map<String, String> accessFile : accessFiles) {
			try {
				String targetUserId = accessFile.get(IUser.USERID);
				createAccessFile(accountId, targetUserId);
			} catch (Exception ex) {
				LogService.log("error creating PC file for accountId:"+accountId+", member:"+accessFile+", error:"+ex.getMessage(), Level.SEVERE);
			}
		}
	}
	
	@Override
	@Deprecated
	public void createAccessFiles() {
		// This older variant runs only when the license has the PrivateCloud_Clients feature, and
		// it ignores per-member failures without logging them.
		if (!services.getLicenseService()
				.hasFeature(ILicense.FEATURES_LICENSE_PRIVATECLOUD.PrivateCloud_Clients.name())) {
			return;
		}
		FileService.deleteRecursive(getAccessFilesLocation().getAbsolutePath());
		List<Map<String, String>> accessFiles = getMembers();
		for (Map<String, String> accessFile : accessFiles) {
			try {
				String targetUserId = accessFile.get(IUser.USERID);
				createAccessFile(getSelfAccountId(), targetUserId);
			} catch (Exception ex) {
			}
		}
	}
	@Override
	public String getDomainProtocol() {
		String protocol = services.getPreferencesService().getPref(INetwork.DOMAINPROTOCOL, "");
		if (protocol == null || protocol.isEmpty()) {
			protocol = EldanexProperties.getProperty(INetwork.DOMAINPROTOCOL);
		}
		if (protocol == null || protocol.isEmpty()) {
			protocol = "http://";
		}
		return protocol;
	}

	@Override
	public String getDomain() {
		// Lookup order is preference, then property, then the detected external IP, so the result
		// is never empty unless that IP is.
		String option = services.getPreferencesService().getPref(INetwork.DOMAIN, "");
		if (option == null || option.isEmpty()) {
			option = EldanexProperties.getProperty(INetwork.DOMAIN);
		}
		if (option == null || option.isEmpty()) {
			option = services.getNetworkService().getSelfExternalIP();
		}
		return option;
	}

	@Override
	public int getDomainPort() {
		// Lookup order is preference, then property, then this machine's HTTP port. A non-numeric
		// stored value makes parseInt throw NumberFormatException.
		String port = services.getPreferencesService().getPref(INetwork.DOMAINPORT, "");
		if (port == null || port.isEmpty()) {
			port = EldanexProperties.getProperty(INetwork.DOMAINPORT);
		}
		if (port == null || port.isEmpty()) {
			port = Integer.toString(services.getNetworkService().getSelfHttpPort());
		}
		return Integer.parseInt(port);

	}

	@Override
	public String getDomainHttps() {
		// The result is a boolean in text form, defaulting to "false"; it is passed on as
		// RELAYHTTPS.
		String port = services.getPreferencesService().getPref(INetwork.DOMAINHTTPS, "");
		if (port == null || port.isEmpty()) {
			port = EldanexProperties.getProperty(INetwork.DOMAINHTTPS);
		}
		if (port == null || port.isEmpty()) {
			port = Boolean.FALSE.toString();
		}
		return port;
	}

	@Override
	public String getServerDomainProtocol() {
		// Server domain values are read from this device's own entry in the contacts store, not
		// from preferences.
		return services.getContactsService().getDeviceProperty(services.getUserService().getSelfID(),
				services.getNetworkService().getSelfDeviceID(), INetwork.SERVER_DOMAINPROTOCOL);
	}

	@Override
	public String getServerDomain() {
		return services.getContactsService().getDeviceProperty(services.getUserService().getSelfID(),
				services.getNetworkService().getSelfDeviceID(), INetwork.SERVER_DOMAIN);
	}

	@Override
	public String getServerDomainPort() {
		return services.getContactsService().getDeviceProperty(services.getUserService().getSelfID(),
				services.getNetworkService().getSelfDeviceID(), INetwork.SERVER_DOMAINPORT);
	}

	@Override
	public String getServerDomainContext() {
		return services.getContactsService().getDeviceProperty(services.getUserService().getSelfID(),
				services.getNetworkService().getSelfDeviceID(), INetwork.SERVER_DOMAINCONTEXT);
	}

	/**
	 * Builds the settings a member's client needs: its identity, relay settings pointing at this
	 * machine's domain, private-cloud mode and auto-login. createAccessFile and authenticateClient
	 * both use it.
	 */
	private Map<String, String> buildAccessOptions(String accountId, String userId) {
		Map<String, String> options = new HashMap<String, String>();
		options.put(IUser.ACCOUNTID, accountId);
		options.put(IUser.USERID, userId);

		// DEVICEID and DEVICEID_FORCE carry the same derived id.
		options.put(IUser.DEVICEID, getMemberDeviceID(accountId, userId));
		options.put(IUser.DEVICEID + "_FORCE", getMemberDeviceID(accountId, userId));

		options.put(INetwork.RELAYIP, getDomain());
		options.put(INetwork.RELAYDN, getDomain());
		options.put(INetwork.RELAYPORT, Integer.toString(getDomainPort()));
		options.put(INetwork.RELAYHTTPS, getDomainHttps());
		options.put(INetwork.RELAYPROTOCOL, getDomainProtocol());
		/*
		 * switch the client into private cloud mode
		 */
		options.put(INetwork.ISPRIVATECLOUD, "true");
		options.put(IPreferences.AUTOLOGIN, "true");
		options.put(IPreferences.REMEMBER, "true");
		/*
		 * On a server install, include the server's login details too.
		 */
		if (NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
			// Only the plain SERVER install type adds these keys; SERVER_MANAGED does not,
			// although isServer treats both as servers. They include this account's own password.
			options.put("SERVER_USERID", services.getUserService().getSelfID());
			options.put("SERVER_PASSWORD", services.getUserService().getSelfPassword());
			options.put("SERVER_DEVICEID", services.getNetworkService().getSelfDeviceID());
			options.put(INetwork.PCSERVER_INTERNALIP, services.getNetworkService().getSelfInternalIP());
			options.put(INetwork.PCSERVER_EXTERNALIP, services.getNetworkService().getSelfExternalIP());
			options.put(INetwork.PCSERVER_HTTPPORT, Integer.toString(services.getNetworkService().getSelfHttpPort()));
		}
		return options;
	}

	@Override
	public File createAccessFile(String accountId, String userId) throws Exception {
		// Space options come first and the access options are laid over them, so the access
		// options win on any key both contain.
		Map<String, String> myPrefs = getOptions(accountId);
		myPrefs.putAll(buildAccessOptions(accountId, userId));
		XMLObject xml = new XMLObject("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root/>");
		Node preferencesNode = xml.createNode("", "preferences");
		for (String option : myPrefs.keySet()) {
			try {
				String value = myPrefs.get(option);
				// Null and empty values are left out, and a value that fails to add is skipped
				// without stopping the loop.
				if (value != null && !value.isEmpty()) {
					xml.addValue(preferencesNode.getPath(), option, value);
				}
			} catch (Exception ex) {
			}
		}
		File location = getAccessFilesLocation(accountId);
		location.mkdirs();
		// The file is named <userId>.pc in the account's directory, and an existing file of that
		// name is overwritten.
		File accessFile = new File(location, userId + ".pc");
		FileOutputStream fos = new FileOutputStream(accessFile);
		// The whole XML text is encrypted with encKey; getAccessFileProperties reverses this.
		EncryptionService.writeEnc(fos, xml.toString(), encKey);
		fos.close();
		return accessFile;
	}

	@Override
	public String getLoginSuccessResponse(XMLObject xml) {
		// The requesting user's id is taken from the root-level USERID node of the login request.
		String userId = xml.getNodeText("/" + IUser.USERID);
		// Holds user ids whose devices are already in contactdevices, so each user's stored
		// devices are added at most once.
		Set<String> myDevices = new HashSet<String>();
		StringBuilder response = new StringBuilder();
		response.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
		try {
			// status
			response.append(XMLUtil.xmlTag("status", "success"));

			// System needs update
			response.append("<isversionmismatch>").append(isVersionMismatch(xml)).append("</isversionmismatch>");
			// licenses
			String myLicenses = services.getLicenseService().getLicensesAsXML();
			response.append(myLicenses);

			// devices
			response.append("<mydevices>");
			// mydevices lists the requesting user's own devices.
			response.append(services.getContactsService().getDevicesAsXML(userId));
			response.append("</mydevices>");

			// send my device also in my contacts
			response.append("<contacts>");
			// This device is also sent as a contact so the client learns the server's user and
			// device ids.
			StringBuilder selfContact = new StringBuilder();
			selfContact.append("<contact>");
			selfContact.append("<USERID>");
			selfContact.append(services.getUserService().getSelfID());
			selfContact.append("</USERID>");
			selfContact.append("<DEVICEID>");
			selfContact.append(services.getNetworkService().getSelfDeviceID());
			selfContact.append("</DEVICEID>");
			selfContact.append("</contact>");
			response.append(selfContact.toString());
			response.append("</contacts>");

			// contacts...
			response.append("<contactdevices>");
			String selfDevicesXML = services.getContactsService().getDevicesAsXML(services.getUserService().getSelfID());
			response.append(selfDevicesXML);
			// The server's own user is marked as added so the contact loop below does not repeat
			// its devices.
			myDevices.add(services.getUserService().getSelfID());

			try {
				// Any exception from here on stops the remaining contacts, but the rest of the
				// response is still built.
				List<Node> contacts = (List<Node>) (List) xml.getNodes("/contacts/contact");
				for (Node contact : contacts) {
					// A contact node's text is taken as the contact's user id.
					String contactId = contact.getTextContent();
					/*
					 * On a managed server, skip the server's own user
					 */
					if (NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER_MANAGED
							&& contactId.equalsIgnoreCase(services.getUserService().getSelfID())) {
						continue;
					}
					/*
					 * add the device if only not existing already
					 */
					if (myDevices.contains(contactId)) {
						continue;
					}
					// The contact is marked as added before its lookup, so a later duplicate is
					// skipped even when no device was found for it.
					myDevices.add(contactId);
					String devices = services.getContactsService().getDevicesAsXML(contactId);
					/*
					 * Push an XML document as a minimum when
					 * device is not found.
					 */
					if (devices == null || devices.isEmpty()) {
						// This placeholder device's id is derived with the own account, not with
						// the account given at login.
						StringBuilder deviceString = new StringBuilder();
						deviceString.append("<device>");
						deviceString.append("<USERID>");
						deviceString.append("<![CDATA[").append(contactId).append("]]>");
						deviceString.append("</USERID>");
						deviceString.append("<DEVICEID>");
						String memberDeviceId = PrivateCloudImpl.this.getMemberDeviceID(contactId);
						deviceString.append("<![CDATA[").append(memberDeviceId).append("]]>");
						deviceString.append("</DEVICEID>");
						deviceString.append("</device>");
						devices = deviceString.toString();
					}
					response.append(devices);
				}
			} catch (Exception ex) {
			}

			/*
			 * add the other private cloud endpoint devices
			 */
			List<Map<String, String>> devices = services.getContactsService().getDevices(true);
			services.getNetworkService().getSelfInternalIP();
			for (Map<String, String> device : devices) {
				// The requester's own user and users already added are skipped. Because myDevices
				// is not updated in this loop, every endpoint device of a user can appear.
				if (device.get(IUser.USERID).equalsIgnoreCase(userId)) {
					continue;
				}
				if (myDevices.contains(device.get(IUser.USERID))) {
					continue;
				}
				StringBuilder deviceString = new StringBuilder();
				try {
					// Only devices flagged as private-cloud endpoints are sent. A device without
					// the flag throws here, is caught, and is left out.
					if (device.get(INetwork.ISPRIVATECLOUD_ENDPOINT).equalsIgnoreCase(IStrings.STR_TRUE)) {
						deviceString.append(XMLUtil.xmlStartTag("device"));
						deviceString.append(XMLUtil.mapToXML(device));
						deviceString.append(XMLUtil.xmlEndTag("device"));
						response.append(deviceString.toString());
					}
				} catch (Exception ex) {
				}
			}
			response.append("</contactdevices>");

			// preferences
			response.append("<preferences>");
			// The preference values come from the own account's options, while the device id below
			// uses the account given at login.
			Map<String, String> myPrefs = getOptions();
			/*
			 * setup this machine's domain options for the response to the client.
			 */
			myPrefs.put(INetwork.RELAYIP, getDomain());
			myPrefs.put(INetwork.RELAYDN, getDomain());
			myPrefs.put(INetwork.RELAYPORT, Integer.toString(getDomainPort()));
			myPrefs.put(INetwork.RELAYHTTPS, getDomainHttps());
			myPrefs.put(INetwork.RELAYPROTOCOL, getDomainProtocol());
			/*
			 * use the account id given at login, else our own
			 */
			String accountId = xml.getNodeText("/" + IUser.ACCOUNTID);
			// An empty or -1 account id in the request falls back to the own account, in the same
			// way as in authenticateClient.
			if (accountId == null || accountId.isEmpty() || accountId.equalsIgnoreCase("-1")) {
				accountId = getSelfAccountId();
			}
			// A server sends its own credentials. A client passes on the server credentials stored
			// in its preferences, which came from its access file.
			if (isServer()) {
				myPrefs.put("SERVER_USERID", services.getUserService().getSelfID());
				myPrefs.put("SERVER_PASSWORD", services.getUserService().getSelfPassword());
				myPrefs.put("SERVER_DEVICEID", services.getNetworkService().getSelfDeviceID());
			} else {
				myPrefs.put("SERVER_USERID", services.getPreferencesService().getPref("SERVER_USERID", ""));
				myPrefs.put("SERVER_PASSWORD", services.getPreferencesService().getPref("SERVER_PASSWORD", ""));
				myPrefs.put("SERVER_DEVICEID", services.getPreferencesService().getPref("SERVER_DEVICEID", ""));
			}
			myPrefs.put(IUser.DEVICEID, getMemberDeviceID(accountId, userId));
			for (String option : myPrefs.keySet()) {
				try {
					String value = myPrefs.get(option);
					// Null and empty values are left out of the preferences element.
					if (value != null && !value.isEmpty()) {
						response.append(XMLUtil.xmlTag(option, value));
					}
				} catch (Exception ex) {
				}
			}
			response.append("</preferences>");
		} catch (Exception ex) {
			response.append("<status>error</status>");
			response.append("<details>").append(ex.getMessage()).append("</details>");
			LogService.log("failed to get response:" + ex.getMessage(), Level.SEVERE);
		}
		response.append("</response>");
		return response.toString();
	}

	@Override
	public void leavePC() {
		removeAccessFile();
		services.getPreferencesService().setPref("PCFILE", null);
		LogService.log("leaving pc network", Level.SEVERE);
		EventService.publish(IEvent.EVENT.FORCELOGOUT, "Private Cloud Access Removed");
	}

	@Override
	public Map<String, String> getAccessFileProperties(File file) throws Exception {
		try {
			FileInputStream fis = new FileInputStream(file);
			String xmlString = EncryptionService.readEnc(fis, encKey);
			XMLObject dsxml = new XMLObject(xmlString);
			fis.close();
			Map<String, String> props = dsxml.getProperties("/preferences");
			return props;
		} catch (Exception ex) {
			return null;
		}

	}

	/*
	 * Copies the preferences from the access file into the local preferences.
	 */
	@Override
	public void loadAccessFile(File file) throws Exception {
		// Every property in the file becomes a preference and overwrites any existing value with
		// the same key.
		Map<String, String> props = getAccessFileProperties(file);
		for (String key : props.keySet()) {
			services.getPreferencesService().setPref(key, props.get(key));
		}

	}

	@Override
	public void removeAccessFile() {

		// Only top-level files ending in .pc in the system directory are deleted, not the
		// per-account access-file directories, and each failure is ignored.
		File systemDirectory = DownloadService.getSystemDirectory();
		for (File systemFile : systemDirectory.listFiles()) {
			try {
				if (systemFile.isFile() && systemFile.getName().endsWith(".pc")) {
					systemFile.delete();
				}
			} catch (Exception ex) {
			}
		}

	}

	@Override
	public String handleRequest(String action, XMLObject xml) {
		try {
			if (action.equalsIgnoreCase("l")) {
				return authenticateClient(xml);
			} else if (action.equalsIgnoreCase("gd")) {
				String userId = xml.getNodeText("/" + IUser.USERID);
				// Membership is checked against the own account only, whatever account the request
				// names.
				if (isMember(userId)) {
					StringBuilder response = new StringBuilder();
					response.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
					response.append("<status>success</status>");
					response.append("<contactdevices>");
					response.append(
							services.getContactsService().getDevicesAsXML(xml.getNodeText("/" + IUser.USERID)));
					response.append("</contactdevices>");
					response.append("</response>");
					return response.toString();
				}
				return errorTemplate.replace("$DETAILS", "No devices");
			}
			else if(action.equalsIgnoreCase("lo")) {
				String userId = xml.getNodeText("/" + IUser.USERID);
				String deviceId = xml.getNodeText("/" + IUser.DEVICEID);
				LogService.log(">> device sent logout request. marking offline:" + userId + "#"+deviceId, Level.WARNING);
				// The device is marked offline first, so the event below publishes the updated
				// record fetched back from contacts.
				services.getContactsService().setOnlineStatus(userId, deviceId, false);
				
				Map<String, String> device = new HashMap<String, String>();
				device.put(IUser.USERID, userId);
				device.put(IUser.DEVICEID, deviceId);
				String peerType = services.getContactsService().getDeviceProperty(device.get(IUser.USERID),
						device.get(IUser.DEVICEID), INetwork.PEERTYPE);
				device.put(INetwork.PEERTYPE, peerType);
				device.put(INetwork.ISONLINE, Boolean.FALSE.toString());
				EventService.publish(IEvent.EVENT.CONTACTSTATUSCHANGED,
						services.getContactsService().getDevice(userId, deviceId));
				StringBuilder response = new StringBuilder();
				response.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
				response.append("<status>success</status>");
				response.append("</response>");
				return response.toString();
			}
			else if (action.equalsIgnoreCase("u")) {
				// return now
				StringBuilder response = new StringBuilder();
				// The success reply is built before forwarding and returned whatever the forward
				// does, so the client does not wait on it.
				response.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
				response.append("<status>success</status>");
				response.append("</response>");
				String responseString = response.toString();
				// forward now.
				try {
					forwardRequest(action, xml);
				} catch (Exception ex) {
				}
				return responseString;
			} else {
				return forwardRequest(action, xml);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return errorTemplate.replace("$DETAILS", ex.getMessage());
		}
	}

	@Override
	public String authenticateClient(XMLObject xml) {
		/*
		 * try the supplied account id first.
		 */
		String accountId = xml.getNodeText("/" + IUser.ACCOUNTID);
		// An empty or -1 value falls back to the own account, which is itself "" when no account
		// is set.
		if(accountId==null || accountId.isEmpty() || accountId.equalsIgnoreCase("-1")) {
			accountId = getSelfAccountId();
		}
		/*
		 * lets take care of the case of user sending a empty 
		 * account id or something that we can make no sense off.
		 */
		try {
			/*
			 * this could be a string that
			 * on being converted to long could be anything or something silly. 
			 */
			if(Long.parseLong(accountId)<1) {
				// A value below 1, or one that is not a number, means the own-account space.
				// Example: "abc" and "0" both become "", while "17" stays "17".
				accountId = "";
			}
		}
		catch(Exception ex) {
			accountId = "";
		}

		String userId = xml.getNodeText("/" + IUser.USERID);
		String deviceId = xml.getNodeText("/" + IUser.DEVICEID);
		if (isMember(accountId, userId)) {
			// The request's own properties are stored with the access options laid on top, so the
			// server's relay and identity values win on any key both contain.
			Map<String, String> loginData = xml.getProperties("");
			loginData.putAll(buildAccessOptions(accountId, userId));
			loginData.put(INetwork.LASTLOGINDATE, new Date().getTime() + "");
			loginData.put(INetwork.ISONLINE, IStrings.STR_TRUE);
			services.getContactsService().updateContactInfo(userId, deviceId, loginData, true);
			EventService.publish(IEvent.EVENT.CONTACTSTATUSCHANGED,
					services.getContactsService().getDevice(userId, deviceId));
			return getLoginSuccessResponse(xml);
		}
		/*
		 * see if we need to allow guest logins.
		 */
		try {
			// Guests are allowed unless the option is set. parseBoolean turns any value other than
			// "true" (in any case) into false.
			boolean allowGuest = true;
			String option = getOptions(accountId).get("PC_OPTION_ALLOW_GUEST");
			if (option != null && !option.isEmpty()) {
				allowGuest = Boolean.parseBoolean(option);
			}
			Map<String, String> loginData = xml.getProperties("");
			// A request without the endpoint flag throws here and ends in the "no such member"
			// reply. A guest's device id is replaced by the derived id, and no status event is
			// published for guests.
			if (allowGuest && loginData.get(INetwork.ISPRIVATECLOUD_ENDPOINT).equalsIgnoreCase("true")) {
				deviceId = getMemberDeviceID(accountId, userId);
				loginData.putAll(buildAccessOptions(accountId, userId));
				loginData.put(INetwork.LASTLOGINDATE, new Date().getTime() + "");
				loginData.put(INetwork.ISONLINE, IStrings.STR_TRUE);
				services.getContactsService().updateContactInfo(userId, deviceId, loginData, true);
				return getLoginSuccessResponse(xml);
			}
			LogService.log("failed to authneticate endpoint:" + accountId + ", " + userId + "#"
					+ getMemberDeviceID(accountId, userId) + ", allow guest:" + allowGuest + ", is end point?"
					+ loginData.get(INetwork.ISPRIVATECLOUD_ENDPOINT), Level.SEVERE);
			// This exception is caught just below, so a guest refusal gets the same reply as an
			// unknown member.
			throw new Exception("Guest not allowed");
		} catch (Exception ex) {
			LogService.log("no such member." + "accountId:" + accountId + ", user:" + userId + "#"
					+ xml.getNodeText("/" + IUser.DEVICEID), Level.SEVERE);
			String error = "no such member." + "accountId:" + accountId + ", user:" + userId + "#"
					+ xml.getNodeText("/" + IUser.DEVICEID);
			return errorTemplate.replace("$DETAILS", error);
		}
	}

	/**
	 * Android clients never count as mismatched. Any other client is mismatched only when both
	 * BIN_VER and BIN_REV are present and either one differs from the expected value; a missing
	 * value gives false.
	 */
	private static boolean isVersionMismatch(XMLObject xml) {
		boolean result = false;
		try {
			if (xml.getNodeText("/" + IUser.CLIENT) != null
					&& xml.getNodeText("/" + IUser.CLIENT).equalsIgnoreCase(IUser.DEVICETYPE_ANDROID)) {

			} else {
				String serverVersion = xml.getNodeText("/" + "BIN_VER");
				String serverRevision = xml.getNodeText("/" + "BIN_REV");
				if (serverVersion != null && !serverVersion.isEmpty() && serverRevision != null
						&& !serverRevision.isEmpty()) {
					if (!serverVersion.equalsIgnoreCase("6.0")
							|| !serverRevision.equalsIgnoreCase("9.92")) {
						result = true;
					}
				}
			}
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Posts the request XML to the SERVICEURL property base (with a default), followed by a
	 * context path and the action. Only action "en" returns the remote reply; every other action,
	 * and any failure, returns the "No handler for request" error.
	 */
	private String forwardRequest(String action, XMLObject xml) {
		try {
			Map<String, String> fragments = new HashMap<String, String>();
			fragments.put("a", action);
			// SERVICEURL points the forwarded requests at another host (tests: this machine).
			String apiURL = EldanexProperties.getProperty("SERVICEURL", "https://www.service.example/")
					+ NetworkService.getContext(IEldanex.INSTALL_TYPE.CLIENT, action) + "/x/a?a=" + action;
			String response = NetworkService.post(apiURL, fragments, xml.toString(),
					UUID.nameUUIDFromBytes(IEnc.SK2.getBytes()).toString());
			if (action.equalsIgnoreCase("en")) {
				return response;
			}
		} catch (Exception ex) {

		}
		return errorTemplate.replace("$DETAILS", "No handler for request");
	}

	@Override
	public String getAccessURL() {
		StringBuilder myURL = new StringBuilder();
		myURL.append(getDomainProtocol());
		myURL.append(getDomain());
		int port = getDomainPort();
		if (port != 80 && port != 443) {
			myURL.append(":").append(port);
		}
		myURL.append("/").append("b6").append("/").append("rdx?ping=true");
		return myURL.toString();
	}

	@Override
	public String getManageURL() {
		StringBuilder myURL = new StringBuilder();
		String protocol = getDomainProtocol();
		int port = getDomainPort();
		String domain = getDomain();
		if (protocol == null || protocol.isEmpty()) {
			protocol = getDomainProtocol();
			domain = getDomain();
			port = getDomainPort();
		}
		myURL.append(protocol);
		myURL.append(domain);
		if (port != 80 && port != 443) {
			myURL.append(":").append(port);
		}
		myURL.append("/").append("manage");
		return myURL.toString();
	}

	@Override
	public boolean isServer() {
		// Both SERVER and SERVER_MANAGED installs count as servers; every other install type is a
		// client.
		if (NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER
				|| NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER_MANAGED) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isClient() {
		// Always the opposite of isServer.
		if (!isServer()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isEndpoint(String userId) {
		return isEndpoint(getSelfAccountId(), userId);
	}
	@Override
	public boolean isEndpoint(String accountId, String userId) {
		// Reads the endpoint flag stored for the member's derived device; a missing value or any
		// error gives false.
		String deviceId = getMemberDeviceID(accountId, userId);
		boolean isEndpoint = false;
		try {
			String strIsEndPoint = services.getContactsService().getDeviceProperty(userId, deviceId,
					INetwork.ISPRIVATECLOUD_ENDPOINT);
			if (strIsEndPoint != null && !strIsEndPoint.isEmpty()) {
				isEndpoint = Boolean.parseBoolean(strIsEndPoint);
			}
		} catch (Exception e) {
		}
		return isEndpoint;
	}

	@Override
	public boolean isEndpoint() {
		boolean isEndPoint = false;
		/*
		 * Only the preference is checked.
		 */
		try {
			// Only this device's preference is read, defaulting to false, and errors also give
			// false.
			isEndPoint = services.getPreferencesService().getBooleanPref(INetwork.ISPRIVATECLOUD_ENDPOINT, false);
		} catch (Exception ex) {
		}
		return isEndPoint;
	}

	@Override
	public void sendPrivateCloudOfflineNotification(String accountId, String deviceId) {
		// Acts only on servers. The accountId argument is passed as the user id both to isMember
		// and to the device lookup.
		if(isServer()) {
			if(isMember(accountId)) {
				boolean isMemberActive = true;
				try {
					// A missing or non-numeric MODIFIED property marks the member inactive and
					// suppresses the email.
					long modified = Long.parseLong(services.getContactsService().getDeviceProperty(accountId, deviceId, "MODIFIED"));
					if(System.currentTimeMillis()-modified < TimeUnit.HOURS.toMillis(1)){
						isMemberActive = true;
					}
				}
				catch(Exception ex) {
					isMemberActive = false;
				}
				if(isMemberActive) {
					try {
						String sendDeviceOfflineNotification = getOptions().get(IPreferences.SENDDEVICEOFFLINEEMAIL);
						// The email goes to this server's own user only when
						// SENDDEVICEOFFLINEEMAIL is "true". A missing option throws, is caught,
						// and no email is sent.
						if(sendDeviceOfflineNotification.equalsIgnoreCase("true")) {
							Set<String> toUser = new HashSet<String>();
							toUser.add(services.getUserService().getSelfID());
							services.getMessageService().sendEmail(toUser, accountId + " is offline", accountId + " (" + deviceId +") went offline around " + new Date());
						}
					}
					catch(Exception ex) {}
					
				}
				else {
					LogService.log("member not active. not sending member offline email:"+accountId+"#"+deviceId, Level.WARNING);
				}
			}
		}
	}

	/**
	 * Starts true so the first exportData call exports. Every option or member write sets it
	 * again.
	 */
	private AtomicBoolean syncPending = new AtomicBoolean(true);
	/**
	 * True while an export or import is running; both methods check it before they start.
	 */
	private AtomicBoolean transferActive = new AtomicBoolean(false);
	@Deprecated @Override
	public void exportData() throws Exception {
		// Runs only when no transfer is active and a sync is pending. The pending flag is cleared
		// before the export, so writes made during the export queue another one.
		if (!transferActive.get() && syncPending.get()) {
			transferActive.set(true);
			syncPending.set(false);
			try {
				/*
				 * We will always export the primary account
				 */
				PrivateCloudImpex impex = new PrivateCloudImpex(services);
				impex.exportPrivateCloud(getSelfAccountId());
			} finally {
				// Reset in finally so a failed export does not block later transfers; the log line
				// below is written only after success.
				transferActive.set(false);
			}
			LogService.log("impex.export PC data:"+getSelfAccountId(), Level.WARNING);
		}
	}
	@Deprecated @Override
	public void importData() throws Exception {
		// An import does nothing while a transfer runs. It clears syncPending so the imported
		// state does not immediately trigger an export.
		if (transferActive.get()) {
			return;
		}
		syncPending.set(false);
		transferActive.set(true);
		try {
			PrivateCloudImpex impex = new PrivateCloudImpex(services);
			/*
			 * We will always import into the primary account
			 */
			impex.importPrivateCloud(getSelfAccountId());
			// Access files are regenerated from the imported members through the license-gated
			// deprecated variant.
			createAccessFiles();
		} finally {
			transferActive.set(false);
		}
	}

	@Override
	public String getServerUserID() {
		String pcServerUserId = null;
		try {
			// A client returns the stored server user id, or null if none is stored; a server
			// returns its own id.
			if (isClient()) {
				pcServerUserId = services.getPreferencesService().getPref("SERVER_USERID", null);
			} else {
				pcServerUserId = services.getUserService().getSelfID();
			}
		} catch (Exception ex) {
		}
		return pcServerUserId;
	}

	@Override
	public String getServerDeviceID() {
		String pcServerDeviceId = null;
		try {
			// Follows the same client/server split as getServerUserID, using the stored server
			// device id.
			if (isClient()) {
				pcServerDeviceId = services.getPreferencesService().getPref("SERVER_DEVICEID", null);
			} else {
				pcServerDeviceId = services.getNetworkService().getSelfDeviceID();
			}
		} catch (Exception ex) {

		}
		return pcServerDeviceId;
	}

	@Override
	public boolean authenticateAsClient(String userId, String password) {
		boolean isAuthenticated = false;
		try {
			String serverUserId = services.getPreferencesService().getPref("SERVER_USERID", "");
			String serverPassword = services.getPreferencesService().getPref("SERVER_PASSWORD", "");
			// Compares both values with the stored server credentials, ignoring case. A null
			// userId or password compares as not equal.
			if (serverUserId.equalsIgnoreCase(userId) && serverPassword.equalsIgnoreCase(password)) {
				isAuthenticated = true;
			}
		} catch (Exception ex) {
		}
		return isAuthenticated;
	}

	@Override
	public String createAccessURL(long reqAccountId, String senderDeviceId) throws Exception {
		StringBuilder accessUrl = new StringBuilder();
		accessUrl.append(getDomainProtocol());
		accessUrl.append(getDomain());
		int port = getDomainPort();
		// Port handling matches getAccessURL: 80 and 443 are omitted, any other port is appended.
		if (port != 80 && port != 443) {
			accessUrl.append(":").append(port);
		}
		accessUrl.append("/");
		accessUrl.append("b6");
		accessUrl.append("/");
		accessUrl.append("gf");
		Map<String, String> values = new HashMap<String, String>();
		values.put(IUser.ACCOUNTID, Long.toString(reqAccountId));
		values.put(IUser.DEVICEID, senderDeviceId);
		values.put("RANDOM", Long.toString(System.currentTimeMillis()));
		accessUrl.append("?fileType=PCFILE").append("&file=")
				.append(URLEncoder.encode(
						new String(new Base64()
								.encode(EncryptionService.enCrypt(Collections.mapToString(values),
										IEnc.SK2 + IEnc.SK4 + IEnc.SK3))),
						"UTF-8"));
		return accessUrl.toString();
	}

	@Override
	public void updateDomainInfo(String domain, String port, boolean isSSL) {
		// Properties are written and saved first, then the same values go to preferences. The
		// getters check preferences first, so both stores stay in step.
		EldanexProperties.setProperty(INetwork.DOMAIN, domain);
		EldanexProperties.setProperty(INetwork.DOMAINHTTPS, Boolean.toString(isSSL));
		EldanexProperties.setProperty(INetwork.DOMAINPORT, port);
		// The protocol is derived from isSSL and includes "://", matching what getDomainProtocol
		// returns.
		EldanexProperties.setProperty(INetwork.DOMAINPROTOCOL, isSSL ? "https://" : "http://");
		/*
		 * save properties to file
		 */
		EldanexProperties.save();
		/*
		 * store in preferences for lookup
		 */
		services.getPreferencesService().setPref(INetwork.DOMAIN, domain);
		services.getPreferencesService().setPref(INetwork.DOMAINHTTPS, Boolean.toString(isSSL));
		// The port is stored as given. getDomainPort parses it later, so a non-numeric port fails
		// there.
		services.getPreferencesService().setPref(INetwork.DOMAINPORT, port);
		services.getPreferencesService().setPref(INetwork.DOMAINPROTOCOL, isSSL ? "https://" : "http://");
	}

}
