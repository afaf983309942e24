/*
 * Drives a multi-step setup. Each step view is built once in the constructor and kept in a field;
 * one panel swaps between them while a status label shows the step's instruction. Step views
 * report button labels to callbacks defined here, and most branches read the chosen install type.
 * A managed client and a self-managed server go through install type, credentials and directories,
 * then device (clients only), then summary; a self-managed client skips credentials. Finishing
 * creates and checks the directories, calls completeSetup, registers the auto updater and opens a
 * completion page.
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
import com.eldanex.server.ui.setup.InstallTypeOptionsView.INSTALL_TYPE;
import com.eldanex.server.ui.signup.SignupForm;
import com.eldanex.vaadin.CenteredLayout;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.web.shared.service.EldanexServerService;
import com.eldanex.web.shared.service.IEldanexServerService;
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

public final class SetupWizardView extends CenteredLayout {
    
    private IWebApp app;
    private Label welcomeLabel = new Label("<h1>Welcome to Acme setup</h1>", ContentMode.HTML);    
    private Label statusLabel = new Label("", ContentMode.HTML);
    private Panel contentPanel = new Panel();
    private CredentialsView credentialsView;
    private SignupForm signupView;
    /**
     * These are package-private so SummaryView can read the current choices from them.
     */
    DirectorySelectionView directorySelectionView;
    DeviceConnectionView deviceConnectionView;
    InstallTypeOptionsView installTypeView;
    
    /**
     * Set by a successful login or by signup; it stays null when neither happens, as for a
     * self-managed client, and the finish step then sends account id -1 and an empty email.
     */
    private AuthenticationInfo authInfo;
                    
    public SetupWizardView(IWebApp app) throws Exception {
        this.app = app;
        this.addComponents(welcomeLabel, statusLabel);
        
        // The callbacks refer to view fields assigned later in this constructor; this works
        // because they run only on button clicks, after construction.
        installTypeView = new InstallTypeOptionsView((SOURCE, value) -> {
            if(SOURCE.toString().equalsIgnoreCase("PREVIOUS")) {                
                showDirectoryStep();
            }else if(SOURCE.toString().equalsIgnoreCase("NEXT")) {
                // A self-managed client needs no account, so it goes straight to directories; both
                // other types must log in first.
                if(installTypeView.getInstallType() == INSTALL_TYPE.SELF_MANAGED_CLIENT) {
                    showDirectoryStep();
                }else {
                    showCredentialsStep();
                }
            }            
        });
        
        credentialsView = new CredentialsView((SOURCE, value) -> {
            if(SOURCE.toString().equalsIgnoreCase("PREVIOUS")) {                
                showInstallTypeStep();
            }else if(SOURCE.toString().equalsIgnoreCase("NEXT")) {
                try {
                    // The blank checks trim, but the untrimmed values are what get authenticated
                    // and later passed to completeSetup.
                    if(credentialsView.getLoginId() == null || credentialsView.getLoginId().trim().isEmpty()) {
                        Notification.show("Login Id is required.", Notification.Type.ERROR_MESSAGE);
                        return;
                    }
                    if(credentialsView.getPassword() == null || credentialsView.getPassword().trim().isEmpty()) {
                        Notification.show("Password is required.", Notification.Type.ERROR_MESSAGE);
                        return;
                    }                    
                    // Any exception from authentication or from the checks below is shown as an
                    // error notification, and the user stays on this step.
                    authInfo = NetworkService.authenticateUser(credentialsView.getLoginId(), credentialsView.getPassword());
                    
                    if(installTypeView.getInstallType() == INSTALL_TYPE.SELF_MANAGED_SERVER){
                        // A self-managed server requires the account's license package to equal
                        // the Applications_Server name, compared ignoring case.
                        if(!ILicense.APPS_LICENSE.Applications_Server.name().equalsIgnoreCase(authInfo.getLicensePackage())) {
                            throw new Exception("Self Managed license is not available for this account. Please contact sales (https://www.acme.example/company/contact-sales/).");
                        }
                    }
                        
                    
                    // This check runs after the license check, for both install types that reach
                    // this step.
                    if(!authInfo.canAddDevice()) {
                        throw new Exception("No more device licenses available. Contact sales or purchase device licenses from https://www.acme.example/pricing/");
                    }
                    
                    showDirectoryStep();
                    
                } catch (Exception ex) {
                    Notification.show(ex.getMessage(), Notification.Type.ERROR_MESSAGE);
                    ex.printStackTrace();
                }
            }else if(SOURCE.toString().equalsIgnoreCase("SIGNUP")) {
                statusLabel.setValue("<h3>Create a new account.</h3>");
                // The signup form is placed in the panel directly rather than through a show
                // method, so its status text is set here.
                contentPanel.setContent(signupView);
            }
        });
        
        directorySelectionView = new DirectorySelectionView(app, (SOURCE, value) -> {
            if(SOURCE.toString().equalsIgnoreCase("PREVIOUS")) {
                if(installTypeView.getInstallType() == INSTALL_TYPE.SELF_MANAGED_CLIENT) {
                    showInstallTypeStep();
                }else {
                    showCredentialsStep();
                }                
            }else if(SOURCE.toString().equalsIgnoreCase("NEXT")) {
                if(installTypeView.getInstallType() == INSTALL_TYPE.SELF_MANAGED_SERVER) {
                    showSummaryStep();
                }else {
                    showDeviceStep();
                }
            }
        });
        
        deviceConnectionView = new DeviceConnectionView((SOURCE, value) -> {
            if(SOURCE.toString().equalsIgnoreCase("PREVIOUS")) {
                showDirectoryStep();
            }else if(SOURCE.toString().equalsIgnoreCase("NEXT")) {
                showSummaryStep();
            }
        });
        
        signupView = new SignupForm(
                app, 
                (source, value) -> {
                    try {
                        // The value is expected to be AuthenticationInfo; a failed cast is ignored
                        // and authInfo keeps its previous value. A null result goes back to
                        // credentials; otherwise the wizard moves on to directories.
                        authInfo = AuthenticationInfo.class.cast(value);
                    } catch (Exception ex) {
                    }
                    if(authInfo == null) {
                        showCredentialsStep();
                    }else {
                        showDirectoryStep();
                    }
                }
        );

        // SignupForm gets its back button here; it returns to credentials without touching
        // authInfo.
        signupView.toolbar.addButton("PREVIOUS", "", (Button.ClickListener & Serializable) e -> {                    
            showCredentialsStep();
        });
        
        contentPanel.setWidth("100%");
        contentPanel.setHeight("700px");   
        this.addCenteredComponent(contentPanel);     
        // The wizard always opens on the install type step.
        showInstallTypeStep();
    }
    
    private void showInstallTypeStep() {
        statusLabel.setValue("<h3>Select installation type.</h3>");
        contentPanel.setContent(installTypeView);
    }
    
    private void showCredentialsStep() {
        statusLabel.setValue("<h3>Enter your credentials and click 'NEXT', or click 'SIGNUP' to create a new account.</h3>");
        contentPanel.setContent(credentialsView);
    }

    private void showDirectoryStep() {
        statusLabel.setValue("<h3>Select where data and system files will be kept.</h3>");
        contentPanel.setContent(directorySelectionView);
    }
    
    private void showDeviceStep() {
        statusLabel.setValue("<h3>Connect device to the management console.</h3>");
        // Only the managed client shows the device-name inputs; the other types see just the
        // access file and link inputs.
        if(installTypeView.getInstallType() == INSTALL_TYPE.ELDANEX_MANAGED_CLIENT) {
            deviceConnectionView.setDeviceFieldsVisible(true);
        }else {
            deviceConnectionView.setDeviceFieldsVisible(false);
        }
        contentPanel.setContent(deviceConnectionView);
    }
    
    private void showSummaryStep() {
        statusLabel.setValue("<h3>Review summary and click FINISH to complete setup.</h3>");
        // A new SummaryView is built on each visit, so it shows the values current at that moment;
        // its FINISH button reports NEXT.
        SummaryView summaryView = new SummaryView(
                (SOURCE, value) -> {
            if(SOURCE.toString().equalsIgnoreCase("PREVIOUS")) {               
                // Going back mirrors the forward path: a server skipped the device step, so it
                // returns to directories.
                if(installTypeView.getInstallType() == INSTALL_TYPE.SELF_MANAGED_SERVER) {
                    showDirectoryStep();
                }else {
                    showDeviceStep();
                }                
            }else if(SOURCE.toString().equalsIgnoreCase("NEXT")) {
                try {                    
                    // Only a self-managed server maps to SERVER; both client options map to
                    // CLIENT.
                    IEldanex.INSTALL_TYPE installType = null;
                    if(installTypeView.getInstallType() == INSTALL_TYPE.SELF_MANAGED_SERVER){
                        installType = IEldanex.INSTALL_TYPE.SERVER;
                    }else {
                        installType = IEldanex.INSTALL_TYPE.CLIENT;
                    }
                    IEldanexServerService bdsService = EldanexServerService.getInstance();
                    File dataDir = new File(directorySelectionView.dataFolderSelector.getValue());
                    // The result of mkdirs is not relied on. The writability test catches both a
                    // directory that could not be created and one that exists but is read-only,
                    // because isWritable is false for a missing path.
                    dataDir.mkdirs();
                    if(!Files.isWritable(Paths.get(dataDir.getAbsolutePath()))) {
                        throw new Exception("Data directory is not writable!");
                    }
                    File systemDir = new File(directorySelectionView.systemFolderSelector.getValue());
                    systemDir.mkdirs();
                    if(!Files.isWritable(Paths.get(systemDir.getAbsolutePath()))) {
                        throw new Exception("System directory is not writable!");
                    }
                    // Example for a self-managed client: with no login, authInfo is null, so -1
                    // and an empty email are sent along with whatever the credential fields hold.
                    // getDeviceIdentifier may throw here, which stops setup with its message
                    // before anything after this call runs.
                    bdsService.completeSetup(
                        authInfo == null ? -1 : authInfo.getAccountId(), 
                        authInfo == null ? "" : authInfo.getEmailId(),
                        credentialsView.getLoginId(), 
                        credentialsView.getPassword(), 
                        dataDir.getAbsolutePath(), 
                        systemDir.getAbsolutePath(),
                        deviceConnectionView.getDeviceIdentifier(),
                        installType);
                {
                        //register auto updater
                        Notification.show("Setup complete", Notification.Type.WARNING_MESSAGE);
                        // When the network service reports SERVER_MANAGED, the auto updater is
                        // skipped and this is logged as severe; for any other type, the updater
                        // instance is obtained with the core service.
                        if(NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER_MANAGED) {
                            LogService.log("EXPN. Auto updater was not registered. Install type:"+NetworkService.getInstallType(), Level.SEVERE);
                        }else {
                            AutoUpdaterService.getInstance(
                                    EldanexServerService.getInstance().getCoreService()
                            );
                            LogService.log("Auto updater was registered. Install type:"+NetworkService.getInstallType(),Level.WARNING);                            
                        }
                        
                        StringBuilder url = new StringBuilder();
                        // The console URL is appended as the query value exactly as built, without
                        // encoding.
                        url.append("https://www.acme.example/setup-completed?url=").append(buildManageUrl());
                        // _self replaces the current page, so the browser leaves the wizard.
                        SetupWizardView.this.app.openPage(url.toString(), "_self");
                }
                } catch (Exception ex) {
                    Notification.show(ex.getMessage(), Notification.Type.ERROR_MESSAGE);
                    ex.printStackTrace();
                }
            }
        }, this);
        contentPanel.setContent(summaryView);
    }
    
    /**
     * Builds the console URL as relay protocol, domain, a colon, port and /b6/manage. Nothing is
     * inserted between protocol and domain, so the stored protocol must carry its own separator.
     * Because the protocol's toString runs before anything is appended, a failure there leaves the
     * builder empty for the localhost fallback on the HTTP port. A null domain or port does not
     * throw and is appended as the text null.
     */
    private static String buildManageUrl() {
        
        StringBuilder url = new StringBuilder();
        try {
            url.append(EldanexProperties.getProperty(INetwork.RELAYPROTOCOL).toString())
                .append(EldanexProperties.getProperty(INetwork.RELAYDN))
                    .append(":").append(EldanexProperties.getProperty(INetwork.RELAYPORT));
        } catch (Exception ex) {
            url.append("http://localhost:").append(EldanexProperties.getProperty(INetwork.HTTPPORT));
            ex.printStackTrace();
        }        
        url.append("/b6/manage");
        return url.toString();
    }
}
