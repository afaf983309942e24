/*
 * Shows and edits the device members of an existing rule in a multi-select device list with ADD
 * and REMOVE buttons. ADD opens a dialog with a second device list and appends each device chosen
 * there whose USERID is not already listed, compared without case. REMOVE, after a YES
 * confirmation, rebuilds the list from only the devices that are not selected. The list is filled
 * at the end from the rule's members enriched with device properties, and its devices field is
 * read directly by RuleEditView when saving.
 */
package com.eldanex.server.ui.rule;

import com.eldanex.base.service.IUser;
import com.eldanex.base.util.Rule;
import com.eldanex.server.ui.devices.DevicesView;
import com.eldanex.server.ui.util.UserDeviceLists;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.GenericDialog;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.Toolbar;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

public final class RuleDevicesView extends VerticalLayout {
	
	private IWebApp webApp;
	private IService service; 
	private Toolbar toolbar = new Toolbar();
	private Rule rule;
	/**
	 * Package-private so RuleEditView can read the full device list when saving the rule.
	 */
	DevicesView devices;
	
	public RuleDevicesView(IWebApp webApp, IService service, Rule rule) {
		
		this.webApp = webApp;
		this.service = service;
		
		setMargin(false);
		this.rule = rule;

	
		
		devices = new DevicesView(webApp, service, Grid.SelectionMode.MULTI, rule.getMembers());
		
		toolbar.addButton("ADD", null, (Button.ClickListener & Serializable) e -> {
			DevicesView view = new DevicesView(this.webApp, this.service, Grid.SelectionMode.MULTI);
			GenericDialog dialog = new GenericDialog(this.getUI(), "SELECT", view, false);
			dialog.setSizeFull();
			// The dialog result is not checked; a comparison that throws, for example on a missing
			// USERID, counts as no match, so that device can still be added.
			dialog.setCallback((result,data) -> {
				Collection<Map> newDevices = view.getSelected();
				Collection<Map> existingDevices = this.devices.getDevices();
				for(Map newDevice : newDevices) {
					boolean found = false;
					for(Map existingDevice : existingDevices) {
						try {
							if(((String)existingDevice.get(IUser.USERID)).equalsIgnoreCase(newDevice.get(IUser.USERID).toString())) {
								found = true;
								break;
							}
						}
						catch(Exception ce) { 							
							continue;
						}
					}
					if(found) continue;
					
					this.devices.addDevice(newDevice);
				}
			});
		});
		toolbar.addButton("REMOVE", null, (Button.ClickListener & Serializable) e -> {
			com.eldanex.server.ui.util.ConfirmDialog.showConfirmDialog(getUI(), "Remove members", "Do you want to remove selected members?", (result,data) -> {
				if(result.equalsIgnoreCase("YES")) {
					Collection<Map> existingDevices = this.devices.getDevices();
					Collection<Map> selectedDevices = this.devices.getSelected();
					// remDevices collects the existing devices to keep, those whose USERID matches
					// no selected device; if every device is selected the list is empty and
					// nothing is removed.
					Collection<Map> remDevices = new LinkedList();
					for(Map existingDevice : existingDevices) {
						boolean rem = true;
						for(Map selectedDevice : selectedDevices) {
							try {
								if(selectedDevice.get(IUser.USERID).toString().equalsIgnoreCase((String)existingDevice.get(IUser.USERID))) {
									rem = false;
									break;
								}
							}
							catch(Exception ce) { 							
								continue;
							}
						}
						if(!rem) continue;
						
						remDevices.add(existingDevice);
					}	
					if(remDevices.isEmpty()) {
						Notification.show("Must contain at least one device", Notification.Type.WARNING_MESSAGE);
						return;
					}
					this.devices.refresh(remDevices);
				}
			});
		});
		
		Collection<Map> users = (Collection) UserDeviceLists.withDeviceProperties(EldanexServerService.getInstance().getSessionAccountId(webApp), rule.getMembers());
		devices.refresh(users);
		
		addComponents(toolbar, devices);
	}
}
