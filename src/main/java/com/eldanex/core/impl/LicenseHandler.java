/*
 * Holds the current licenses as a list of property maps and answers quota and feature questions by
 * passing that list to the static LicenseService helpers. updateLicenses replaces the whole list
 * from a licenses XML document, and every query reads whatever list is there at that moment.
 * Beyond that delegation, it renders an HTML summary split into active and inactive licenses and
 * exports the list as XML. It also publishes a quota event when a send would not fit, and reports
 * exceeded usage from a background thread.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.EventService;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.LicenseService;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.util.TimeUtil;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.ILicenseService;
import com.eldanex.core.service.IService;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public final class LicenseHandler implements ILicenseService {
	IService coreService;
	/**
	 * Synchronized list shared by every method; getLicenses hands out this same object, so callers
	 * see later updates and must lock on it while iterating.
	 */
	private List<Map> licenses = Collections.synchronizedList(new LinkedList<Map>());

	public LicenseHandler(IService is) {
		this.coreService = is;
	}
	/**
	 * Collects the properties of each /licenses/license node into a fresh list, removes the
	 * /licenses node from the passed XMLObject, then clears and refills the shared list; input
	 * with no license nodes leaves it empty. A failure before the clear keeps the old licenses.
	 */
	@Override
	public final void updateLicenses(XMLObject xo) {
		try {
			List<Map> licenses = Collections.synchronizedList(new LinkedList<Map>());
			for (Node n : (List<Node>) (List) xo.getNodes("/licenses/license")) {
				licenses.add(n.getProperties());
			}
			if (xo.getNode("/licenses") != null) {
				xo.remove("/licenses");
			}
			synchronized (this.licenses) {
				this.licenses.clear();
			}
			if (!licenses.isEmpty()) {
				synchronized (this.licenses) {
					this.licenses.addAll(licenses);
				}
			}
		} catch (Exception err) {
		}
	}
	@Override
	public final  int getFeatureAllowedInteger(String key) {
		return LicenseService.getFeatureAllowedInteger(this.licenses, key);
	}
	@Override
	public final void updateConsumed(long nbytes) {
		LicenseService.updateConsumedData(this.licenses, nbytes);
	}
	@Override
	public final long getLicenseAllowedData() {
		return LicenseService.getLicenseAllowed(this.licenses);
	}
	@Override
	public final long getLicenseRemainingData() {
		return LicenseService.getLicenseRemainingData(this.licenses);
	}
	@Override
	public final long getLicenseConsumedData() {
		return LicenseService.getLicenseConsumed(this.licenses);
	}
	@Override
	public final boolean hasFeature(String featurename) {
		return LicenseService.hasFeature(this.licenses, featurename);
	}
	@Override
	public final boolean hasLicense(String name) {
		return LicenseService.hasLicense(licenses, name);
	}
	@Override
	public final boolean hasAppLicense(String application) {
		return LicenseService.hasAppLicense(this.licenses, application);
	}
	@Override
	public final boolean getFeatureAllowedBoolean(String key) {
		return LicenseService.getFeatureAllowedBoolean(this.licenses, key);
	}

	@Override
	public final boolean isLicenseConsumedAbovePercentage(int percentage) {
		return LicenseService.isLicenseConsumedAbovePercentage(this.licenses, percentage);
	}
	/**
	 * The test is strictly greater: with 100 bytes remaining, a 100-byte send is refused. Every
	 * refusal publishes a QUOTAFINISHED event with an empty payload.
	 */
	@Override
	public final boolean checkCanSend(long bytes) {
		if (LicenseService.getLicenseRemainingData(this.licenses) > bytes) {
			return true;
		}
		EventService.publish(IEvent.EVENT.QUOTAFINISHED, "");
		return false;
	}
	@Override
	public final String getLicenseOverMessage() {
		return LicenseService.getLicenseOverMessage(this.licenses);
	}

	/**
	 * Returns the live shared list, not a copy.
	 */
	@Override
	public final List<Map> getLicenses() {
		return this.licenses;
	}

	/**
	 * Skips licenses whose NAME contains the Applications license name, and those whose
	 * application has no app license; if that check throws, the entry is kept. Each remaining
	 * license becomes one line, filed as active or inactive by LicenseService.isLicenseValid.
	 */
	@Override
	public final String getLicenseDisplayHTML() {
		StringBuilder sb = new StringBuilder();
		StringBuilder availableFeaturesbuilder = new StringBuilder();
		StringBuilder unavailableFeaturesbuilder = new StringBuilder();
		new LicenseService();
		for (Map m : this.licenses) {
			try {
				StringBuilder usbBuilder;
				// A license without NAME throws here and is dropped by the outer catch.
				if ((m.get(ILicense.PROPS.NAME.name()).toString().contains(ILicense.APPS_LICENSE.Applications.name()))) {
					continue;
				} 
				try {
					if(!com.eldanex.base.service.LicenseService.hasAppLicense(licenses, m.get(ILicense.PROPS.APPLICATION.name()).toString())) {
						continue;
					}
				}catch(Exception r) {
					
				}
				if (LicenseService.isLicenseValid(m)) {
					usbBuilder = availableFeaturesbuilder;
				} else {
					usbBuilder = unavailableFeaturesbuilder;
				}
				usbBuilder.append("- Name: ");
				if ((m.get(ILicense.PROPS.DESCRIPTION.name()) != null) && m.get(ILicense.PROPS.DESCRIPTION.name()).toString().length() > 0) {
					usbBuilder.append(m.get(ILicense.PROPS.DESCRIPTION.name()));
				} else {
					usbBuilder.append(m.get(ILicense.PROPS.NAME.name()));
				}
				// Bandwidth figures are shown for every license whose name does not contain
				// "Features".
				if (!m.get(ILicense.PROPS.NAME.name()).toString().contains("Features")) {
					long allowed = -1;
					long consumed = 0;
					try {
						// ALLOWEDBANDWIDTH is converted from megabytes to bytes, while
						// CONSUMEDBANDWIDTH is used as bytes directly.
						allowed = IOService.MBtoBYTES(Long.parseLong(m.get(ILicense.PROPS.ALLOWEDBANDWIDTH.name()).toString()));
						usbBuilder.append(" - allowed ").append(IOService.bytesToFriendlyString(allowed));
					} catch (Exception ignore) {
					}
					try {
						consumed = Long.parseLong(m.get(ILicense.PROPS.CONSUMEDBANDWIDTH.name()).toString());
					} catch (Exception ignore) {
					}
					usbBuilder.append(", used ").append(IOService.bytesToFriendlyString(consumed));
					// Remaining is shown only when allowed parsed; otherwise allowed stays -1 and
					// only usage is printed.
					if (allowed != -1) {
						usbBuilder.append(", remaining ").append(IOService.bytesToFriendlyString((allowed - consumed)));
					}
				}
				{
					long clientsAllowed = -1;
					long clientsConsumed = 0;
					try {
						// Used clients are the devices from getDevices(true), minus one on a
						// server install and never below zero; 3 devices on a server show "used
						// 2".
						if ((m.containsKey(ILicense.FEATURES_LICENSE_PRIVATECLOUD.PrivateCloud_Clients.name()))) {
							clientsAllowed = Long.parseLong(m.get(ILicense.FEATURES_LICENSE_PRIVATECLOUD.PrivateCloud_Clients.name()).toString());
							clientsConsumed = this.coreService.getContactsService().getDevices(true).size();
							if (NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
								clientsConsumed = clientsConsumed - 1;
							}
							if (clientsConsumed < 0) {
								clientsConsumed = 0;
							}
						}
					} catch (Exception ignore) {
					}
					if (clientsAllowed > 0) {
						usbBuilder.append(" - allowed ".concat(String.valueOf(clientsAllowed))).append(" - used ").append(clientsConsumed);
					}
				}
				Date expiryDate;
				// Expiry falls back to the bandwidth reset date; with neither set, the text reads
				// "Never".
				if ((expiryDate = getDateProperty(m, ILicense.PROPS.EXPIRESON.name())) == null) {
					expiryDate = getDateProperty(m, ILicense.PROPS.BANDWIDTHRESETDATE.name());
				}
				usbBuilder.append(". Resets/expires on ").append(((expiryDate == null) ? " Never" : TimeUtil.getSimpleTime(expiryDate))).append(". ");
				usbBuilder.append("<br>");
			} catch (Exception ignore) {
			}
		}
		// Each heading is added only if its section has lines, so no displayable licenses give an
		// empty string.
		if (availableFeaturesbuilder.length() > 0) {
			sb.append("<b>Active Licenses</b><br>").append(availableFeaturesbuilder);
		}
		if (unavailableFeaturesbuilder.length() > 0) {
			sb.append("<br><b>Inactive Licenses</b><br>").append(unavailableFeaturesbuilder);
		}
		return sb.toString();
	}
	/**
	 * Accepts a Date value or a string of epoch milliseconds. A missing or empty value gives null.
	 * A non-numeric string throws NumberFormatException into the caller's catch, which drops that
	 * license's line.
	 */
	private static Date getDateProperty(Map map, String property) {
		Date expiryDate = null;
		if ((map.get(property) != null) && map.get(property).toString().length() > 0) {
			if (map.get(property) instanceof Date) {
				expiryDate = Date.class.cast(map.get(property));
			} else {
				expiryDate = new Date(Long.parseLong(map.get(property).toString()));
			}
		}
		return expiryDate;
	}

	/**
	 * Locks the list while iterating. Skips licenses whose NAME contains "PrivateCloud" or that
	 * fail the app-license check, drops a license with no NAME, and omits any property whose value
	 * is null.
	 */
	@Override
	public final String getLicensesAsXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<licenses>");
		synchronized (this.licenses) {
			for (Map m : this.licenses) {
				try {
					if ((m.get("NAME").toString().contains("PrivateCloud"))) {
						continue;
					}
					try {
						if(!com.eldanex.base.service.LicenseService.hasAppLicense(licenses, m.get(ILicense.PROPS.APPLICATION.name()).toString())) {
							continue;
						}
					}catch(Exception r) {
						
					}
					sb.append("<license>");
					for (String key : (Set<String>) m.keySet()) {
						try {
							sb.append(XMLUtil.xmlTag(key, m.get(key).toString()));
						} catch (Exception ignore) {
						}
					}
					sb.append("</license>");
				} catch (Exception ignore) {
				}
			}
		}
		sb.append("</licenses>");
		return sb.toString();
	}
	
	/**
	 * Sends sent and consumed bytes, the transfer count, and this user's and device's ids to a
	 * statistics endpoint on a new thread, so the caller does not wait; any failure is ignored.
	 */
	@Override
	public final void trackLicenseExceeded(final long sent, final long consumed, final int transfercount) {
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> postParams = new HashMap<String, String>();
					postParams.put("lgr", "1");
					postParams.put("s", Long.toString(sent));
					postParams.put("u", coreService.getUserService().getSelfID());
					postParams.put("d", coreService.getNetworkService().getSelfDeviceID());
					postParams.put("c", Long.toString(consumed));
					postParams.put("tc", Integer.toString(transfercount));
					NetworkService.get("https://www.vendor.example/b4/stats", new HashMap<String, String>(), postParams, 5000);
				} catch (Exception err) {
				}
			}
		}.start();
	}
	
	@Override
	public final boolean isAnyLicensePaid() {
		return LicenseService.isAnyLicensePaid(licenses);
	}
	@Override
	public final void logNoLicenseError(String featurename) {
		LogService.log("No active license for " + featurename, Level.SEVERE);
	}
}
