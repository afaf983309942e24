/*
 * Builds and drives the main signed-in screen of a Vaadin web app: a ResponsiveApp with a left
 * navigation menu whose items open views, and a right menu of account, settings and support
 * popups. setupApp picks server mode or client mode. In server mode a device combo box in the left
 * toolbar supplies the service that views talk to, and it rebuilds the left menu through a
 * callback. In client mode the local device is selected and the left menu is built at once. Most
 * left menu items appear only when the account holds the matching app license and the session user
 * holds the permission. The last picked item is saved as a per-user preference and reselected on
 * each rebuild, and showMFAVerification can hold back setupApp until a one-time code is entered.
 */
package com.eldanex.server.ui;

import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.util.ProtocolException;
import com.eldanex.common.util.ItemBean;
import com.eldanex.server.ui.settings2.AccountDetailsLayout;
import com.eldanex.server.ui.support.DiagnosticsPanel;
import com.eldanex.server.ui.support.FeedbackPanel;
import com.eldanex.server.ui.settings2.LicenseLayout;
import com.eldanex.server.ui.cloud.CloudSpaceListView;
import com.eldanex.server.ui.dashboard.Dashboard;
import com.eldanex.server.ui.devices.DevicesPanel;
import com.eldanex.server.ui.inbox.InboxView;
import com.eldanex.server.ui.permissions.UserManagementView;
import com.eldanex.server.ui.receive.ReceiveListView;
import com.eldanex.server.ui.reports.CompressionLogView;
import com.eldanex.server.ui.reports.DataUsageView;
import com.eldanex.server.ui.reports.ErrorLogView;
import com.eldanex.server.ui.reports.LogView;
import com.eldanex.server.ui.reports.PendingReceiveView;
import com.eldanex.server.ui.reports.PendingSendView;
import com.eldanex.server.ui.reports.ScriptJobView;
import com.eldanex.server.ui.reports.SyncRulesView;
import com.eldanex.server.ui.rule.RuleListView;
import com.eldanex.server.ui.send.SendListView;
import com.eldanex.server.ui.settings.CobrandingSettings;
import com.eldanex.server.ui.settings.CompressionCostSettings;
import com.eldanex.server.ui.settings.MfaSettingsView;
import com.eldanex.server.ui.settings.NetworkSettingsView;
import com.eldanex.server.ui.settings.PersistenceStats;
import com.eldanex.server.ui.settings.ReceiveSettings;
import com.eldanex.server.ui.settings.ReportSettingsView;
import com.eldanex.server.ui.settings.SyncSettingsView;
import com.eldanex.server.ui.settings.UpdatePanel;
import com.eldanex.server.ui.setup.CompletionView;
import com.eldanex.server.ui.signup.ChangePasswordForm;
import com.eldanex.server.ui.transfers.TransferListView;
import com.eldanex.server.ui.util.UserDeviceLists;
import com.eldanex.server.ui.webdav.WebdavTabs;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.GenericDialog;
import com.eldanex.vaadin.IFormActionHandler;
import com.eldanex.vaadin.IViewProvider;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.ResponsiveApp;
import com.eldanex.web.shared.service.EldanexServerService;
import com.eldanex.web.shared.service.IPermissions;
import com.vaadin.server.Page;
import com.vaadin.server.ThemeResource;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Collection;
import java.util.logging.Level;

/**
 * Holds the ResponsiveApp plus the state its menus and view provider share. Call setupApp,
 * directly or after a successful MFA check, before any menu can be used.
 */
public class HomeScreenView {

    /**
     * Web application handle, used to read the session account and user and to parent every popup.
     */
    IWebApp webApp;

    /**
     * Service given to the constructor. In client mode resolveService returns it for every view.
     * DevicesPanel and CompletionView receive it directly in either mode.
     */
    IService service;
    
    /**
     * Parent of the report entries in the left menu. It is set only when setLeftMenuItems finds
     * the Reports license. createView compares the selected item against it so that a click
     * toggles the submenu instead of opening a view.
     */
    ItemBean reportsItem;
    
    /**
     * Compared in createView like reportsItem; selecting it toggles its left menu item and opens
     * no view.
     */
    ItemBean toggleItem;
    
    /**
     * Account passed to the constructor. hasLicense uses it for both the license and the
     * permission lookup, while other calls read the account from the session.
     */
    private long accountId;
    
