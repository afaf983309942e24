/*
 * Adds a tray icon whose menu brings the stage back or ends the program. It also turns off JavaFX
 * implicit exit, so closing the window leaves the process running behind the tray. Where there is
 * no tray, the constructor returns before that and leaves implicit exit as it was.
 */
package com.eldanex.desktop.shared;

import com.eldanex.base.service.LogService;
import com.eldanex.core.service.IService;

import java.awt.AWTException;
import java.awt.GraphicsEnvironment;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Tray icon with "Open" (shows the window) and "Exit" (logs the core out and ends the process).
 * Where the desktop has no tray it does nothing.
 */
public class SystemTrayHelper {

	private TrayIcon trayIcon;

	public SystemTrayHelper(Stage stage, IService service) throws AWTException {
		if (GraphicsEnvironment.isHeadless() || !SystemTray.isSupported()) {
			LogService.log("No system tray on this desktop", Level.INFO);
			return;
		}
		// This is set only once a tray is known to exist; the window's close handler reads it to
		// choose between hiding the window and logging out.
		Platform.setImplicitExit(false);
		PopupMenu menu = new PopupMenu();
		MenuItem open = new MenuItem("Open");
		// Menu actions run on the AWT thread, so the stage calls are passed to the FX thread.
		open.addActionListener(e -> Platform.runLater(() -> {
			stage.show();
			stage.toFront();
		}));
		MenuItem exit = new MenuItem("Exit");
		exit.addActionListener(e -> {
			if (service != null) {
				service.logout();
			}
			// trayIcon is assigned by the time this runs, since the menu can only be used after
			// the icon has been added.
			SystemTray.getSystemTray().remove(trayIcon);
			System.exit(0);
		});
		menu.add(open);
		menu.add(exit);
		trayIcon = new TrayIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/resources/icons/logo256.png")),
				stage.getTitle(), menu);
		trayIcon.setImageAutoSize(true);
		SystemTray.getSystemTray().add(trayIcon);
	}
}
