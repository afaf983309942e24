/*
 * Builds share links and embeddable HTML snippets for a space's web drop and web pickup pages, and
 * checks and saves custom site URLs for them. Each builder reads the user, device, space,
 * preference and license services from the held service object. Link parameters are either a short
 * code from the space options or a map that is flattened, encrypted, Base64-encoded and
 * URL-encoded into a single binferuid value. License checks gate the embed-code and site-URL
 * methods, while the plain URL and message builders turn failures into an empty or partial string.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.EncryptionService;
import com.eldanex.base.service.IEnc;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.Base64;
import com.eldanex.base.util.Collections;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public class WebLinkBuilder {
	/**
	 * Source of every collaborator; it is set once in the constructor and read by each method.
	 */
	private IService service;
	
	public WebLinkBuilder(IService svc) {
		this.service = svc;
	}
	
	public String getWebDropURL(String spaceId) throws Exception {
		// Sends the local user and device as the sender of the drop link.
		return getWebDropURL(service.getUserService().getSelfID(), service.getNetworkService().getSelfDeviceID(), spaceId);
	}
	
	/**
	 * A private-cloud client always gets an empty string. An unknown space, or any failure while
	 * building, also yields the empty string, because the exception is caught and the builder is
	 * still empty.
	 */
	public String getWebDropURL(String userId, String deviceId, String spaceId) throws Exception {
		if (service.getPrivateCloudService().isClient())
			return "";
		
		Map <String, String>uri = new HashMap<String, String>();
		uri.put(IUser.FROM, userId);
		uri.put(IUser.DEVICEIDFROM, deviceId);
		uri.put(ISpace.SPACEID, spaceId);
		StringBuilder url = new StringBuilder();
		
		try {
			if (service.getSpaceService().getSpaceById(spaceId) != null) {
				 Map <String, String> options = service.getSpaceService().getSpaceOptions(spaceId);
				 // A present but empty UID_SHORT counts as missing, so the encrypted token is used
				 // instead.
				 boolean uid_short_exists = options.containsKey("UID_SHORT") && !options.get("UID_SHORT").isEmpty();
				
				// A null or empty custom-URL preference falls back to the built-in base. With no
				// preference and UID_SHORT of abc, the result is that base plus ?code=abc.
				String customWebDrop = service.getPreferencesService().getPref(IPreferences.WEBDROPCUSTOMURL, "");
				if (customWebDrop == null || customWebDrop.length() <= 0)
					customWebDrop = "https://www.filebridge.example/apps/send";
				
				if (uid_short_exists) {
					url.append(customWebDrop).append("?code=").append(options.get("UID_SHORT"));
				} else {
					// The token is built as: map to string, encrypt with the joined key parts,
					// Base64-encode, build a String with the platform default charset, then
					// URL-encode as UTF-8 so characters such as +, / and = survive in the query.
					url.append(customWebDrop).append("?binferuid=")
						.append(URLEncoder.encode(new String(new Base64().encode(EncryptionService.enCrypt(Collections.mapToString(uri), IEnc.SK1 + IEnc.SK3 + IEnc.SK4))), "UTF-8") );
				}
			} 
		} catch (Exception e) {
		}
		return url.toString();		
	}
		
	/**
	 * The license check sits outside the try, so a missing license reaches the caller as an
	 * exception. Later failures are instead appended to the snippet as the exception message.
	 */
	public String getWebDropCode(String spaceId) throws Exception {
		if (service.getPrivateCloudService().isClient())
			return "";
		
		checkFileUploadLicense();
		
		StringBuilder message = new StringBuilder();
		try {
			Map <String, String>uri = new HashMap<String, String>();
			uri.put(IUser.FROM, service.getUserService().getSelfID());
			uri.put(IUser.DEVICEIDFROM, service.getNetworkService().getSelfDeviceID());
			// With no space id the map holds only sender and device, but it is then never encoded.
			if (spaceId != null )
				uri.put(ISpace.SPACEID, spaceId);
			
			
			message.append("<div style=\"width:320px;height:568px;margin:0 auto\">");
			message.append("<script id=\"b-webdrop\" src=\"https://www.filebridge.example/b4/filebridge.js\" type=\"text/javascript\"></script>");
			message.append("<script type=\"text/javascript\">");
			// A null space id loads the widget with an empty argument instead of a token.
			if (spaceId != null)
				message.append("eldanex.loadWebDrop('binferuid=").append(URLEncoder.encode(new String(new Base64().encode(EncryptionService.enCrypt(Collections.mapToString(uri), IEnc.SK1 + IEnc.SK3 + IEnc.SK4))), "UTF-8")).append("');");
			else
				message.append("eldanex.loadWebDrop('');");
			message.append("</script>");
			message.append("</div>");
			
		} catch (Exception e) {
			message.append(e.getMessage());
		}
		
		return message.toString();
	}
	
	/**
	 * Passes only if the fetched page text contains the drop loader call; network errors propagate
	 * to the caller.
	 */
	public void testWebDropURLForSite(String url) throws Exception {
		checkFileUploadLicense();
		URL uploadURL = new URL(url);
		InputStream ips = uploadURL.openStream();
		String streamString = IOService.readStreamIntoString(ips);
		ips.close();
		if (!streamString.contains("eldanex.loadWebDrop"))
			throw new Exception("File Upload embed code not found");
	}
	
	/**
	 * Returns the generic drop snippet with an empty loader argument, so the page carries no space
	 * or sender token.
	 */
	public String getWebDropEmbedCodeForSite() throws Exception {
		if (service.getPrivateCloudService().isClient())
			return "";
		
		checkFileUploadLicense();
		
		StringBuilder message = new StringBuilder();
		try {
			Map <String, String>uri = new HashMap<String, String>();
			uri.put(IUser.FROM, service.getUserService().getSelfID());
			uri.put(IUser.DEVICEIDFROM, service.getNetworkService().getSelfDeviceID());
			
			message.append("<div style=\"width:320px;height:568px;margin:0 auto\">");
			message.append("<script id=\"b-webdrop\" src=\"https://www.filebridge.example/b4/filebridge.js\" type=\"text/javascript\"></script>");
			message.append("<script type=\"text/javascript\">");
				message.append("eldanex.loadWebDrop('');");
			message.append("</script>");
			message.append("</div>");
		} catch (Exception e) {
			message.append(e.getMessage());
		}
		
		return message.toString();
	}
	
	/**
	 * The space id must name an existing space, because its subject is read from the lookup result
	 * before any try block. The local user is both sender and recipient.
	 */
	public String getWebPickupURL(String spaceId) {
		Map<String, String>space = service.getSpaceService().getSpaceById(spaceId);
		String subject = space.get(ISpace.SUBJECT);
		String from = service.getUserService().getSelfID();
		String fromDeviceId = service.getNetworkService().getSelfDeviceID();
		String to = service.getUserService().getSelfID();
		Map<String, String>options = service.getSpaceService().getSpaceOptions(spaceId);
		return getWebPickupURL(spaceId, subject, from, fromDeviceId, to, options);
	}
	
	/**
	 * Returns an empty string for private-cloud clients and when building throws.
	 */
	public String getWebPickupURL(String spaceId, String subject, 
			String from, String fromDeviceId, String to, Map<String, String>options) {
		if (service.getPrivateCloudService().isClient())
			return "";
		
		StringBuilder url = new StringBuilder();
		try {
				String customWebDrop = service.getPreferencesService().getPref(IPreferences.WEBPICKUPCUSTOMURL, "");
				if (customWebDrop == null || customWebDrop.length() <= 0)
					customWebDrop = "https://www.filebridge.example/apps/receive";
				
				url.append(buildWebPickupURL(customWebDrop, subject, spaceId, options, from, fromDeviceId, to));
		} catch (Exception e) {
		}
		return url.toString();
	}
	
	/**
	 * The URL always gets &binferuid= appended. A base without a question mark becomes
	 * base?&binferuid=..., while a base that already has a query keeps it and adds the parameter.
	 */
	private static String buildWebPickupURL (String baseURL, String subject, String spaceId, Map<String, String> options, 
			String from, String fromDeviceId, String to) {
		StringBuilder url = new StringBuilder();
		try {
			url.append(baseURL);
			if (!baseURL.contains("?"))
				url.append("?");
			
			boolean uidShortExists = options.containsKey("UID_SHORT") && !options.get("UID_SHORT").isEmpty();
			Map <String, String>uri = new HashMap<String, String>();
			// With a short code, only the code and recipient are encrypted.
			if (uidShortExists) {
				uri.put("UID_SHORT", options.get("UID_SHORT"));
				uri.put(IUser.TO, to);
			} else {
				uri.put(ISpace.SPACEID, spaceId);
				uri.put(IUser.FROM, from);
				uri.put(IUser.DEVICEIDFROM, fromDeviceId);		
				uri.put(IUser.TO, to);
				uri.put(ISpace.SUBJECT, subject);
				// Every space option is copied last, so an option whose key matches an earlier
				// field replaces that field's value.
				for (String skey: options.keySet()) {
					uri.put(skey, options.get(skey));
				}
			}
			// Pickup tokens join the key parts in the order SK1, SK4, SK3, whereas drop tokens use
			// SK1, SK3, SK4.
			url.append("&binferuid=")
				.append(URLEncoder.encode(new String(new Base64().encode(EncryptionService.enCrypt(Collections.mapToString(uri), IEnc.SK1 + IEnc.SK4 + IEnc.SK3))), "UTF-8") );
		} catch (Exception e) {
			// On failure the exception message is appended after whatever part of the URL was
			// already built.
			url.append(e.getMessage());
		}
		
		return url.toString();				
	}
	
	public String getWebPickupEmbedCode(String spaceId) throws Exception {
		if (service.getPrivateCloudService().isClient())
			return "";		
		// The license is checked here and checked again inside encodeWebPickupParams, and a
		// missing license is thrown before any HTML is built.
		checkWebPickupLicense();
		StringBuilder message = new StringBuilder();
			message.append("<div>");
			message.append("<script id=\"b-webpickup\" src=\"https://www.filebridge.example/b4/filebridge.js\" type=\"text/javascript\"></script>");
			message.append("<script type=\"text/javascript\">");
				message.append("eldanex.loadWebPickup('binferuid=").append(encodeWebPickupParams(spaceId)).append("');");
			message.append("</script>");
			message.append("</div>");
		return message.toString();
	}
	
	/**
	 * Generic pickup snippet with an empty loader argument, gated by the same license check.
	 */
	public String getWebPickupEmbedCodeForSite() throws Exception {
		if (service.getPrivateCloudService().isClient())
			return "";
		
		checkWebPickupLicense();
		StringBuilder message = new StringBuilder();
		message.append("<div>");
		message.append("<script id=\"b-webpickup\" src=\"https://www.filebridge.example/b4/filebridge.js\" type=\"text/javascript\"></script>");
		message.append("<script type=\"text/javascript\">");
			message.append("eldanex.loadWebPickup('');");
		message.append("</script>");
		message.append("</div>");
		return message.toString();
	}
	
	/**
	 * Builds the pickup token for a space. If the space is not found the map stays empty, and that
	 * empty map is still encrypted and encoded.
	 */
	private  String encodeWebPickupParams (String spaceId) throws Exception {
		if (service.getPrivateCloudService().isClient())
			return "";

		checkWebPickupLicense();
		
		Map <String, String>uri = new HashMap<String, String>();
		Map <String, String>space = service.getSpaceService().getSpaceById(spaceId);
		if (space != null) {
			List<Map<String, String>> members = service.getSpaceService().getMembers(spaceId);
			uri.put(ISpace.SPACEID, spaceId);
			uri.put(IUser.FROM, service.getUserService().getSelfID());
			uri.put(IUser.DEVICEIDFROM, service.getNetworkService().getSelfDeviceID());
			Map <String, String> options = service.getSpaceService().getSpaceOptions(spaceId);
			// Web pickup is allowed by default. An option present in the map replaces that
			// default, and Boolean.parseBoolean yields true only for "true" in any case.
			boolean spaceOptionWebPickupAllow = true;
			if (options.containsKey(ISpace.SPACE_OPTION_WEBPICKUP_ALLOW)) {
				try {
					spaceOptionWebPickupAllow = Boolean.parseBoolean(options.get(ISpace.SPACE_OPTION_WEBPICKUP_ALLOW));
				} catch (Exception e) {}
			}			
			
			try {
				// Received spaces are always allowed. A missing or non-numeric type throws inside
				// the try and leaves the flag as it was.
				if (Byte.parseByte(space.get(ISpace.TYPE)) == ISpace.SPACE_TYPE_RECEIVED) 
					spaceOptionWebPickupAllow = true;
			} catch (Exception e) {}
				
			uri.put(ISpace.SPACE_OPTION_WEBPICKUP_ALLOW, Boolean.toString(spaceOptionWebPickupAllow));
			// Exactly one member makes that member the recipient; zero or several members fall
			// back to the local user.
			if (members.size() == 1) { //single member: address the pickup to that member
				uri.put(IUser.TO, members.get(0).get(IUser.USERID));
			} else { 
				uri.put(IUser.TO, service.getUserService().getSelfID());//default to get stuff from self						
			}
		}
		try {
			return URLEncoder.encode(new String(new Base64().encode(EncryptionService.enCrypt(Collections.mapToString(uri), IEnc.SK1 + IEnc.SK4 + IEnc.SK3))), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
	
	
	/**
	 * Runs in order: license check, fetch the page and look for the pickup loader call, parse the
	 * URL, then store the preference. The preference is written only if every earlier step passes.
	 */
	public void saveWebPickupURLForSite(String url) throws Exception {
		checkWebPickupLicense();
		testWebPickupURLForSite(url);
		new URL(url);
		service.getPreferencesService().setPref(IPreferences.WEBPICKUPCUSTOMURL, url);
	}
	
	/**
	 * Same order as the pickup variant, but it checks the upload license, looks for the drop
	 * loader call and stores the drop preference.
	 */
	public void saveWebDropURLForSite(String url) throws Exception {
		checkFileUploadLicense();
		testWebDropURLForSite(url);
		new URL(url);
		service.getPreferencesService().setPref(IPreferences.WEBDROPCUSTOMURL, url);
	}
	
	public void testWebPickupURLForSite(String url) throws Exception {
		checkWebPickupLicense();
		URL uploadURL = new URL(url);
		InputStream ips = uploadURL.openStream();
		String streamString = IOService.readStreamIntoString(ips);
		ips.close();
		if (!streamString.contains("eldanex.loadWebPickup"))
			throw new Exception("Web Pickup embed code not found");
	}
	
	/**
	 * Returns two sibling XML blocks, the space fields followed by its options, with no root
	 * element. An unknown space throws while its fields are read.
	 */
	public String getFileUploadSpaceInfoAsXML(String spaceId) {
		StringBuilder xml = new StringBuilder();
		Map <String, String> space = service.getSpaceService().getSpaceById(spaceId);
		xml.append("<space>");
		for (String key : space.keySet()) {
			xml.append(XMLUtil.xmlTag(key, space.get(key)));
		}
		xml.append("</space>");

		Map <String, String> options = service.getSpaceService().getSpaceOptions(spaceId);
		
		xml.append("<options>");
		for (String key : options.keySet()) {
			xml.append(XMLUtil.xmlTag(key, options.get(key)));
		}
		xml.append("</options>");
		return xml.toString();
	}

	/**
	 * The file clause is added only when the space holds files. The pickup link appears only when
	 * the option parses as true; otherwise the text points to the installed app. Any failure
	 * returns the text built so far.
	 */
	public String getSecureMessage(String spaceId, String subject, String from, String fromDeviceId, String to, Map<String, String>options) {
		StringBuilder formattedMessage = new StringBuilder();
		try {
			formattedMessage.append(service.getContactsService().getFirstName(from)).append(" has shared a secure message");
			int spaceFilesCount = service.getFilesService().getFilesCount(spaceId);
			if (spaceFilesCount > 0) {
				formattedMessage.append(" and ").append(spaceFilesCount).append(" file(s)");
			}
			formattedMessage.append(" with you via <a href=\"https://www.filebridge.example/download\">Filebridge</a>. Filebridge is a new way to communicate securely.");
			boolean spaceOptionWebPickupAllow = false;
			try {
				spaceOptionWebPickupAllow = Boolean.parseBoolean(options.get(ISpace.SPACE_OPTION_WEBPICKUP_ALLOW));
			} catch (Exception e) {}
			
			if (spaceOptionWebPickupAllow) {
				formattedMessage.append("<p><div style=\"font-size:150%; font-weight:600\"><a href=\"");
				formattedMessage.append(getWebPickupURL(spaceId, subject, from, fromDeviceId, to, options));
				formattedMessage.append("\" target=\"_blank\">View Secure Message</a></div></p>");
			} else {
				formattedMessage.append("<br>You can receive them using Filebridge application. 1. Install Filebridge from <a href=\"https://www.filebridge.example/download\">download</a> page and 2. Create an account with your email id. Files will start downloading automatically.");
			}
		} catch (Exception e) {}
		
		return formattedMessage.toString();
	}

	/**
	 * Returns an empty string when the space holds no files. Otherwise it adds a separator, the
	 * shared-files line and, when pickup is allowed, a receive link.
	 */
	public String getFilesSharedMessage(String spaceId, String subject, String from, String fromDeviceId, String to, Map<String, String>options) {
		StringBuilder formattedMessage = new StringBuilder();
		try {
			int spaceFilesCount = service.getFilesService().getFilesCount(spaceId);
			if (spaceFilesCount > 0) {
				formattedMessage.append("<hr>");
				formattedMessage.append(service.getContactsService().getFirstName(from)).append(" has shared ").append(spaceFilesCount).append(" file(s)");
				formattedMessage.append(" with you via <a href=\"https://www.filebridge.example/download\">Filebridge</a>. Filebridge is a new way to communicate securely.");
				boolean spaceOptionWebPickupAllow = false;
				try {
					spaceOptionWebPickupAllow = Boolean.parseBoolean(options.get(ISpace.SPACE_OPTION_WEBPICKUP_ALLOW));
				} catch (Exception e) {}
				
				if (spaceOptionWebPickupAllow) {
					formattedMessage.append("<br><div style=\"font-size:150%; font-weight:600\"><a href=\"");
					formattedMessage.append(getWebPickupURL(spaceId, subject, from, fromDeviceId, to, options));
					formattedMessage.append("\" target=\"_blank\">Receive Files</a></div>");
				}
			}
		} catch (Exception e) {}
		
		return formattedMessage.toString();
	}


	/**
	 * Throws unless the license service allows the upload embed-code feature. Callers above use
	 * this to stop before building anything.
	 */
	private void checkFileUploadLicense() throws Exception {
		//do not have license 
		if (!service.getLicenseService().getFeatureAllowedBoolean(ILicense.FEATURES_LICENSE_FILEUPLOAD.FileUpload_EmbedCode.name())) {
			throw new Exception("No license to perform this action.");
		}
	}

	/**
	 * Throws unless the license service allows the web pickup integration feature.
	 */
	private void checkWebPickupLicense() throws Exception {
		//do not have a license to do this action 
		if (!service.getLicenseService().getFeatureAllowedBoolean(ILicense.FEATURES_LICENSE_FILESHARING.FileSharing_WebPickup_Integration.name())) {
			throw new Exception("No license to perform this action.");
		}
	}

}