    /**
     * Device picker in the left toolbar. It is created only by setupApp in server mode and is null
     * until then, so refreshDevices checks for null and resolveService relies on it being set.
     */
    DeviceComboBox devicesView;
    
    /**
     * Given to most list and report views. It reacts only to CONNECTION_ERROR and ignores every
     * other event.
     */
    ICallback eventCallback = new ICallback<IUIEvents.EVENT, Object> () {
        
        @Override
        public void handleEvent(IUIEvents.EVENT event, Object property) {
            // The property is expected to be a ProtocolException. Its userId names the peer in the
            // message, and the device list is then refreshed.
            if(event == IUIEvents.EVENT.CONNECTION_ERROR) {
                ProtocolException pe = ProtocolException.class.cast(property);
                Notification.show("Failed to communicate with " +  pe.userId, Notification.Type.ERROR_MESSAGE);
                devicesView.refreshDevices();
            }
        }
    }
    ;
    
    /**
     * Turns a left menu selection into the component shown in the content area. ResponsiveApp
     * calls it with the ItemBean that was clicked.
     */
    private IViewProvider<ItemBean> viewProvider = new IViewProvider<ItemBean> () {

        // Returns null when the click must not open a view: when the license limits are exceeded,
        // or when the item is the reports or toggle parent.
        private AbstractComponent createView(ItemBean selectedItem) {
            //If server, check the account against its license limits
            if (EldanexServerService.isServer()) {
                // A positive result is the number of devices over the limit. For example, 2 opens
                // the device manager and shows "Please remove 2 excess devices.", and the chosen
                // item is neither saved nor opened.
                int devicesException = EldanexServerService.getInstance().getLicenseService().checkDevicesCountAgainstLicense(EldanexServerService.getInstance().getSessionAccountId(webApp));
                if (devicesException > 0) {
                    app.showAsPopup("MANAGE DEVICES", new DevicesPanel(webApp, service), webApp.getApplication());
                    Notification.show("Please remove " + devicesException + " excess devices.", Notification.Type.ERROR_MESSAGE);
                    return null;
                }
                // Runs only when the device count passed. Users over the limit are handled the
                // same way, with the user manager popup.
                int usersException = EldanexServerService.getInstance().getLicenseService().checkUsersCountAgainstLicense(EldanexServerService.getInstance().getSessionAccountId(webApp));
                if (usersException > 0) {
                    // resolveService can throw, so a failure to open the user manager is dropped
                    // and the notification below is still shown.
                    try {
                        app.showAsPopup("USERS", new UserManagementView(webApp, resolveService()), webApp.getApplication());
                    } catch (Exception ex) { } //ignore
                    Notification.show("Please remove " + usersException + " excess users.", Notification.Type.ERROR_MESSAGE);
                    return null;
                }
            }
            // The item name is saved before the reports and toggle checks, so clicking REPORTS
            // also becomes the remembered selection. The key is suffixed with the session user so
            // that each user keeps their own choice.
            EldanexServerService.getInstance().getPreferencesService().set(EldanexServerService.getInstance().getSessionAccountId(webApp), EldanexServerService.getInstance().getSessionUserId(webApp), UserDeviceLists.suffixWithSessionUserId(webApp, "main.leftmenuitem"), selectedItem.getName());
            if (selectedItem.equals(reportsItem)) {
                app.toggleLeftMenuItem(reportsItem);
                return null;
            } else if (selectedItem.equals(toggleItem)) {
                app.toggleLeftMenuItem(toggleItem);
                return null;
            } else {
                // Names are matched ignoring case, so the upper-case menu names such as "SEND"
                // match "send". Any exception thrown while a view is built becomes a label with
                // its message instead of propagating.
                try {
                    if (selectedItem.getName().equalsIgnoreCase("dashboard")) {
                        return new Dashboard(webApp, resolveService());
                    }  else if (selectedItem.getName().equalsIgnoreCase("inbox")) {
                        return new InboxView(webApp, resolveService(), eventCallback);
                    }  else if (selectedItem.getName().equalsIgnoreCase("sync") && selectedItem.getType().equalsIgnoreCase("MAINNAVITEM")) {
                        return new RuleListView(webApp, resolveService(), eventCallback);
                    } else if (selectedItem.getName().equalsIgnoreCase("transfer")) {
                        return new TransferListView(webApp, resolveService(), eventCallback);
                    }  else if (selectedItem.getName().equalsIgnoreCase("send")) {
                        return new SendListView(webApp, resolveService(), eventCallback);
                    }  else if (selectedItem.getName().equalsIgnoreCase("receive")) {
                        return new ReceiveListView(webApp, resolveService(), eventCallback);
                    }  else if (selectedItem.getName().equalsIgnoreCase("webdav")) {
                        return new WebdavTabs(webApp, resolveService());
                    }  else if (selectedItem.getName().equalsIgnoreCase("cloud") && selectedItem.getType().equalsIgnoreCase("MAINNAVITEM")) {
                        return new CloudSpaceListView(webApp, resolveService());
                    } else if (selectedItem.getName().equalsIgnoreCase("recent transfers")) {
                        // The fully qualified name is needed because the transfers package also
                        // has a TransferListView, which is the one imported.
                        return new com.eldanex.server.ui.reports.TransferListView(webApp, resolveService(), eventCallback);
                    } else if (selectedItem.getName().equalsIgnoreCase("sync summary")) {
                        return new SyncRulesView(webApp, resolveService(), eventCallback);
                    } else  if (selectedItem.getName().equalsIgnoreCase("usage")) {
                        return new DataUsageView(resolveService(), eventCallback);
                    } else if (selectedItem.getName().equalsIgnoreCase("compression") && selectedItem.getType().equalsIgnoreCase("report")) {
                        return new CompressionLogView(webApp, resolveService(), eventCallback);
                    } else if (selectedItem.getName().equalsIgnoreCase("script job")) {
                        return new ScriptJobView(webApp, resolveService(), eventCallback);
                    } else if (selectedItem.getName().equalsIgnoreCase("pending send")) {
                        return new PendingSendView(resolveService(), eventCallback);
                    } else if (selectedItem.getName().equalsIgnoreCase("pending receive")) {
                        return new PendingReceiveView(resolveService(), eventCallback);
                    } else if (selectedItem.getName().equalsIgnoreCase("errors")) {
                        return new ErrorLogView(resolveService(), eventCallback);
                    } else if (selectedItem.getName().equalsIgnoreCase("logs")) {
                        return new LogView(webApp, resolveService(), eventCallback);
                    }
                    // Reached by any name not matched above, including DASHBOARD-type items with
                    // unknown names.
                    return new Label("Not implemented yet");
                } catch(Exception ex) {
                    return new Label("Failed to load view because " + ex.getMessage());
                }
            }
        }

        @Override
        public AbstractComponent getView(Object object) {
            ItemBean selectedItem = (ItemBean) object;
            return createView(selectedItem);
        }

        @Override
        public AbstractComponent getView(Object selectedItem, IFormActionHandler actionHandler) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    };
    
