/*
 * Keeps the session's registry of other devices and contacts, keyed case-insensitively by
 * user#device, and saves it as XML in the conf dir. The login reply (updateContacts) rebuilds the
 * rows, PING/PONG traffic (updateContactInfo, pingAllContacts, setOnlineStatus) keeps online state
 * and miss counters current, and new addresses trigger reachability probes on one background
 * daemon thread. Every map is guarded by the lock on devices, and readers get copies of rows. The
 * constructor loads the saved file; close saves it and stops the background thread. Lookups that
 * name the own device are answered from the user service instead of a row, and writes for it
 * either go to the preferences service or are skipped.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.DeviceNetworkInfo;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IStrings;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.SpaceService;
import com.eldanex.base.util.SortDevicesByLastLogin;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IContactsService;
import com.eldanex.core.service.IService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

/**
 * Device registry of the session: one row per user#device with the IUser and INetwork keys, filled
 * from the login reply (mydevices, contactdevices) and from PING/PONG messages. Contacts (per user:
 * names, linked flag) and "my contacts" (devices the user chose) are kept beside it. Everything is
 * saved in the conf dir as &lt;selfid&gt;.contacts so an offline start still knows its peers.
 */
final class ContactsServiceImpl implements IContactsService {

	/** Pings a device may leave unanswered before it is marked offline. */
	private static final int PING_MISSES_OFFLINE = 2;
	/**
	 * Key in a contact map whose value is the string form of a boolean; isContactLinked parses it,
	 * so a missing value reads as not linked.
	 */
	private static final String LINKED = "LINKED";

