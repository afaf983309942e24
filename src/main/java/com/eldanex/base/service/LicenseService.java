/*
 * Static front for license checks: nearly every method passes its list of raw license maps
 * straight to the same-named LicenseRules method and returns the result. Two methods add logic of
 * their own: getLicenseOverMessage formats the remaining data with IOService for a user-facing
 * error, and setFeatureValue edits a feature value in place inside the shared list.
 */
package com.eldanex.base.service;

import com.eldanex.base.impl.LicenseRules;

import java.util.List;
import java.util.Map;

public class LicenseService
{
	private static LicenseRules helper = new LicenseRules();

	public static boolean isUnlimitedFeatures(List<Map> inLicenses)
	{
		return LicenseRules.isUnlimitedFeatures(inLicenses);
	}
	
	public static boolean isUnlimitedData(List<Map> inLicenses)
	{
		return LicenseRules.isUnlimitedData(inLicenses);
	}
	
	public static boolean getFeatureAllowedBoolean(List<Map> inLicenses, String featurePropertyName)
	{
		return LicenseRules.getFeatureAllowedBoolean(inLicenses, featurePropertyName);
	}
	
	public static int getFeatureAllowedInteger(List<Map> inLicenses, String featurePropertyName)
	{
		return LicenseRules.getFeatureAllowedInteger(inLicenses, featurePropertyName);
	}
	
	public static String getFeatureAllowedValue(List<Map> inLicenses, String featurePropertyName)
	{
		return LicenseRules.getFeatureAllowedValue(inLicenses, featurePropertyName);
	}
	
	public static long getLicenseAllowed(List<Map> inLicenses)
	{
		return LicenseRules.getLicenseAllowed(inLicenses);
	}
	
	public static long getLicenseConsumed(List<Map> inLicenses)
	{
		return LicenseRules.getLicenseConsumed(inLicenses);
	}
	
	public static long getLicenseRemainingData(List<Map> inLicenses)
	{
		return LicenseRules.getLicenseRemainingData(inLicenses);
	}
	
	public static Map<String, String> getApplicationsLicense(List<Map> inLicenses)
	{
		return LicenseRules.getApplicationsLicense(inLicenses);
	}
	
	public static List<Map> getValidLicenses(List<Map> inLicenses)
	{
		return LicenseRules.getValidLicenses(inLicenses);
	}
	
	public static boolean hasAppLicense(List<Map> inLicenses, String appName)
	{
		return LicenseRules.hasAppLicense(inLicenses, appName);
	}
	
	public static boolean hasFeature(List<Map> inLicenses, String featureName)
	{
		return LicenseRules.hasFeature(inLicenses, featureName);
	}
	
	public static boolean hasLicense(List<Map> inLicenses, String licenseName)
	{
		return LicenseRules.hasLicense(inLicenses, licenseName);
	}

	public static boolean isAnyLicensePaid(List<Map> inLicenses)
	{
		return LicenseRules.isAnyLicensePaid(inLicenses);
	}

	public static boolean isLicenseConsumedAbovePercentage(List<Map> inLicenses, int percent)
	{
		return LicenseRules.isLicenseConsumedAbovePercentage(inLicenses, percent);
	}

	public static boolean isLicenseValid(Map inLicense)
	{
		return LicenseRules.isLicenseValid(inLicense);
	}

	public static void updateConsumedData(List<Map> inLicenses, long dataBytes)
	{
		LicenseRules.updateConsumedData(inLicenses, dataBytes);
	}

	public static String getLicenseOverMessage(List<Map> inLicenses)
	{
		// Remaining data comes from LicenseRules directly, then IOService turns the byte count
		// into readable text for the message.
		return "Send or receive failed because only "
				+ IOService.bytesToFriendlyString(LicenseRules.getLicenseRemainingData(inLicenses)) + " remain.";
	}

	public static void setFeatureValue(List<Map> licenses, String feature, String value)
	{
		// Holding the list's monitor blocks other code that also synchronizes on this same list
		// while the scan and put run.
		synchronized (licenses)
		{
			for (Map l : licenses)
			{
				try
				{
					// A null NAME throws at contains, and a non-String one throws here; the empty
					// catch skips that entry and the loop moves on.
					String type = (String) l.get(ILicense.PROPS.NAME.name());

					// The match is case-sensitive and finds "Features" anywhere in the name.
					if (type.contains("Features"))
					{
						// Only a key already present is replaced; if no Features license has it,
						// the call changes nothing and adds no key.
						if (l.containsKey(feature))
						{
							l.put(feature, value);
							// Stops after the first matching license, so later Features licenses
							// keep their old value.
							break;
						}
					}
				}
				catch (Exception e)
				{
				}
			}
		}
	}
}
