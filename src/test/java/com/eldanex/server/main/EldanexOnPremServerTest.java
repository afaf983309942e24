package com.eldanex.server.main;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.EncryptionService;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IEnc;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IPrivateCloud;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.MessageService;
import com.eldanex.base.util.ProtocolException;
import com.eldanex.base.util.Xfer;
import com.eldanex.core.service.IService;
import com.eldanex.service.ext.service.RemoteService;
import com.eldanex.stubs.signin.SigninHost;
import com.eldanex.web.shared.service.EldanexServerService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The server started on a free port against the sign-in stand-in: setup with refused and with
 * accepted credentials, then the peer protocol and the console over HTTP.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EldanexOnPremServerTest {

	static SigninHost signin;
	static int port;
	static File dir;

	@BeforeAll
	static void start() throws Exception {
		dir = Files.createTempDirectory("onprem").toFile();
		signin = new SigninHost(0, Map.of("admin@local.test", "secret"));
		// The socket closes when the try block ends, leaving the port number for the server to
		// bind.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Test mode is set for this JVM before the server starts.
		System.setProperty("eldanex.testMode", "true");
		// the core keeps the device id in the Java user preferences
		System.setProperty("java.util.prefs.userRoot", new File(dir, "prefs").getAbsolutePath());
		EldanexProperties.setProperty(IPreferences.INSTALLDIR, dir.getAbsolutePath());
		EldanexProperties.setProperty(IPreferences.SYSTEMPATH, new File(dir, "system").getAbsolutePath());
		EldanexProperties.setProperty(IPreferences.DOWNLOADPATH, new File(dir, "data").getAbsolutePath());
		EldanexProperties.setProperty(INetwork.HTTPPORT, Integer.toString(port));
		EldanexProperties.setProperty(IPreferences.AUTOCONFIGFW, "false");
		// the outside hosts the core asks about this machine's addresses and ports: this machine
		EldanexProperties.setProperty("EXTERNALIPURL", "http://127.0.0.1:" + signin.getPort() + "/geip");
		EldanexProperties.setProperty("ROUTEPROBEIP", "127.0.0.1");
		EldanexProperties.setProperty("PORTCHECKURL", "http://127.0.0.1:" + signin.getPort() + "/epr");
		EldanexProperties.setProperty("SERVICEURL", "http://127.0.0.1:" + signin.getPort() + "/");
		EldanexProperties.setProperty(INetwork.RELAYDN, "127.0.0.1");
		EldanexProperties.setProperty(INetwork.RELAYIP, "127.0.0.1");
		EldanexProperties.setProperty(INetwork.RELAYPORT, Integer.toString(signin.getPort()));
		// Starts with no arguments; everything it needs is in the properties set above.
		EldanexOnPremServer.start(new String[0]);
	}

	@AfterAll
	static void stop() {
		// The server stops before the SigninHost that its lookups point at.
		EldanexOnPremServer.stop();
		signin.stop();
	}

	static void setup(String password) throws Exception {
		EldanexServerService.getInstance().completeSetup(-1, "", "admin@local.test", password,
				new File(dir, "data").getAbsolutePath(), new File(dir, "system").getAbsolutePath(), "srvtest",
				IEldanex.INSTALL_TYPE.SERVER);
	}

	static HttpURLConnection call(String method, String path, Map<String, String> headers, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setRequestMethod(method);
		// The 20-second read timeout is longer than the 8000 value of the long poll in order 4.
		c.setReadTimeout(20000);
		headers.forEach(c::setRequestProperty);
		// Without a body, the request is only sent when the response code or stream is first read.
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		return c;
	}

	static byte[] read(HttpURLConnection c) throws Exception {
		// HttpURLConnection's getInputStream throws IOException for error statuses, so read is
		// used only where 200 is expected.
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	@Order(1)
	void refusedLoginLeavesCoreNotReadyAndSaysWhy() throws Exception {
		// A wrong password makes setup throw with the host's refusal in its message chain, leaves
		// no core service and makes the ping answer 503.
		Exception e = assertThrows(Exception.class, () -> setup("wrong"));
		assertTrue(LogService.getAllMessages(e).contains("Invalid user id or password"), LogService.getAllMessages(e));
		assertNull(EldanexServerService.getInstance().getCoreService());
		assertEquals(503, call("GET", "/b6/rdx?ping=true", Map.of(), null).getResponseCode());
	}

	@Test
	@Order(2)
	void setupLogsTheCoreInAndPingAnswersWithTheDeviceId() throws Exception {
		setup("secret");
		IService core = EldanexServerService.getInstance().getCoreService();
		assertNotNull(core);
		// The SigninHost recorded the action l during this setup.
		assertTrue(signin.actions.contains("l"));
		String ping = new String(read(call("GET", "/b6/rdx?ping=true", Map.of(), null)), StandardCharsets.UTF_8);
		// The ping body ends with the device id of the logged-in core.
		assertTrue(ping.startsWith("Eldanex is On") && ping.endsWith(core.getNetworkService().getSelfDeviceID()), ping);
	}

	@Test
	@Order(3)
	void messageForTheOwnQueueReachesTheCoresHandler() throws Exception {
		IService core = EldanexServerService.getInstance().getCoreService();
		String self = core.getUserService().getSelfID(), device = core.getNetworkService().getSelfDeviceID();
		String queue = core.getNetworkService().getSelfQ();
		CountDownLatch handled = new CountDownLatch(1);
		// The subscription comes before the send. The latch counts down when CHECKUPDATE fires,
		// which this message is expected to cause.
		EventService.subscribe(IEvent.EVENT.CHECKUPDATE, (ev, args) -> handled.countDown());
		String msg = MessageService.createMessage(self, device, self, device, IMessage.MSG_VERSIONMISMATCH, "");
		// A message from the server's own user and device to itself, encrypted with its own
		// queue's key and posted to /b6/x/pm with that queue in the QUEUE header.
		HttpURLConnection c = call("POST", "/b6/x/pm", Map.of(IMessage.QUEUE, queue),
				EncryptionService.enCrypt(msg, MessageService.getMessageKey(queue)));
		assertEquals(200, c.getResponseCode());
		assertTrue(handled.await(10, TimeUnit.SECONDS));
	}

	@Test
	@Order(4)
	void getMessageLongPollsAndReturnsAQueuedMessage() throws Exception {
		String queue = MessageService.getContactQ("peer@local.test", "peerdevice");
		// The get runs on another thread with long-poll headers and a body naming the peer.
		// Nothing is queued yet, so after one second it must still be waiting.
		CompletableFuture<byte[]> got = CompletableFuture.supplyAsync(() -> {
			try {
				return read(call("POST", "/b6/x/gm", Map.of(IMessage.QUEUE, queue, IMessage.LONGPOLL, "true",
						IMessage.LONGPOLLVAL, "8000"), "peer@local.test".getBytes()));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Thread.sleep(1000);
		assertFalse(got.isDone());
		String msg = MessageService.createMessage("me@local.test", "d1", "peer@local.test", "peerdevice", "hello", "hi");
		byte[] enc = EncryptionService.enCrypt(msg, MessageService.getMessageKey(queue));
		// Posting to the same queue answers the waiting poll with the encrypted bytes, which
		// decrypt back to the original message.
		assertEquals(200, call("POST", "/b6/x/pm", Map.of(IMessage.QUEUE, queue), enc).getResponseCode());
		assertEquals(msg, EncryptionService.deCrypt(got.get(10, TimeUnit.SECONDS), MessageService.getMessageKey(queue)));
	}

	/** A device added in the console signs in here as a client does; the core's hourly re-login at the vendor keeps it. */
	@Test
	@Order(5)
	void joinedDeviceStaysKnownAfterTheRelogin() throws Exception {
		IService core = EldanexServerService.getInstance().getCoreService();
		EldanexServerService.getInstance().getAccountService().addDevice(1000, "admin@local.test", "laptop1", new HashMap<>());
		String login = "<request><USERID>laptop1</USERID><DEVICEID>laptopdevice</DEVICEID><ACCOUNTID>1000</ACCOUNTID>"
				+ "<INTERNALIP>127.0.0.1</INTERNALIP><HTTPPORT>" + port + "</HTTPPORT></request>";
		// The login body is encrypted with the text of UUID.nameUUIDFromBytes over IEnc.SK2's
		// bytes and sent with header a=l.
		HttpURLConnection c = call("POST", "/b6/x/a", Map.of("a", "l"),
				EncryptionService.enCrypt(login, UUID.nameUUIDFromBytes(IEnc.SK2.getBytes()).toString()));
		assertEquals(200, c.getResponseCode());
		assertTrue(core.getContactsService().isOnline("laptop1", "laptopdevice"));

		// The user service's login is called directly to run the re-login, after which laptop1
		// must still be connected and online.
		core.getUserService().login();

		assertTrue(core.getContactsService().isContactConnected("laptop1"));
		assertTrue(core.getContactsService().isOnline("laptop1", "laptopdevice"));
	}

	/** The bandwidth test reads the 1 GiB stream of /b6/rdx?bwr to its end; the device's address is this server's port. */
	@Test
	@Order(6)
	void bandwidthTestReadsTheWholeStream() throws Exception {
		IService core = EldanexServerService.getInstance().getCoreService();
		// the address probe, which wants the device's own id in the ping answer, runs first
		for (int i = 0; i < 100 && !core.getContactsService().getDevice("laptop1", "laptopdevice").containsKey(INetwork.IS_IIP_REACHABLE); i++) {
			Thread.sleep(100);
		}
		core.getContactsService().setDeviceProperty("laptop1", "laptopdevice", INetwork.IS_IIP_REACHABLE, "true");
		// The preemptive 60-second timeout aborts the test thread if the transfer hangs. 1L << 30
		// is 1 GiB.
		Xfer x = assertTimeoutPreemptively(java.time.Duration.ofSeconds(60),
				() -> core.getNetworkService().testReceiveBandwidth("laptop1", "laptopdevice"));
		assertEquals(1L << 30, x.getXfered());
	}

	/**
	 * The console's service of laptop1 runs each call on laptop1's own LocalService: laptop1 named
	 * this listener at its login, and the server login that its access file gives it is put in the
	 * preferences here. A request without that login is refused.
	 */
	@Test
	@Order(7)
	void consoleServiceOfAnotherDeviceRunsOnThatDevice() throws Exception {
		IService core = EldanexServerService.getInstance().getCoreService();
		// The server's own user id and password are stored as the server login that the remote
		// calls are expected to carry.
		core.getPreferencesService().setPref(IPrivateCloud.SERVER_USERID, core.getUserService().getSelfID());
		core.getPreferencesService().setPref(IPrivateCloud.SERVER_PASSWORD, core.getUserService().getSelfPassword());
		com.eldanex.service.ext.service.IService.IPreferencesService remote = EldanexServerService.getInstance()
				.getRemoteService(1000, "laptop1", "laptopdevice").getPreferencesService();
		com.eldanex.service.ext.service.IService.IPreferencesService local = EldanexServerService.getInstance()
				.getLocalService(1000).getPreferencesService();
		local.set("NOTE", "before");

		// A value set through local is read through remote, and a value set through remote is read
		// through local.
		assertEquals("before", remote.get("NOTE", ""));
		remote.set(Map.of("NOTE", "after"));
		assertEquals("after", local.get("NOTE", ""));

		// A raw POST to RemoteService.PATH without that login gets 403.
		assertEquals(403, call("POST", RemoteService.PATH, Map.of(), new byte[] { 1 }).getResponseCode());
		// After the stored password changes, the next remote call throws ProtocolException.
		core.getPreferencesService().setPref(IPrivateCloud.SERVER_PASSWORD, "other");
		assertThrows(ProtocolException.class, () -> remote.get("NOTE", ""));
	}

	@Test
	@Order(8)
	void accessLinkDownloadsTheAccessFileUntilTheDeviceIsRemoved() throws Exception {
		String url = EldanexServerService.getInstance().getCoreService().getPrivateCloudService().createAccessURL(1000, "laptop1");
		HttpURLConnection c = call("GET", url.substring(url.indexOf("/b6/gf")), Map.of(), null);
		assertEquals(200, c.getResponseCode());
		// The file name header is the device id with .pc appended.
		assertEquals("laptop1.pc", c.getHeaderField(IFile.FILENAME));
		assertTrue(read(c).length > 0);

		EldanexServerService.getInstance().getAccountService().deleteDevice(1000, "laptop1");
		// Once the device is deleted, the same link answers 500.
		assertEquals(500, call("GET", url.substring(url.indexOf("/b6/gf")), Map.of(), null).getResponseCode());
	}

	@Test
	@Order(9)
	void unknownPeerPathIsRefused() throws Exception {
		assertEquals(500, call("GET", "/b6/nosuchroute", Map.of(), null).getResponseCode());
	}

	@Test
	@Order(9)
	void transferStatisticsAnswerOnlyTheCodeThatTheSettingsGive() throws Exception {
		// With STATSCODE unset the code is refused with 500, and once the setting matches, the
		// stats answer 200. The finally block clears the setting for later tests.
		assertEquals(500, call("GET", "/b6/stats?c=s3cr3t", Map.of(), null).getResponseCode());
		EldanexProperties.setProperty("STATSCODE", "s3cr3t");
		try {
			assertEquals(200, call("GET", "/b6/stats?c=s3cr3t", Map.of(), null).getResponseCode());
		} finally {
			EldanexProperties.setProperty("STATSCODE", null);
		}
	}

	@Test
	@Order(10)
	void consoleAnswers() throws Exception {
		HttpURLConnection c = call("GET", "/b6/manage/", Map.of(), null);
		assertEquals(200, c.getResponseCode());
		// The console page's body contains the word vaadin.
		assertTrue(new String(read(c), StandardCharsets.UTF_8).contains("vaadin"));
	}
}
