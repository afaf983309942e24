/*
 * JavaFX desktop front end for the on-premises server. Before the window is ready it sets up the
 * desktop service, which configures properties and starts the server. On ready it runs login when
 * ISINITED is stored as true, and otherwise shows the shared setup login view. login runs
 * first-start setup on a background Task, then builds the tray, fires the "ready" callback and
 * shows the manage view. logout moves onto the FX thread, confirms, logs out and ends the JVM,
 * while restart starts the portable launcher and ends the JVM.
 */
package com.eldanex.server.desktop;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.desktop.shared.EldanexApplication;
import com.eldanex.desktop.shared.SystemTrayHelper;
import com.eldanex.server.desktop.ui.main.ManageController;
import com.eldanex.web.shared.service.EldanexServerService;

import java.io.File;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.concurrent.Task;

public class EldanexServerDesktopApplication extends EldanexApplication {

	/**
	 * JavaFX launch builds the application through the no-arg constructor, which stores it here
	 * for controllers such as ManageController; _logout clears it.
	 */
	private static EldanexServerDesktopApplication instance;
	private SystemTrayHelper systemTray;

	public static EldanexServerDesktopApplication getInstance() {
		return instance;
	}

	public EldanexServerDesktopApplication() throws Exception {
		instance = this;
	}

	/**
	 * launch blocks until the JavaFX application exits; the object it creates is separate from
	 * this one and is the one kept in instance.
	 */
	public EldanexServerDesktopApplication(String[] params) throws Exception {
		try {
			launch(params);
		} catch (Exception e) {
			e.printStackTrace();
			showPopup("Failed to start because", null, 400);
		}
	}

	@Override
	protected void onBeforeReady() {
		// Creates the singleton first, then init sets INSTALLDIR, loads properties, fills defaults
		// and starts the embedded server using the inherited args.
		EldanexServerDesktopService.getInstance();
		EldanexServerDesktopService.init(args);
	}

	@Override
	protected void onReady() {

		LogService.log(">>>>> onReady.isInited:" + EldanexProperties.getBooleanProperty("ISINITED", false),
				Level.WARNING);
		rootScene.getStylesheets().add("/resources/server-styles.css");

		if (EldanexProperties.getBooleanProperty("ISINITED", false) == true) {
			login();
		} else {
			setView("/com/eldanex/desktop/shared/ui/setup/login.fxml");
		}

	}

	public void login() {

		// The Task keeps the setup call off the FX thread; its succeeded and failed handlers run
		// back on the FX thread.
		Task<Void> task = new Task<Void>() {

			@Override
			protected Void call() throws Exception {
				try {

					// Runs only on first start. The device name becomes the user id and the
					// password is cleared. ISSETUPCOMPLETED is set after completeSetup, which
					// stores it too, so a setup that fails before that is tried again on the next
					// start.
					if (EldanexProperties.getBooleanProperty("ISSETUPCOMPLETED", false) == false) {
						EldanexProperties.setProperty(IPreferences.CLIENTTYPE,
								IEldanex.CLIENT_TYPE.CLIENT_MANAGED.name());
						EldanexProperties.setProperty(IUser.USERID, EldanexProperties.getProperty(IUser.DEVICENAME));
						EldanexProperties.setProperty(IUser.PASSWORD, null);

						// ACCOUNTID must parse as a long; a missing or non-numeric value throws
						// into the catch below, leaving ISSETUPCOMPLETED false.
						EldanexServerService.getInstance().completeSetup(
								Long.parseLong(EldanexProperties.getProperty(IUser.ACCOUNTID)),
								EldanexProperties.getProperty(IUser.USERID),
								null,
								null,
								EldanexProperties.getProperty(IPreferences.DOWNLOADPATH),
								EldanexProperties.getProperty(IPreferences.SYSTEMPATH),
								EldanexProperties.getProperty("PCFILE"),
								IEldanex.INSTALL_TYPE.CLIENT);
						EldanexProperties.setProperty("ISSETUPCOMPLETED", Boolean.TRUE.toString());

					}


				} catch (Exception e) {
					LogService.log("EXPN.login failed", Level.SEVERE);
					e.printStackTrace();
					showError("Failed to start after login because " + e.getMessage());
					// Rethrowing marks the task failed, so setOnFailed runs and the tray and
					// manage view are skipped.
					throw e;
				}

				return null;
			}
		};

		// Order is tray, then the "ready" callback, then the switch to the manage view.
		task.setOnSucceeded(event -> {
			postInit();
			if (callback != null) {
				callback.handleEvent("ready", "ready");
			}
			setView(ManageController.VIEW_MANAGE);
		});

		task.setOnFailed(event -> {
			showError("Failed to start after login because " + event.toString());
		});

		// Start the task using a normal thread
		Thread thread = new Thread(task);
		thread.start();
	}

