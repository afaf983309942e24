/*
 * Answers licence questions over a list of licence maps keyed by ILicense property names:
 * validity, paid status, feature flags and limits, and bandwidth allowance against consumption.
 * isLicenseValid is the per-licence gate that many queries apply. The list-level methods
 * synchronize on the list, and isLicenseValid synchronizes on each map. Allowed bandwidth is held
 * in megabytes and turned into bytes by shifting or multiplying by 0x100000, while consumed
 * bandwidth is summed as stored. Exceptions are mostly caught and swallowed per licence.
 */
package com.eldanex.base.impl;

import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.LicenseService;
import com.eldanex.base.service.LogService;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public final class LicenseRules {


	public static boolean isUnlimitedFeatures(List<Map> licenses){
		return hasFeature(licenses, ILicense.APPS_LICENSE.Features_Unlimited.name());
	}

	public static boolean isUnlimitedData(List<Map> licenses){
		return hasFeature(licenses, ILicense.APPS_LICENSE.Data_Unlimited.name());
	}


	/**
	 * True on the first licence whose ISPAID value parses as true and that also passes
	 * isLicenseValid. A null list or a bad entry yields false through the swallowed exceptions.
	 */
	public static boolean isAnyLicensePaid(List<Map> _licenses){
		boolean r = false;
		try {
			for (Map lic : _licenses){
				try {
					if (null != lic.get(ILicense.PROPS.ISPAID.name()) && Boolean.parseBoolean(lic.get(ILicense.PROPS.ISPAID.name()).toString()) && isLicenseValid(lic)){
						return true;
					}
				} catch (Exception e) {}
			}
		} catch (Exception e) {}
		return r;
	}

	/**
	 * Names starting with the Applications prefix, or equal to Flexi in any case, are valid
	 * without a date. Otherwise EXPIRESON, then BANDWIDTHRESETDATE, is read as a Date or a
	 * millisecond string and must lie after now. No usable field, or any exception such as a
	 * missing NAME, leaves the result false.
	 */
	public static boolean isLicenseValid(Map lic){
		boolean r = false;
		synchronized (lic) {

			try {
				if (lic.get(ILicense.PROPS.NAME.name()).toString().startsWith(ILicense.APPS_LICENSE.Applications.name()) ||
						lic.get(ILicense.PROPS.NAME.name()).toString().equalsIgnoreCase(ILicense.LICENSETYPE.Flexi.name())){
						r = true;
				} else if (null != lic.get(ILicense.PROPS.EXPIRESON.name()) && lic.get(ILicense.PROPS.EXPIRESON.name()).toString().length() > 0){
					Date expires = (lic.get(ILicense.PROPS.EXPIRESON.name()) instanceof Date ? Date.class.cast(lic.get(ILicense.PROPS.EXPIRESON.name())) : new Date(Long.parseLong(lic.get(ILicense.PROPS.EXPIRESON.name()).toString())));
					Date now = new Date();
					if (expires.getTime() > now.getTime()){
						r = true;
					} else {
						r = false;
						"license has expired on ".concat(expires.toString());
					}
				} else if (null != lic.get(ILicense.PROPS.BANDWIDTHRESETDATE.name()) && lic.get(ILicense.PROPS.BANDWIDTHRESETDATE.name()).toString().length() > 0){
					Date expires = (lic.get(ILicense.PROPS.BANDWIDTHRESETDATE.name()) instanceof Date ? Date.class.cast(lic.get(ILicense.PROPS.BANDWIDTHRESETDATE.name())) : new Date(Long.parseLong(lic.get(ILicense.PROPS.BANDWIDTHRESETDATE.name()).toString())));
					Date now = new Date();
					if (expires.getTime() > now.getTime()){
						r = true;
					} else {
						r = false;
						"license has expired ".concat(expires.toString());
					} 
				}
			} catch (Exception e) {
				e.getMessage();
				e.printStackTrace();
			}
		}

		return r;
	}

	/**
	 * Allowed bandwidth of all valid licenses (MB converted to bytes) minus the consumed bandwidth.
	 */
	public static long getLicenseRemainingData(List<Map> _licences){
		synchronized (_licences) {
			// Unlimited data short-circuits to the largest long.
			if (isUnlimitedData(_licences)){
				return Long.MAX_VALUE;
			}

			long t = 0;
			long c = 0;
			Map current = null;
			try {
				for (Map lic : _licences){
					// check if expired
					current = lic;
					// Only valid licences with an allowance count, and only their consumed values
					// are added.
					if (lic.containsKey(ILicense.PROPS.ALLOWEDBANDWIDTH.name()) && isLicenseValid(lic)){
						try {
							t += Long.parseLong(lic.get(ILicense.PROPS.ALLOWEDBANDWIDTH.name()).toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							c += Long.parseLong(lic.get(ILicense.PROPS.CONSUMEDBANDWIDTH.name()).toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				if (t > 0){
					// Two shifts by 10 multiply by 1,048,576, converting megabytes to bytes. For
					// example, allowances of 5 and 3 give 8 MB, which is 8,388,608 bytes, and the
					// summed consumed bytes are then subtracted. The result is negative when
					// consumption exceeds the allowance.
					t = t << 10 << 10;;
				}
			} catch (Exception e) {
				LogService.log("!!! error processing license:" + current, Level.SEVERE);
			}
			return t - c;
		}
	}

	private static long getLongValue(Map<String, Object> vals, String key){
		long v = 0;
		try {
			v = Long.parseLong(vals.get(key).toString());
		} catch (Exception e) {
		}
		return v;
	}
	/**
	 * Charges the given amount against the valid bandwidth licenses, one after another.
	 */
	public static void updateConsumedData(List<Map> licenses, long v){
		synchronized (licenses) {
			for (Map lic : licenses){
				// Licences named for features, private use or applications are skipped and never
				// charged.
				if (lic.get(ILicense.PROPS.NAME.name()).toString().contains("Features") || lic.get(ILicense.PROPS.NAME.name()).toString().contains("Private") || lic.get(ILicense.PROPS.NAME.name()).toString().startsWith("Applications")){
					continue;
				}
				try {
					if (lic.containsKey(ILicense.PROPS.ALLOWEDBANDWIDTH.name()) && isLicenseValid(lic)){
						long _allocated = getLongValue(lic, ILicense.PROPS.CONSUMEDBANDWIDTH.name());
						// The same megabyte-to-byte conversion as the shifts used elsewhere.
						long _allowed = getLongValue(lic, ILicense.PROPS.ALLOWEDBANDWIDTH.name()) * 0x100000;
						long _d = _allowed - _allocated;
						// When this licence's remainder is smaller than the charge, the licence is
						// filled to its allowance and the rest carries on to the next one. For
						// example: allowance 10 MB (10,485,760 bytes), consumed 10,000,000, charge
						// 600,000. The remainder of 485,760 is used up and 114,240 moves on.
						if (_d < v){
							lic.put(ILicense.PROPS.CONSUMEDBANDWIDTH.name(), _allowed);
							v -= _d;
							if (v < 0){
								v = 0;
							}
						} else {
							// The charge fits, so it is recorded here and no later licence is
							// touched.
							lic.put(ILicense.PROPS.CONSUMEDBANDWIDTH.name(), (_allocated + v));
							break;
						}

					}
				} catch (Exception e) {
				}
			}
		}
	}

	public static long getLicenseAllowed(List<Map> licenses){
		synchronized (licenses) {
			if (isUnlimitedData(licenses)){
				return Long.MAX_VALUE;
			}

			long t = 0;
			try {
				for (Map lic : licenses){
					if (lic.containsKey(ILicense.PROPS.ALLOWEDBANDWIDTH.name()) && isLicenseValid(lic)){
						try {
							t += Long.parseLong(lic.get(ILicense.PROPS.ALLOWEDBANDWIDTH.name()).toString());
						} catch (Exception e) {
						}
					}
				}
				// Returns bytes, matching getLicenseRemainingData, and zero when no valid licence
				// has an allowance.
				if (t > 0){
					t = t << 10 << 10;;
				}
			} catch (Exception e) {}
			return t;
		}
	}

	public static long getLicenseConsumed(List<Map> licenses){
		synchronized (licenses) {
			long c = 0;
			for (Map lic : licenses){
				try {
					if (lic.containsKey(ILicense.PROPS.ALLOWEDBANDWIDTH.name()) && isLicenseValid(lic)){
						try {
							// A valid bandwidth licence without a parseable consumed value is
							// logged and counted as zero.
							c += Long.parseLong(lic.get(ILicense.PROPS.CONSUMEDBANDWIDTH.name()).toString());
						} catch (Exception e) {
							LogService.log("expn:" + lic + ", err" + e.getMessage(), Level.WARNING);
						}
					}
				} catch (Exception e) {}
			}
			return c;
		}
	}

	public static Map<String, String> getApplicationsLicense(List<Map> licenses){
		Map<String, String> alic = null;
		synchronized (licenses) {
			for (Map lic : licenses){
				try {
					// Reads the literal key NAME and returns the first licence whose name starts
					// with the Applications prefix, or null if none does.
					if (!lic.get("NAME").toString().startsWith(ILicense.APPS_LICENSE.Applications.name())){
						continue;
					}
					alic = lic;
					break;
				} catch (Exception e) {}
			}
			return alic;
		}
	}

	public static boolean isLicenseConsumedAbovePercentage(List<Map> licenses, int percent){
		synchronized (licenses) {
			if (isUnlimitedData(licenses)){
				return false;
			}

			long allowed = getLicenseAllowed(licenses);
			long consumed = getLicenseConsumed(licenses);

			long usagePercent = 100;
			try {
				// Both values are bytes, so 5,242,880 consumed of 10,485,760 allowed gives 50. A
				// zero allowance throws ArithmeticException and leaves 100, so the result is then
				// true for any threshold below 100.
				usagePercent = consumed * 100 / allowed;
			} catch (Exception e) {
			}
			return usagePercent > percent;
		}
	}
	public static boolean hasAppLicense(List<Map> _licenses, String feature){
		boolean enabled = false;
		try {
			// False when there is no Applications licence, the feature key is absent, or its value
			// does not parse as true.
			enabled = Boolean.parseBoolean(getApplicationsLicense(_licenses).get(feature).toString());
		} catch (Exception e) {}
		return enabled;
	}

	public static boolean hasLicense(List<Map> licenses, String license){
		synchronized (licenses) {
			boolean isActive = false;
			for (Map lic : licenses){
				try {
					// Matches by substring, so a name containing the given text anywhere counts.
					if (isLicenseValid(lic) && ((String)(lic.get(ILicense.PROPS.NAME.name()))).contains(license)){
						isActive = true; 
						break;
					}
				} catch (Exception e) {}
			}
			return isActive;
		}
	}	

	public static boolean hasFeature(List<Map> _licenses, String key){
		synchronized (_licenses) {
			boolean b = false;
			for (Map lic : _licenses){
				try {
					// Only valid licences whose name contains Features and that hold the key
					// count. The key's value is not read.
					if (isLicenseValid(lic) && ((String)(lic.get(ILicense.PROPS.NAME.name()))).contains("Features") && lic.containsKey(key)){
						b = true; 
						break;
					}
				} catch (Exception e) {}
			}
			return b;
		}	
	}

	public static String getFeatureAllowedValue(List<Map> _licenses, String key){
		synchronized (_licenses) {
			String v = "";
			for (Map lic : _licenses){
				try {
					// The value is taken from the first Features licence holding the key. If none
					// matches, the initial value is returned.
					if (((String)(lic.get(ILicense.PROPS.NAME.name()))).contains("Features") && lic.containsKey(key)){
						v = (String)lic.get(key);
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return v;
		}	
	}
	public static int getFeatureAllowedInteger(List<Map> _licenses, String key){
		synchronized (_licenses) {
			int v = 0;
			if (isUnlimitedFeatures(_licenses)){
				return Integer.MAX_VALUE;
			}
			try {
				for (Map lic : _licenses){
					try {
						if (((String)(lic.get(ILicense.PROPS.NAME.name()))).contains("Features") && lic.containsKey(key)){
							// Values are summed across every Features licence that holds the key,
							// so values 5 and 3 give 8. A non-numeric value is printed and
							// skipped.
							v = v + Integer.parseInt((String)lic.get(key));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return v;
		}	
	}

	public static boolean getFeatureAllowedBoolean(List<Map> _licenses, String key){
		synchronized (_licenses) {
			boolean b = false;
			if (isUnlimitedFeatures(_licenses)){
				return true;
			}
			try {
				for (Map lic : _licenses){
					try {
						// True as soon as one valid Features licence holds the key with a value
						// parsing as true.
						if (isLicenseValid(lic) && ((String)(lic.get(ILicense.PROPS.NAME.name()))).contains("Features") && lic.containsKey(key) && 
								Boolean.parseBoolean((String)lic.get(key))){
							b = true; 
							break;
						}
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
			}
			return b;
		}	
	}


	public static List<Map> getValidLicenses(List<Map> licenses){
		List<Map> lics = new LinkedList<Map>();

		// Per-application flags come from the Applications licence. With none, the empty map makes
		// every lookup null, so every licence is kept.
		Map<String, String> lic = LicenseService.getApplicationsLicense(licenses);
		if (lic == null){
			lic = new HashMap<String, String>();
		}

		for (Map item : licenses){
			try {
				String val = null;
				// Looks up each licence's Application value in that map. Unlisted applications are
				// kept, and 'false' drops the licence. Any other value keeps the licence only when
				// it is 'true' or the name contains Flexi, Monthly, Application or Unlimited;
				// otherwise the licence is logged and dropped.
				if ((val = lic.get(item.get(ILicense.APPS_LICENSE.Application.name()))) == null){
					lics.add(item);
				} else if (val.equalsIgnoreCase("false")){
					// disabled application: dropped without notice
				} else if (val.equalsIgnoreCase("true") || 
						item.get(ILicense.PROPS.NAME.name()).toString().contains(ILicense.LICENSETYPE.Flexi.name()) ||
						item.get(ILicense.PROPS.NAME.name()).toString().contains(ILicense.LICENSETYPE.Monthly.name()) ||
						item.get(ILicense.PROPS.NAME.name()).toString().contains(ILicense.APPS_LICENSE.Application.name()) ||
						item.get(ILicense.PROPS.NAME.name()).toString().contains(ILicense.LICENSETYPE.Unlimited.name())){
					lics.add(item);
				} else {
					LogService.log("! license not active:" + val + ", lic:" + item.get(ILicense.PROPS.NAME.name()), Level.WARNING);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return lics;
	}
}