    /**
     * Field initializers run in textual order, so viewProvider must stay declared above this line.
     * Otherwise null would be passed to ResponsiveApp.
     */
    ResponsiveApp app = new ResponsiveApp(60, true, true, viewProvider);
       
    /**
     * Only stores the arguments and sets the logo. The menus stay empty until setupApp runs.
     */
    public HomeScreenView(long accountId, IWebApp webApp, IService service) {
        this.webApp = webApp;
        this.service = service;
        this.accountId = accountId;
        ThemeResource resource = new ThemeResource("img/logo102x50.png");
        app.setLogo(resource);
    }
    
    public ResponsiveApp getResponsiveApp() {
        return app;
    }
    
    /**
     * Rebuilds both menus from scratch. clear runs first so that calling it again, as the MFA
     * submit does, does not add duplicate entries. Any failure is printed and leaves the screen
     * partly built.
     */
    public void setupApp() {
        try {
            app.clear();

            // In server mode the left menu is not built here. It is rebuilt through menuCallback
            // whenever the device combo box fires an event.
            if (EldanexServerService.isServer()) {
                app.setRightMenuTitle(EldanexServerService.getInstance().getSessionUserId(webApp));
                setRightMenuItems();
                app.getLeftMenuToolbar().setVisible(true);
                // The combo box receives menuCallback, which ties device changes to left menu
                // rebuilds.
                devicesView = new DeviceComboBox(webApp, menuCallback);
                app.getLeftMenuToolbar().add(devicesView);
                // The lambda is cast to an intersection with Serializable so that the listener can
                // be serialized with the Vaadin session.
                app.getLeftMenuToolbar().addButton("REFRESH", null, (Button.ClickListener & Serializable) (e) -> {
                    devicesView.refreshDevices();
                });
                // Reconnects whichever device is currently selected in the combo box.
                app.getLeftMenuToolbar().addButton("RECONNECT", null, (Button.ClickListener & Serializable) (e) -> {
                    devicesView.connectSelectedDevice();
                });
            } else {
                //Client
                EldanexServerService.getInstance().setCurrentDevice(webApp, EldanexServerService.getInstance().getCoreService().getUserService().getSelfID());
                setLeftMenuItems();
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Ignores its arguments; any event from the device combo box causes a full left menu rebuild.
     */
    private ICallback<String, ItemBean> menuCallback = new ICallback<String, ItemBean> () {
        @Override
        public void handleEvent(String event, ItemBean property) {
            setLeftMenuItems();
        }
    };

    /**
     * True only when the account holds the app license and the session user also has permission
     * for it. Either one missing hides the feature.
     */
    private boolean hasLicense(ILicense.APPS_LICENSE license) {
        if (EldanexServerService.getInstance().getLicenseService().hasAppLicense(accountId, license.name())
            && EldanexServerService.getInstance().getPermissionsService().hasPermission(accountId, EldanexServerService.getInstance().getSessionUserId(webApp), license)) {
            return true;
        } 
        return false;
    }
    /**
     * Clears and refills the left menu. Each added item goes through restoreSelection, so the
     * saved choice is reselected if it is still present. If the saved item is no longer licensed,
     * nothing it names is selected.
     */
    public void setLeftMenuItems() {

        app.clearLeftMenu();

        ItemBean dashBoardItem = new ItemBean("DASHBOARD", "MAINNAVITEM");
        dashBoardItem.setProperty("ICON", "icons/ic_fluent_home_24_regular.svg");
        app.addLeftMenuItem(null, dashBoardItem);
        // DASHBOARD is always added and is also the default preference, so a user with no saved
        // choice lands on it.
        restoreSelection(dashBoardItem);
        
        if (hasLicense(ILicense.APPS_LICENSE.Inbox)) {
            ItemBean inboxItem = new ItemBean("INBOX", "MAINNAVITEM");
            inboxItem.setProperty("ICON", "icons/ic_fluent_mail_inbox_all_24_regular.svg");
            app.addLeftMenuItem(null, inboxItem);
            restoreSelection(inboxItem);
        }
        
            //Send & Receive
        if (hasLicense(ILicense.APPS_LICENSE.FileSharing)) {
            ItemBean sendItem = new ItemBean("SEND", "MAINNAVITEM");
            sendItem.setProperty("ICON", "icons/ic_fluent_share_24_regular_send.svg");
            app.addLeftMenuItem(null, sendItem);
            restoreSelection(sendItem);
        }
        if (hasLicense(ILicense.APPS_LICENSE.FileUpload)) {
            ItemBean receiveItem = new ItemBean("RECEIVE", "MAINNAVITEM");
            receiveItem.setProperty("ICON", "icons/ic_fluent_share_24_regular_receive.svg");
            app.addLeftMenuItem(null, receiveItem);
            restoreSelection(receiveItem);
        }

            //Sync
        if (hasLicense(ILicense.APPS_LICENSE.Sync)) {
            ItemBean syncItem = new ItemBean("SYNC", "MAINNAVITEM");
            syncItem.setProperty("ICON", "icons/ic_fluent_arrow_sync_24_regular.svg");
            app.addLeftMenuItem(null, syncItem);
            restoreSelection(syncItem);
        }
        if (hasLicense(ILicense.APPS_LICENSE.Transfers)) {
            ItemBean transferItem = new ItemBean("TRANSFER", "MAINNAVITEM");
            transferItem.setProperty("ICON", "icons/ic_fluent_arrow_upload_24_regular.svg");
            app.addLeftMenuItem(null, transferItem);
            restoreSelection(transferItem);
        }
        if (hasLicense(ILicense.APPS_LICENSE.Cloud)) {
            ItemBean cloudItem = new ItemBean("CLOUD", "MAINNAVITEM");
            cloudItem.setProperty("ICON", "icons/ic_fluent_cloud_24_regular.svg");
            app.addLeftMenuItem(null, cloudItem);
            restoreSelection(cloudItem);
        }
        if (hasLicense(ILicense.APPS_LICENSE.Webdav)) {
            ItemBean webdavItem = new ItemBean("WEBDAV", "MAINNAVITEM");
            webdavItem.setProperty("ICON", "icons/ic_fluent_folder_link_24_regular.svg");
            app.addLeftMenuItem(null, webdavItem);
            restoreSelection(webdavItem);
        }
        
        if (hasLicense(ILicense.APPS_LICENSE.Contacts)) {
        }
        
        // Report entries are children of reportsItem. Each entry needs its own report permission,
        // read once below for the session account and user.
        if (hasLicense(ILicense.APPS_LICENSE.Reports)) {
            reportsItem = new ItemBean("REPORTS", "MAINNAVITEM");
            reportsItem.setProperty("ICON", "icons/ic_fluent_table_24_regular.svg");
            app.addLeftMenuItem(null, reportsItem);
            restoreSelection(reportsItem);
            // The permissions come back as a raw Collection and are tested by membership against
            // the REPORTS_PERMISSION constants.
            Collection reportPermissions = EldanexServerService.getInstance().getPermissionsService().getReportsPermissions(EldanexServerService.getInstance().getSessionAccountId(webApp), EldanexServerService.getInstance().getSessionUserId(webApp));
            if (reportPermissions.contains(IPermissions.REPORTS_PERMISSION.COMPRESSION)) {
                ItemBean compressionReportItem = new ItemBean("COMPRESSION", "REPORT");
                app.addLeftMenuItem(reportsItem, compressionReportItem);
                restoreSelection(compressionReportItem);
            }

            if (reportPermissions.contains(IPermissions.REPORTS_PERMISSION.USAGE)) {
                ItemBean usageReportItem = new ItemBean("USAGE", "REPORT");
                app.addLeftMenuItem(reportsItem, usageReportItem);
                restoreSelection(usageReportItem);
            }

            if (reportPermissions.contains(IPermissions.REPORTS_PERMISSION.ERRORS)) {
                ItemBean errorReportItem = new ItemBean("ERRORS", "REPORT");
                app.addLeftMenuItem(reportsItem, errorReportItem);
                restoreSelection(errorReportItem);
            }

            // LOGS also requires a SERVER install type, besides the permission.
            if (NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER &&  reportPermissions.contains(IPermissions.REPORTS_PERMISSION.LOGS)) {
                ItemBean logsItem = new ItemBean("LOGS", "REPORT");
                app.addLeftMenuItem(reportsItem, logsItem);
                restoreSelection(logsItem);
            }

            if (reportPermissions.contains(IPermissions.REPORTS_PERMISSION.PENDING_RECEIVE)) {
                ItemBean pendingReceiveItem = new ItemBean("PENDING RECEIVE", "REPORT");
                app.addLeftMenuItem(reportsItem, pendingReceiveItem);
                restoreSelection(pendingReceiveItem);
            }

            if (reportPermissions.contains(IPermissions.REPORTS_PERMISSION.PENDING_SEND)) {
                ItemBean pendingSend = new ItemBean("PENDING SEND", "REPORT");
                app.addLeftMenuItem(reportsItem, pendingSend);
                restoreSelection(pendingSend);
            }
            
            if (reportPermissions.contains(IPermissions.REPORTS_PERMISSION.RECENT_TRANSFERS)) {
                ItemBean recentTransfer = new ItemBean("RECENT TRANSFERS", "REPORT");
                app.addLeftMenuItem(reportsItem, recentTransfer);
                restoreSelection(recentTransfer);
            }

            // SCRIPT JOB and SYNC SUMMARY additionally need the Sync license, since both belong to
            // sync.
            if (hasLicense(ILicense.APPS_LICENSE.Sync) && reportPermissions.contains(IPermissions.REPORTS_PERMISSION.SCRIPT_JOB)) {
                ItemBean scriptJob = new ItemBean("SCRIPT JOB", "REPORT");
                app.addLeftMenuItem(reportsItem, scriptJob);
                restoreSelection(scriptJob);
            }

            if (hasLicense(ILicense.APPS_LICENSE.Sync) && reportPermissions.contains(IPermissions.REPORTS_PERMISSION.SYNC_SUMMARY)) {
                ItemBean syncSummary = new ItemBean("SYNC SUMMARY", "REPORT");
                app.addLeftMenuItem(reportsItem, syncSummary);
                restoreSelection(syncSummary);
            }
        }

    }
    
    /**
     * Selects the item when its name equals the saved preference, ignoring case. For example, a
     * stored "inbox" selects the INBOX item. It is called for every added item, so at most the
     * matching one is selected.
     */
    private void restoreSelection(ItemBean item) {
        try {
            // Falls back to "DASHBOARD" when no preference is stored.
            String selectedItem = EldanexServerService.getInstance().getPreferencesService().get(EldanexServerService.getInstance().getSessionAccountId(webApp), 
                EldanexServerService.getInstance().getSessionUserId(webApp), UserDeviceLists.suffixWithSessionUserId(webApp, "main.leftmenuitem"), "DASHBOARD");
            if (item.getName().equalsIgnoreCase(selectedItem)) {
                app.selectLeftMenuItem(item);
            }
        } catch(Exception ex) {
            // A failed lookup is only logged with the item name, so the menu still builds without
            // a selection.
            LogService.log("EXPN." +item.getName() + ", err:" + ex.getMessage(), Level.SEVERE);
        }
    }

    /**
     * Adds the right menu in a fixed order. Entries depend on owner, server admin and license
     * checks, and all of them share one command that dispatches on the item text.
     */
    public void setRightMenuItems() {

        // The clicked item's text is lower-cased before the switch. For example, the entry
        // labelled "DEVICES" reaches the "devices" case. A new entry must therefore use a label
        // whose lower-case form matches a case here.
        MenuBar.Command command = (MenuBar.Command & Serializable) (MenuBar.MenuItem selectedItem) -> {
            try {
                MenuBar.MenuItem menuItem = selectedItem;
                // Any exception while a popup's content is built, including from resolveService,
                // is caught below and shown as a warning.
                switch (menuItem.getText().toLowerCase()) {
                    case "account":
                        app.showAsPopup("ACCOUNT", new AccountDetailsLayout(webApp, resolveService()), webApp.getApplication());
                        break;
                    case "devices":
                        app.showAsPopup("MANAGE DEVICES", new DevicesPanel(webApp, service), webApp.getApplication());
                        break;
                    case "users":
                        app.showAsPopup("USERS", new UserManagementView(webApp, resolveService()), webApp.getApplication());
                        break;
                    case "license":
                        app.showAsPopup("LICENSE", new LicenseLayout(webApp), webApp.getApplication());
                        break;
                    case "password":
                        app.showAsPopup("PASSWORD", new ChangePasswordForm(webApp.getCurrentUser().getEmail(), webApp), webApp.getApplication());
                        break;
                    case "diagnostics":
                        app.showAsPopup("DIAGNOSTICS", new DiagnosticsPanel(resolveService()), webApp.getApplication());
                        break;
                    case "issues":
                        app.showAsPopup("ISSUES", new FeedbackPanel(webApp), webApp.getApplication());
                        break;
                    case "branding":
                        app.showAsPopup("BRANDING SETTINGS", new CobrandingSettings(webApp), webApp.getApplication());
                        break;
                    case "compression":
                        app.showAsPopup("COMPRESSION SETTINGS", new CompressionCostSettings(resolveService()), webApp.getApplication());
                        break;
                    case "cloud":
                        app.showAsPopup("CLOUD SETTINGS", new CompletionView(webApp, service), webApp.getApplication());
                        break;
                    case "database":
                        app.showAsPopup("DATABASE SETTINGS", new PersistenceStats(resolveService()), webApp.getApplication());
                        break;
                    case "downloads":
                        app.showAsPopup("DOWNLOADS SETTINGS", new ReceiveSettings(webApp, resolveService()), webApp.getApplication());
                        break;
                    case "network":
                        app.showAsPopup("NETWORK SETTINGS", new NetworkSettingsView(resolveService()), webApp.getApplication());
                        break;
                    case "reports":
                        app.showAsPopup("REPORTS SETTINGS", new ReportSettingsView(resolveService()), webApp.getApplication());
                        break;
                    case "security":
                        app.showAsPopup("SECURITY SETTINGS", new MfaSettingsView(webApp), webApp.getApplication());
                        break;
                    case "sync":
                        app.showAsPopup("SYNC SETTINGS", new SyncSettingsView(resolveService()), webApp.getApplication());
                        break;
                    case "updates":
                        app.showAsPopup("UPDATES", new UpdatePanel(webApp, resolveService()), webApp.getApplication());
                        break;
                    case "help":
                        // Opens the help page in a new browser tab.
                        app.getUI().getPage().open("https://help.example", "_blank");
                        break;
                    case "logout":
                        // Logout invalidates the underlying HTTP session and then reloads the
                        // page, which starts a fresh session.
                        app.getUI().getSession().getSession().invalidate();
                        app.getUI().getPage();
                        Page.getCurrent().reload();
                        break;
                    default:
                        // Reached only when an item's text has no matching case above.
                        app.setContent(new Label("Unhandled navigation item, please report an issue from the top right menu"));
                        break;
                }
            } catch (Exception e) {
                Notification.show("Failed to load view because " + e.getMessage(), Notification.Type.WARNING_MESSAGE);
            }
        };
        // Account owners alone see ACCOUNT and LICENSE. DEVICES and USERS need server admin or the
        // matching app license.
        if (EldanexServerService.getInstance().isAccountOwner(webApp)) {
            app.addRightMenuItem("accountDetails", "ACCOUNT", null, command);
        }
        if (EldanexServerService.getInstance().isServerAdmin(webApp) || hasLicense(ILicense.APPS_LICENSE.Devices)) {
            app.addRightMenuItem("manageDevices", "DEVICES", null, command);
        }
        if (EldanexServerService.getInstance().isServerAdmin(webApp) || hasLicense(ILicense.APPS_LICENSE.Users)) {
            app.addRightMenuItem("manageUsers", "USERS", null, command);
        }
        if (EldanexServerService.getInstance().isAccountOwner(webApp)) {
            app.addRightMenuItem("manageLicense", "LICENSE", null, command);
        }
        
        // PASSWORD, ISSUES, HELP and LOGOUT are added for every user.
        app.addRightMenuItem("managePassword", "PASSWORD", null, command);
        
        if (EldanexServerService.getInstance().isServerAdmin(webApp)) {
            app.addRightMenuItem("diagnostics", "DIAGNOSTICS", null, command);
        }
        
        app.addRightMenuItem("reportIssue", "ISSUES", null, command);
        
        if (EldanexServerService.getInstance().isAccountOwner(webApp)) {
        
            // SETTINGS has no command; it is only a parent, and each child entry carries the
            // shared command.
            MenuBar.MenuItem settings = app.addRightMenuItem("settings", "SETTINGS", null, null);
            // BRANDING, CLOUD and REPORTS need a server admin who also has the Settings license.
            // CLOUD and REPORTS also need their own licenses.
            if (EldanexServerService.getInstance().isServerAdmin(webApp) && hasLicense(ILicense.APPS_LICENSE.Settings)) {
                app.addRightMenuItem("branding", "BRANDING", null, command, settings);
                if (hasLicense(ILicense.APPS_LICENSE.Cloud)) {
                    app.addRightMenuItem("cloud", "CLOUD", null, command, settings);
                }
                if (hasLicense(ILicense.APPS_LICENSE.Reports)) {
                    app.addRightMenuItem("reports", "REPORTS", null, command, settings);
                }
            }

            // These five settings entries are shown to every account owner, with no further
            // license check.
            app.addRightMenuItem("compression", "COMPRESSION", null, command, settings);
            app.addRightMenuItem("database", "DATABASE", null, command, settings);
            app.addRightMenuItem("downloads", "DOWNLOADS", null, command, settings);
            app.addRightMenuItem("network", "NETWORK", null, command, settings);
            app.addRightMenuItem("security", "SECURITY", null, command, settings);
            if (hasLicense(ILicense.APPS_LICENSE.Sync)) {
                app.addRightMenuItem("sync", "SYNC", null, command, settings);
            }
            // UPDATES appears for a server admin, or on a SERVER_MANAGED install for any owner.
            if (EldanexServerService.getInstance().isServerAdmin(webApp) || NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER_MANAGED) {
                app.addRightMenuItem("updates", "UPDATES", null, command, settings);
            }
        }
        app.addRightMenuItem("help", "HELP", null, command);
        app.addRightMenuItem("logout", "LOGOUT", null, command);
    }

    /**
     * Creates a code for the session user and shows a dialog that cannot be closed. The screen is
     * built only after the correct code is entered. EXIT or a failure ends the session.
     */
    public void showMFAVerification() {
        try {
            // The code is created before the dialog exists, so a failure here goes straight to the
            // catch block, which ends the session.
            String verificationCode = EldanexServerService.getInstance().getMFAService().createVerificationCode(EldanexServerService.getInstance().getSessionUserId(webApp));
            VerticalLayout layout = new VerticalLayout();
            Label header = new Label("<h3>Multi-Factor Authentication</h3>", ContentMode.HTML);
            layout.addComponent(header);
            layout.setComponentAlignment(header, Alignment.MIDDLE_CENTER);
            Label subHeader = new Label("Please enter the verification code sent to " + EldanexServerService.getInstance().getSessionUserId(webApp));
            layout.addComponent(subHeader);
            layout.setComponentAlignment(subHeader, Alignment.MIDDLE_CENTER);
            TextField textField = new TextField("Code");
            textField.setWidth("100%");
            layout.addComponent(textField);
            HorizontalLayout buttonsLayout = new HorizontalLayout();
            Button cancelButton = new Button("EXIT");
            buttonsLayout.addComponent(cancelButton);
            Button submitButton = new Button("SUBMIT");
            buttonsLayout.addComponent(submitButton);
            layout.addComponent(buttonsLayout);
            layout.setComponentAlignment(buttonsLayout, Alignment.MIDDLE_CENTER);
            
            // The dialog is neither closable nor resizable, so EXIT and SUBMIT are the only ways
            // out.
            GenericDialog dialog = new GenericDialog (UI.getCurrent(), "", layout);
            dialog.setClosable(false);
            dialog.setResizable(false);
            // EXIT deletes the pending code and then invalidates the session and reloads the page.
            // Failing to delete the code is only logged, so the user is still signed out.
            cancelButton.addClickListener((Button.ClickListener & Serializable) (event) -> {
                try {
                   EldanexServerService.getInstance().getMFAService().removeVerificationCode(EldanexServerService.getInstance().getSessionUserId(webApp));
                } catch(Exception ex) {
                    LogService.log("Failed to delete MFA code", Level.SEVERE);
                }
                
                app.getUI().getSession().getSession().invalidate();
                app.getUI().getPage();
                Page.getCurrent().reload();
            });
            // a wrong code may be tried again; the fifth wrong code ends the sign-in as EXIT does
            final int[] wrongCodes = {0};
            submitButton.addClickListener((Button.ClickListener & Serializable) (event) -> {
                // The typed text must equal the code exactly, with case and surrounding spaces
                // counting.
                if(textField.getValue().equals(verificationCode)) {
                    try {
                        EldanexServerService.getInstance().getMFAService().removeVerificationCode(EldanexServerService.getInstance().getSessionUserId(webApp));
                    } catch(Exception ex) {
                        LogService.log("Failed to delete MFA code", Level.SEVERE);
                    }
                    dialog.close();
                    // setupApp runs before refreshDevices because in server mode it creates
                    // devicesView. Otherwise the refresh would find it null and do nothing.
                    setupApp();
                    refreshDevices();
                } else if(++wrongCodes[0] < 5) {
                    Notification.show("Code did not match", Notification.Type.ERROR_MESSAGE);
                } else {
                    // Clicking the EXIT button programmatically runs its listener, so the code
                    // removal and logout steps are not duplicated here.
                    cancelButton.click();
                }
            });
        } catch(Exception ex) {
            // Any failure while the code or dialog is prepared is logged, reported to the user and
            // ends the session by reload.
            LogService.log("MFA failed with err: " + ex.getMessage(), Level.SEVERE);
            Notification.show("Multi-factor authentication failed", Notification.Type.ERROR_MESSAGE);
            app.getUI().getSession().getSession().invalidate();
            app.getUI().getPage();
            Page.getCurrent().reload();
        }
    }

    /**
     * Does nothing in client mode or before setupApp, because devicesView exists only after a
     * server-mode setup.
     */
    public void refreshDevices() {
        if (devicesView != null) {
            devicesView.refreshDevices();
        }
    }

    /**
     * In server mode it returns the service of the device chosen in the combo box, so views act on
     * that device. devicesView must already exist. In client mode it returns the constructor's
     * service.
     */
    final IService resolveService() throws Exception {
        if (EldanexServerService.isServer()) {
            return devicesView.getService();
        }
        return service;
    }
}
