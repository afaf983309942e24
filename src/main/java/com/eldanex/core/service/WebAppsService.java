/*
 * Extends WebLinkBuilder with the IService it was built from, and nearly every override passes
 * straight through to the superclass. Two add behaviour: the one-argument getWebDropURL fetches
 * the current user's id and the device id from the user and network services, and
 * getWebDropEmbedCodeForSite answers through getWebDropCode with an empty string.
 */
package com.eldanex.core.service;

import com.eldanex.core.impl.WebLinkBuilder;

import java.util.Map;

public class WebAppsService extends WebLinkBuilder {
	/**
	 * Held so the one-argument getWebDropURL can reach the user and network services; the same
	 * object is also handed to the superclass constructor.
	 */
	private IService service;

	public WebAppsService(IService service) {
		super(service);
		this.service = service;
	}

	@Override
	public String getWebDropURL(String spaceId) throws Exception {
		// Goes through the three-argument overload below, which is itself overridable, so a
		// subclass that overrides it changes this result too; failures from either service lookup
		// propagate as exceptions.
		return getWebDropURL(service.getUserService().getSelfID(), service.getNetworkService().getSelfDeviceID(), spaceId);
	}

	/**
	 * A pure pass-through to WebLinkBuilder, like every override below except
	 * getWebDropEmbedCodeForSite.
	 */
	@Override
	public String getWebDropURL(String spaceId, String deviceId, String uid) throws Exception {
		return super.getWebDropURL(spaceId, deviceId, uid);
	}

	@Override
	public String getWebDropCode(String spaceId) throws Exception {
		return super.getWebDropCode(spaceId);
	}

	@Override
	public void testWebDropURLForSite(String urlForSite) throws Exception {
		super.testWebDropURLForSite(urlForSite);
	}

	@Override
	public String getWebDropEmbedCodeForSite() throws Exception {
		// Does not call super.getWebDropEmbedCodeForSite; it routes through the getWebDropCode
		// override above with an empty string instead.
		return getWebDropCode("");
	}

	@Override
	public String getWebPickupURL(String spaceId) {
		return super.getWebPickupURL(spaceId);
	}

	@Override
	public String getWebPickupEmbedCode(String spaceId) throws Exception {
		return super.getWebPickupEmbedCode(spaceId);
	}

	@Override
	public String getWebPickupEmbedCodeForSite() throws Exception {
		return super.getWebPickupEmbedCodeForSite();
	}

	@Override
	public void saveWebPickupURLForSite(String urlForSite) throws Exception {
		super.saveWebPickupURLForSite(urlForSite);
	}

	@Override
	public void saveWebDropURLForSite(String urlForSite) throws Exception {
		super.saveWebDropURLForSite(urlForSite);
	}

	@Override
	public void testWebPickupURLForSite(String urlForSite) throws Exception {
		super.testWebPickupURLForSite(urlForSite);
	}

	@Override
	public String getFileUploadSpaceInfoAsXML(String spaceId) {
		return super.getFileUploadSpaceInfoAsXML(spaceId);
	}

	@Override
	public String getSecureMessage(String spaceId, String templateId, String title, String key, String message, Map<String, String> attachments) {
		return super.getSecureMessage(spaceId, templateId, title, key, message, attachments);
	}

	@Override
	public String getFilesSharedMessage(String spaceId, String templateId, String title, String key, String message, Map<String, String> attachments) {
		return super.getFilesSharedMessage(spaceId, templateId, title, key, message, attachments);
	}
	
	
}
