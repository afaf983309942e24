package com.eldanex.base.service;

import com.eldanex.base.impl.CryptoUtil;
import com.eldanex.base.impl.NetworkInfoCollector;
import com.eldanex.base.nw.INetworkTransport;
import com.eldanex.base.nw.hucimpl.HucNetworkTransport;
import com.eldanex.base.nw.socketimpl.SocketNetworkTransport;
import com.eldanex.base.util.NetworkInfo;
import com.eldanex.base.util.Xfer;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Network entry points: requests through a transport (HttpURLConnection by default, or raw
 * sockets), the encrypted h3 header, the open transfer streams by transaction id, the own
 * network info and install type, and the calls to the vendor server.
 */
public class NetworkService
{
	private static final INetworkTransport huc = new HucNetworkTransport();
	private static final INetworkTransport socket = new SocketNetworkTransport();

	/**
	 * A ConcurrentHashMap rejects null keys and values, so adding a null txnId or stream throws.
	 * Each txnId holds one stream: adding a second replaces the first without closing it.
	 */
	private static final Map<String, Closeable> streams = new ConcurrentHashMap<String, Closeable>();

	private static NetworkInfo selfNetworkInfo;

	private static INetworkTransport transport(INetwork.TRANSPORT type)
	{
		// Any type other than SOCKET, null included, selects the HttpURLConnection transport.
		return type == INetwork.TRANSPORT.SOCKET ? socket : huc;
	}

	private static INetworkTransport transport()
	{
		// The setting is read on every call; if it is unset or not a TRANSPORT name, the default
		// is used.
		INetwork.TRANSPORT type = INetwork.TRANSPORT_DEFAULT;
		try {
			String t = EldanexProperties.getProperty(INetwork.TRANSPORT_TYPE);
			if (t != null)
				type = INetwork.TRANSPORT.valueOf(t);
		} catch (Exception e) {
		}
		return transport(type);
	}

	// --- requests

	public static String get(String url, Map<String, String> headers, Map<String, String> params, int timeout) throws Exception
	{
		return transport().get(url, headers, params, timeout);
	}

	public static String get(String url, Map<String, String> headers, Map<String, String> params, int timeout,
			INetwork.TRANSPORT type) throws Exception
	{
		return transport(type).get(url, headers, params, timeout);
	}

	/**
	 * Posts body encrypted with key; the reply is decrypted with the same key.
	 */
	public static String post(String url, Map<String, String> headers, String body, String key) throws Exception
	{
		return transport().post(url, headers, body, key);
	}

	public static String send(Xfer xfer, String url, Map<String, String> headers) throws Exception
	{
		return transport().send(xfer, url, headers);
	}

	public static String receive(Xfer xfer, String url, Map<String, String> headers) throws Exception
	{
		return transport().receive(xfer, url, headers);
	}

