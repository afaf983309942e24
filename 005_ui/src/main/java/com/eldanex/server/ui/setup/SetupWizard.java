/*
 * Runs first-time server setup as a wizard that shows one step view at a time in a fixed-height
 * panel, under a heading label that each step replaces. Each step view gets a callback whose
 * source reads PREVIOUS, NEXT or SIGNUP, and the callback picks the next step from the install
 * type chosen in the first step. The order is install type, then credentials (skipped for a
 * self-managed client), then data location, then device connection (skipped for a self-managed
 * server), then summary. Login or signup fills the shared authentication info, and the summary
 * step reads it when it completes setup and redirects the browser.
 */
package com.eldanex.server.ui.setup;

import com.eldanex.autoupdater.AutoUpdaterService;
import com.eldanex.base.service.AuthenticationInfo;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.server.ui.signup.SignupView;
import com.eldanex.vaadin.CenteredLayout;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;

public final class SetupWizard extends CenteredLayout {
	/**
	 * Used only after setup completes, to open the completion page.
	 */
	private IWebApp app;
	private Label welcomeLabel = new com.vaadin.ui.Label(
			"<h1>Welcome to Filecourier setup</h1>",
			com.vaadin.shared.ui.ContentMode.HTML);

	/**
	 * Holds the heading for the current step as HTML; each show method overwrites it before
	 * swapping the panel content.
	 */
	private Label messageLabel = new Label("", ContentMode.HTML);

	/**
	 * Holds exactly one step view at a time; moving between steps replaces its content rather than
	 * adding to it.
	 */
	private Panel contentPanel = new Panel();
	private LoginView loginView;
	DirectoryView directoryView;
	private SignupView signupView;
	ConnectDeviceView connectDeviceView;
	InstallTypeOptionsView installTypeView;
	/**
	 * Stays null when the credentials step is skipped, so the summary step then sends account id
	 * -1 and an empty email to completeSetup.
	 */
	private AuthenticationInfo authInfo;

