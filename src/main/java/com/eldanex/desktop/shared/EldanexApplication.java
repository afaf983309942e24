package com.eldanex.desktop.shared;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.LogService;

import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.logging.Level;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

/**
 * Base of the desktop applications: one stage whose scene shows one FXML view at a time.
 * The hooks run in this order: onBeforeReady, the stage is shown, onReady.
 */
public abstract class EldanexApplication extends Application {

	private static final String PREF_WIDTH = "WINDOWWIDTH", PREF_HEIGHT = "WINDOWHEIGHT";
	/**
	 * Set by every constructor call, so the most recently constructed instance wins; null until
	 * the launcher builds the subclass.
	 */
	private static EldanexApplication application;

	protected String[] args;
	protected Stage stage;
	protected Scene rootScene;
	protected ICallback<String, String> callback;

	protected EldanexApplication() {
		application = this;
	}

	/** The running application, for the controllers of its views. */
	public static EldanexApplication getApplication() {
		return application;
	}

	@Override
	public void start(Stage primaryStage) throws Exception {
		stage = primaryStage;
		List<String> raw = getParameters().getRaw();
		args = raw.toArray(new String[raw.size()]);
		// Created before onBeforeReady so that hook can already call setView; the stage size set
		// below replaces this 800x600.
		rootScene = new Scene(new StackPane(), 800, 600);
		onBeforeReady();
		stage.setTitle(getTitle());
		String iconResource = getIconResource();
		// A null resource name or a resource that is not found gives a null stream, which
		// try-with-resources skips closing; the stage then keeps its default icon.
		try (InputStream icon = iconResource == null ? null : getClass().getResourceAsStream(iconResource)) {
			if (icon != null) {
				stage.getIcons().add(new Image(icon));
			}
		}
		// Sizes stored by savePrefDimensions, else 800 by 600.
		stage.setWidth(EldanexProperties.getIntegerProperty(PREF_WIDTH, 800));
		stage.setHeight(EldanexProperties.getIntegerProperty(PREF_HEIGHT, 600));
		stage.setScene(rootScene);
		// without a tray icon (SystemTrayHelper leaves implicit exit on) closing the window takes
		// the program's exit path: confirm, log out, end
		stage.setOnCloseRequest(event -> {
			if (Platform.isImplicitExit()) {
				// Consuming the event keeps the window open, so it only goes away if logout ends
				// the program; with implicit exit off the event passes and the window just hides.
				event.consume();
				logout(true);
			}
		});
		stage.show();
		onReady();
	}

	/** Finishes the first-run setup and opens the main view; called by the setup form. */
	public abstract void login();

	/** Asks when showConfirmation is set, then logs out and ends the program. */
	public abstract void logout(boolean showConfirmation);

	protected void onBeforeReady() {
	}

	protected void onReady() {
	}

	protected String getTitle() {
		return "Eldanex";
	}

	protected String getIconResource() {
		return null;
	}

	protected void setView(String fxmlPath) {
		try {
			Parent root = javafx.fxml.FXMLLoader.load(getClass().getResource(fxmlPath));
			rootScene.setRoot(root);
			// Clears a wait cursor left by startWaitCursor.
			rootScene.setCursor(Cursor.DEFAULT);
		} catch (Exception e) {
			LogService.log("Failed to load view " + fxmlPath + ": " + e.getMessage(), Level.SEVERE);
			// showError logs again at WARNING, so a failed view appears twice in the log; the
			// previous root stays shown.
			showError("Failed to load view because " + e.getMessage());
		}
	}

	public Stage getStage() {
		return stage;
	}

	/** Shows a message; without a running FX toolkit it goes to the standard error. */
	public static void showPopup(String message, Object owner, int width) {
		try {
			// runLater throws IllegalStateException when the FX toolkit is not running, which is
			// what the catch relies on.
			Platform.runLater(() -> {
				Alert alert = new Alert(Alert.AlertType.INFORMATION, message, ButtonType.OK);
				alert.getDialogPane().setPrefWidth(width);
				alert.showAndWait();
			});
		} catch (IllegalStateException e) {
			System.err.println(message);
		}
	}

	/** Safe to call from any thread. */
	public void showError(String message) {
		LogService.log(message, Level.WARNING);
		Runnable show = () -> new Alert(Alert.AlertType.ERROR, message, ButtonType.OK).showAndWait();
		if (Platform.isFxApplicationThread()) {
			show.run();
		} else {
			Platform.runLater(show);
		}
	}

	/** Blocks until the user answers; call it on the FX thread. */
	public boolean showYesNoDialog(String message) {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.YES, ButtonType.NO);
		// Closing the dialog without a choice counts as No.
		return alert.showAndWait().orElse(ButtonType.NO) == ButtonType.YES;
	}

	public void startWaitCursor() {
		rootScene.setCursor(Cursor.WAIT);
	}

	/** Keeps the window size for the next start. */
	public void savePrefDimensions() {
		// Sizes are truncated to whole pixels, e.g. 1023.6 becomes 1023.
		EldanexProperties.setProperty(PREF_WIDTH, "" + (int) stage.getWidth());
		EldanexProperties.setProperty(PREF_HEIGHT, "" + (int) stage.getHeight());
		EldanexProperties.save();
	}

	public void openURI(URI uri) throws Exception {
		getHostServices().showDocument(uri.toString());
	}
}
