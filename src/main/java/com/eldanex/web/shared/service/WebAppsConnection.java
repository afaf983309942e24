package com.eldanex.web.shared.service;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.core.service.IPrivateCloudService;
import com.eldanex.core.service.IService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * The link between a web drop or pickup page and the device that holds the space: the public URL
 * of the page, and the receiver URLs and headers with which the page streams files to the device
 * (POST /b6/sdx, read by the core's HttpMessageHandler.post) or from it (GET /b6/rdx, with the
 * headers encrypted in the "nlw" parameter so a browser can open the URL itself). The spaces are
 * this server's, so the device is reached on this machine's HTTPPORT.
 */
public class WebAppsConnection {

	/** The account the space belongs to (its licence limits the downloads). */
	protected long accountId;
	/** Whether the space's owner is told of each file (set once the visitor gave an address). */
	protected boolean sendMessage;

	private String code;
	private byte spaceType = -1;
	private String parentSpaceId;
	private String spaceId;
	private Map<String, String> properties = new HashMap<>();
	private String userIpAddress;
	private String visitorId;
	private String senderEmail;
	private String senderMessage;

	public WebAppsConnection() {
		this.accountId = EldanexServerService.getInstance().getRootAccountId();
	}

	/** For the public link of a space known by its short code and type (SENT: pickup; FILEUPLOAD: drop). */
	public WebAppsConnection(String code, byte spaceType) {
		this();
		this.code = code;
		this.spaceType = spaceType;
	}

	/**
	 * For streaming files of a space. A web drop passes the drop space as parent and a new id for
	 * the space its files arrive in.
	 */
	public WebAppsConnection(String parentSpaceId, String spaceId, Map<String, String> properties, String userIpAddress,
			String visitorId) throws Exception {
		this();
		if (spaceId == null) {
			throw new Exception("No space");
		}
		this.parentSpaceId = parentSpaceId;
		this.spaceId = spaceId;
		if (properties != null) {
			this.properties.putAll(properties);
		}
		this.userIpAddress = userIpAddress;
		this.visitorId = visitorId;
	}

	private static IService core() throws Exception {
		IService core = EldanexServerService.getInstance().getCoreService();
		if (core == null) {
			throw new Exception("The server is not logged in");
		}
		return core;
	}

	/**
	 * This server's public address, ending in "/" (the domain set in the network settings); before
	 * the core is logged in, this machine on HTTPPORT.
	 */
	public String getBaseURL() {
		IPrivateCloudService pc;
		try {
			pc = core().getPrivateCloudService();
		} catch (Exception e) {
			String port = EldanexProperties.getProperty(INetwork.HTTPPORT);
			return "http://127.0.0.1:" + (port == null || port.isEmpty() ? "1212" : port) + "/";
		}
		StringBuilder url = new StringBuilder();
		url.append(pc.getDomainProtocol()).append(pc.getDomain());
		int port = pc.getDomainPort();
		if (port != 80 && port != 443) {
			url.append(':').append(port);
		}
		return url.append('/').toString();
	}

	/**
	 * The public page of the space: the drop page (/apps/send) for a file upload space, else the
	 * pickup page (/apps/receive), with the space's code; a space without a code gets the core's
	 * encrypted link.
	 */
	public String getWebAppURL() throws Exception {
		IService core = core();
		String c = code != null ? code : properties.get(IEldanex.UID_SHORT);
		byte type = spaceType != -1 || spaceId == null ? spaceType : core.getSpaceService().getSpaceType(spaceId);
		boolean drop = type == ISpace.SPACE_TYPE_FILEUPLOAD;
		if (c == null || c.isEmpty()) {
			if (spaceId == null) {
				throw new Exception("The space has no code");
			}
			return drop ? core.getSpaceService().getWebDropURL(spaceId) : core.getSpaceService().getWebPickupURL(spaceId);
		}
		String page = core.getPreferencesService().getPref(drop ? IPreferences.WEBDROPCUSTOMURL : IPreferences.WEBPICKUPCUSTOMURL, "");
		if (page == null || page.isEmpty()) {
			page = getBaseURL() + (drop ? "apps/send" : "apps/receive");
		}
		return page + "?code=" + URLEncoder.encode(c, StandardCharsets.UTF_8);
	}

	/** The address files are streamed through: the local device's listener. */
	private String getDeviceURL() throws Exception {
		return "http://127.0.0.1:" + core().getNetworkService().getSelfHttpPort() + "/b6/";
	}