	public SetupWizard(IWebApp webApp) throws Exception {
		this.app = webApp;
		addComponents(welcomeLabel, messageLabel);

		installTypeView = new InstallTypeOptionsView((source, value) -> {
			if (source.toString().equalsIgnoreCase("PREVIOUS")) {
				showDataLocationStep();
			} else if (source.toString().equalsIgnoreCase("NEXT")) {
				// A self-managed client needs no account, so NEXT goes straight to the data
				// location step.
				if (installTypeView
						.getSelectedInstallType() == InstallTypeOptionsView.INSTALL_TYPE.SELF_MANAGED_CLIENT) {
					showDataLocationStep();
				} else {
					showCredentialsStep();
				}

			}
		});

		loginView = new LoginView((source, value) -> {
			if (source.toString().equalsIgnoreCase("PREVIOUS")) {
				showInstallTypeStep();
			} else if (source.toString().equalsIgnoreCase("NEXT")) {
				try {
					// Blank login or password stops here with a notification and no network call,
					// and the wizard stays on the login step.
					if (loginView.getLoginId() == null
							|| loginView.getLoginId().trim().isEmpty()) {
						Notification.show("Login Id is required.",
								Notification.Type.ERROR_MESSAGE);
						return;
					} else if (loginView.getPassword() == null
							|| loginView.getPassword().trim().isEmpty()) {
						Notification.show("Password is required.",
								Notification.Type.ERROR_MESSAGE);
						return;
					}
					// Any exception thrown from here down, including the licence checks below, is
					// shown as an error notification and leaves the wizard on the login step.
					authInfo = NetworkService.authenticateUser(loginView.getLoginId(),
							loginView.getPassword());
					// A self-managed server install is only accepted when the account's licence
					// package name matches Applications_Server, ignoring case.
					if (installTypeView
							.getSelectedInstallType() == InstallTypeOptionsView.INSTALL_TYPE.SELF_MANAGED_SERVER
							&& !authInfo.getLicensePackage()
									.equalsIgnoreCase(ILicense.APPS_LICENSE.Applications_Server
											.name())) {
						throw new Exception("Self Managed license is not available for this account. Please contact sales (https://www.filecourier.example/company/contact-sales/).");
					}
					if (!authInfo.canAddDevice()) {
						throw new Exception(
								"No more device licenses available. Contact sales or purchase device licenses from https://www.filecourier.example/pricing/");
					}

					showDataLocationStep();

				} catch (Exception e) {
					Notification.show(e.getMessage(), Notification.Type.ERROR_MESSAGE);
					e.printStackTrace();
				}
			} else if (source.toString().equalsIgnoreCase("SIGNUP")) {
				// show signup step
				messageLabel.setValue("<h3>Create a new account.</h3>");
				// Shows the signup view directly rather than through a show method; its PREVIOUS
				// button and result callback return to the wizard's own steps.
				contentPanel.setContent(signupView);

			}
		});

		directoryView = new DirectoryView(webApp, (source, value) -> {
			if (source.toString().equalsIgnoreCase("PREVIOUS")) {
				// PREVIOUS goes back to whichever step led here: install type for a self-managed
				// client, credentials otherwise.
				if (installTypeView
						.getSelectedInstallType() == InstallTypeOptionsView.INSTALL_TYPE.SELF_MANAGED_CLIENT) {
					showInstallTypeStep();
				} else {
					showCredentialsStep();
				}
			} else if (source.toString().equalsIgnoreCase("NEXT")) {
				if (installTypeView
						.getSelectedInstallType() == InstallTypeOptionsView.INSTALL_TYPE.SELF_MANAGED_SERVER) {
					// A self-managed server has no device to connect, so it goes straight to the
					// summary.
					showSummaryStep();
				} else {
					showConnectDeviceStep();
				}
			}
		});
		
		connectDeviceView = new ConnectDeviceView((source, value) -> {
			if (source.toString().equalsIgnoreCase("PREVIOUS")) {
				showDataLocationStep();
			} else if (source.toString().equalsIgnoreCase("NEXT")) {
				showSummaryStep();
			}
		});
		
		signupView = new SignupView(webApp, (source, value) -> {
			try {
				// A null value sets authInfo to null and sends the user back to credentials; a
				// value of another type fails the cast and leaves authInfo unchanged.
				authInfo = AuthenticationInfo.class.cast(value);
			} catch (Exception e) {
			}

			if (authInfo == null) {
				showCredentialsStep();
			} else {
				showDataLocationStep();
			}
		});

		// The intersection cast makes the lambda Serializable, so the listener can be serialized
		// along with the session's UI components.
		signupView.toolbar.addButton("PREVIOUS", "", (Button.ClickListener & java.io.Serializable) event -> {
			showCredentialsStep();
		});

		contentPanel.setWidth("100%");
		contentPanel.setHeight("700px");
		addCenteredComponent(contentPanel);

		// The wizard always opens on the install type step.
		showInstallTypeStep();
	}

	private void showInstallTypeStep() {
		messageLabel.setValue("<h3>Select installation type.</h3>");
		contentPanel.setContent(installTypeView);
	}

	private void showCredentialsStep() {
		messageLabel.setValue(
				"<h3>Enter your credentials and click 'NEXT', or click 'SIGNUP' to create a new account.</h3>");
		contentPanel.setContent(loginView);
	}

	private void showDataLocationStep() {
		messageLabel
				.setValue("<h3>Select where data and system files will be kept.</h3>");
		contentPanel.setContent(directoryView);
	}

	private void showConnectDeviceStep() {
		messageLabel.setValue(
				"<h3>Connect device to the management console.</h3>");
		// Every selection other than ELDANEX_MANAGED_CLIENT is shown to the device view as
		// self-managed.
		if (installTypeView
				.getSelectedInstallType() == InstallTypeOptionsView.INSTALL_TYPE.ELDANEX_MANAGED_CLIENT) {
			connectDeviceView.setEldanexManaged(true);
		} else {
			connectDeviceView.setEldanexManaged(false);
		}
		contentPanel.setContent(connectDeviceView);
	}

