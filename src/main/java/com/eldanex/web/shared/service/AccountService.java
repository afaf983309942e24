package com.eldanex.web.shared.service;

import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.NetworkService;
import com.eldanex.common.util.ItemBean;
import com.eldanex.core.service.IService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Accounts, their users and their devices. An account is its owner and users (console log-ins by
 * e-mail); the server's own account (the core's account, owned by the core's user) is the root.
 * A device is a member of the account's private cloud in the core (PrivateCloudImpl addMember /
 * removeMember / getMembers); its online state comes from the core's contacts.
 */
public class AccountService {

	static final String ACCOUNTS = "ACCOUNTS";
	static final String OWNER = "OWNER";
	private static final String ADDEDBY = "ADDEDBY";

	private final WebStore store;

	AccountService(WebStore store) {
		this.store = store;
	}

	// ---- devices ----

	/**
	 * The device (a private-cloud member, or the server itself for the root user) with USERID,
	 * DEVICEID, ISONLINE and what the core's contacts know of it. An unknown device comes back
	 * offline with only its ids.
	 */
	public ItemBean getDevice(long accountId, String deviceUserId) {
		IService core = store.core();
		ItemBean bean = new ItemBean(deviceUserId, "DEVICE");
		// The root user is this server itself. It is always online, takes its ids from the core,
		// and has no stored record or contact lookup.
		if (deviceUserId != null && deviceUserId.equalsIgnoreCase(store.rootUserId())) {
			try {
				bean.getProperties().putAll(core.getUserService().getSelfInfo());
			} catch (Exception e) {
				// the self info is optional detail
			}
			bean.setProperty(IUser.USERID, store.rootUserId());
			bean.setProperty(IUser.DEVICEID, core.getNetworkService().getSelfDeviceID());
			bean.setProperty(INetwork.ISONLINE, Boolean.TRUE.toString());
			bean.setProperty(ItemBean.PROPS.NAME.name(), deviceUserId);
			return bean;
		}
		String deviceId = deviceIdOf(accountId, deviceUserId);
		Map<String, String> stored = store.getMap(deviceKey(accountId, deviceUserId));
		if (stored != null) {
			// The stored record is merged first, then the contact data overrides it.
			bean.getProperties().putAll(stored);
		}
		try {
			Map<String, String> contact = core.getContactsService().getDevice(deviceUserId, deviceId);
			if (contact != null) {
				bean.getProperties().putAll(contact);
			}
		} catch (Exception e) {
			// a device that never connected has no contact record yet
		}
		// These are set last, so neither the stored record nor the contact data can change the
		// name, ids or online state.
		bean.setProperty(ItemBean.PROPS.NAME.name(), deviceUserId);
		bean.setProperty(IUser.USERID, deviceUserId);
		bean.setProperty(IUser.DEVICEID, deviceId);
		bean.setProperty(INetwork.ISONLINE, Boolean.toString(isOnline(accountId, deviceUserId)));
		return bean;
	}

	/**
	 * The account's devices added by the user whose property key has the value; "*" matches
	 * anything.
	 */
	public List<ItemBean> getDevices(long accountId, String userId, String key, String value) {
		List<ItemBean> devices = new LinkedList<>();
		for (Map<String, String> member : store.core().getPrivateCloudService().getMembers(pcAccount(accountId))) {
			String name = member.get(IUser.USERID);
			if (name == null) {
				continue;
			}
			ItemBean device = getDevice(accountId, name);
			// A null or "*" user keeps every device. Otherwise ADDEDBY must match ignoring case; a
			// missing ADDEDBY becomes "null" and matches no real user.
			if (!"*".equals(userId) && userId != null && !userId.equalsIgnoreCase(String.valueOf(device.getProperty(ADDEDBY)))) {
				continue;
			}
			// A null or "*" key, or a "*" value, keeps the device. Otherwise the property must
			// equal the value ignoring case.
			if (!"*".equals(key) && key != null) {
				Object v = device.getProperty(key);
				if (!"*".equals(value) && (v == null || !v.toString().equalsIgnoreCase(value))) {
					continue;
				}
			}
			devices.add(device);
		}
		return devices;
	}

	public boolean isOnline(long accountId, String deviceUserId) {
		if (deviceUserId == null) {
			return false;
		}
		if (deviceUserId.equalsIgnoreCase(store.rootUserId())) {
			return true;
		}
		try {
			// Any error from the contacts service counts as offline.
			return store.core().getContactsService().isOnline(deviceUserId, deviceIdOf(accountId, deviceUserId));
		} catch (Exception e) {
			return false;
		}
	}