	/** The headers of one file's transfer: the file's, the space's and the visitor's. */
	public Map<String, String> createHeaders(Map<String, String> file) {
		Map<String, String> headers = new HashMap<>();
		for (String k : new String[] { IFile.FILEID, IFile.FILENAME, IFile.SIZE, IFile.URI }) {
			if (file != null && file.get(k) != null) {
				headers.put(k, file.get(k));
			}
		}
		String visitor = senderEmail != null && !senderEmail.isEmpty() ? senderEmail : visitorId;
		if (spaceId != null) {
			headers.put(ISpace.SPACEID, spaceId);
		}
		if (parentSpaceId != null) {
			headers.put(ISpace.PARENTSPACEID, parentSpaceId);
		}
		if (visitor != null) {
			headers.put(IUser.FROM, visitor);
			headers.put(IUser.TO, visitor);
		}
		if (visitorId != null) {
			headers.put(IUser.CLIENT, visitorId);
			headers.put(IUser.DEVICEIDFROM, visitorId);
			headers.put(IUser.DEVICEIDTO, visitorId);
		}
		if (userIpAddress != null) {
			headers.put("RIP", userIpAddress);
			headers.put("SIP", userIpAddress);
		}
		headers.put(INetwork.ENCRYPTED, Boolean.FALSE.toString());
		return headers;
	}

	/** The URL a file is read from, with the headers in its "nlw" parameter. */
	public String createSendReceiverURL(Map<String, String> headers) throws Exception {
		return getDeviceURL() + "rdx?nlw=" + URLEncoder.encode(NetworkService.encryptHeaders(headers), StandardCharsets.UTF_8);
	}

	/** The URL a dropped file is posted to. */
	public String getReceiveReceiverURL() throws Exception {
		return getDeviceURL() + "sdx";
	}

	/**
	 * Whether the space's download limit (DOWNLOADLIMIT, counted as DOWNLOADLIMITTYPE: in total,
	 * per IP address or per visitor) is used up. When it is not, this download is counted: the
	 * counts are options of the space.
	 */
	public boolean isDownloadLimitReached(Map<String, String> headers) {
		String limitText = properties.get("DOWNLOADLIMIT");
		if (limitText == null || limitText.isEmpty() || spaceId == null) {
			return false;
		}
		try {
			int limit = Integer.parseInt(limitText);
			String type = properties.get("DOWNLOADLIMITTYPE");
			String counter = "DOWNLOADCOUNT";
			if ("PER_IP".equals(type)) {
				counter += "." + userIpAddress;
			} else if ("PER_USER".equals(type)) {
				counter += "." + visitorId;
			}
			String parent = parentSpaceId != null ? parentSpaceId : spaceId;
			synchronized (WebAppsConnection.class) {
				IService core = core();
				String v = core.getSpaceService().getSpaceOption(parent, counter);
				int count = v == null || v.isEmpty() ? 0 : Integer.parseInt(v);
				if (count >= limit) {
					return true;
				}
				core.getSpaceService().updateSpaceOption(parent, counter, Integer.toString(count + 1));
			}
			return false;
		} catch (Exception e) {
			LogService.log("download limit of " + spaceId + " not checked: " + e.getMessage(), Level.WARNING);
			return false;
		}
	}

	/** Tells the space's owner that the visitor took a file. */
	public void sendSendFileMessage(Map<String, String> headers) {
		tellOwner("File downloaded", "downloaded " + headers.get(IFile.FILENAME));
	}

	/** Tells the space's owner that the visitor dropped a file, with the visitor's message. */
	public void sendRecvFileMessage(Map<String, String> headers) {
		String name = headers.get(IFile.FILENAME);
		try {
			name = java.net.URLDecoder.decode(name, StandardCharsets.UTF_8);
		} catch (Exception e) {
			// the name stays as sent
		}
		tellOwner("File received", "sent " + name + (senderMessage == null || senderMessage.isEmpty() ? "" : ":\n" + senderMessage));
	}

	/** The visitor's e-mail address and message; from then on the owner is told of each file. */
	public void setReceiveInfo(String email, String message) {
		this.senderEmail = email;
		this.senderMessage = message;
		this.sendMessage = email != null && !email.isEmpty();
	}

	private void tellOwner(String subject, String what) {
		try {
			IService core = core();
			String space = parentSpaceId != null ? parentSpaceId : spaceId;
			Map<String, String> s = core.getSpaceService().getSpaceById(space);
			String owner = s == null ? null : s.get(ISpace.OWNER);
			if (owner == null) {
				return;
			}
			String visitor = senderEmail != null ? senderEmail : visitorId;
			core.getMessageService().sendEmail(Collections.singletonList(owner), subject + ": " + s.get(ISpace.SUBJECT),
					visitor + " " + what);
		} catch (Exception e) {
			LogService.log("space owner not told of " + subject + ": " + e.getMessage(), Level.WARNING);
		}
	}
}
