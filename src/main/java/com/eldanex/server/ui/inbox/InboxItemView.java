/*
 * Shows one received inbox item, a space, as a toolbar above tabs for a read-only summary, its
 * files and its transfer report. The constructor fetches the space's options first, because the
 * summary and the file list both read them. If building the files or report tab throws, the error
 * is logged and that tab is left out. The DELETE button is enabled only when the permissions
 * service grants inbox delete permission; it asks for confirmation, then deletes the space and
 * notifies removeListener. The selected tab index is stored in user preferences and restored when
 * the view is built.
 */
package com.eldanex.server.ui.inbox;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.util.ProtocolException;
import com.eldanex.base.util.TimeUtil;
import com.eldanex.server.ui.IUIEvents;
import com.eldanex.server.ui.reports.TransferLogView;
import com.eldanex.server.ui.util.FileListLayout;
import com.eldanex.server.ui.util.UserDeviceLists;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.Toolbar;
import com.eldanex.vaadin.YesNoDialog;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.ui.Button;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;

public final class InboxItemView extends VerticalLayout {

	private IWebApp webApp;
	private IService service;
	/**
	 * Must hold SPACEID, SUBJECT, CREATED and MODIFIED, because the constructor and buildSummary
	 * read them without null checks.
	 */
	private Map<String, String> spaceData;
	private Map<String, String> spaceOptions;
	/**
	 * Receives "remove" together with the space's subject after a successful delete.
	 */
	private ICallback removeListener;
	private Toolbar toolbar = new Toolbar();

	private ICallback<IUIEvents.EVENT, Object> eventHandler;

	public InboxItemView(IWebApp webApp, IService service, Map<String, String> spaceData, ICallback removeListener,
	        ICallback<IUIEvents.EVENT, Object> eventHandler) throws ProtocolException {
		super();

		this.webApp = webApp;
		this.service = service;
		this.removeListener = removeListener;
		this.spaceData = spaceData;
		this.eventHandler = eventHandler;
		// Fetched once, before any tab is built. If the service call throws, the exception leaves
		// the constructor and no view is created.
		spaceOptions = this.service.getSpaceService().getSpaceOptions(this.spaceData.get(ISpace.SPACEID));

		this.setWidth("100%");
		this.setMargin(false);

		TabSheet tabs = new TabSheet();
		tabs.setSizeFull();

		// The summary tab is not guarded, unlike the other two tabs, so an exception from
		// buildSummary ends the constructor.
		tabs.addTab(buildSummary(), "SUMMARY");
		try {
			FileListLayout flayout = new FileListLayout(webApp, service, this.spaceData, spaceOptions, true, eventHandler);
			tabs.addTab(flayout, "FILES");
		} catch (Exception se) {
		        LogService.log("Failed to create files view, mesg: " + se.getMessage(), Level.SEVERE);
		}

		
		try {
			TransferLogView reportsLayout = new TransferLogView(webApp, service, this.spaceData.get(ISpace.SPACEID), eventHandler, "Received", false, false);
			tabs.addTab(reportsLayout, "REPORT");
		} catch (Exception se) {
                    LogService.log("Failed to create reports view, mesg: " + se.getMessage(), Level.SEVERE);
                }

		toolbar.addButton("DELETE", null, (Button.ClickListener & Serializable) (Button.ClickEvent event) -> {
            new YesNoDialog(webApp.getApplication(), "Delete Job", "Are you sure that you want to delete this job?", new ICallback() {
                @Override
                public void handleEvent(Object data, Object cdata) {

                    try {
                        // If deleteSpace throws a ProtocolException, removeListener is skipped and
                        // the error goes to eventHandler as a connection error.
                        InboxItemView.this.service.getSpaceService().deleteSpace(InboxItemView.this.spaceData.get(ISpace.SPACEID));
                        InboxItemView.this.removeListener.handleEvent("remove", InboxItemView.this.spaceData.get(ISpace.SUBJECT));
                    } catch (ProtocolException ex) {
                        InboxItemView.this.eventHandler.handleEvent(IUIEvents.EVENT.CONNECTION_ERROR, ex);
                    }
                }
            });
        }).setEnabled(EldanexServerService.getInstance().getPermissionsService().hasDeletePermission(EldanexServerService.getInstance().getSessionAccountId(webApp), EldanexServerService.getInstance().getSessionUserId(webApp), ILicense.APPS_LICENSE.Inbox));

		this.addComponents(toolbar, tabs);
		
		// Remember the selected tab in the user's preferences
		tabs.addSelectedTabChangeListener((TabSheet.SelectedTabChangeListener & Serializable) (TabSheet.SelectedTabChangeEvent event) -> {
            try {
                // Stores the tab's position as text under a key suffixed with the session user id.
                // Failures are ignored, so a lost write only changes which tab opens next time.
                EldanexServerService.getInstance().getPreferencesService().set(EldanexServerService.getInstance().getSessionAccountId(webApp), EldanexServerService.getInstance().getSessionUserId(webApp), UserDeviceLists.suffixWithSessionUserId(webApp, "inbox.item.detailstab"), tabs.getTabPosition(tabs.getTab(tabs.getSelectedTab())) + "");
            } catch (Exception ex) {

            }
        });

		try {
			// Restores the saved position, defaulting to "0", the summary tab. A stored value that
			// is not a number is swallowed, and the selection stays as it was.
			tabs.setSelectedTab(Integer.parseInt(EldanexServerService.getInstance().getPreferencesService().get(EldanexServerService.getInstance().getSessionAccountId(webApp), EldanexServerService.getInstance().getSessionUserId(webApp), UserDeviceLists.suffixWithSessionUserId(webApp, "inbox.item.detailstab"), "0")));
		} catch (Exception ex) {

		}

		
	}

