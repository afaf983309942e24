/*
 * Shows one received item's details as a tab sheet under a toolbar with REFRESH, EMAIL, LINK,
 * DELETE and SAVE buttons, working on the item whose id, subject and parent id come from params.
 * buildTabs builds the SUMMARY and OPTIONS tabs, plus REPORT and LOGS when they can be shown, and
 * stores the summary, options panel and space options in fields that the toolbar handlers read
 * when clicked. Because of this, buildTabs must run before the LINK button is first bound, since
 * binding reads the summary it creates. REFRESH calls buildTabs again, which replaces those fields
 * and rebinds LINK.
 */
package com.eldanex.server.ui.receive;

import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.util.ProtocolException;
import com.eldanex.server.ui.IUIEvents;
import com.eldanex.server.ui.f.LogsView;
import com.eldanex.server.ui.f.XferLogView;
import com.eldanex.server.ui.util.DeviceUtil;
import com.eldanex.server.ui.util.EmailForm;
import com.eldanex.server.ui.util.SummaryPanel;
import com.eldanex.server.ui.util.WebAppsConnection;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.GenericDialog;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.Toolbar;
import com.eldanex.vaadin.YesNoDialog;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.jsclipboard.JSClipboard;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Notification.Type;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TabSheet.SelectedTabChangeListener;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Map;
import java.util.logging.Level;

public final class ReceiveItemView extends VerticalLayout {
	private IWebApp app;
	private IService service;
	private ICallback  callback;
	/**
	 * Read for the SPACEID, SUBJECT and PARENTSPACEID keys.
	 */
	private Map<String, String> params;
	/**
	 * Set by each buildTabs call; null when the fetch failed. EMAIL reads its UID_SHORT entry.
	 */
	private Map<String, String> spaceOptions;
	private Toolbar toolbar = new Toolbar();
	private TabSheet tabs;
	private SummaryPanel summary;
	private OptionsPanel options;
	private ICallback<IUIEvents.EVENT, Object> eventCallback;
	/**
	 * Kept in a field so the email form's callback can close the dialog it belongs to.
	 */
	private GenericDialog emailDialog;
	/**
	 * Replaced by bindLinkClipboard on every rebuild; the toolbar holds whichever instance is
	 * current.
	 */
	private Button linkButton;
		
	public ReceiveItemView(IWebApp app, IService service,
			ICallback callback, Map<String, String>  params,
			ICallback<IUIEvents.EVENT, Object> eventCallback) throws ProtocolException {
		
		this.app = app;
		this.service = service;
		this.callback = callback;
		this.params = params;
		this.eventCallback = eventCallback;
		
		this.setWidth("100%");
		this.setMargin(false);
		this.setSpacing(true);
		
		this.addComponent(this.toolbar);
		
		// Must run before bindLinkClipboard and before any handler that reads summary, options or
		// spaceOptions.
		this.buildTabs();
		
		// Rebuilding replaces the options panel too, so option edits that were not saved are
		// discarded.
		this.toolbar.addButton("REFRESH", null, (ClickListener & Serializable) event -> {
			try {
				buildTabs();
			} catch(Exception ce) {
				Notification.show("Receive details failed to refresh because " + ce.getMessage(),
									Type.WARNING_MESSAGE);
			}
		});

		this.toolbar.addButton("EMAIL", null, (ClickListener & Serializable) event -> {
			ICallback emailCallback;
			WebAppsConnection connection;
			String link;
			
			try {
				// Email is offered only when the session's account holds a paid license; otherwise
				// only a warning is shown.
				if(EldanexServerService
						.getInstance()
						.getLicenseService()
						.isAnyLicensePaid(EldanexServerService.getInstance().getSessionAccountId(this.app))) {
					// Only the "close" key is acted on; any other key from the form is ignored.
					emailCallback = (Object key, Object value) -> {
						if(key.toString().equals("close")) {
							this.emailDialog.close();
							Notification.show("Email sent!");
						}
					};
					
					// The link is built from the short UID in the options fetched by the latest
					// buildTabs and the file-upload space type.
					connection = new WebAppsConnection(this.spaceOptions.get("UID_SHORT"),
							ISpace.SPACE_TYPE_FILEUPLOAD);
					
					link = connection.getWebAppURL();
					
					this.emailDialog = new GenericDialog(this.getUI(), "Send Email", new EmailForm(this.service, emailCallback, link));
				} else {
					Notification.show("Available for paid plans",
							Type.WARNING_MESSAGE);
				}
			} catch(Exception ce) {
				Notification.show("Cannot email at this time, mesg:" + ce.getMessage(), 
						Type.ERROR_MESSAGE);
				ce.printStackTrace();
			}
		});
		
		// Binds to the link of the summary that exists now; buildTabs puts a new LINK button in
		// its place whenever REFRESH builds a new summary.
		this.bindLinkClipboard();

		// Added only once here; later rebuilds swap the button in place through replaceComponent.
		this.toolbar.add(this.linkButton);
		
		this.toolbar.addButton("DELETE", null, (ClickListener & Serializable)event -> {
			new YesNoDialog(app.getApplication(),
					"Delete Job",
					"Are you sure that you want to delete this job?",
					() -> {
			// The parent callback hears "remove" only after deleteSpace returns; if deletion
			// throws, only the error notification appears.
			ICallback c = this.callback;
			try {
				this.service.getSpaceService().deleteSpace(this.params.get(ISpace.SPACEID));
				c.handleEvent("remove", this.params.get(ISpace.SUBJECT));
			} catch(Exception ce) {
				Notification.show("Failed to delete because " + ce.getMessage(), Type.ERROR_MESSAGE);
				ce.printStackTrace();
			}
			});
		}).setEnabled(EldanexServerService.getInstance().getPermissionsService().hasDeletePermission(EldanexServerService.getInstance().getSessionAccountId(app),
																						EldanexServerService.getInstance().getSessionUserId(app), ILicense.APPS_LICENSE.FileUpload));
		
		
		this.toolbar.addButton("SAVE", null, (ClickListener)event -> {
			// Reads the options panel current at click time, which after a REFRESH is the newly
			// built one.
			Map<String, String> optionValues = this.options.getOptionValues();
			
			// Each option is saved separately; a failure is reported for that key and the loop
			// continues with the rest.
			for(String  key : optionValues.keySet()) {
				try {
					this.service.getSpaceService().updateSpaceOption(this.params.get(ISpace.SPACEID),
																	key,
																	optionValues.get(key));
				} catch(Exception e) {
					Notification.show("Failed to save option " + key + " because " + e.getMessage(), Type.ERROR_MESSAGE);
				}				
			}
		});
	}

