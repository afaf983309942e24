/*
 * Static helpers that build lists of device or user records for the session's account, as property
 * maps or item beans. Most lists start from the devices the session user may access, drop entries
 * for the current device, the session user, the root user, or offline or old-version devices, and
 * end with a de-duplication pass keyed on user id plus device id. Each entry is handled inside its
 * own try block, so a record that throws is dropped silently and the rest of the list is still
 * returned.
 */
package com.eldanex.server.ui.util;

import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.common.util.ItemBean;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.web.shared.service.EldanexServerService;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * Utilities class for common tasks related to device/user operations in the
 * server
 *
 */
public final class DeviceUtil {

	/**
	 * Returns false for null, empty, any whitespace, the reserved names CON, PRN, AUX, NUL, COM1-9
	 * and LPT1-9 with an optional extension, any of <>:"/\|?* or a control character, and a
	 * trailing dot; for example "report.txt" passes, while "CON.txt", "a b" and "name." fail.
	 */
	public static boolean isValidFileName(String filename) {
		// Both patterns are compiled again on every call.
		Pattern spacePtn = Pattern.compile("^\\S*$", 70);
		boolean isspaceOk = filename != null && spacePtn.matcher(filename).matches();
		if (filename == null || filename.isEmpty() || !isspaceOk || !Pattern
				.compile(
						"# Match a valid Windows filename (unspecified file system).          \n^                                # Anchor to start of string.        \n(?!                              # Assert filename is not: CON, PRN, \n  (?:                            # AUX, NUL, COM1, COM2, COM3, COM4, \n    CON|PRN|AUX|NUL|             # COM5, COM6, COM7, COM8, COM9,     \n    COM[1-9]|LPT[1-9]            # LPT1, LPT2, LPT3, LPT4, LPT5,     \n  )                              # LPT6, LPT7, LPT8, and LPT9...     \n  (?:\\.[^.]*)?                  # followed by optional extension    \n  $                              # and end of string                 \n)                                # End negative lookahead assertion. \n[^<>:\"/\\\\|?*\\x00-\\x1F]*     # Zero or more valid filename chars.\n[^<>:\"/\\\\|?*\\x00-\\x1F\\ .]  # Last char is not a space or dot.  \n$                                # Anchor to end of string.            ",
						70)
				.matcher(filename).matches()) {
			return false;

		}

		return true;
	}

