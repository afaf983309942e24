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
				INetwork.RELAYPROTOCOL, INetwork.RELAYDN, INetwork.RELAYPORT, INetwork.HTTPPORT })
			EldanexProperties.setProperty(k, null);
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
