/*
 * Declares license checks: loading licenses from XML, querying features as integers or booleans,
 * tracking consumed, allowed and remaining data as longs, and deciding whether a file of a given
 * length may be sent.
 */
package com.eldanex.core.service;

import com.eldanex.base.xml.XMLObject;

import java.util.List;
import java.util.Map;

public interface ILicenseService
{
   void updateLicenses(XMLObject body);
   int getFeatureAllowedInteger( String feature );
   
   boolean getFeatureAllowedBoolean( String feature );
   void updateConsumed( long bytes );
   long getLicenseRemainingData();
   long getLicenseAllowedData();
   long getLicenseConsumedData();
   boolean hasLicense(String Ecommerce);
   boolean hasAppLicense( String basic );
   boolean hasFeature( String pCSharing );
   String getLicensesAsXML();
   /**
    * The list holds raw Map types, so entries carry no declared key or value types.
    */
   List<Map> getLicenses();
   boolean isLicenseConsumedAbovePercentage( int percentage );
   String getLicenseOverMessage();
   String getLicenseDisplayHTML();
   boolean checkCanSend( long fileLength );
   /**
    * fileLength and currentAmount are longs, while maxSize is an int.
    */
   void trackLicenseExceeded( long fileLength, long currentAmount, int maxSize );
   boolean isAnyLicensePaid();
   void logNoLicenseError( String file );
}
