/*
 * Builds the Vaadin panel for one transfer space: a toolbar of actions above a tab sheet of detail
 * tabs. The constructor fetches the space options once, using the space ID from spaceInfo.
 * refreshTabs then builds every tab from spaceInfo and those cached options, reloading only the
 * member list. SAVE writes each option from the current optionsView back through the space
 * service, one key at a time.
 */
package com.eldanex.server.ui.transfers;

import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.util.ProtocolException;
import com.eldanex.server.ui.IUIEvents;
import com.eldanex.server.ui.devices.DevicesView;
import com.eldanex.server.ui.reports.LogView;
import com.eldanex.server.ui.reports.PendingReceiveView;
import com.eldanex.server.ui.reports.PendingSendView;
import com.eldanex.server.ui.reports.TransferLogView;
import com.eldanex.server.ui.util.UserDeviceLists;
import com.eldanex.server.ui.util.FileListLayout;
import com.eldanex.server.ui.util.SpaceSummaryView;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.Toolbar;
import com.eldanex.vaadin.YesNoDialog;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

	public final class SpaceDetailView extends VerticalLayout {
		private IWebApp webApp;
		private IService service;
		private Map<String, String> spaceInfo;
		private Map<String, String> spaceOptions;
		private ICallback eventCallback;
		private SpaceSummaryView summaryView;
		private Toolbar toolbar = new Toolbar();
		private TabSheet tabSheet = null;
		private DevicesView devicesView;
		private TransferOptionsPanel optionsView;
		private ICallback<IUIEvents.EVENT, Object> errorCallback;


		/**
		 * Throws ProtocolException when the option fetch fails, before any component is added.
		 */
		public SpaceDetailView(IWebApp webApp, IService service, Map<String, String> spaceInfo, ICallback eventCallback,ICallback<IUIEvents.EVENT, Object> errorCallback) throws ProtocolException {

			super();

			this.webApp=webApp;
			this.service=service;
			this.eventCallback=eventCallback;
			this.spaceInfo=spaceInfo;
			// spaceOptions is never fetched again after this line; every refresh hands this same
			// map to the summary, files and options tabs.
			this.spaceOptions=service.getSpaceService().getSpaceOptions(spaceInfo.get(ISpace.SPACEID));
			this.errorCallback=errorCallback;
			 
		    this.setWidth("100%");
		    this.setMargin(false);
            this.setSpacing(true);
            this.toolbar.addButton("REFRESH", null, (Button.ClickListener & Serializable) event->{
                 try {
                     this.refreshTabs();
                 } catch (Exception e1) {
                     Notification.show("Transfer details failed to refresh because " + e1.getMessage(),com.vaadin.ui.Notification.Type.WARNING_MESSAGE);
                 }
                 
            });
		    
            
            //add a button to execute transfers
            this.toolbar.addButton("EXECUTE", null, (Button.ClickListener & Serializable) event->{
                // This call has no try/catch, so the notification appears only if executeTransfers
                // returns normally.
                service.getTransferService().executeTransfers(true);
                Notification.show("Transfer scheduled for execution");
                
            });
             
            // Only one confirmation is asked. A yes deletes the space and then passes "remove" and
            // the subject to eventCallback. The button is enabled only when the session user has
            // delete permission for the Transfers license, checked once here.
            this.toolbar.addButton("DELETE", null, (Button.ClickListener & Serializable) event->{
                YesNoDialog dialog = new YesNoDialog(webApp.getApplication(), "Delete Job", "Are you sure that you " +
                        "want to delete this job?", () -> {
                    try {
                        service.getSpaceService().deleteSpace(spaceInfo.get(ISpace.SPACEID));
                        eventCallback.handleEvent("remove", spaceInfo.get(ISpace.SUBJECT));
                    } catch (final Exception e1) {
                        Notification.show("Failed to delete because " + e1.getMessage(),com.vaadin.ui.Notification.Type.ERROR_MESSAGE);
                        e1.printStackTrace();
                    }
                });
            }).setEnabled(EldanexServerService.getInstance().getPermissionsService()
                    .hasDeletePermission(EldanexServerService.getInstance().getSessionAccountId(webApp), EldanexServerService.getInstance().getSessionUserId(webApp), ILicense.APPS_LICENSE.Transfers));
            
            this.toolbar.addButton("SAVE", null, new Button.ClickListener() {
                 
                @Override
                public final void buttonClick(final Button.ClickEvent event) {
                    // Each option is written on its own call; a failed key is reported and the
                    // rest are still saved.
                    final Map<String,String>options=optionsView.getOptions();
                    // A map such as {a=1, b=2} leads to two updateSpaceOption calls. If the call
                    // for a fails, its error is shown and b is still written.
                    for (String key : options.keySet()) {
                        try {
                            service.getSpaceService().updateSpaceOption(spaceInfo.get(ISpace.SPACEID), key, options.get(key));
                        } catch (Exception e) {
                            Notification.show("Failed to save option " + key + " because " + e.getMessage(), Notification.Type.ERROR_MESSAGE);
                        }
                    }
                }

            });
            this.addComponents(toolbar);
            this.refreshTabs();
            
                 
		}

        /**
         * Unlike the sync view this method throws nothing; any failure while building the FILES or
         * REPORT tab is logged and that tab is skipped.
         */
        private void refreshTabs(){
            try{
            this.removeComponent(this.tabSheet);} catch(Exception e){}
            this.tabSheet=null;


            tabSheet = new TabSheet();
            this.addComponent(tabSheet);

            summaryView = new SpaceSummaryView(service,spaceInfo,spaceOptions);
             
            tabSheet.addTab(summaryView, "SUMMARY");

            try{
                FileListLayout filesView = new FileListLayout( webApp, service, spaceInfo,spaceOptions, false,errorCallback);
                // When FILES is skipped, every later tab moves one position left; DEVICES drops
                // from 2 to 1, so a stored index can select a different tab.
                this.tabSheet.addTab(filesView,"FILES");
            } catch(Exception e1){
                LogService.log("Failed to create files view, mesg: " + e1.getMessage(),Level.SEVERE);
                e1.printStackTrace();
            }
           
            // Unlike the options, the member list is fetched on every refresh. It is passed
            // through UserDeviceLists.withDeviceProperties with the session account ID before the
            // grid gets it.
            List<Map<String, String>> members = service.getSpaceService().getMembers(spaceInfo.get(ISpace.SPACEID));
            this.devicesView = new DevicesView(webApp,service,Grid.SelectionMode.NONE,UserDeviceLists.withDeviceProperties(EldanexServerService.getInstance().getSessionAccountId(webApp), members));
            tabSheet.addTab(this.devicesView, "DEVICES");

            // The new panel receives the cached spaceOptions map, so it holds what the constructor
            // loaded and not what a later SAVE wrote to the service.
            optionsView = new TransferOptionsPanel(spaceOptions);
            tabSheet.addTab(optionsView, "OPTIONS");


            try {
                TransferLogView reportsView =
                    new TransferLogView(webApp,service, spaceInfo.get(ISpace.SPACEID),errorCallback, "Sent", true,false);
                // refresh is called before the tab is added, so a failure there also leaves out
                // the REPORT tab.
                reportsView.refresh();
                 
                tabSheet.addTab(reportsView, "REPORT");

            } catch (Exception e1) {
                LogService.log("Exception creating reportsview, mesg: " + e1.getMessage(),Level.SEVERE);
                e1.printStackTrace();
            }

            //pending operations
            PendingSendView pendingSendView = new PendingSendView(service,spaceInfo.get(ISpace.SPACEID));
            tabSheet.addTab(pendingSendView,"PENDING SEND");


            PendingReceiveView pendingReceiveView = new PendingReceiveView(service,spaceInfo.get(ISpace.SPACEID),errorCallback);
            tabSheet.addTab(pendingReceiveView,"PENDING RECEIVE");

            // LOGS is added only on server installs, which again changes how many positions a
            // stored index can match.
            if (NetworkService.getInstallType()==IEldanex.INSTALL_TYPE.SERVER) {
              
                LogView logsView = new LogView(webApp,service,spaceInfo.get(ISpace.SUBJECT),errorCallback);
                tabSheet.addTab(logsView,"LOGS");
            }
            // Restores the last selected tab from a per-user preference, defaulting to "0". Parse
            // or selection failures are printed and leave the default tab selected.
            try {
                int tabIndex = Integer.parseInt(
                        EldanexServerService.getInstance().getPreferencesService().get(EldanexServerService.getInstance().getSessionAccountId(webApp), EldanexServerService.getInstance().getSessionUserId(webApp),
                                UserDeviceLists.suffixWithSessionUserId(this.webApp,"transfers.item.detailstab"), "0"));
                this.tabSheet.setSelectedTab(tabIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The listener is added after the restore and is tied to this sheet only, so listeners
            // do not pile up across refreshes.
            this.tabSheet.addSelectedTabChangeListener((TabSheet.SelectedTabChangeListener & Serializable) event->{
                try {
                    EldanexServerService.getInstance().getPreferencesService().set(EldanexServerService.getInstance().getSessionAccountId(webApp),EldanexServerService.getInstance().getSessionUserId(webApp),
                            UserDeviceLists.suffixWithSessionUserId(this.webApp,"transfers.item.detailstab"),"" + tabSheet.getTabPosition(tabSheet.getTab(tabSheet.getSelectedTab())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

        }

	}