	/** Adds a device to the account's private cloud; the core writes its access file. */
	public void addDevice(long accountId, String userId, String name, Map<String, Object> properties) throws Exception {
		if (name == null || name.trim().isEmpty()) {
			throw new Exception("A device needs a name");
		}
		// Both the store and the private cloud are checked, so neither gets a second device with
		// this name.
		if (store.getMap(deviceKey(accountId, name)) != null
				|| store.core().getPrivateCloudService().isMember(pcAccount(accountId), name)) {
			throw new Exception("A device named " + name + " already exists");
		}
		// The member is added before the record is written, so a failing addMember leaves no
		// record.
		store.core().getPrivateCloudService().addMember(pcAccount(accountId), name);
		Map<String, String> record = new LinkedHashMap<>();
		if (properties != null) {
			for (Map.Entry<String, Object> e : properties.entrySet()) {
				if (e.getValue() != null) {
					record.put(e.getKey(), e.getValue().toString());
				}
			}
		}
		// ADDEDBY overrides any ADDEDBY among the given properties. Null property values are
		// dropped.
		record.put(ADDEDBY, WebStore.id(userId));
		store.setMap(deviceKey(accountId, name), record);
	}

	public void deleteDevice(long accountId, String name) throws Exception {
		// removeMember runs first. If it throws, the stored record is left unchanged.
		store.core().getPrivateCloudService().removeMember(pcAccount(accountId), name);
		store.setMap(deviceKey(accountId, name), null);
	}

	// ---- users and accounts ----

	/**
	 * The users of the account (without passwords), each with its EMAIL (its id); the root account
	 * always has the root user.
	 */
	public List<Map<String, String>> getUsers(long accountId) {
		List<Map<String, String>> users = new LinkedList<>();
		for (String id : userIds(accountId)) {
			// A listed id without a record still appears, with only its USERID and EMAIL. PASSWORD
			// is taken out of each returned map.
			Map<String, String> user = store.getMap(userKey(id));
			if (user == null) {
				user = new LinkedHashMap<>();
				user.put(IUser.USERID, id);
			}
			user.putIfAbsent(IUser.EMAIL, id);
			user.remove(IUser.PASSWORD);
			users.add(user);
		}
		return users;
	}

	/** The user with this e-mail, with ACCOUNTS (the ids of the accounts the user is in), or null. */
	public ItemBean getUser(String email) {
		Map<String, String> user = store.getMap(userKey(email));
		if (user == null) {
			// The root user without a record of its own is shown as activated and in the root
			// account.
			if (email != null && email.equalsIgnoreCase(store.rootUserId())) {
				user = new LinkedHashMap<>();
				user.put(IUser.USERID, store.rootUserId());
				user.put(IUser.ACTIVATED, Boolean.TRUE.toString());
				user.put(ACCOUNTS, Long.toString(store.rootAccountId()));
			} else {
				return null;
			}
		}
		ItemBean bean = new ItemBean(user.get(IUser.USERID), "USER");
		for (Map.Entry<String, String> e : user.entrySet()) {
			// PASSWORD is never copied, and ACCOUNTS is replaced by a list of account ids.
			if (!e.getKey().equals(IUser.PASSWORD) && !e.getKey().equals(ACCOUNTS)) {
				bean.setProperty(e.getKey(), e.getValue());
			}
		}
		bean.setProperty(ACCOUNTS, accountsOf(user));
		return bean;
	}

	/** Creates an account owned by a new user, and returns its id. */
	public long addAccount(String email, String password, Map<String, Object> userProperties,
			Map<String, Object> accountProperties) throws Exception {
		ItemBean existing = getUser(email);
		// Only a user already in some account is refused. A known user in no account may open one.
		// ACCOUNTS is always a list here, as getUser sets it.
		if (existing != null && !((Collection<?>) existing.getProperty(ACCOUNTS)).isEmpty()) {
			throw new Exception("Account already exists");
		}
		long accountId;
		// Id allocation is locked on the store so two sign-ups in this JVM get different ids. The
		// new id is above both the last id and the root account's id: last 7 and root 3 give 8; no
		// last id and root -1 give 1.
		synchronized (store) {
			String last = store.get("ACCOUNT.LASTID");
			accountId = Math.max(last == null ? 0 : Long.parseLong(last), Math.max(store.rootAccountId(), 0)) + 1;
			store.set("ACCOUNT.LASTID", Long.toString(accountId));
		}
		Map<String, String> account = new LinkedHashMap<>();
		if (accountProperties != null) {
			for (Map.Entry<String, Object> e : accountProperties.entrySet()) {
				if (e.getValue() != null) {
					account.put(e.getKey(), e.getValue().toString());
				}
			}
		}
		// ACCOUNTID and OWNER override same-named account properties.
		account.put(IUser.ACCOUNTID, Long.toString(accountId));
		account.put(OWNER, WebStore.id(email));
		store.setMap(accountKey(accountId), account);
		// The account is stored, and its id taken, before addNewUser checks the password.
		addNewUser(accountId, email, password, userProperties);
		return accountId;
	}

