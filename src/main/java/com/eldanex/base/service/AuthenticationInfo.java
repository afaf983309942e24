/*
 * Wraps an XML authentication response in a serializable result. The constructor reads the email,
 * status, optional details, license entries and account id once, and every later call only reads
 * those fields. Each license node becomes a property map, and the feature, package and device
 * queries scan that list. When the XML object is null, every field keeps its default, so success
 * is false and licenses stays null.
 */
package com.eldanex.base.service;

import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AuthenticationInfo implements Serializable {
	private boolean success;
	/**
	 * statusDetails starts empty, so getStatusDetails returns "" after a success status or when
	 * the details node cannot be read.
	 */
	private String emailId,statusDetails="";
	private List<Map> licenses;
	private XMLObject xmlResponse;
	/**
	 * -1 marks an account id that was absent or not a number.
	 */
	private long accountId=-1;
	public AuthenticationInfo(XMLObject xmlObject) {
		if(xmlObject!=null){
			this.xmlResponse =xmlObject;
			this.emailId = xmlResponse.getNodeText("/" + IUser.EMAIL);
			if (xmlObject == null) {
				this.success = false;
				licenses = new LinkedList<>();
				return;
			}
			String status =xmlObject.getNodeText("/status");
			// The comparison ignores case, so "SUCCESS" and "Success" both count; any other status
			// text means failure.
			if (status.equalsIgnoreCase("success")) {
				this.success = true;
			} else {
				this.success = false;
				try{
				statusDetails =xmlObject.getNodeText("/details");
				}catch(Exception e){
				}
			}
			licenses	= Collections.synchronizedList(new LinkedList<Map>());
	
			List<Node> licensesnodes = xmlObject.getNodes("/licenses/license");
			for (Node licensenode : licensesnodes) {
				licenses.add(licensenode.getProperties());
			}
			try{
				// A missing or non-numeric account node is swallowed here, which leaves accountId
				// at -1.
				this.accountId=Long.parseLong(xmlObject.getNodeText("/" + IUser.ACCOUNTID));	
			}catch(Exception e){
				
			}
		}

	}

	public boolean isSuccess() {
		return this.success;
	}
	public String getStatusDetails(){
		return this.statusDetails;
	}
	public int getFeatureInteger(String featurename) {
		return new LicenseService().getFeatureAllowedInteger(licenses, featurename);
	}

	public String toString() {
		return "User:" + emailId + ", " + "auth:" + success + ", " + "licenses:" + licenses;
	}

	public String getLicensePackage() {
		String licensePacakge = null;
		// Every license is scanned with no early exit, so when several carry the APPS category,
		// the name of the last one wins. Entries without a category or name are skipped by the
		// catch, and null is returned when none match.
		for (Map licManifest : licenses) {
			try {
				// the package name is taken from the APPS category license
				if (licManifest.get(ILicense.PROPS.CATEGORY.name()).toString().equalsIgnoreCase("APPS")) {
					licensePacakge = licManifest.get(ILicense.PROPS.NAME.name()).toString();
				}
			} catch (Exception e) {
			}
		}
		return licensePacakge;
	}

	public long getAccountId() {
		return accountId;
	}
	public boolean canAddDevice(){
		boolean ok=true;
		try{
			String featurename=ILicense.FEATURES_LICENSE_PRIVATECLOUD.PrivateCloud_Clients.name();
			String usage=ILicense.FEATURES_LICENSE_PRIVATECLOUD.PrivateCloud_Clients_Used.name();
			// Adding is allowed only while the allowed count minus the used count stays above
			// zero; for example, 5 allowed and 5 used gives 0 and returns false. If either lookup
			// throws, ok keeps its initial true.
			if((getFeatureInteger(featurename)-getFeatureInteger(usage))>0){
				ok=true;
			}else{
				ok=false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return ok;
	}

	public String getEmailId() {
		return emailId;
	}
	public List<Map> getLicenses(){
		return licenses;
	}
}
