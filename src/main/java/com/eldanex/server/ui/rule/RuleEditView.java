/*
 * Provides the editing screen for one saved sync rule: a toolbar of actions above a tab sheet that
 * rebuildTabs fills from the latest copy of the rule fetched from the sync service. The rule field
 * is replaced on each rebuild, and the toolbar handlers read it through this.rule at click time,
 * so they act on the most recent copy. SAVE, EXECUTE, DELETE and CLEAR call the local sync
 * service, and DELETE and CLEAR can also reach each member device through a remote service looked
 * up by user and device ID. ProtocolException failures from EXECUTE and SAVE go to the error
 * callback as CONNECTION_ERROR events, while others become notifications.
 */
package com.eldanex.server.ui.rule;

import com.eldanex.base.service.IEldanex.INSTALL_TYPE;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.util.ProtocolException;
import com.eldanex.base.util.Rule;
import com.eldanex.server.ui.IUIEvents.EVENT;
import com.eldanex.server.ui.reports.ErrorLogView;
import com.eldanex.server.ui.reports.LogView;
import com.eldanex.server.ui.reports.PendingReceiveView;
import com.eldanex.server.ui.reports.PendingSendView;
import com.eldanex.server.ui.reports.TransferLogView;
import com.eldanex.server.ui.settings.UpdatePanel;
import com.eldanex.server.ui.util.FileUploadHandler;
import com.eldanex.server.ui.util.UserDeviceLists;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.FolderBrowser;
import com.eldanex.vaadin.GenericDialog;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.Toolbar;
import com.eldanex.vaadin.YesNoDialog;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Notification.Type;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TabSheet.SelectedTabChangeListener;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;

public final class RuleEditView extends VerticalLayout {
	
	private IWebApp webApp;
	private IService service; 
	private Rule rule;
	
	/**
	 * Stays null until the FOLDER button is clicked; getSelectedFolder reads it.
	 */
	private FolderBrowser folderBrowser = null;
	private RuleTabs options;
	private Toolbar toolbar = new Toolbar();
	private TabSheet tabs;
	private RuleDevicesView devices;
	
	private ICallback<EVENT, Object> updateCallback;
	private ICallback<EVENT, Object> errorCallback;

