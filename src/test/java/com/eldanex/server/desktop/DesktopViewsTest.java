package com.eldanex.server.desktop;

import static org.junit.jupiter.api.Assertions.*;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IUser;
import com.eldanex.desktop.shared.EldanexApplication;
import com.eldanex.server.desktop.ui.main.ManageController;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The desktop's first-run form and manage view, on the headless Monocle platform (see pom.xml). */
class DesktopViewsTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void startToolkit() throws Exception {
		CompletableFuture<Void> started = new CompletableFuture<>();
		try {
			Platform.startup(() -> started.complete(null));
		} catch (IllegalStateException alreadyRunning) {
			started.complete(null);
		}
		started.get(10, TimeUnit.SECONDS);
	}

	@AfterEach
	void forget() {
		for (String k : new String[] { IPreferences.INSTALLDIR, IUser.ACCOUNTID, "DEVICEID", "PCFILE", "ISINITED",
				INetwork.RELAYPROTOCOL, INetwork.RELAYDN, INetwork.RELAYPORT, INetwork.HTTPPORT, "ISSETUPCOMPLETED",
				IPreferences.INSTALLTYPE, IPreferences.CLIENTTYPE, IUser.USERID, IPreferences.SYSTEMPATH,
				IPreferences.DOWNLOADPATH, IPreferences.AUTOCONFIGFW, "EXTERNALIPURL", "ROUTEPROBEIP" })
			EldanexProperties.setProperty(k, null);
	}

	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(done.getAsBoolean());
	}

	static <T> T onFx(java.util.concurrent.Callable<T> work) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(work.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result.get(10, TimeUnit.SECONDS);
	}

	static Parent load(String fxml) throws Exception {
		return FXMLLoader.load(DesktopViewsTest.class.getResource(fxml));
	}

	static class RecordingApp extends EldanexApplication {
		final AtomicInteger logins = new AtomicInteger();

		@Override
		public void login() {
			logins.incrementAndGet();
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

	@Test
	void desktopCompletesSetupOnlyOnFirstRunThenShowsTheManageView() throws Exception {
		int port;
		try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
			port = free.getLocalPort();
		}
		System.setProperty("java.util.prefs.userRoot", dir.resolve("prefs").toString());
		EldanexProperties.setProperty(IPreferences.INSTALLDIR, dir.toString());
		EldanexProperties.setProperty(IPreferences.SYSTEMPATH, dir.resolve("system").toString());
		EldanexProperties.setProperty(IPreferences.DOWNLOADPATH, dir.resolve("data").toString());
		EldanexProperties.setProperty(INetwork.HTTPPORT, Integer.toString(port));
		EldanexProperties.setProperty(IPreferences.AUTOCONFIGFW, "false");
		EldanexProperties.setProperty("EXTERNALIPURL", "http://127.0.0.1:" + port + "/b6/geip");
		EldanexProperties.setProperty("ROUTEPROBEIP", "127.0.0.1");
		EldanexProperties.setProperty("ISINITED", "true");
		EldanexProperties.setProperty(IUser.ACCOUNTID, "7");
		EldanexProperties.setProperty("DEVICEID", "desk-2");
		EldanexProperties.setProperty("PCFILE", dir.resolve("missing.pc").toString());
		EldanexServerDesktopApplication app = onFx(EldanexServerDesktopApplication::new);
		com.sun.javafx.application.ParametersImpl.registerParameters(app,
				new com.sun.javafx.application.ParametersImpl(new String[0]));
		try {
			// first run: login() completes the setup; the core refuses the missing access file and
			// wipes the settings, so the next start shows the first-run form again
			onFx(() -> {
				app.start(new Stage());
				return null;
			});
			waitFor(() -> !EldanexProperties.hasProperty("ISINITED"));
			assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + port + "/b6/setup/")
					.openConnection()).getResponseCode());
			assertNull(onFx(() -> app.getStage().getScene().getRoot().lookup("#linkLabel")));

			// a start after setup: no second setup, the manage view
			EldanexProperties.setProperty("ISSETUPCOMPLETED", "true");
			EldanexProperties.setProperty(IPreferences.INSTALLTYPE, "DESKTOP");
			EldanexProperties.setProperty(IUser.USERID, "kept");
			app.login();
			waitFor(() -> app.getStage().getScene().getRoot().lookup("#linkLabel") != null);
			assertEquals("kept", EldanexProperties.getProperty(IUser.USERID));
			assertEquals("DESKTOP", EldanexProperties.getProperty(IPreferences.INSTALLTYPE));
		} finally {
			com.eldanex.server.main.EldanexOnPremServer.stop();
		}
	}

	@Test
	void manageViewLinksTheRelayConsoleElseLocalhost() throws Exception {
		EldanexProperties.setProperty(INetwork.HTTPPORT, "1313");
		Parent view = onFx(() -> load(ManageController.VIEW_MANAGE));
		assertTrue(((Label) view.lookup("#linkLabel")).getText().endsWith("http://localhost:1313/b6/manage"));

		EldanexProperties.setProperty(INetwork.RELAYPROTOCOL, "https://");
		EldanexProperties.setProperty(INetwork.RELAYDN, "relay.test");
		EldanexProperties.setProperty(INetwork.RELAYPORT, "8443");
		view = onFx(() -> load(ManageController.VIEW_MANAGE));
		assertTrue(((Label) view.lookup("#linkLabel")).getText().endsWith("https://relay.test:8443/b6/manage"));
	}
}