	private final IService service;
	/**
	 * Rows keyed by lowercased user#device; insertion order is kept, so save writes them in that
	 * order. This map is also the one lock for contacts, myContacts and pendingConnections.
	 */
	private final Map<String, Map<String, String>> devices = new LinkedHashMap<String, Map<String, String>>();
	private final Map<String, Map<String, String>> contacts = new LinkedHashMap<String, Map<String, String>>();
	/**
	 * Holds keys into devices; getMyContacts skips any key whose row is gone.
	 */
	private final Set<String> myContacts = new LinkedHashSet<String>();
	private final List<Map<String, String>> pendingConnections = new LinkedList<Map<String, String>>();
	/**
	 * A single thread runs probes and background pings one at a time, in the order they are
	 * submitted; being a daemon, it does not keep the JVM alive.
	 */
	private final ExecutorService background = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "B.contacts");
		t.setDaemon(true);
		return t;
	});

	ContactsServiceImpl(IService service) {
		this.service = service;
		// Loads before any other call can run; a failed load is only logged, leaving the registry
		// empty.
		load();
	}

	/**
	 * Lowercasing makes "A#PC" and "a#pc" share one row; a null id becomes the text "null" in the
	 * key.
	 */
	private static String key(String userId, String deviceId) {
		return (userId + "#" + deviceId).toLowerCase();
	}

	private boolean isSelf(String userId, String deviceId) {
		return userId != null && deviceId != null && userId.equalsIgnoreCase(service.getUserService().getSelfID())
				&& deviceId.equalsIgnoreCase(service.getNetworkService().getSelfDeviceID());
	}

	/**
	 * Get-or-create: callers must hold the devices lock. A new row keeps the ids in their original
	 * case.
	 */
	private Map<String, String> row(String userId, String deviceId) {
		Map<String, String> r = devices.get(key(userId, deviceId));
		if (r == null) {
			r = new HashMap<String, String>();
			r.put(IUser.USERID, userId);
			r.put(IUser.DEVICEID, deviceId);
			devices.put(key(userId, deviceId), r);
		}
		return r;
	}

	/**
	 * Get-or-create under the devices lock; the map key is the lowercased id, while USERID keeps
	 * the case given.
	 */
	private Map<String, String> contact(String userId) {
		Map<String, String> c = contacts.get(userId.toLowerCase());
		if (c == null) {
			c = new HashMap<String, String>();
			c.put(IUser.USERID, userId);
			contacts.put(userId.toLowerCase(), c);
		}
		return c;
	}

	/**
	 * A null userId matches every row. The rows are copied so callers can read them after the lock
	 * is released; the lock is reentrant, so callers already holding it can use this too.
	 */
	private List<Map<String, String>> rows(String userId) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		synchronized (devices) {
			for (Map<String, String> r : devices.values()) {
				if (userId == null || userId.equalsIgnoreCase(r.get(IUser.USERID))) {
					list.add(new HashMap<String, String>(r));
				}
			}
		}
		return list;
	}

	/**
	 * Returns the first value that is neither null nor empty, else "". Example: nonEmpty(null, "",
	 * "x") gives "x".
	 */
	private static String nonEmpty(String... values) {
		for (String v : values) {
			if (v != null && !v.isEmpty()) {
				return v;
			}
		}
		return "";
	}

	/** RELAYPROTOCOL, or RELAYHTTPS as peers send it: a protocol prefix or a true/false flag. */
	private static String protocol(String relayProtocol, String relayHttps) {
		String p = nonEmpty(relayProtocol, relayHttps);
		if (p.startsWith("http")) {
			return p.endsWith("://") ? p : p + "://";
		}
		return Boolean.parseBoolean(p) ? INetwork.protocolHttps : INetwork.protocolHttp;
	}

	@Override
	public String getFullName(String actorId) {
		// With FNAME and LNAME both known the result is FNAME, a space and LNAME. When FNAME is
		// unknown, getFirstName returns the id, and the id alone is returned even if LNAME is
		// known.
		String first = getFirstName(actorId);
		String last = nonEmpty(contactValue(actorId, IUser.LNAME));
		return first.equals(actorId) || last.isEmpty() ? first : first + " " + last;
	}

	@Override
	public String getFirstName(String actorId) {
		return nonEmpty(contactValue(actorId, IUser.FNAME), actorId);
	}

	/** A contact's value, or the first one a device row of that user carries. */
	private String contactValue(String userId, String name) {
		synchronized (devices) {
			// The contact map wins; otherwise the device rows of that user are searched in row
			// order. String.valueOf keeps a null id from throwing here.
			Map<String, String> c = contacts.get(String.valueOf(userId).toLowerCase());
			if (c != null && c.get(name) != null && !c.get(name).isEmpty()) {
				return c.get(name);
			}
			for (Map<String, String> r : rows(userId)) {
				if (r.get(name) != null && !r.get(name).isEmpty()) {
					return r.get(name);
				}
			}
		}
		return null;
	}

	@Override
	public void addContact(String actorId, String actorLastname, boolean bSelfContact) throws Exception {
		// Marks the contact linked and overwrites the last name only when one is given. Nothing is
		// saved here.
		synchronized (devices) {
			Map<String, String> c = contact(actorId);
			if (actorLastname != null) {
				c.put(IUser.LNAME, actorLastname);
			}
			c.put(LINKED, IStrings.STR_TRUE);
		}
	}

	@Override
	public void addMyContact(String userId, String deviceId) {
		synchronized (devices) {
			// An unknown device gets a row holding only its ids, so getMyContacts can list it.
			row(userId, deviceId);
			myContacts.add(key(userId, deviceId));
		}
	}

	@Override
	public boolean isContactLinked(String actorId) {
		synchronized (devices) {
			Map<String, String> c = contacts.get(String.valueOf(actorId).toLowerCase());
			return c != null && Boolean.parseBoolean(c.get(LINKED));
		}
	}

	/** Own user, a linked contact, or a user with a known device. */
	@Override
	public boolean isContactConnected(String actorId) {
		return actorId != null && (actorId.equalsIgnoreCase(service.getUserService().getSelfID())
				|| isContactLinked(actorId) || !rows(actorId).isEmpty());
	}

	@Override
	public void linkContact(String actorId, boolean bLinked) {
		// Empty or null ids are ignored, so no contact keyed by "" is created.
		if (actorId == null || actorId.isEmpty()) {
			return;
		}
		synchronized (devices) {
			contact(actorId).put(LINKED, Boolean.toString(bLinked));
		}
	}

	@Override
	public boolean isOnline(String userID, String deviceID) {
		// For an unknown device getDevice returns an empty map, and parseBoolean(null) is false,
		// so it counts as offline.
		return isSelf(userID, deviceID) || Boolean.parseBoolean(getDeviceProperty(userID, deviceID, INetwork.ISONLINE));
	}

	@Override
	public String getDeviceProperty(String userId, String deviceID, String property) {
		// Goes through getDevice, so for the own device the property comes from the own info.
		return getDevice(userId, deviceID).get(property);
	}

	@Override
	public boolean isReachableIIP(String userID, String deviceID) {
		return Boolean.parseBoolean(getDeviceProperty(userID, deviceID, INetwork.IS_IIP_REACHABLE));
	}

	@Override
	public boolean isReachableEIP(String userID, String deviceID) {
		return Boolean.parseBoolean(getDeviceProperty(userID, deviceID, INetwork.IS_EIP_REACHABLE));
	}

	@Override
	public boolean isReachableDomain(String userId, String deviceID) {
		return Boolean.parseBoolean(getDeviceProperty(userId, deviceID, INetwork.IS_DOMAIN_REACHABLE));
	}

	@Override
	public boolean isDeviceMobile(String username, String deviceID) {
		String type = getDeviceProperty(username, deviceID, IUser.DEVICETYPE);
		return IUser.DEVICETYPE_ANDROID.equalsIgnoreCase(type) || IUser.DEVICETYPE_IOS.equalsIgnoreCase(type);
	}

	@Override
	public String getRELAYIP(String username, String deviceID) {
		// The device's own relay when it reports one, else this session's relay settings.
		return nonEmpty(getDeviceProperty(username, deviceID, INetwork.RELAYIP), getSelfRELAYIP());
	}

	@Override
	public String getRELAYPORT(String username, String deviceID) {
		return nonEmpty(getDeviceProperty(username, deviceID, INetwork.RELAYPORT), getSelfRELAYPORT());
	}

	@Override
	public String getRELAYProtocol(String username, String deviceID) {
		Map<String, String> d = getDevice(username, deviceID);
		// Neither key set on the device: this session's relay protocol is used instead of
		// defaulting to plain http.
		if (nonEmpty(d.get(INetwork.RELAYPROTOCOL), d.get(INetwork.RELAYHTTPS)).isEmpty()) {
			return getSelfRELAYProtocol();
		}
		return protocol(d.get(INetwork.RELAYPROTOCOL), d.get(INetwork.RELAYHTTPS));
	}

	@Override
	public String getRELAYDN(String username, String deviceID) {
		// Without a domain the relay IP is used, which itself falls back to the own relay.
		return nonEmpty(getDeviceProperty(username, deviceID, INetwork.RELAYDN), getRELAYIP(username, deviceID));
	}

	/** Own relay: the login reply's preferences, else the properties, else the built-in default. */
	private String selfRelay(String name, String fallback) {
		// Example: with no preference and no property set, getSelfRELAYIP gives RELAYIP_DEFAULT.
		return nonEmpty(service.getPreferencesService().getPref(name, ""), EldanexProperties.getProperty(name), fallback);
	}

	@Override
	public String getSelfRELAYProtocol() {
		return protocol(selfRelay(INetwork.RELAYPROTOCOL, ""), selfRelay(INetwork.RELAYHTTPS, ""));
	}

	@Override
	public String getSelfRELAYDN() {
		return selfRelay(INetwork.RELAYDN, getSelfRELAYIP());
	}

	@Override
	public String getSelfRELAYIP() {
		return selfRelay(INetwork.RELAYIP, INetwork.RELAYIP_DEFAULT);
	}

	@Override
	public String getSelfRELAYPORT() {
		return selfRelay(INetwork.RELAYPORT, INetwork.RELAYPORT_DEFAULT);
	}

	@Override
	public boolean verifyContactLinked(String actorID, String deviceID) {
		synchronized (devices) {
			// Requires both a linked contact and a known row for that exact device.
			return isContactLinked(actorID) && devices.containsKey(key(actorID, deviceID));
		}
	}

	/**
	 * Merges what a device reports into its row. updateTree false is a peer's PING: it is answered
	 * with a PONG carrying the own info. updateTree true tells the rest of the program
	 * (CONTACTSTATUSCHANGED). Changed addresses are checked again in the background.
	 */
	@Override
	public void updateContactInfo(final String username, final String deviceID, Map<String, String> info, boolean updateTree) {
		// Reports about the own device or with a missing id are ignored.
		if (username == null || deviceID == null || isSelf(username, deviceID)) {
			return;
		}
		boolean addressChanged;
		synchronized (devices) {
			Map<String, String> r = row(username, deviceID);
			// True when info carries one of the four address keys with a value that differs from
			// the row, or when the row has never been probed.
			addressChanged = changed(r, info, INetwork.INTERNALIP) || changed(r, info, INetwork.EXTERNALIP)
					|| changed(r, info, INetwork.HTTPPORT) || changed(r, info, INetwork.DOMAIN)
					|| !r.containsKey(INetwork.IS_IIP_REACHABLE);
			// Null values are skipped, and keys absent from info keep their old values.
			for (Map.Entry<String, String> e : info.entrySet()) {
				if (e.getValue() != null) {
					r.put(e.getKey(), e.getValue());
				}
			}
			// The ids are set again after the merge so that info cannot overwrite the ids stored
			// in the row.
			r.put(IUser.USERID, username);
			r.put(IUser.DEVICEID, deviceID);
			// An online report resets the miss counter that pingAllContacts raises.
			if (IStrings.STR_TRUE.equalsIgnoreCase(r.get(INetwork.ISONLINE))) {
				r.put(INetwork.PINGCOUNT, "0");
			}
		}
		if (addressChanged) {
			// The probe runs on the background thread, outside the lock, because DeviceNetworkInfo
			// probes the network and can take time.
			background.execute(() -> checkDeviceNetwork(username, deviceID, true));
		}
		if (updateTree) {
			publishStatus(username, deviceID);
		} else {
			// A PING from a peer is answered with a PONG carrying the own device info.
			try {
				service.getMessageService().sendMessage(username, deviceID, IMessage.MSG_PONG, selfDeviceXml());
			} catch (Exception e) {
				LogService.log("pong failed:" + username + "#" + deviceID + ", err:" + e.getMessage(), Level.WARNING);
			}
		}
	}

	private void publishStatus(String userId, String deviceId) {
		try {
			// The event carries a copy of the row (or the own info for the own device).
			EventService.publish(IEvent.EVENT.CONTACTSTATUSCHANGED, getDevice(userId, deviceId));
		} catch (Exception e) {
			LogService.log("status of " + userId + "#" + deviceId + " not published:" + e.getMessage(), Level.WARNING);
		}
	}

	private static boolean changed(Map<String, String> row, Map<String, String> info, String name) {
		return info.containsKey(name) && !String.valueOf(info.get(name)).equals(row.get(name));
	}

	private String selfDeviceXml() {
		return XMLUtil.xmlStartTag("device") + XMLUtil.mapToXML(service.getUserService().getSelfInfo()) + XMLUtil.xmlEndTag("device");
	}

	/**
	 * Probes the device's internal, external and domain addresses (DeviceNetworkInfo) and stores
	 * the IS_*_REACHABLE and ISLAN flags. Without bCheckDetail a device already checked is left as is.
	 */
	@Override
	public void checkDeviceNetwork(String userID, String deviceID, boolean bCheckDetail) {
		Map<String, String> d = getDevice(userID, deviceID);
		// An unknown device is not probed; without bCheckDetail a device that has already been
		// probed is skipped.
		if (d.isEmpty() || (!bCheckDetail && d.containsKey(INetwork.IS_IIP_REACHABLE))) {
			return;
		}
		boolean lan = checkDeviceIsLAN(userID, deviceID);
		// The second argument is 5000 for a detailed check and 2000 otherwise.
		DeviceNetworkInfo dni = new DeviceNetworkInfo(d, bCheckDetail ? 5000 : 2000);
		synchronized (devices) {
			// Checked again because the probe ran outside the lock: a device deleted meanwhile is
			// not recreated by row().
			if (devices.containsKey(key(userID, deviceID))) {
				Map<String, String> r = row(userID, deviceID);
				r.put(INetwork.ISLAN, Boolean.toString(lan));
				r.put(INetwork.IS_IIP_REACHABLE, Boolean.toString(dni.isReachableIIP));
				r.put(INetwork.IS_EIP_REACHABLE, Boolean.toString(dni.isReachableEIP));
				r.put(INetwork.IS_DOMAIN_REACHABLE, Boolean.toString(dni.isReachableDomain));
			}
		}
	}

	@Override
	public boolean checkDeviceIsLAN(String userID, String deviceID) {
		String ext = getDeviceProperty(userID, deviceID, INetwork.EXTERNALIP);
		// A device counts as LAN only when it reports a non-empty external IP equal to the own
		// one.
		return ext != null && !ext.isEmpty() && ext.equals(service.getNetworkService().getSelfExternalIP());
	}

	@Override
	public void deleteContact(String userID) {
		synchronized (devices) {
			// rows returns copies, so removing entries from devices does not disturb this loop.
			// The user's contact entry is dropped too, and then everything is saved.
			for (Map<String, String> r : rows(userID)) {
				deleteContact(userID, r.get(IUser.DEVICEID));
			}
			contacts.remove(String.valueOf(userID).toLowerCase());
		}
		save();
	}

	@Override
	public void deleteContact(String username, String deviceID) {
		// Does not save; deleteManagedContact is the variant that saves afterwards.
		synchronized (devices) {
			devices.remove(key(username, deviceID));
			myContacts.remove(key(username, deviceID));
		}
	}

	@Override
	public void deleteManagedContact(String user, String deviceID) throws Exception {
		deleteContact(user, deviceID);
		save();
	}

	@Override
	public void removeMyContact(String username, String deviceID) {
		// Only the my-contact mark is removed; the device row stays.
		synchronized (devices) {
			myContacts.remove(key(username, deviceID));
		}
	}

	/** The user's devices as &lt;device&gt;..&lt;/device&gt; elements; the own device included for the own user. */
	@Override
	public String getDevicesAsXML(String userID) {
		StringBuilder sb = new StringBuilder();
		List<Map<String, String>> list = getDevicesByUserId(userID);
		if (userID != null && userID.equalsIgnoreCase(service.getUserService().getSelfID())) {
			// getDevicesByUserId returns a fresh list, so adding the own info at the front does
			// not touch the registry.
			list.add(0, service.getUserService().getSelfInfo());
		}
		for (Map<String, String> d : list) {
			sb.append(XMLUtil.xmlStartTag("device")).append(XMLUtil.mapToXML(d)).append(XMLUtil.xmlEndTag("device"));
		}
		return sb.toString();
	}

	/**
	 * Sends MSG_PING with the own info to every known device. Each ping raises the device's
	 * PINGCOUNT (a PONG or PING resets it); past PING_MISSES_OFFLINE the device is marked offline.
	 */
	@Override
	public void pingAllContacts() {
		// The body is built once and sent to every device.
		String body = selfDeviceXml();
		for (Map<String, String> d : rows(null)) {
			String userId = d.get(IUser.USERID);
			String deviceId = d.get(IUser.DEVICEID);
			int count = 0;
			try {
				// A missing or unparsable PINGCOUNT counts as 0.
				count = Integer.parseInt(d.get(INetwork.PINGCOUNT));
			} catch (Exception e) {
			}
			setDeviceProperty(userId, deviceId, INetwork.PINGCOUNT, Integer.toString(count + 1));
			// Trace: with no reply, the counts go 1, 2, 3, and the third ping marks the device
			// offline because 3 > 2. Going offline does not reset the count, so later pings keep
			// it offline until a PONG or PING arrives.
			if (count + 1 > PING_MISSES_OFFLINE) {
				setOnlineStatus(userId, deviceId, false);
			}
			try {
				// A failed send is logged and the loop continues with the next device.
				service.getMessageService().sendMessage(userId, deviceId, IMessage.MSG_PING, body);
			} catch (Exception e) {
				LogService.log("ping failed:" + userId + "#" + deviceId + ", err:" + e.getMessage(), Level.WARNING);
			}
		}
	}

	@Override
	public void pingAllContactsBG() {
		background.execute(this::pingAllContacts);
	}

	@Override
	public void setDeviceProperty(String username, String deviceID, String name, String value) {
		if (isSelf(username, deviceID)) {
			// For the own device the value is stored as a preference instead of in a row.
			service.getPreferencesService().setPref(name, value);
			return;
		}
		synchronized (devices) {
			row(username, deviceID).put(name, value);
		}
	}

	/** A group is a GROUP space owned by this device; its members are the group's devices. */
	@Override
	public String addGroup(String actorName) {
		// The space id comes from the name, the group type and the own device id, so the same name
		// gives the same group. The space is created only when it is missing or empty.
		String spaceId = SpaceService.createSpaceID(actorName, ISpace.SPACE_TYPE_GROUP, service.getNetworkService().getSelfDeviceID());
		Map<String, String> space = service.getSpaceService().getSpaceById(spaceId);
		if (space == null || space.isEmpty()) {
			service.getSpaceService().addSpace(null, spaceId, service.getUserService().getSelfID(), actorName, "",
					ISpace.SPACE_TYPE_GROUP, new Date().getTime());
		}
		return spaceId;
	}

	@Override
	public void addDeviceToGroup(String groupName, Map<String, String> device) throws Exception {
		// Creates the group first when it does not exist yet.
		service.getSpaceService().addMember(addGroup(groupName), device.get(IUser.USERID), device.get(IUser.DEVICEID));
	}

	@Override
	public List<Map<String, String>> getSelfDevices() {
		return getDevicesByUserId(service.getUserService().getSelfID());
	}

	@Override
	public String getUserNameDeviceName(String userName, String deviceID) {
		String sys = getSysNameOSName(userName, deviceID);
		// Example: a known device name and OS give the full name followed by "(name - OS)"; with
		// neither known, only the full name is returned.
		return sys.isEmpty() ? getFullName(userName) : getFullName(userName) + " (" + sys + ")";
	}

	/** "device name - OS name", or the part that is known. */
	@Override
	public String getSysNameOSName(String userName, String deviceID) {
		Map<String, String> d = getDevice(userName, deviceID);
		String name = nonEmpty(d.get(IUser.SYS_UNAME));
		String os = nonEmpty(d.get(IUser.SYS_OS_NAME));
		// With both parts known they are joined by " - "; with one known that part alone is
		// returned; with neither, "".
		return name.isEmpty() || os.isEmpty() ? name + os : name + " - " + os;
	}

	@Override
	public String getPendingConnectionMessage(Map<String, String> pendingConnection) {
		String user = pendingConnection.get(IUser.USERID);
		// The display name is FNAME and LNAME trimmed when FNAME is present, else the user id;
		// when it equals the id, the id is not repeated in the message.
		String name = nonEmpty(pendingConnection.get(IUser.FNAME) == null ? null
				: (pendingConnection.get(IUser.FNAME) + " " + nonEmpty(pendingConnection.get(IUser.LNAME))).trim(), user);
		return name.equals(user) ? user + " wants to connect with you." : name + " (" + user + ") wants to connect with you.";
	}

	@Override
	public Collection<Map<String, String>> getPendingConnections() {
		synchronized (devices) {
			// Returns a copy made under the lock, so callers can iterate it while updateContacts
			// replaces the list.
			return new ArrayList<Map<String, String>>(pendingConnections);
		}
	}

	@Override
	public void close() {
		// Saves first, then interrupts whatever probe or ping is running and drops the queued
		// ones.
		save();
		background.shutdownNow();
	}

	/**
	 * Devices whose user id or name contains filter (all when empty), logged in within the last
	 * dateCompare days when it is positive, sorted by last login.
	 */
	@Override
	public List<Map<String, String>> getDevices(String filter, int dateCompare, boolean sortDesc) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// Days are turned into milliseconds; example: dateCompare 7 gives now minus 604800000 ms.
		long since = dateCompare > 0 ? System.currentTimeMillis() - dateCompare * 86400000L : Long.MIN_VALUE;
		String f = filter == null ? "" : filter.toLowerCase();
		for (Map<String, String> d : rows(null)) {
			long last = Long.MIN_VALUE;
			try {
				// A missing or unparsable login date stays at Long.MIN_VALUE, so such devices are
				// excluded whenever dateCompare is positive.
				last = Long.parseLong(d.get(INetwork.LASTLOGINDATE));
			} catch (Exception e) {
			}
			// The match is case-insensitive, against both the user id and the full name.
			if ((f.isEmpty() || d.get(IUser.USERID).toLowerCase().contains(f)
					|| getFullName(d.get(IUser.USERID)).toLowerCase().contains(f)) && (dateCompare <= 0 || last >= since)) {
				list.add(d);
			}
		}
		new SortDevicesByLastLogin().sortDevices(list, sortDesc);
		return list;
	}

	/** Known devices (never the own one); with onlineOnly only those online. */
	@Override
	public List<Map<String, String>> getDevices(boolean onlineOnly) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> d : rows(null)) {
			if (!onlineOnly || Boolean.parseBoolean(d.get(INetwork.ISONLINE))) {
				list.add(d);
			}
		}
		return list;
	}

	/** The user's most recently logged-in device; empty when none is known. */
	@Override
	public Map<String, String> getDeviceDefaultByUserID(String userID) {
		List<Map<String, String>> list = getDevicesByUserId(userID);
		// Sorted newest first, so element 0 is the most recent login.
		new SortDevicesByLastLogin().sortDevices(list, true);
		return list.isEmpty() ? new HashMap<String, String>() : list.get(0);
	}

	@Override
	public String getInviteCode() {
		// An empty string when no invite code preference is stored.
		return service.getPreferencesService().getPref("INVITECODE", "");
	}

	@Override
	public List<Map<String, String>> getMyContacts() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		synchronized (devices) {
			// Listed in the order the devices were marked; marks whose row has been deleted are
			// skipped.
			for (String k : myContacts) {
				if (devices.containsKey(k)) {
					list.add(new HashMap<String, String>(devices.get(k)));
				}
			}
		}
		return list;
	}

	/** A copy of the device's row (the own info for the own device); empty when unknown. */
	@Override
	public Map<String, String> getDevice(String userID, String deviceID) {
		// The own device is answered from the user service, not from a row.
		if (isSelf(userID, deviceID)) {
			return service.getUserService().getSelfInfo();
		}
		synchronized (devices) {
			Map<String, String> r = devices.get(key(userID, deviceID));
			return r == null ? new HashMap<String, String>() : new HashMap<String, String>(r);
		}
	}

	@Override
	public List<Map<String, String>> getDevicesByUserId(String userId) {
		// A null user gives an empty list rather than every device.
		return userId == null ? new ArrayList<Map<String, String>>() : rows(userId);
	}

	@Override
	public List<Map<String, String>> getDevicesFiltered(boolean bIncludeLAN) {
		List<Map<String, String>> list = getDevices(false);
		if (!bIncludeLAN) {
			// Drops the devices whose last probe found them on the same external IP.
			list.removeIf(d -> Boolean.parseBoolean(d.get(INetwork.ISLAN)));
		}
		return list;
	}

	@Override
	public void setOnlineStatus(String actor, String deviceID, boolean b) {
		// The own device is never stored as a row, so its status is not set here.
		if (isSelf(actor, deviceID)) {
			return;
		}
		boolean changed;
		synchronized (devices) {
			// An unknown device gets a row, so a status report alone creates an entry.
			Map<String, String> r = row(actor, deviceID);
			changed = Boolean.parseBoolean(r.get(INetwork.ISONLINE)) != b;
			r.put(INetwork.ISONLINE, Boolean.toString(b));
			// Going online resets the miss counter; going offline leaves it as it is.
			if (b) {
				r.put(INetwork.PINGCOUNT, "0");
			}
		}
		// The event is published only on a real change, and outside the lock.
		if (changed) {
			publishStatus(actor, deviceID);
		}
	}

	/**
	 * Takes the login reply: /mydevices/device and /contactdevices/device become device rows,
	 * /contacts/contact linked contacts, /pendingcontacts/contact pending connections. With
	 * removeCurrentContacts the rows not in the reply are dropped, except this server's private-cloud
	 * members (their online state is kept for those that stay); with sendUpdateToContacts the
	 * devices are pinged.
	 */
	@Override
	public void updateContacts(XMLObject contactsXml, boolean removeCurrentContacts, boolean sendUpdateToContacts) {
		synchronized (devices) {
			// A snapshot taken before any clearing, so that the state of each device can be
			// carried over below.
			Map<String, Map<String, String>> old = new HashMap<String, Map<String, String>>(devices);
			if (removeCurrentContacts) {
				devices.clear();
				// The devices that joined this server are not in the vendor's reply: they stay.
				for (Map.Entry<String, Map<String, String>> e : old.entrySet()) {
					// isServer is asked for every entry; when it is false, no old row is kept.
					if (service.getPrivateCloudService().isServer() && service.getPrivateCloudService().isMember(e.getValue().get(IUser.USERID))) {
						devices.put(e.getKey(), e.getValue());
					}
				}
			}
			// The own devices come first, then the contacts' devices; a later node for the same
			// key overwrites the fields of an earlier one.
			List<Node> nodes = new ArrayList<Node>(contactsXml.getNodes("/mydevices/device"));
			nodes.addAll(contactsXml.getNodes("/contactdevices/device"));
			for (Node n : nodes) {
				Map<String, String> p = new HashMap<String, String>(n.getProperties());
				String u = p.get(IUser.USERID);
				String d = p.get(IUser.DEVICEID);
				if (u == null || d == null || isSelf(u, d)) {
					continue;
				}
				Map<String, String> before = old.get(key(u, d));
				Map<String, String> r = row(u, d);
				// Old values are laid down first and the reply's on top, so local-only fields such
				// as ISONLINE, PINGCOUNT and the reachability flags survive, while reported fields
				// take the reply's values.
				if (before != null) {
					r.putAll(before);
				}
				r.putAll(p);
			}
			for (Node n : contactsXml.getNodes("/contacts/contact")) {
				// A contact is given as text content; it is trimmed, and blank entries are
				// skipped.
				String u = n.getTextContent();
				if (u != null && !u.trim().isEmpty()) {
					contact(u.trim()).put(LINKED, IStrings.STR_TRUE);
				}
			}
			// Pending connections are replaced as a whole by those in this reply.
			pendingConnections.clear();
			for (Node n : contactsXml.getNodes("/pendingcontacts/contact")) {
				pendingConnections.add(new HashMap<String, String>(n.getProperties()));
			}
		}
		// Called after the lock is released; save takes the lock again itself.
		save();
		if (sendUpdateToContacts) {
			pingAllContactsBG();
		}
	}

	private File store() {
		// One file per own user id, so different users on one machine keep separate registries.
		return new File(DownloadService.getConfDir(), service.getUserService().getSelfID() + ".contacts");
	}

	private void save() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><contacts>");
		synchronized (devices) {
			for (Map.Entry<String, Map<String, String>> e : devices.entrySet()) {
				Map<String, String> r = new HashMap<String, String>(e.getValue());
				// The my-contact mark is written into the saved copy of the row only; load strips
				// it out again.
				r.put("MYCONTACT", Boolean.toString(myContacts.contains(e.getKey())));
				sb.append("<device>").append(XMLUtil.mapToXML(r)).append("</device>");
			}
			for (Map<String, String> c : contacts.values()) {
				sb.append("<contact>").append(XMLUtil.mapToXML(c)).append("</contact>");
			}
		}
		sb.append("</contacts>");
		// The text is written as UTF-8, matching the declaration at the top of the document; a
		// failed write is only logged.
		try (FileOutputStream out = new FileOutputStream(store())) {
			out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			LogService.log("contacts not saved, err:" + e.getMessage(), Level.WARNING);
		}
	}

	private void load() {
		try {
			File f = store();
			// No file yet, as on a first start: the registry stays empty.
			if (!f.exists()) {
				return;
			}
			XMLObject xml = new XMLObject(f);
			synchronized (devices) {
				for (Node n : xml.getNodes("/device")) {
					Map<String, String> r = new HashMap<String, String>(n.getProperties());
					// Removed before the row is stored, so MYCONTACT never shows up as a device
					// property.
					boolean mine = Boolean.parseBoolean(r.remove("MYCONTACT"));
					// Every loaded device starts offline until a PING, a PONG or the login reply
					// says otherwise.
					r.put(INetwork.ISONLINE, Boolean.FALSE.toString());
					row(r.get(IUser.USERID), r.get(IUser.DEVICEID)).putAll(r);
					if (mine) {
						myContacts.add(key(r.get(IUser.USERID), r.get(IUser.DEVICEID)));
					}
				}
				for (Node n : xml.getNodes("/contact")) {
					// A contact without USERID throws inside contact(); the catch below logs it,
					// and the rows read before it stay in place.
					contact(n.getProperties().get(IUser.USERID)).putAll(n.getProperties());
				}
			}
		} catch (Exception e) {
			LogService.log("contacts not loaded, err:" + e.getMessage(), Level.WARNING);
		}
	}
}
