/*
 * Drives the desktop's JavaFX views and application on a running FX toolkit. It covers the
 * first-run login form, starts of EldanexServerDesktopApplication on a local HTTP port, the
 * close-request path of EldanexApplication and the manage view's console link. One SigninHost on a
 * free port lives for the whole class, and outsideHosts points the address, port-check and relay
 * properties at it. Scene work goes through onFx, which posts to the FX thread and waits at most
 * ten seconds, while waitFor polls for about a minute. EldanexProperties is shared, so forget
 * clears a fixed list of keys after each test, and tests that start the on-prem server stop it in
 * finally.
 */
package com.eldanex.server.desktop;

import static org.junit.jupiter.api.Assertions.*;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IUser;
import com.eldanex.desktop.shared.EldanexApplication;
import com.eldanex.server.desktop.ui.main.ManageController;
import com.eldanex.server.main.EldanexOnPremServer;
import com.eldanex.stubs.signin.SigninHost;
import com.eldanex.web.shared.service.EldanexServerService;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The desktop's first-run form and manage view, on the headless Monocle platform (see pom.xml). */
class DesktopViewsTest {

	@TempDir
	Path dir;

	/** The vendor's hosts on this machine: sign-in, external address and port check, as the README runs them. */
	static SigninHost signin;

	@BeforeAll
	static void startToolkit() throws Exception {
		// Port 0 lets the host choose a free port, read back with getPort. The map holds the one
		// email and password pair used for setup below.
		signin = new SigninHost(0, Map.of("admin@local.test", "secret"));
		CompletableFuture<Void> started = new CompletableFuture<>();
		// Platform.startup throws IllegalStateException if the toolkit is already running, for
		// example started by another test class, and that case counts as started.
		try {
			Platform.startup(() -> started.complete(null));
		} catch (IllegalStateException alreadyRunning) {
			started.complete(null);
		}
		// Class setup fails if the toolkit gives no start signal within ten seconds.
		started.get(10, TimeUnit.SECONDS);
	}

	@AfterAll
	static void stopSignin() {
		signin.stop();
	}

