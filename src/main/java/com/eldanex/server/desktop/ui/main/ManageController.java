/*
 * JavaFX controller for the manage view, which shows a console link, opens it in the system
 * browser or asks to quit. getManageURL builds the address from relay properties and falls back to
 * the local HTTP port when reading them throws.
 */
package com.eldanex.server.desktop.ui.main;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.INetwork;
import com.eldanex.server.desktop.EldanexServerDesktopApplication;

import java.net.URI;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.WebView;

public class ManageController implements Initializable {
	
	public static final String VIEW_MANAGE = "/com/eldanex/server/desktop/ui/main/manage.fxml";

	private WebView webView;
	private ScrollPane scrollPane;
	private Button prevButton;
	private Button nextButton;
	@FXML
	private Label linkLabel;
	
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		try{
			// initialize runs after FXML injection, so linkLabel is set; if building the text
			// throws, the label keeps its FXML text.
			linkLabel.setText("If the 'BROWSER' button does not work, then copy this link in your browser: "+ getManageURL());
		} catch (Exception e) {
		}
	}
	
	private void refresh() {
		webView.getEngine().load(getManageURL());
		
	}

	private void refreshClicked(MouseEvent event) {
		refresh();
	}

	@FXML
	private void browserClicked(MouseEvent event) {
		try { 
			// Any failure while opening the address is shown as an error dialog.
			EldanexServerDesktopApplication.getInstance().openURI(URI.create(getManageURL()));
		} catch (Exception e) {
			EldanexServerDesktopApplication.getInstance().showError("Failed to open console because " + e.getMessage());
		}
	}
	
	@FXML
	private void exitClicked(MouseEvent event) {
		// Passing true makes logout ask for confirmation before exiting.
		EldanexServerDesktopApplication.getInstance().logout(true);
	}
	 
	private String getManageURL() {
		StringBuilder sb = new StringBuilder();
		try {
			String port = EldanexProperties.getProperty(INetwork.RELAYPORT);

			sb.append(EldanexProperties.getProperty(INetwork.RELAYPROTOCOL).toString())
					.append(EldanexProperties.getProperty(INetwork.RELAYDN));
			// 80 and 443 are dropped for either protocol, and only by exact string match, ignoring
			// case.
			if (!port.equalsIgnoreCase("80") && !port.equalsIgnoreCase("443")) {
				sb.append(":").append(port);
			}
		} catch (Exception e) {
			// fall back to the local server, discarding any partial relay address
			sb.setLength(0);
			sb.append("http://localhost:").append(EldanexProperties.getProperty(INetwork.HTTPPORT));
		}

		sb.append("/").append("b6").append("/manage");
		return sb.toString();
	}

}
