package com.eldanex.server.desktop;

/**
 * Starts the desktop application from the class path: the java launcher refuses a main class that
 * extends javafx.application.Application unless JavaFX is on the module path.
 */
public class Launcher {

	public static void main(String[] args) throws Exception {
		// Only delegates, so this class itself needs no JavaFX on the module path.
		EldanexServerDesktopApplication.main(args);
	}
}