	/**
	 * Makes a LINK button bound to the link of the current summary, in place of the earlier one.
	 */
	private void bindLinkClipboard() {
		// The previous button is kept so it can be replaced in the toolbar at the same position.
		Button old = this.linkButton;
		this.linkButton = new Button("LINK");
				
		JSClipboard jsClip = new JSClipboard();
		// Clicking the button copies the value of the current summary's link to the browser
		// clipboard.
		jsClip.apply(this.linkButton, this.summary.link);
		
		jsClip.addSuccessListener( (JSClipboard.SuccessListener & Serializable) () -> {
            Notification.show("Copy to clipboard successful");
        });

		jsClip.addErrorListener((JSClipboard.ErrorListener & Serializable) () -> {
            Notification.show("Copy to clipboard unsuccessful", Type.ERROR_MESSAGE);
        });
		
		// On the first call there is nothing to replace yet, and the constructor adds the button
		// itself.
		if(old != null) {
			this.toolbar.replaceComponent(old, this.linkButton);
		}
	}

	private void buildTabs() throws ProtocolException {
		try {
			// Any failure while removing the previous sheet is ignored, so the first call, when
			// there is no sheet yet, still goes on.
			this.removeComponent(this.tabs);
		}catch(Exception ce) {}
		
		this.tabs = null;
		this.tabs = new TabSheet();
		
		this.addComponent(this.tabs);
		
		try {
			this.spaceOptions = this.service.getSpaceService().getSpaceOptions(this.params.get(ISpace.SPACEID));
		} catch(Exception e) {
			LogService.log("Space options could not be fetched, short code will not display", Level.WARNING);
			e.printStackTrace();
			// SummaryPanel then receives null options, and the warning text says the short code
			// will not display.
			this.spaceOptions = null;
		}
		
		this.summary = new SummaryPanel(this.service, this.params, this.spaceOptions);
		
		this.tabs.addTab(this.summary, "SUMMARY");
		
		// Skipped on the first build, when the constructor binds the link itself. On a refresh it
		// moves LINK to the new summary's link.
		if(this.linkButton != null) {
			this.bindLinkClipboard();
		}
		
		this.options = new OptionsPanel(app, this.service, this.params);
		
		this.tabs.addTab(this.options, "OPTIONS");
				
		try {
			XferLogView reportsView;
	
			// Reports are looked up by the parent space id, not the item's own id. If building
			// them throws, the REPORT tab is left out and the other tabs stay.
			reportsView = new XferLogView(this.app,
										this.service,
										this.params.get(ISpace.PARENTSPACEID),
										this.eventCallback,
										"Received",
										false, false);
			
			reportsView.refresh();
			
			this.tabs.addTab(reportsView, "REPORT");
		} catch(Exception ce) {
			LogService.log("Failed to create reports view, mesg: " + ce.getMessage(),
							Level.SEVERE);
			ce.printStackTrace();
		}
		
		// LOGS is added only on server installs and is looked up by the item's subject.
		if(NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
			LogsView logsView = new LogsView(this.app,
					this.service,
					this.params.get(ISpace.SUBJECT),
					this.eventCallback);
			
			logsView.refresh();
			
			this.tabs.addTab(logsView, "LOGS");
		}
		
		try {
			int tabId;
			
			// The saved tab position is stored per session user under a key built from
			// "receive.item.detailstab", with "0" as the default. A value that cannot be parsed,
			// or any exception while selecting it, falls back to the first tab.
			tabId = Integer.parseInt(EldanexServerService.getInstance().getPreferencesService().get(EldanexServerService.getInstance().getSessionAccountId(this.app),
										EldanexServerService.getInstance().getSessionUserId(this.app),
										DeviceUtil.appendSessionUserId(this.app, "receive.item.detailstab"),
										"0"));
			
			this.tabs.setSelectedTab(tabId);
		} catch(Exception ce) {
			this.tabs.setSelectedTab(0);
		}
		
		// Attached after the saved tab is restored, so restoring it does not write the preference
		// back. Each later change stores the position of the selected tab, and failures to save
		// are ignored.
		this.tabs.addSelectedTabChangeListener((SelectedTabChangeListener & Serializable)  event -> {
			try {
				EldanexServerService.getInstance().getPreferencesService().set(EldanexServerService.getInstance().getSessionAccountId(this.app),
						EldanexServerService.getInstance().getSessionUserId(this.app),
						DeviceUtil.appendSessionUserId(this.app, "receive.item.detailstab"),
						String.valueOf(this.tabs.getTabPosition(this.tabs.getTab(this.tabs.getSelectedTab()))));
			} catch(Exception ce) {}
		});
	}
}