	/**
	 * A tray failure is reported but does not stop the window being capped at 400 by 400.
	 */
	private void postInit() {
		try {
			systemTray = new SystemTrayHelper(getStage(), EldanexServerDesktopService.getInstance().getCoreService());
		} catch (Exception e) {
			LogService.log("Failed to set system tray." + e.getMessage(), Level.WARNING);
			e.printStackTrace();
			showError("Failed to set system tray." + e.getMessage());
		}
		stage.setMaxWidth(400);
		stage.setMaxHeight(400);
	}

	@Override
	protected String getTitle() {
		return "Eldanex Server";
	}

	@Override
	protected String getIconResource() {
		return "/resources/icons/logo256.png";
	}

	/**
	 * Calls from any thread are moved to the FX thread, where the dialog and stage work in _logout
	 * must run.
	 */
	public synchronized void logout(boolean showConfirmation) {
		if (Platform.isFxApplicationThread()) {
			EldanexServerDesktopApplication.getInstance()._logout(showConfirmation);
		} else {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					EldanexServerDesktopApplication.getInstance()._logout(showConfirmation);
				}
			});
		}
	}

	/**
	 * Service logout and preference-saving errors are swallowed so the process still exits; any
	 * other exception is only logged.
	 */
	private void _logout(boolean showConfirmation) {
		try {
			boolean exit = true;
			if (showConfirmation) {
				// A "no" answer leaves the application running and nothing is changed.
				exit = showYesNoDialog("If you close Eldanex, you will not be able to transfer files. Do you want to close Eldanex?");
			}

			if (exit) {
				startWaitCursor();
				try {
					EldanexServerDesktopService.getInstance().logout();
				} catch (Exception e) {
				}

				try {
					savePrefDimensions();
				} catch (Exception e) {
				}
				try {
					EldanexServerDesktopService.getInstance().logout();
				} catch (Exception e) {
					e.printStackTrace();
				}

				instance = null;
				stage = null;
				try {
					System.exit(0);
				} catch (Exception e) {
					// ignore
				}
			}
		} catch (Exception e) {
			LogService.log("BCS.logout error:" + e.getMessage(), Level.WARNING);
		}
	}

	/**
	 * Builds a per-OS command for the Eldanex-Portable launcher, found from the install folder
	 * (INSTALLDIR). Windows goes through "cmd /c start" from two directory levels up.
	 */
	public static void restart() {
		String appCommand = null;
		File appDir = new File(EldanexProperties.getProperty(IPreferences.INSTALLDIR)).getAbsoluteFile();
		String os = System.getProperty("os.name").toLowerCase();

		if (os.contains("linux")) {
			// With INSTALLDIR /opt/e/app this gives /opt/e/Eldanex-Portable.
			appCommand = appDir.getParentFile().getAbsolutePath() + "/Eldanex-Portable";
		} else if (os.contains("mac") || os.contains("osx")) {
			// With INSTALLDIR /A/X.app/Contents/app this gives
			// /A/X.app/Contents/MacOS/Eldanex-Portable.
			appCommand = appDir.getParentFile().getAbsolutePath() + "/MacOS/Eldanex-Portable";
		} else {
			// windows
			appCommand = "cmd /c start "
					+ appDir.getParentFile().getParentFile().getAbsolutePath() + "\\Eldanex-Portable";
		}
		try {
			// A launch failure is ignored; the finally block exits the JVM either way.
			Runtime.getRuntime().exec(appCommand);
		} catch (Throwable e) {
		} finally {
			System.exit(0);
		}
	}

	/**
	 * Same start path as the params constructor, printing the error and showing a popup if launch
	 * throws.
	 */
	public static void main(String[] args) throws Exception {
		try {
			launch(args);
		} catch (Exception e) {
			e.printStackTrace();
			showPopup("Failed to start because", null, 400);
		}
	}
}