	/**
	 * A connection to url with the headers in h3, not yet connected; POST also allows output.
	 */
	public static HttpURLConnection createHttpConnection(String url, String method, Map<String, String> headers) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(INetwork.timeoutHttpConnect);
		conn.setReadTimeout(INetwork.timeoutHttpRead);
		conn.setUseCaches(false);
		conn.setDoInput(true);
		// Every method except GET enables output, not only POST.
		if (!"GET".equalsIgnoreCase(method))
			conn.setDoOutput(true);
		conn.setRequestProperty("User-Agent", INetwork.agent1);
		conn.setRequestProperty("Content-Type", "application/octet-stream");
		// one request per connection, as the socket transport does
		conn.setRequestProperty("Connection", "close");
		conn.setRequestProperty("h3", encryptHeaders(headers));
		return conn;
	}

	// --- open transfer streams

	public static void addIS(String txnId, InputStream in)
	{
		streams.put(txnId, in);
	}

	public static void addOS(String txnId, OutputStream out)
	{
		streams.put(txnId, out);
	}

	public static void removeStream(String txnId)
	{
		streams.remove(txnId);
	}

	/**
	 * Closes the open stream of a transfer, which aborts it.
	 */
	public static void close(String txnId)
	{
		// The entry is removed before closing, so a second close of the same id finds nothing and
		// does nothing. Errors from close are ignored.
		Closeable c = streams.remove(txnId);
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Closes every open transfer stream.
	 */
	public static void close()
	{
		// Iterating a ConcurrentHashMap's keys while removing entries throws no
		// ConcurrentModificationException, but streams added during the loop may be missed.
		for (String txnId : streams.keySet())
			close(txnId);
		huc.close();
	}

	// --- the h3 header

	private static String headerKey()
	{
		// decryptHeader uses the same key, so both sides must join the same two values in this
		// order.
		return com.eldanex.base.impl.IEnc.KEYS.SK1.value() + com.eldanex.base.impl.IEnc.KEYS.SK3.value();
	}

	/**
	 * The map as one header value: URL-encoded key=value pairs, encrypted, in Base64.
	 */
	public static String encryptHeaders(Map<String, String> headers) throws Exception
	{
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : headers.entrySet()) {
			// Entries with a null key or value are left out; an empty map encrypts an empty
			// string.
			if (e.getKey() == null || e.getValue() == null)
				continue;
			if (b.length() > 0)
				b.append('&');
			// URLEncoder turns a space into '+', e.g. {a=1, b=x y} becomes "a=1&b=x+y", in the
			// map's iteration order.
			b.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
		}
		return Base64.getEncoder().encodeToString(CryptoUtil.encrypt(b.toString(), headerKey()));
	}

	public static Map<String, String> decryptHeader(String value) throws Exception
	{
		// a form decoding may have turned Base64 '+' into spaces
		String plain = CryptoUtil.decrypt(Base64.getDecoder().decode(value.trim().replace(' ', '+')), headerKey());
		Map<String, String> map = new HashMap<String, String>();
		// Pairs with no '=' or an empty name are skipped, and a repeated name keeps its last
		// value. Only the first '=' splits, so "a=b=c" gives a -> "b=c".
		for (String pair : plain.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0)
				continue;
			map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	// --- this device

	public static synchronized NetworkInfo getSelfNetworkInfo()
	{
		// Collected once on first use; the field is never reassigned after that.
		if (selfNetworkInfo == null)
			selfNetworkInfo = NetworkInfoCollector.collectNetworkInfo();
		return selfNetworkInfo;
	}

	/**
	 * Replaces the device id of this device (e.g. the one the server assigned).
	 */
	public static synchronized void setDeviceId(String deviceId)
	{
		getSelfNetworkInfo().deviceID = deviceId;
		// The cached info and the stored property change together, under the class lock.
		EldanexProperties.setProperty(IUser.DEVICEID, deviceId);
	}

	/**
	 * The device id of a user of an account that logs in without a device of its own (the same
	 * for the same pair).
	 */
	public static String getDeviceIdFromUserId(String accountId, String userId)
	{
		// Only userId is lower-cased, so "Alice" and "alice" under one account get the same
		// name-based UUID, while the account id's case still matters. A null userId throws
		// NullPointerException.
		return UUID.nameUUIDFromBytes((accountId + "#" + userId.toLowerCase()).getBytes(StandardCharsets.UTF_8)).toString();
	}

	/**
	 * The INSTALLTYPE setting, or null when it is unset or unknown.
	 */
	public static IEldanex.INSTALL_TYPE getInstallType()
	{
		try {
			// An unset value makes valueOf throw, as does a name that does not match exactly,
			// including by case; both end in null.
			return IEldanex.INSTALL_TYPE.valueOf(EldanexProperties.getProperty(IPreferences.INSTALLTYPE));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The CLIENTTYPE setting, or null when it is unset or unknown.
	 */
	public static IEldanex.CLIENT_TYPE getClientType()
	{
		try {
			return IEldanex.CLIENT_TYPE.valueOf(EldanexProperties.getProperty(IPreferences.CLIENTTYPE));
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isValidIPv4(String ip)
	{
		if (ip == null)
			return false;
		String[] parts = ip.trim().split("\\.", -1);
		if (parts.length != 4)
			return false;
		for (String p : parts) {
			if (p.isEmpty() || p.length() > 3)
				return false;
			// Only digits get past this check, so parseInt never throws and signs are rejected.
			for (char c : p.toCharArray())
				if (c < '0' || c > '9')
					return false;
			if (Integer.parseInt(p) > 255)
				return false;
		}
		return true;
	}

	/**
	 * Whether an Eldanex core with the given device id answers the ping at host:port.
	 */
	public static boolean isHttpOpen(String host, int port, int timeout, String deviceId)
	{
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL("http://" + host + ":" + port + "/b6/rdx?ping=1").openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setUseCaches(false);
			try (InputStream in = conn.getInputStream()) {
				String reply = IOService.readStreamIntoString(in);
				// A null deviceId always gives false, and any reply containing the id counts as a
				// match. Timeouts and other errors also give false.
				return deviceId != null && reply.contains(deviceId);
			}
		} catch (Exception e) {
			return false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	// --- the vendor server

	/**
	 * The context path of the vendor server for an install type: b4 for SERVER_MANAGED, b6
	 * otherwise.
	 */
	public static String getContext(IEldanex.INSTALL_TYPE type, String action)
	{
		return type == IEldanex.INSTALL_TYPE.SERVER_MANAGED ? "b4" : "b6";
	}

	/**
	 * http://RELAYDN:RELAYPORT/b6 when the JVM runs with -Deldanex.testMode=true and those
	 * settings are there (as MessageServiceImpl), else the vendor's host.
	 */
	public static String vendorBaseUrl()
	{
		// RELAYIP is used only when RELAYDN is unset.
		String host = EldanexProperties.getProperty(INetwork.RELAYDN);
		if (host == null)
			host = EldanexProperties.getProperty(INetwork.RELAYIP);
		String port = EldanexProperties.getProperty(INetwork.RELAYPORT);
		if ("true".equalsIgnoreCase(System.getProperty("eldanex.testMode")) && host != null && port != null)
			return "http://" + host + ":" + port + "/b6";
		// With no install type set, getContext returns b6.
		return "https://www.relay-host.example/" + getContext(getInstallType(), null);
	}

	private static String vendorKey()
	{
		// getBytes() here uses the platform default charset.
		return UUID.nameUUIDFromBytes(IEnc.SK2.getBytes()).toString();
	}

	/**
	 * Posts an action to the vendor server: a request of the given tags, the install type, then
	 * more; the reply comes decrypted.
	 */
	private static String vendorPost(String action, String tags, String more) throws Exception
	{
		StringBuilder b = new StringBuilder();
		b.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>");
		b.append(tags);
		IEldanex.INSTALL_TYPE type = getInstallType();
		// The INSTALLTYPE tag is included only when the setting holds a known type.
		if (type != null)
			b.append(XMLUtil.xmlTag(IPreferences.INSTALLTYPE, type.name()));
		b.append(more);
		b.append("</request>");
		Map<String, String> params = new HashMap<String, String>();
		params.put("a", action);
		// The action goes in the query string and also in the header map.
		return post(vendorBaseUrl() + "/x/a?a=" + action, params, b.toString(), vendorKey());
	}

	/**
	 * Posts an action to the vendor server for a user and device; xml goes inside the request.
	 */
	public static String serverAction(String userId, String deviceId, String action, String xml) throws Exception
	{
		// The request carries FROM and DEVICEIDFROM, then INSTALLTYPE, then xml, in that order.
		return vendorPost(action, XMLUtil.xmlTag(IUser.FROM, userId) + XMLUtil.xmlTag(IUser.DEVICEIDFROM, deviceId), xml);
	}

	/**
	 * Signs in with the vendor server: POST to <base>/x/a?a=auth; the reply gives the status and
	 * the licences. A failed sign-in throws with the reply's details.
	 */
	public static AuthenticationInfo authenticateUser(String loginId, String password) throws Exception
	{
		String reply = vendorPost("auth", XMLUtil.xmlTag(IUser.FROM, loginId) + XMLUtil.xmlTag(IUser.PASSWORD, password), "");
		AuthenticationInfo info = new AuthenticationInfo(new XMLObject(reply));
		if (!info.isSuccess()) {
			LogService.log("authentication failed for " + loginId + ": " + info.getStatusDetails(), Level.WARNING);
			// When the reply gives no details, the fixed text is used, so the exception message is
			// never null.
			throw new Exception(info.getStatusDetails() == null || info.getStatusDetails().isEmpty()
					? "Authentication failed" : info.getStatusDetails());
		}
		return info;
	}
}