	/** Creates (or activates) a user with a password and puts the user in the account. */
	public void addNewUser(long accountId, String email, String password, Map<String, Object> properties) throws Exception {
		if (password == null || password.isEmpty()) {
			throw new Exception("A password is required");
		}
		// An existing user's record, with its ACCOUNTS, is kept. The given properties then
		// override it, and USERID, PASSWORD and ACTIVATED are set last.
		Map<String, String> user = userRecord(email);
		if (properties != null) {
			for (Map.Entry<String, Object> e : properties.entrySet()) {
				if (e.getValue() != null) {
					user.put(e.getKey(), e.getValue().toString());
				}
			}
		}
		user.put(IUser.USERID, WebStore.id(email));
		user.put(IUser.PASSWORD, hash(password));
		// A user created inactive by addUserToAccount becomes active once given a password here.
		user.put(IUser.ACTIVATED, Boolean.TRUE.toString());
		store.setMap(userKey(email), user);
		addUserToAccount(accountId, email);
	}

	/** Puts a user in the account; a user new to the server is created, not activated. */
	public void addUserToAccount(long accountId, String email) throws Exception {
		String id = WebStore.id(email);
		if (id.isEmpty()) {
			throw new Exception("Email is required");
		}
		Map<String, String> user = userRecord(email);
		user.put(IUser.USERID, id);
		user.put(IUser.EMAIL, id);
		// ACTIVATED is set only when absent, so an active user stays active.
		if (!user.containsKey(IUser.ACTIVATED)) {
			user.put(IUser.ACTIVATED, Boolean.FALSE.toString());
		}
		List<String> accounts = accountsOf(user);
		if (!accounts.contains(Long.toString(accountId))) {
			accounts.add(Long.toString(accountId));
		}
		// ACCOUNTS is stored comma-separated, for example "3,8", with each account once.
		user.put(ACCOUNTS, String.join(",", accounts));
		store.setMap(userKey(email), user);
		List<String> users = store.getList(usersKey(accountId));
		// The account's user list is written only when the id is new to it.
		if (!users.contains(id)) {
			users.add(id);
			store.setList(usersKey(accountId), users);
		}
	}

	/** Takes a user out of the account; the account's owner stays. */
	public void removeUser(long accountId, String email) throws Exception {
		String id = WebStore.id(email);
		if (id.equals(WebStore.id(getOwner(accountId)))) {
			throw new Exception("The owner of the account cannot be removed");
		}
		List<String> users = store.getList(usersKey(accountId));
		users.remove(id);
		store.setList(usersKey(accountId), users);
		Map<String, String> user = store.getMap(userKey(email));
		if (user != null) {
			List<String> accounts = accountsOf(user);
			accounts.remove(Long.toString(accountId));
			user.put(ACCOUNTS, String.join(",", accounts));
			store.setMap(userKey(email), user);
		}
	}

	public void changePassword(String email, String password) throws Exception {
		if (password == null || password.isEmpty()) {
			throw new Exception("A password is required");
		}
		Map<String, String> user = store.getMap(userKey(email));
		// Only the root user may get a password without an existing record.
		if (user == null && !WebStore.id(email).equals(WebStore.id(store.rootUserId()))) {
			throw new Exception("Account does not exist");
		}
		if (user == null) {
			// the root user's first own record keeps what getUser gives for it
			user = new LinkedHashMap<>();
			user.put(IUser.ACTIVATED, Boolean.TRUE.toString());
			user.put(ACCOUNTS, Long.toString(store.rootAccountId()));
		}
		user.put(IUser.USERID, WebStore.id(email));
		user.put(IUser.PASSWORD, hash(password));
		store.setMap(userKey(email), user);
	}