	@AfterEach
	void forget() {
		// These keys are set to null after each test because the properties are global to the JVM.
		// DEVICENAME, which the form test checks, is not in the list.
		for (String k : new String[] { IPreferences.INSTALLDIR, IUser.ACCOUNTID, "DEVICEID", "PCFILE", "ISINITED",
				INetwork.RELAYPROTOCOL, INetwork.RELAYDN, INetwork.RELAYPORT, INetwork.HTTPPORT, "ISSETUPCOMPLETED",
				IPreferences.INSTALLTYPE, IPreferences.CLIENTTYPE, IUser.USERID, IPreferences.SYSTEMPATH,
				IPreferences.DOWNLOADPATH, IPreferences.AUTOCONFIGFW, "EXTERNALIPURL", "PORTCHECKURL", "ROUTEPROBEIP", INetwork.RELAYIP, INetwork.DOMAIN })
			EldanexProperties.setProperty(k, null);
	}

	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// The loop runs up to 600 tries of 100 ms, about 60 seconds. The final assertion makes a
		// timeout fail while the condition is still false.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(done.getAsBoolean());
	}

	static <T> T onFx(java.util.concurrent.Callable<T> work) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		// A throw on the FX thread completes the future exceptionally, so get rethrows it on the
		// test thread wrapped in ExecutionException instead of losing it.
		Platform.runLater(() -> {
			try {
				result.complete(work.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		// If the FX thread is blocked, this ends in a TimeoutException after ten seconds.
		return result.get(10, TimeUnit.SECONDS);
	}

	static Parent load(String fxml) throws Exception {
		return FXMLLoader.load(DesktopViewsTest.class.getResource(fxml));
	}

	/**
	 * Counts login calls, and logout and start do nothing, so the form test can see whether
	 * submitting reached login.
	 */
	static class RecordingApp extends EldanexApplication {
		final AtomicInteger logins = new AtomicInteger();

		@Override
		public void login() {
			logins.incrementAndGet();
		}

		@Override
		public void logout(boolean showConfirmation) {
		}

		@Override
		public void start(Stage stage) {
		}
	}

	@Test
	void firstRunFormStoresItsValuesThenLogsIn() throws Exception {
		EldanexProperties.setProperty(IPreferences.INSTALLDIR, dir.toString());
		RecordingApp app = new RecordingApp();
		Parent form = onFx(() -> load("/com/eldanex/desktop/shared/ui/setup/login.fxml"));
		Button go = (Button) form.lookup("#continueButton");

		// The account 12x is expected to be refused: no login, a non-empty message label and
		// ISINITED still false.
		onFx(() -> {
			((TextField) form.lookup("#accountField")).setText("12x");
			((TextField) form.lookup("#deviceField")).setText("desk-1");
			((TextField) form.lookup("#accessFileField")).setText("/tmp/a.pc");
			go.fire();
			return null;
		});
		assertEquals(0, app.logins.get());
		assertFalse(((Label) form.lookup("#messageLabel")).getText().isEmpty());
		assertFalse(EldanexProperties.getBooleanProperty("ISINITED", false));

		// Only the account changes, to 12. This time login runs once, and the form stores account,
		// device name and access-file path, sets ISINITED and leaves a properties file on disk.
		onFx(() -> {
			((TextField) form.lookup("#accountField")).setText("12");
			go.fire();
			return null;
		});
		assertEquals(1, app.logins.get());
		assertEquals("12", EldanexProperties.getProperty(IUser.ACCOUNTID));
		assertEquals("desk-1", EldanexProperties.getProperty(IUser.DEVICENAME));
		assertEquals("/tmp/a.pc", EldanexProperties.getProperty("PCFILE"));
		assertTrue(EldanexProperties.getBooleanProperty("ISINITED", false));
		assertTrue(EldanexProperties.getFile().isFile());
	}

	static int freePort() throws Exception {
		// Binding port 0 gets a free port from the OS, and try-with-resources closes the socket
		// before the number is returned.
		try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	/** The body of a GET, empty unless it answers 200. */
	static String get(String url) {
		try {
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
			// Any other status, and any exception such as a refused connection, gives an empty
			// string, which the waitFor loops treat as not ready.
			return c.getResponseCode() == 200 ? new String(c.getInputStream().readAllBytes()) : "";
		} catch (Exception e) {
			return "";
		}
	}

	/** The desktop's settings of a start in this folder, and its application. */
	EldanexServerDesktopApplication desktop(Path home, int port) throws Exception {
		// Install, system and data folders go under home, with the given HTTP port and firewall
		// auto-configuration off.
		EldanexProperties.setProperty(IPreferences.INSTALLDIR, home.toString());
		EldanexProperties.setProperty(IPreferences.SYSTEMPATH, home.resolve("system").toString());
		EldanexProperties.setProperty(IPreferences.DOWNLOADPATH, home.resolve("data").toString());
		EldanexProperties.setProperty(INetwork.HTTPPORT, Integer.toString(port));
		EldanexProperties.setProperty(IPreferences.AUTOCONFIGFW, "false");
		outsideHosts();
		// The application is built on the FX thread. registerParameters then gives it the argument
		// INSTALLDIR=home, as a launch with that argument would.
		EldanexServerDesktopApplication app = onFx(EldanexServerDesktopApplication::new);
		com.sun.javafx.application.ParametersImpl.registerParameters(app,
				new com.sun.javafx.application.ParametersImpl(new String[] { "INSTALLDIR=" + home }));
		return app;
	}

	static void outsideHosts() {
		// The external-address and port-check URLs and the relay all point at the SigninHost on
		// 127.0.0.1.
		EldanexProperties.setProperty("EXTERNALIPURL", "http://127.0.0.1:" + signin.getPort() + "/geip");
		EldanexProperties.setProperty("PORTCHECKURL", "http://127.0.0.1:" + signin.getPort() + "/epr");
		EldanexProperties.setProperty("ROUTEPROBEIP", "127.0.0.1");
		EldanexProperties.setProperty(INetwork.RELAYDN, "127.0.0.1");
		EldanexProperties.setProperty(INetwork.RELAYIP, "127.0.0.1");
		EldanexProperties.setProperty(INetwork.RELAYPORT, Integer.toString(signin.getPort()));
	}

	static void start(EldanexServerDesktopApplication app) throws Exception {
		onFx(() -> {
			// start gets a new Stage, created on the FX thread.
			app.start(new Stage());
			return null;
		});
	}

	@Test
	void firstRunWithAMissingAccessFileShowsTheFormAgain() throws Exception {
		int port = freePort();
		// Java user preferences are kept under the test folder for this JVM.
		System.setProperty("java.util.prefs.userRoot", dir.resolve("prefs").toString());
		EldanexServerDesktopApplication app = desktop(dir, port);
		// ISINITED is true and PCFILE names a file that does not exist, so the start goes past the
		// first-run form.
		EldanexProperties.setProperty("ISINITED", "true");
		EldanexProperties.setProperty(IUser.ACCOUNTID, "7");
		EldanexProperties.setProperty("DEVICEID", "desk-2");
		EldanexProperties.setProperty("PCFILE", dir.resolve("missing.pc").toString());
		try {
			// login() completes the setup; the core refuses the missing access file and wipes the
			// settings, so the next start shows the first-run form again
			start(app);
			// The wipe shows as ISINITED being removed.
			waitFor(() -> !EldanexProperties.hasProperty("ISINITED"));
			// The setup page answers 200 on this port after the wipe.
			assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + port + "/b6/setup/")
					.openConnection()).getResponseCode());
			// No linkLabel in the scene means the manage view is not showing.
			assertNull(onFx(() -> app.getStage().getScene().getRoot().lookup("#linkLabel")));
		} finally {
			// The server the start brought up is stopped even if an assertion failed, so its port
			// and state do not carry into other tests.
			EldanexOnPremServer.stop();
		}
	}

	/** The error dialogs shown, on the FX thread. */
	static List<Window> alerts() throws Exception {
		// Error dialogs are the windows whose scene root is a DialogPane. The window list is read
		// on the FX thread.
		return onFx(() -> Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane)
				.collect(Collectors.toList()));
	}

	@Test
	void firstRunWhoseSetupFailsLeavesTheSetupToDo() throws Exception {
		System.setProperty("java.util.prefs.userRoot", dir.resolve("prefs").toString());
		EldanexServerDesktopApplication app = desktop(dir, freePort());
		EldanexProperties.setProperty("ISINITED", "true");
		EldanexProperties.setProperty("DEVICEID", "desk-3");
		try {
			// no account id: the setup fails and says why
			start(app);
			// If reading the windows fails, for example by timing out on a busy FX thread, the
			// poll counts that as no dialog yet.
			waitFor(() -> {
				try {
					return !alerts().isEmpty();
				} catch (Exception e) {
					return false;
				}
			});
			// The failed setup must not set ISSETUPCOMPLETED.
			assertFalse(EldanexProperties.getBooleanProperty("ISSETUPCOMPLETED", false));
		} finally {
			// Open dialogs are hidden one by one on the FX thread so none stays behind.
			for (Window alert : alerts())
				onFx(() -> {
					alert.hide();
					return null;
				});
			EldanexOnPremServer.stop();
		}
	}

	@Test
	void desktopCompletesSetupOnlyOnFirstRunThenLogsInWithItsAccessFileOnTheNextStart() throws Exception {
		// Two free ports: one for the server process and one for the desktop.
		int serverPort = freePort(), port = freePort();
		Path srv = dir.resolve("srv");
		// This JVM system property is never cleared here, so it stays set for the rest of the run.
		System.setProperty("eldanex.testMode", "true");
		EldanexProperties.setProperty(IPreferences.INSTALLDIR, srv.toString());
		EldanexProperties.setProperty(INetwork.HTTPPORT, Integer.toString(serverPort));
		EldanexProperties.setProperty(IPreferences.AUTOCONFIGFW, "false");
		outsideHosts();
		EldanexProperties.setProperty(INetwork.DOMAIN, "127.0.0.1");
		Process server = null;
		try {
			// a server install adds the device in its console and gives its access link, then runs
			// on in a process of its own, from the same folder
			EldanexServerService.getInstance().completeSetup(-1, "", "admin@local.test", "secret",
					srv.resolve("data").toString(), srv.resolve("system").toString(), "srv", IEldanex.INSTALL_TYPE.SERVER);
			// Account 1000 gets device desk-2. createAccessURL gives the link that the desktop
			// later stores as PCFILE.
			EldanexServerService.getInstance().getAccountService().addDevice(1000, "admin@local.test", "desk-2", Map.of());
			String link = EldanexServerService.getInstance().getCoreService().getPrivateCloudService()
					.createAccessURL(1000, "desk-2");
			// The in-process core is logged out before a separate process serves the same folder.
			EldanexServerService.getInstance().logout();
			// The child JVM uses the same java command and class path, test mode and its own
			// preferences root, with srv as its working folder and its output in server.log.
			server = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-Deldanex.testMode=true",
					"-Djava.util.prefs.userRoot=" + srv.resolve("prefs"), "-cp", System.getProperty("java.class.path"),
					EldanexOnPremServer.class.getName()).directory(srv.toFile()).redirectErrorStream(true)
					.redirectOutput(srv.resolve("server.log").toFile()).start();
			// The server process counts as ready once the access link answers 200 with a body.
			waitFor(() -> !get(link).isEmpty());

			// the desktop's first run, in a folder of its own, with what the first-run form stores:
			// setup, then the manage view
			EldanexProperties.setProperty(IPreferences.INSTALLDIR, dir.resolve("desk").toString());
			// delete runs after INSTALLDIR moves to the desk folder, before the desktop's settings
			// are written.
			EldanexProperties.delete();
			EldanexServerDesktopApplication app = desktop(dir.resolve("desk"), port);
			EldanexProperties.setProperty(IUser.ACCOUNTID, "1000");
			EldanexProperties.setProperty("DEVICEID", "desk-2");
			EldanexProperties.setProperty("PCFILE", link);
			EldanexProperties.setProperty("ISINITED", "true");
			start(app);
			// The manage view's linkLabel appearing marks setup and login as done.
			waitFor(() -> app.getStage().getScene().getRoot().lookup("#linkLabel") != null);
			assertEquals("desk-2", EldanexProperties.getProperty(IUser.USERID));
			String ping = "http://127.0.0.1:" + port + "/b6/rdx?ping=true", deviceId = EldanexProperties.getProperty(IUser.DEVICEID);
			// The desktop's own server answers the ping on its port, ending with the device id the
			// desktop stored.
			assertTrue(get(ping).endsWith(deviceId));
			EldanexOnPremServer.stop();
			// After stop, the ping gets no 200 answer, so the second start has to bring the server
			// up again.
			assertEquals("", get(ping));

			// the next start: no second setup; the core logs in with the access file that setup
			// stored, though the start sets INSTALLTYPE=DESKTOP and the password is cleared
			start(app);
			// The same application object is started a second time and must reach the manage view
			// and answer the ping with the same device id.
			waitFor(() -> app.getStage().getScene().getRoot().lookup("#linkLabel") != null);
			waitFor(() -> get(ping).endsWith(deviceId));
			assertEquals("desk-2", EldanexProperties.getProperty(IUser.USERID));
		} finally {
			if (server != null) {
				server.destroy();
				// After destroy, the test waits up to 30 seconds for the child process to exit.
				server.waitFor(30, TimeUnit.SECONDS);
			}
			EldanexOnPremServer.stop();
		}
	}

	@Test
	void closingTheWindowTakesTheExitPathUnlessATrayIconKeepsTheProgram() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		// login does nothing, and logout counts only calls that ask for confirmation.
		// getIconResource returns a path for start to use.
		EldanexApplication app = onFx(() -> new EldanexApplication() {
			@Override
			public void login() {
			}

			@Override
			public void logout(boolean showConfirmation) {
				if (showConfirmation)
					asked.incrementAndGet();
			}

			@Override
			protected String getIconResource() {
				return "/resources/icons/logo256.png";
			}
		});
		// Empty parameters are registered, as a launch without arguments would give.
		com.sun.javafx.application.ParametersImpl.registerParameters(app,
				new com.sun.javafx.application.ParametersImpl(new String[0]));
		Stage stage = onFx(() -> {
			app.start(new Stage());
			return app.getStage();
		});
		java.util.concurrent.Callable<Void> close = () -> {
			// Fires a close request on the stage, as the window's close button would.
			stage.fireEvent(new javafx.stage.WindowEvent(stage, javafx.stage.WindowEvent.WINDOW_CLOSE_REQUEST));
			return null;
		};
		onFx(close);
		// With implicit exit on, one close leads to one logout that asks for confirmation.
		assertEquals(1, asked.get());

		// SystemTrayHelper turns implicit exit off where it makes a tray icon: the window only hides
		Platform.setImplicitExit(false);
		try {
			onFx(close);
		} finally {
			// Implicit exit is a toolkit-wide setting, so it is turned back on even if the close
			// throws.
			Platform.setImplicitExit(true);
		}
		// With implicit exit off, the second close adds no logout call.
		assertEquals(1, asked.get());
	}

	@Test
	void manageViewLinksTheRelayConsoleElseLocalhost() throws Exception {
		EldanexProperties.setProperty(INetwork.HTTPPORT, "1313");
		Parent view = onFx(() -> load(ManageController.VIEW_MANAGE));
		// With no relay domain set, the link points at localhost on HTTPPORT 1313 under
		// /b6/manage.
		assertTrue(((Label) view.lookup("#linkLabel")).getText().endsWith("http://localhost:1313/b6/manage"));

		EldanexProperties.setProperty(INetwork.RELAYPROTOCOL, "https://");
		EldanexProperties.setProperty(INetwork.RELAYDN, "relay.test");
		EldanexProperties.setProperty(INetwork.RELAYPORT, "8443");
		// After relay protocol, domain and port are set, a fresh load builds the link from them.
		view = onFx(() -> load(ManageController.VIEW_MANAGE));
		assertTrue(((Label) view.lookup("#linkLabel")).getText().endsWith("https://relay.test:8443/b6/manage"));
	}
}
