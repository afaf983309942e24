/*
 * Builds the Vaadin panel for one sync rule: a toolbar of actions above a tab sheet of detail
 * tabs. The constructor stores the web app, service, rule and callbacks and adds the toolbar
 * buttons. It then calls refreshTabs, which reloads the rule by its space ID and rebuilds every
 * tab. The button listeners read the shared rule field, so after a refresh they act on the
 * reloaded copy. SAVE reads optionsView and devicesView, which exist only once refreshTabs has run
 * and are replaced on each refresh. getSelectedFolder reads the browser that the FOLDER button
 * last created.
 */
package com.eldanex.server.ui.sync;

import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.util.ProtocolException;
import com.eldanex.base.util.Rule;
import com.eldanex.server.ui.IUIEvents;
import com.eldanex.server.ui.f.ErrorsView;
import com.eldanex.server.ui.f.LogsView;
import com.eldanex.server.ui.f.PendingReceiveView;
import com.eldanex.server.ui.f.PendingSendView;
import com.eldanex.server.ui.f.XferLogView;
import com.eldanex.server.ui.settings.RuleDetailsView;
import com.eldanex.server.ui.util.DeviceUtil;
import com.eldanex.server.ui.util.FolderSelectionListener;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.FolderBrowser;
import com.eldanex.vaadin.GenericDialog;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.Toolbar;
import com.eldanex.vaadin.YesNoDialog;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.io.Serializable;
import java.util.Map;
import java.util.logging.Level;

	public final class SyncRuleView extends VerticalLayout {
		private IWebApp webApp;
		private IService service;
		private Rule rule;
		/**
		 * Stays null until the FOLDER button is clicked, and each click replaces it.
		 */
		private FolderBrowser folderBrowser = null;
		/**
		 * Replaced by each refreshTabs call; SAVE reads whichever instance the current tab sheet
		 * holds.
		 */
		private OptionsView optionsView;
		private Toolbar toolbar = new Toolbar();
		private TabSheet tabSheet;
		private DevicesTab devicesView;
		private ICallback<IUIEvents.EVENT, Object> eventCallback;
		private ICallback<IUIEvents.EVENT, Object> errorCallback;

		/**
		 * Declared to throw Exception because the final refreshTabs call fetches the rule from the
		 * sync service; if that fetch fails, no view is built.
		 */
		public SyncRuleView(IWebApp webApp, IService service, Rule rule, ICallback eventCallback,ICallback<IUIEvents.EVENT, Object> errorCallback) throws Exception {
			super();
			
			this.webApp=webApp;
			this.service=service;
			this.eventCallback=eventCallback;
			this.errorCallback=errorCallback;
			this.rule=rule;
		
			this.setWidth("100%");
			this.setMargin(false);

            // If getRule fails inside refreshTabs, the rule and tabs are left as they were and
            // only a warning is shown.
            this.toolbar.addButton("REFRESH", null, (Button.ClickListener & Serializable) event->{
                try {
                    this.refreshTabs();
                } catch (Exception e1) {
                    Notification.show("Edit rule failed to refresh because " + e1.getMessage(),
                                    com.vaadin.ui.Notification.Type.WARNING_MESSAGE);
                }

            });
            // The ProtocolException catch comes before the general one, so protocol failures go to
            // errorCallback as CONNECTION_ERROR. Any other failure only shows a generic
            // notification.
            this.toolbar.addButton("EXECUTE", null, (Button.ClickListener & Serializable) event->{
                try {
                    service.getSyncService().executeRule(this.rule);
                    Notification.show("Scheduled for synchronization");
                } catch (ProtocolException e1) {
                    errorCallback.handleEvent(IUIEvents.EVENT.CONNECTION_ERROR,e1);
                } catch (Exception e1) {
                    Notification.show("Synchronization Failed");
                }
            });
		    // The FOLDER button is added only when the current device is the server. It browses a
		    // local File built from the rule's source folder option.
		    if (EldanexServerService.getInstance().isCurrentDeviceServer(webApp)) {
	            this.toolbar.addButton("FOLDER", null, (Button.ClickListener & Serializable) event->{
	                try {
	                FolderSelectionListener folderListener = new FolderSelectionListener(this);

	                // If the source folder option is missing, the String cast yields null and new
	                // File(null) throws NullPointerException, which the catch below shows as an
	                // error.
	                this.folderBrowser =
                        new FolderBrowser(webApp, new File((String)this.rule.getOptions().get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER)), "",
                                true, folderListener);
	                    GenericDialog dialog = new GenericDialog(getUI(), "FILES");
	                    dialog.setComponent(this.folderBrowser);
	                    dialog.setSizeFull();
	                    LogService.log("display folder view for for:" + this.rule.getOptions().get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER),
	                            Level.WARNING);
	                } catch (final Exception e1) {
	                    Notification.show("Failed to display folder because " + e1.getMessage(),
	                            com.vaadin.ui.Notification.Type.ERROR_MESSAGE);
	                }
	            });
            }
            // Deleting takes two confirmations. A yes to the first one deletes the rule through
            // the local service. The remote deletes on each member device run only on a yes to the
            // second dialog.
            this.toolbar.addButton("DELETE", null, (Button.ClickListener & Serializable) event->{
                YesNoDialog dialog = new YesNoDialog(webApp.getApplication(), "Delete Job", "Are you sure that you want to delete this job?",
                        ()->{
                    try {
                        new YesNoDialog(webApp.getApplication(), "Delete from devices?", "Do you also want to delete from all devices in this job?",
                                () -> {
                                    // Each member map supplies a user ID and device ID for the
                                    // remote lookup. A failure on one member is printed and the
                                    // loop moves on, so the remaining devices still get the
                                    // request.
                                    for (Map map : this.rule.getMembers()) {
                                        try {
                                            EldanexServerService.getInstance().getRemoteService(0l,
                                                    (String) map.get(IUser.USERID),
                                                    (String) map.get(IUser.DEVICEID)).getSyncService().deleteRule(this.rule.getSpaceID());
                                            LogService.log("sent delete request to: " + (String) map.get(IUser.USERID) + "#"
                                                    + (String) map.get(IUser.DEVICEID), Level.SEVERE);
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                });
                        service.getSyncService().deleteRule(this.rule.getSpaceID());
                        // The raw string "remove" and the rule subject are passed to eventCallback
                        // only after the local delete has succeeded.
                        eventCallback.handleEvent("remove",this.rule.getSubject());
                        Notification.show("Rule deleted");
                    } catch (Exception e1) {
                        Notification.show("Failed to delete because " + e1.getMessage(),
                                com.vaadin.ui.Notification.Type.ERROR_MESSAGE);
                        e1.printStackTrace();
                    }
                });
            }).setEnabled(EldanexServerService.getInstance().getPermissionsService()
                    .hasDeletePermission(EldanexServerService.getInstance().getSessionAccountId(webApp), EldanexServerService.getInstance().getSessionUserId(webApp),
                            ILicense.APPS_LICENSE.Sync));

            this.toolbar.addButton("SAVE", "", (Button.ClickListener & Serializable) event->{
                try {
                    Map options = this.optionsView.getOptions();
                    // The source folder is copied back from the loaded rule, so saving keeps the
                    // rule's current folder whatever the options panel returned for that key.
                    options.put(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER, this.rule.getOptions().get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER));
                    // Owner and subject come from the rule's space map and the device list from
                    // the DEVICES tab. The update therefore sends the whole current state of the
                    // rule, not only the options.
                    service.getSyncService().updateRule(this.rule.getSpaceID(), (String) this.rule.getSpace().get(ISpace.OWNER),
                            (String) this.rule.getSpace().get(ISpace.SUBJECT), this.devicesView.view.getDevices(), options);
                    Notification.show("Saved");
                } catch (ProtocolException e1) {
                    errorCallback.handleEvent(IUIEvents.EVENT.CONNECTION_ERROR,e1);
                } catch (Exception e1) {
                    Notification.show("Failed to save options because " + e1.getMessage(),
                                    com.vaadin.ui.Notification.Type.ERROR_MESSAGE);
                }
            });
            // After a yes, the local clear runs first; a failure there is shown and also reported
            // as CONNECTION_ERROR. The loop over member devices runs either way.
            this.toolbar.addButton("CLEAR", "", (Button.ClickListener & Serializable) event->{
                YesNoDialog dialog = new YesNoDialog(webApp.getApplication(), "Clear Job",
                        "Are you sure that you want to clear all logs and index for this job?", () -> {
                                try {
                                    service.getSyncService().clearSyncSpace(this.rule.getSpaceID());
                                    Notification.show("Cleared");
                                } catch (Exception e1) {
                                    Notification.show("Failed to save options because " + e1.getMessage(),
                                            com.vaadin.ui.Notification.Type.ERROR_MESSAGE);
                                    errorCallback.handleEvent(IUIEvents.EVENT.CONNECTION_ERROR,e1);
                                }

                                // Each member gets its own remote clearSyncSpace call. A failure
                                // is printed and the rest are still tried.
                                for (Map map : this.rule.getMembers()) {
                                    try {
                                        EldanexServerService.getInstance().getRemoteService(0l, (String) map.get(IUser.USERID), (String) map.get(IUser.DEVICEID)).getSyncService().clearSyncSpace(this.rule.getSpaceID());
                                        LogService.log("sent clear request to: " + (String) map.get(IUser.USERID) + "#" + (String) map.get(IUser.DEVICEID),Level.SEVERE);
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }

                        });
            });
            
            this.addComponent(toolbar);
			this.refreshTabs();

		}

        /**
         * The rule is refetched before any tab is built, so every tab and later toolbar action
         * uses the fresh copy. If this throws, nothing below runs.
         */
        private void refreshTabs() throws Exception{
            this.rule = service.getSyncService().getRule(this.rule.getSpaceID());
            
            try{
			    // On the first call tabSheet is still null; any exception from the removal is
			    // ignored so the rebuild can continue.
			    this.removeComponent(tabSheet);} catch(Exception e){}
			tabSheet =null;
			tabSheet = new TabSheet();
			// A brand-new sheet is added on each refresh, which also drops the tab-change listener
			// attached to the old one.
			this.addComponent(tabSheet);

			SummaryView summaryView = new SummaryView(webApp,service,rule);
			tabSheet.addTab(summaryView, "SUMMARY");

			//edit rule here
			RuleDetailsView detailsView = new RuleDetailsView(rule);
			tabSheet.addTab(detailsView, "DETAILS");

			//devices management
			this.devicesView = new DevicesTab(webApp,service,rule);
			tabSheet.addTab(this.devicesView, "DEVICES");

			this.optionsView = new OptionsView(webApp,rule);
			tabSheet.addTab(this.optionsView, "OPTIONS");
			//xferlog view
			XferLogView xferLogView = new XferLogView(webApp,service,rule.getSpaceID(),errorCallback, "Sent", true,true);
			tabSheet.addTab(xferLogView, "REPORT");

			ErrorsView errorsView = new ErrorsView(rule,service,errorCallback);
			tabSheet.addTab(errorsView,"ERRORS");

			PendingSendView pendingSendView = new PendingSendView(service,rule.getSpaceID());
			tabSheet.addTab(pendingSendView,"PENDING SEND");

			PendingReceiveView pendingReceiveView = new PendingReceiveView(service,rule.getSpaceID(),errorCallback);
			// Only this view and the LOGS view are loaded explicitly before they are added.
			pendingReceiveView.load();
			tabSheet.addTab(pendingReceiveView,"PENDING RECEIVE");

			// LOGS exists only on server installs, so the number of tabs depends on the install
			// type. That matters for the stored tab index below.
			if (NetworkService.getInstallType()==IEldanex.INSTALL_TYPE.SERVER) {
	              
	                LogsView logsView = new LogsView(webApp,service,rule.getSubject(),errorCallback);
	                logsView.load();
	                tabSheet.addTab(logsView,"LOGS");
			}
            // Restores the last selected tab from a per-user preference, defaulting to "0". Tab
            // positions run SUMMARY 0 through PENDING RECEIVE 7, with LOGS at 8. A stored "8"
            // therefore needs a server install to match a tab. Any failure to read, parse or
            // select keeps the default tab.
            try {
                int tabIndex = Integer.parseInt(
                        EldanexServerService.getInstance().getPreferencesService().get(EldanexServerService.getInstance().getSessionAccountId(webApp),EldanexServerService.getInstance().getSessionUserId(webApp),
                                DeviceUtil.appendSessionUserId(this.webApp,"syncs.item.detailstab"), "0"));
                this.tabSheet.setSelectedTab(tabIndex);
            } catch (Exception e) {
            }
            // The listener is attached after the restore, so restoring the selection does not
            // write it back. Picking OPTIONS, for example, stores "3".
            this.tabSheet.addSelectedTabChangeListener((TabSheet.SelectedTabChangeListener & Serializable) event->{
                try {
                    EldanexServerService.getInstance().getPreferencesService().set(EldanexServerService.getInstance().getSessionAccountId(webApp),EldanexServerService.getInstance().getSessionUserId(webApp),
                            DeviceUtil.appendSessionUserId(this.webApp,"syncs.item.detailstab"),"" + tabSheet.getTabPosition(tabSheet.getTab(tabSheet.getSelectedTab())));
                } catch (Exception e) {
                }
            });

        }
        /**
         * Any failure, including a click before any browser exists or a selection that is not a
         * directory, is shown as an error notification and null is returned.
         */
        public final File getSelectedFolder() {
            try {
                File selectedFolder = this.folderBrowser.getSelectedFolder();
                if (!selectedFolder.isDirectory()) {
                    throw new Exception("Not a folder");
                }
                return selectedFolder;
            } catch (Exception e1) {
                Notification.show(e1.getMessage(),com.vaadin.ui.Notification.Type.ERROR_MESSAGE);
                return null;
            }
        }

   
	}