	/**
	 * Returns every user of the session account except the session user, comparing user ids
	 * exactly (case-sensitive); a map without a USERID throws and is skipped. This list is not
	 * de-duplicated.
	 */
	public static List<Map<String, String>> getOtherUsers(IWebApp app) {
		List<Map<String, String>> retVal = new LinkedList<Map<String, String>>();
		for (Map<String, String> device : EldanexServerService.getInstance()
				.getAccountService().getUsers(
						EldanexServerService.getInstance().getSessionAccountId(
								app))) {
			try {
				if (!device.get(com.eldanex.base.service.IUser.USERID).equals(
						EldanexServerService.getInstance()
								.getSessionUserId(app))) {
					retVal.add(device);
				} else {
					// skip this entry, since it belongs to session user
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return retVal;
	}

	/**
	 * Populates the supplied list of device maps with current properties from a
	 * device in the user registry
	 * 
	 * @param accountId
	 * @param devices
	 *            - List of device property maps with base device
	 *            properties in the map
	 * @return - updated list of devices device maps that were populated from
	 *         user registry.
	 */
	public static List<Map<String, String>> loadDeviceProperties(long accountId,
			Collection<Map<String, String>> devices) {
		// On a server, merges each device's registry properties into the caller's own map, so the
		// input maps are changed and registry values overwrite keys with the same name. Otherwise
		// the maps pass through unchanged. An entry whose lookup throws is dropped.
		List<Map<String, String>> retVal = new LinkedList<Map<String, String>>();
		for (Map<String, String> m : devices) {
			try {
				if (EldanexServerService.isServer()) {
					ItemBean bean = EldanexServerService.getInstance()
							.getAccountService()
							.getDevice(accountId,
									m.get(com.eldanex.base.service.IUser.USERID));
					m.putAll(bean.getPropertiesAsString());
					retVal.add(m);
				} else {
					retVal.add(m);
				}
			} catch (Exception e) {
			}
		}
		return removeDuplicateProperties(retVal);
	}

	/**
	 * Drops the current device by comparing bean name to the current device name, ignoring case.
	 */
	public static List<Map<String, String>> getOtherDevices(IWebApp app) {
		List<Map<String, String>> retVal = new LinkedList<Map<String, String>>();
		for (ItemBean bean : getAllowedDeviceBeans(app)) {
			try {
				if (!bean.getName().equalsIgnoreCase(
						EldanexServerService.getInstance().getCurrentDevice(
								app))) {
					retVal.add(bean.getPropertiesAsString());
				} else {
					// skip this device, since it is the current device
				}
			} catch (Exception e) {
			}
		}
		return removeDuplicateProperties(retVal);
	}

	/**
	 * Skips the bean whose name matches the root user id, ignoring case, and adds ISONLINE "false"
	 * where the property is absent so callers can always read it.
	 */
	public static List<Map<String, String>> getNonRootUsers(IWebApp app) {
		List<Map<String, String>> retVal = new LinkedList<Map<String, String>>();
		for (ItemBean bean : getAllowedDeviceBeans(app)) {
			try {
				boolean isRootUser = bean.getName()
						.equalsIgnoreCase(EldanexServerService.getInstance()
								.getRootUserId());
				if (isRootUser) {
					// skip this device, since it belongs to the root user
				} else {
					Map<String, String> deviceProperties = bean
							.getPropertiesAsString();
					if (!deviceProperties.containsKey(INetwork.ISONLINE)) {
						deviceProperties.put(INetwork.ISONLINE, "false");
					}
					retVal.add(deviceProperties);
				}
			} catch (Exception e) {
			}
		}
		return removeDuplicateProperties(retVal);
	}

	/**
	 * Lists every device of the session account using "*" for all three filters, without the
	 * permission check the other lists apply.
	 */
	public static List<Map<String, String>> getAccountDevices(IWebApp app) {
		List<Map<String, String>> retVal = new LinkedList<Map<String, String>>();
		for (ItemBean bean : EldanexServerService.getInstance()
				.getAccountService().getDevices(
						EldanexServerService.getInstance()
								.getSessionAccountId(app),
						"*", "*", "*")) {
			try {
				retVal.add(bean.getPropertiesAsString());
			} catch (Exception e) {
			}
		}
		return removeDuplicateProperties(retVal);
	}

	/**
	 * Keeps devices that are online and not legacy. On a SERVER install the root device is
	 * appended even if offline; the de-duplication pass keeps the first occurrence, so an online
	 * root already in the list is not added twice.
	 */
	public static List<ItemBean> getOnlineDevices(IWebApp app) {
		List<ItemBean> retVal = new LinkedList<ItemBean>();
		for (ItemBean bean : getAllowedDeviceBeans(app)) {
			try {
				if (!isOnline(bean.getProperties())) {
					continue;
				} else if(!isLegacyVersion(bean)) {
					retVal.add(bean);
				}
			} catch (Exception e) {
			}
		}
		if (NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
			retVal.add(EldanexServerService.getInstance().getAccountService()
					.getDevice(EldanexServerService.getInstance().getRootAccountId(), 
							EldanexServerService.getInstance()
					.getRootUserId()));
		}
		return removeDuplicateDeviceBeans(retVal);
	}

	/**
	 * Like getOnlineDevices but also excludes the current device and applies no version check. On
	 * a SERVER install the root device is still appended, even when it is the current device.
	 */
	public static List<ItemBean> getOnlineOtherDevices(IWebApp app) {
		List<ItemBean> retVal = new LinkedList<ItemBean>();
		for (ItemBean bean : getAllowedDeviceBeans(app)) {
			try {
				if (!bean.getName().equalsIgnoreCase(
						EldanexServerService.getInstance().getCurrentDevice(
								app))) {
					if (!isOnline(bean.getProperties())) {
						continue;
					}
					retVal.add(bean);
				}
			} catch (Exception e) {
			}
		}
		if (NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
			retVal.add(EldanexServerService.getInstance().getAccountService()
					.getDevice(EldanexServerService.getInstance().getRootAccountId(),
							EldanexServerService.getInstance()
					.getRootUserId()));
		}
		return removeDuplicateDeviceBeans(retVal);
	}
	
	/**
	 * Looks up each device id the permission service allows for the session user; ids whose lookup
	 * throws are left out.
	 */
	public static List<ItemBean> getAllowedDeviceBeans(
			IWebApp app) {
		long accountId = EldanexServerService.getInstance()
				.getSessionAccountId(app);
		Collection<String> allowedDevices = EldanexServerService.getInstance()
				.getPermissionsService().getAllowedDevices(accountId,
						EldanexServerService.getInstance().getSessionUserId(app));
		LogService.log("Util.getAllowedDevices:" + allowedDevices,
				Level.FINE);

		List<ItemBean> retVal = new LinkedList<ItemBean>();
		for (String shareDeviceId : allowedDevices) {
			try {
				retVal.add(EldanexServerService.getInstance().getAccountService()
						.getDevice(accountId, shareDeviceId));
			} catch (Exception e) {
			}
		}
		return removeDuplicateDeviceBeans(retVal);
	}

	/**
	 * Same lookup as getAllowedDeviceBeans but for any given user id, returning property maps.
	 */
	public static List<Map<String, String>> getAllowedDeviceProperties(
			IWebApp app, String userId) {
		long accountId = EldanexServerService.getInstance()
				.getSessionAccountId(app);
		Collection<String> allowedDevices = EldanexServerService.getInstance()
				.getPermissionsService().getAllowedDevices(accountId, userId);

		List<Map<String, String>> retVal = new LinkedList<Map<String, String>>();
		for (String shareDeviceId : allowedDevices) {
			try {
				retVal.add(EldanexServerService.getInstance().getAccountService()
						.getDevice(accountId, shareDeviceId).getPropertiesAsString());
			} catch (Exception e) {
			}
		}
		return removeDuplicateProperties(retVal);
	}

	/**
	 * Keeps the first bean for each USERID+DEVICEID key; for example two beans with USERID "u1"
	 * and DEVICEID "d1" share the key "u1d1", and only the earlier one is kept. A bean missing
	 * either property throws on toString and is dropped entirely.
	 */
	private static List<ItemBean> removeDuplicateDeviceBeans(List<ItemBean> devices) {
		List<ItemBean> retVal = new LinkedList<ItemBean>();
		Set<String> uniqueKeys = new HashSet<String>();
		for (ItemBean m : devices) {
			try {
				String key = m.getProperty(
						com.eldanex.base.service.IUser.USERID).toString()
						+ m.getProperty(
								com.eldanex.base.service.IUser.DEVICEID)
								.toString();
				if (!uniqueKeys.contains(key)) {
					retVal.add(m);
					uniqueKeys.add(key);
				}
			} catch (Exception e) {
			}
		}
		LogService.log(
				"removeDuplicateDeviceBeans.actual:" + devices
						+ "\n>after remove:" + retVal,
				Level.FINE);
		return retVal;
	}

	/**
	 * Unlike the bean version, missing values concatenate as "null" instead of throwing, so for
	 * example every map lacking both ids shares the key "nullnull" and only the first of them is
	 * kept.
	 */
	private static List<Map<String, String>> removeDuplicateProperties(
			List<Map<String, String>> devices) {
		List<Map<String, String>> retVal = new LinkedList<Map<String, String>>();
		Set<String> uniqueKeys = new HashSet<String>();
		for (Map<String, String> m : devices) {
			try {
				String key = (String) m
						.get(com.eldanex.base.service.IUser.USERID)
						+ (String) m.get(
								com.eldanex.base.service.IUser.DEVICEID);
				if (!uniqueKeys.contains(key)) {
					retVal.add(m);
					uniqueKeys.add(key);
				}
			} catch (Exception e) {
			}
		}
		return retVal;
	}

	/**
	 * Missing ISONLINE gives false, and parseBoolean returns true only for "true" in any case.
	 */
	public static boolean isOnline(Map deviceProps) {
		boolean isOnline = false;
		try {
			isOnline = Boolean
					.parseBoolean(deviceProps.get(INetwork.ISONLINE).toString());
		} catch (Exception e) {
		}
		return isOnline;
	}
	
	/**
	 * A BIN_VER below 6.0 counts as legacy, for example "5.9" is legacy and "6" is not; a missing
	 * or unparsable version counts as not legacy.
	 */
	private static boolean isLegacyVersion(ItemBean deviceBean) {
		boolean isLegacyVersion = false;
		try {
			double version = Double
					.parseDouble(deviceBean.getProperty("BIN_VER").toString());
			if(version < 6.0) {
				isLegacyVersion = true;
			}
		} catch (Exception e) {
		}
		return isLegacyVersion;
	}

	/**
	 * appends current UserId to the prefix string
	 * 
	 * @param key
	 * @return - appended string
	 */
	public static String appendSessionUserId(IWebApp app, String key) {
		try {
			key += EldanexServerService.getInstance().getSessionUserId(app);
		} catch (Exception e) {
			// ignore
		}
		return key;
	}

	/**
	 * Converts a collection of property maps to a collection of ItemBean. A
	 * USERID property, if present, becomes the bean's name.
	 * 
	 * @param listOfItems
	 * @return - collection of Item beans
	 */
	public static Collection<ItemBean> toItemBeans(Collection listOfItems) {
		// Elements that are not maps fail the cast and are skipped without error.
		Collection<ItemBean> retVal = new LinkedList<ItemBean>();
		for (Object object : listOfItems) {
			try {
				@SuppressWarnings("unchecked")
				Map<String, Object> m = (Map<String, Object>) object;
				ItemBean b = new ItemBean(m);
				if(m.containsKey(IUser.USERID)) {
					b.setProperty(ItemBean.PROPS.NAME.name(), m.get(IUser.USERID));	
				}
				retVal.add(b);
			} catch (Exception e) {

			}
		}
		return retVal;
	}
}
