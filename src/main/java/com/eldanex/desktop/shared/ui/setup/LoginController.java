/*
 * Backs the setup form. Browse fills the access-file field from a chooser limited to .pc files.
 * Continue checks the three fields, saves them with the initialised flag to the properties, and
 * hands over to the application's login. Nothing is saved unless every check passes, and a failed
 * check only sets the message label.
 */
package com.eldanex.desktop.shared.ui.setup;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IUser;
import com.eldanex.desktop.shared.EldanexApplication;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

/**
 * First-run form: the account id, this device's name and its access file (.pc). It stores them,
 * marks the install as initialised and starts the login.
 */
public class LoginController {

	@FXML
	private TextField accountField;
	@FXML
	private TextField deviceField;
	@FXML
	private TextField accessFileField;
	@FXML
	private Label messageLabel;

	@FXML
	private void browseClicked() {
		FileChooser chooser = new FileChooser();
		chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Access file", "*.pc"));
		// A cancelled dialog returns null and leaves the field as it was.
		File file = chooser.showOpenDialog(accessFileField.getScene().getWindow());
		if (file != null) {
			accessFileField.setText(file.getAbsolutePath());
		}
	}

	@FXML
	private void continueClicked() {
		String account = accountField.getText().trim();
		String device = deviceField.getText().trim();
		String accessFile = accessFileField.getText().trim();
		// Only digits are allowed, at least one of them: "0042" passes, while "42a", "-1" and an
		// empty field do not.
		if (!account.matches("\\d+")) {
			messageLabel.setText("The account id is a number.");
			return;
		}
		// The access file is only checked for being non-empty here, not for whether the file
		// exists.
		if (device.isEmpty() || accessFile.isEmpty()) {
			messageLabel.setText("Enter the device name and the access file.");
			return;
		}
		EldanexProperties.setProperty(IUser.ACCOUNTID, account);
		EldanexProperties.setProperty(IUser.DEVICENAME, device);
		EldanexProperties.setProperty("PCFILE", accessFile);
		EldanexProperties.setProperty("ISINITED", Boolean.TRUE.toString());
		// The settings are saved before login is called, so they are on disk even if the login
		// then fails.
		EldanexProperties.save();
		EldanexApplication.getApplication().login();
	}
}