	private void showSummaryStep() {
		messageLabel.setValue(
				"<h3>Review summary and click FINISH to complete setup.</h3>");
		// A new summary view is built each time this step is shown, so it reflects the current
		// selections; the wizard itself is passed as the second argument.
		SummaryView summaryView = new SummaryView((source, value) -> {
			if (source.toString().equalsIgnoreCase("PREVIOUS")) {
				if (installTypeView
						.getSelectedInstallType() == InstallTypeOptionsView.INSTALL_TYPE.SELF_MANAGED_SERVER) {
					showDataLocationStep();
				} else {
					showConnectDeviceStep();
				}
			} else if (source.toString().equalsIgnoreCase("NEXT")) {
				try {
					// Only a self-managed server maps to SERVER; both client choices map to
					// CLIENT.
					IEldanex.INSTALL_TYPE installType = installTypeView
							.getSelectedInstallType() == InstallTypeOptionsView.INSTALL_TYPE.SELF_MANAGED_SERVER
									? IEldanex.INSTALL_TYPE.SERVER
									: IEldanex.INSTALL_TYPE.CLIENT;
					File dataDirectory = new File(
							directoryView.dataDirectoryField.getValue());
					// The result of mkdirs is ignored; the writability check that follows catches
					// a directory that could not be created.
					dataDirectory.mkdirs();
					if (!Files.isWritable(Paths.get(dataDirectory.getAbsolutePath()))) {
						throw new Exception("Data directory is not writable!");
					}
					File systemDirectory = new File(
							directoryView.systemDirectoryField.getValue());
					systemDirectory.mkdirs();
					if (!Files.isWritable(Paths.get(systemDirectory.getAbsolutePath()))) {
						throw new Exception("System directory is not writable!");
					}
					// Login id and password come from the login view even when the credentials
					// step was skipped.
					EldanexServerService.getInstance().completeSetup(
							authInfo == null ? -1
									: authInfo.getAccountId(),
							authInfo == null ? ""
									: authInfo.getEmailId(),
							loginView.getLoginId(), loginView.getPassword(),
							dataDirectory.getAbsolutePath(),
							systemDirectory.getAbsolutePath(),
							connectDeviceView.getConnectionSettings(), installType);
					Notification.show("Setup complete", Notification.Type.WARNING_MESSAGE);
					// The install type is read again after completeSetup, and the auto updater is
					// started for every type except SERVER_MANAGED.
					if (NetworkService.getInstallType() != IEldanex.INSTALL_TYPE.SERVER_MANAGED) {
						AutoUpdaterService.getInstance(
								EldanexServerService.getInstance().getCoreService());
						LogService.log("Auto updater was registered. Install type:" + NetworkService.getInstallType(), Level.WARNING);
					} else {
						LogService.log("EXPN. Auto updater was not registered. Install type:" + NetworkService.getInstallType(), Level.SEVERE);						
					}

					// The manage URL is appended to the query string as is, without encoding.
					StringBuilder manageUrl = new StringBuilder();
					manageUrl.append("https://www.filecourier.example/setup-completed")
							.append("?url=").append(getManageUrl());

					LogService.log("Setup complete. url:"
							+ manageUrl.toString(), Level.SEVERE);

					// "_self" replaces the wizard page in the same browser tab.
					app.openPage(manageUrl.toString(), "_self");

				} catch (Exception e) {
					Notification.show(e.getMessage(), Notification.Type.ERROR_MESSAGE);
					e.printStackTrace();
				}
			}
		}, this
		);
		contentPanel.setContent(summaryView);
	}

	private static String getManageUrl() {
		StringBuilder wizardUrlString = new StringBuilder();
		try {
			wizardUrlString.append(EldanexProperties
					.getProperty(INetwork.RELAYPROTOCOL).toString())
					.append(EldanexProperties
							.getProperty(INetwork.RELAYDN))
					.append(":")
					.append(EldanexProperties.getProperty(
							INetwork.RELAYPORT));
		} catch (Exception e) {
			wizardUrlString.append("http://localhost:").append(EldanexProperties
					.getProperty(INetwork.HTTPPORT));
			e.printStackTrace();
		}
		wizardUrlString.append("/b6/manage");
		return wizardUrlString.toString();
	}
}