	/**
	 * Adds fields only as the data allows: From only when the options hold a non-empty user id,
	 * and Description only when it is present and non-empty. Subject and both dates are always
	 * added.
	 */
	private VerticalLayout buildSummary() {
		VerticalLayout layout = new VerticalLayout();

		try {
			String userId = this.spaceOptions.get(IUser.USERID);
			if (userId != null && !userId.isEmpty()) {
				TextField from = new TextField("From");
				from.setWidth("100%");
				from.setValue(userId);
				from.setReadOnly(true);
				layout.addComponent(from);
			}
		} catch (Exception ex) {

		}
		TextField subject = new TextField("Subject");
		subject.setWidth("100%");
		subject.setValue(this.spaceData.get(ISpace.SUBJECT));
		subject.setReadOnly(true);
		layout.addComponent(subject);
		
		if (this.spaceData.containsKey(ISpace.DESCRIPTION) && !this.spaceData.get(ISpace.DESCRIPTION).isEmpty()) {
			TextArea descriptionField = new TextArea("Description");
			descriptionField.setWidth("100%");
			descriptionField.setValue(this.spaceData.get(ISpace.DESCRIPTION));
			descriptionField.setReadOnly(true);
			layout.addComponent(descriptionField);
		}

		TextField createdDate = new TextField("Created Date");
		createdDate.setWidth("100%");
		// CREATED holds epoch milliseconds as text. A null or non-numeric value throws out of this
		// method and therefore out of the constructor.
		createdDate.setValue(TimeUtil.getSimpleTime(new Date(Long.parseLong(this.spaceData.get(ISpace.CREATED)))));
		createdDate.setReadOnly(true);
		layout.addComponent(createdDate);
		
		TextField modifiedDate = new TextField("Modified Date");
		modifiedDate.setWidth("100%");
		modifiedDate.setValue(TimeUtil.getSimpleTime(new Date(Long.parseLong(this.spaceData.get(ISpace.MODIFIED)))));
		modifiedDate.setReadOnly(true);
		layout.addComponent(modifiedDate);

		return layout;
	}

}