	public RuleEditView (IWebApp webApp, IService service, Rule rule, ICallback updateCallback, ICallback<EVENT, Object> errorCallback) throws Exception {
		
		this.webApp = webApp;
		this.service = service;
		this.updateCallback = updateCallback;
		this.errorCallback = errorCallback;
		
		this.rule = rule;
		
		setWidth("100%");
		setMargin(false);
		
		// Toolbar
		
		toolbar.addButton("REFRESH", null, (Button.ClickListener & Serializable) e -> {
			try {
				// Re-reads the rule and recreates every tab, so unsaved edits in the old tabs are
				// discarded.
				rebuildTabs();
			} catch (Exception ex) {
				Notification.show("Edit rule failed to refresh because "+ex.getMessage(), Type.WARNING_MESSAGE);
			}
		});
		
		toolbar.addButton("EXECUTE", null, (Button.ClickListener & Serializable) e -> {
			try {
				service.getSyncService().executeRule(this.rule);
				Notification.show("Scheduled for synchronization");
			} catch (ProtocolException ex) {
				errorCallback.handleEvent(EVENT.CONNECTION_ERROR, ex);
			} catch (Exception ex) {
				Notification.show("Synchronization Failed");
			}	
		});
		
		// The FOLDER button is only added when the current device is the server; it browses the
		// rule's source folder and passes this view to the upload handler.
		if (EldanexServerService.getInstance().isCurrentDeviceServer(webApp)) {
			toolbar.addButton("FOLDER", null, (Button.ClickListener & Serializable) e -> {
				try {
					FileUploadHandler uploadHandler = new FileUploadHandler(this);
					folderBrowser = new FolderBrowser(webApp, new File(this.rule.getOptions().get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER)), "", true, uploadHandler);
					GenericDialog dialog = new GenericDialog(getUI(), "FILES");
					dialog.setComponent(folderBrowser);
					dialog.setSizeFull();
					LogService.log("display folder view for for:"+this.rule.getOptions().get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER), Level.WARNING);
					
				} catch (Exception ex) {
					Notification.show("Failed to display folder because "+ex.getMessage(), Type.ERROR_MESSAGE);
				}
			});
		}

		// The DELETE button is enabled only when the session user holds delete permission for the
		// Sync license.
		toolbar.addButton("DELETE", null, (Button.ClickListener & Serializable) e -> {
			
			new YesNoDialog(webApp.getApplication(), "Delete Job", "Are you sure that you want to delete this job?", () -> {
				try {
					// The rule's UID option identifies it for the local and remote deleteRule
					// calls.
					String uid = this.rule.getOptions().get("UID");	
					
					// ask if user wants to delete across devices too
					new YesNoDialog(webApp.getApplication(), "Delete from devices?", "Do you also want to delete from all devices in this job?", () -> {
						// Each member gets its own remote delete; a failure for one is printed and
						// the loop moves on to the next.
						Collection<Map> members = (Collection<Map>) (Collection) this.rule.getMembers();
						
						
						for(Map member : members) {
							try {			    	
								EldanexServerService.getInstance().getRemoteService(0L, (String)member.get(IUser.USERID), (String)member.get(IUser.DEVICEID)).getSyncService().deleteRule(this.rule.getSpaceID(), uid);
								LogService.log("sent delete request to: "+(String)member.get(IUser.USERID)+"#"+(String)member.get(IUser.DEVICEID), Level.SEVERE);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});
		
										
					// This local delete sits outside the second dialog's callback, so it does not
					// depend on the answer to the remote question; afterwards the update callback
					// receives "remove" with the subject.
					service.getSyncService().deleteRule(this.rule.getSpaceID(), uid);
					updateCallback.handleEvent("remove", this.rule.getSubject());
					
					Notification.show("Rule deleted");
					
				} catch (Exception ex) {
					Notification.show("Failed to delete because "+ex.getMessage(), Type.ERROR_MESSAGE);
					String trace = LogService.getCallTrace(10);
					LogService.log("Failed to delete rule "+this.rule.getSubject()+" because "+ex.getMessage()+"\n"+trace, Level.SEVERE);
				}  
			});
		}).setEnabled(EldanexServerService.getInstance().getPermissionsService().hasDeletePermission(EldanexServerService.getInstance().getSessionAccountId(webApp), EldanexServerService.getInstance().getSessionUserId(webApp), ILicense.APPS_LICENSE.Sync));

		toolbar.addButton("SAVE", "", (Button.ClickListener & Serializable) e -> {
			try {
				Map options = this.options.getOptions();
				// The options tab's values are sent together with the source folder from the
				// loaded rule, and the members are the full device list of the DEVICES tab, not
				// just its selection; owner and subject also come from the loaded rule.
				options.put(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER, this.rule.getOptions().get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER));
				service.getSyncService().updateRule(this.rule.getSpaceID(), this.rule.getSpace().get(ISpace.OWNER), this.rule.getSpace().get(ISpace.SUBJECT), this.devices.devices.getDevices(), options);
				Notification.show("Saved");
			} catch (ProtocolException ex) {
				errorCallback.handleEvent(EVENT.CONNECTION_ERROR, ex);
			} catch (Exception ex) {
				Notification.show("Failed to save options because "+ex.getMessage(), Type.ERROR_MESSAGE);
			}	
		});
		toolbar.addButton("CLEAR", "", (Button.ClickListener & Serializable) e -> {
			
			new YesNoDialog(webApp.getApplication(), "Clear Job", "Are you sure that you want to clear all logs and index for this job?", () -> {
								
				// A failed local clear shows a notification and raises CONNECTION_ERROR whatever
				// the exception type, yet the remote clears below still run.
				try {
					this.service.getSyncService().clearSyncSpace(this.rule.getSpaceID());
					Notification.show("Cleared");
					
				} catch (Exception ex) {
					Notification.show("Failed to save options because "+ex.getMessage(), Type.ERROR_MESSAGE);
					errorCallback.handleEvent(EVENT.CONNECTION_ERROR, ex);
				}
				
				// clear remote spaces too
				Collection<Map> members = (Collection<Map>) (Collection) this.rule.getMembers();
				// Every member is asked to clear the same space ID; each failure is printed and
				// skipped.
				for(Map member : members) {
					try {			    	
						EldanexServerService.getInstance().getRemoteService(0L, (String)member.get(IUser.USERID), (String)member.get(IUser.DEVICEID)).getSyncService().clearSyncSpace(this.rule.getSpaceID());
						LogService.log("sent clear request to: "+(String)member.get(IUser.USERID)+"#"+(String)member.get(IUser.DEVICEID), Level.SEVERE);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});		
		});
		
		addComponent(toolbar);
		
		rebuildTabs();	
		 
	}
	
	/**
	 * Fetches the rule again by its space ID before building anything, so if getRule throws, the
	 * old tabs stay in place and the exception reaches the caller; removeComponent is wrapped so a
	 * failure there is ignored, and on the first call tabs is still null.
	 */
	private void rebuildTabs() throws Exception {
		
		// get latest details
		this.rule = this.service.getSyncService().getRule(rule.getSpaceID());
		
		try {
			removeComponent(tabs);
		} catch (Exception ex) { }
			
		tabs = null;
		tabs = new TabSheet();
		addComponent(tabs);
				
		RuleForm summaryTab = new RuleForm(webApp, service, rule);
		tabs.addTab(summaryTab, "SUMMARY");
		
		UpdatePanel detailsTab = new UpdatePanel(rule);
		tabs.addTab(detailsTab, "DETAILS");	

		devices = new RuleDevicesView(webApp, service, rule);
		tabs.addTab(devices, "DEVICES");
		
		options = new RuleTabs(webApp, rule);
		tabs.addTab(options, "OPTIONS");
			
		TransferLogView reportLog = new TransferLogView(this.webApp, service, rule.getSpaceID(), this.errorCallback, "Sent", true, true);
		tabs.addTab(reportLog, "REPORT");
		
		ErrorLogView errorLog = new ErrorLogView(this.rule, this.service, this.errorCallback);
		tabs.addTab(errorLog, "ERRORS");
		
		PendingSendView pendingSend = new PendingSendView(this.service, rule.getSpaceID());
		tabs.addTab(pendingSend, "PENDING SEND");
				
		PendingReceiveView pendingReceive = new PendingReceiveView(this.service, rule.getSpaceID(), this.errorCallback);
		pendingReceive.clearContent();
		tabs.addTab(pendingReceive, "PENDING RECEIVE");
		
		// The LOGS tab, filtered by the rule's subject, is added only on a server install.
		if (NetworkService.getInstallType() == INSTALL_TYPE.SERVER) {
			LogView logs = new LogView(webApp, service, rule.getSubject(), this.errorCallback);
			logs.clearToolbar();
			tabs.addTab(logs, "LOGS");
		}
		
		try {
			// The last selected tab position is restored from a per-user preference, defaulting to
			// "0"; any failure in reading or applying it is ignored and the sheet keeps its
			// default tab.
			int index = Integer.parseInt(EldanexServerService.getInstance().getPreferencesService().get(EldanexServerService.getInstance().getSessionAccountId(webApp), EldanexServerService.getInstance().getSessionUserId(webApp), UserDeviceLists.suffixWithSessionUserId(webApp, "syncs.item.detailstab"), "0"));			
			tabs.setSelectedTab(index);
		} catch (Exception e) { }
		
        // Each tab change saves the new position under the same key, which does not include the
        // rule, so the next rebuild or the next rule this user opens starts on that tab; failures
        // to save are ignored.
        tabs.addSelectedTabChangeListener((SelectedTabChangeListener & Serializable) e -> {
			try {
				EldanexServerService.getInstance().getPreferencesService().set(EldanexServerService.getInstance().getSessionAccountId(webApp), EldanexServerService.getInstance().getSessionUserId(webApp), UserDeviceLists.suffixWithSessionUserId(webApp, "syncs.item.detailstab"), ""+tabs.getTabPosition(tabs.getTab(tabs.getSelectedTab())));
			} catch (Exception ex) {
				
			}
        });
	}
	
	/**
	 * @return the folder
	 */
	public File getSelectedFolder() {

		// Returns the folder picked in the folder browser if it is a directory; otherwise, or on
		// any failure such as the browser not having been opened yet, it shows an error
		// notification and returns null.
		try {
			File file = folderBrowser.getSelectedFolder();
			if (file.isDirectory()) return file;

			throw new Exception("Not a folder");

		} catch (Exception ex) {
			
			Notification.show(ex.getMessage(), Type.ERROR_MESSAGE);
			return null;
		}
	}

}