	/**
	 * Checks a console log-in and returns the account it opens: the user's first account. The
	 * root user, until it sets a console password, signs in with the core's password.
	 */
	long authenticate(String email, String password) throws Exception {
		Map<String, String> user = store.getMap(userKey(email));
		boolean ok;
		// A stored password decides. Without one, only the root user may sign in, and only with
		// the core's own password.
		if (user != null && user.get(IUser.PASSWORD) != null) {
			ok = verify(password, user.get(IUser.PASSWORD));
		} else {
			ok = WebStore.id(email).equals(WebStore.id(store.rootUserId())) && password != null
					&& password.equals(store.core().getUserService().getSelfPassword());
		}
		if (!ok) {
			throw new Exception("Invalid user id or password");
		}
		// The root user always opens the root account, whatever its ACCOUNTS say.
		if (WebStore.id(email).equals(WebStore.id(store.rootUserId()))) {
			return store.rootAccountId();
		}
		// For any other user the record is not null here, since success needed a stored password.
		// The first id in ACCOUNTS is the account joined first.
		List<String> accounts = accountsOf(user);
		if (accounts.isEmpty()) {
			throw new Exception("The user is in no account");
		}
		return Long.parseLong(accounts.get(0));
	}

	/** The owner of the account: the root user for the server's own account. */
	String getOwner(long accountId) {
		if (accountId == store.rootAccountId()) {
			return store.rootUserId();
		}
		Map<String, String> account = store.getMap(accountKey(accountId));
		return account == null ? null : account.get(OWNER);
	}

	private List<String> userIds(long accountId) {
		List<String> ids = new LinkedList<>();
		// The owner comes first, then the stored users in order, each only once.
		String owner = getOwner(accountId);
		if (owner != null) {
			ids.add(WebStore.id(owner));
		}
		for (String id : store.getList(usersKey(accountId))) {
			if (!ids.contains(id)) {
				ids.add(id);
			}
		}
		return ids;
	}

	private Map<String, String> userRecord(String email) {
		Map<String, String> user = store.getMap(userKey(email));
		return user == null ? new LinkedHashMap<>() : user;
	}

	private static List<String> accountsOf(Map<String, String> user) {
		String accounts = user == null ? null : user.get(ACCOUNTS);
		List<String> list = new ArrayList<>();
		if (accounts != null && !accounts.isEmpty()) {
			// "3,8" gives ["3", "8"]. A null or empty value gives an empty list. The list is a new
			// ArrayList that callers change and write back.
			list.addAll(Arrays.asList(accounts.split(",")));
		}
		return list;
	}

	/** The account id the core's private cloud files its members under ("" for an account-less server). */
	static String pcAccount(long accountId) {
		// -1 means no account and maps to "". For example, 5 gives "5".
		return accountId == -1 ? "" : Long.toString(accountId);
	}

	static String deviceIdOf(long accountId, String deviceUserId) {
		return NetworkService.getDeviceIdFromUserId(pcAccount(accountId), deviceUserId);
	}

	private static String userKey(String email) {
		return "USER." + WebStore.id(email);
	}

	private static String usersKey(long accountId) {
		return "ACCOUNT." + accountId + ".USERS";
	}

	private static String accountKey(long accountId) {
		return "ACCOUNT." + accountId;
	}

	private static String deviceKey(long accountId, String name) {
		return "DEVICE." + accountId + "." + WebStore.id(name);
	}

	private static String hash(String password) {
		// Every hash gets 16 fresh random salt bytes, so equal passwords are stored differently.
		// The stored form is "base64(salt):base64(SHA-256(salt then UTF-8 password))".
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		return Base64.getEncoder().encodeToString(salt) + ":" + digest(salt, password);
	}

	private static boolean verify(String password, String stored) {
		int colon = stored.indexOf(':');
		if (password == null || colon < 0) {
			return false;
		}
		// The salt is the part before the first colon. A record without a colon, or a null
		// password, never verifies.
		byte[] salt = Base64.getDecoder().decode(stored.substring(0, colon));
		// MessageDigest.isEqual compares the whole arrays instead of stopping at the first
		// difference.
		return MessageDigest.isEqual(digest(salt, password).getBytes(StandardCharsets.UTF_8),
				stored.substring(colon + 1).getBytes(StandardCharsets.UTF_8));
	}

	private static String digest(byte[] salt, String password) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(salt);
			return Base64.getEncoder().encodeToString(md.digest(password.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			// Every Java platform must provide SHA-256, and a failure here is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
