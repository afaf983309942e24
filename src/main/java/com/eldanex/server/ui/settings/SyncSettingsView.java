/*
 * Sets how often, in minutes, the sync service checks for changes, and whether sync runs in real
 * time. The interval comes from the sync service itself and the real-time flag from the
 * preferences, and SAVE hands both back to the sync service.
 */
package com.eldanex.server.ui.settings;

import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.CenteredLayoutWithToolbar;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;

import java.io.Serializable;

public final class SyncSettingsView extends CenteredLayoutWithToolbar {
	private IService service;
	
	public SyncSettingsView(IService service) {
		this.service = service;
		Label l1 = new Label("Check for changes every (minutes)");
		TextField intervalField = new TextField();
		HorizontalLayout layout = new HorizontalLayout();
		layout.addComponents(l1, intervalField);
		intervalField.setValue(Integer.toString(service.getSyncService().getPollTime()));
		addComponents(layout);
		CheckBox realTimeSyncBox = new CheckBox("Real time sync", false);
		try {
			// A missing preference reads as "false"; if the lookup throws, the box stays
			// unchecked.
			String isRealTime = service.getPreferencesService().get("REALTIME_SYNC", "false");
			realTimeSyncBox.setValue(Boolean.parseBoolean(isRealTime));
		}catch(Exception e) {}
		
        toolbar.addButton("SAVE", null, (Button.ClickListener & Serializable)(e)->{
        	try {
        		// Errors here are ignored, so the interval update below still runs.
        		service.getSyncService().setRealTimeSyncStatus(realTimeSyncBox.getValue());
        	}catch(Exception e1) {}
        	
        	String time = intervalField.getValue();
        	try {
        		// An empty field leaves the poll time unchanged and shows no message; setPollTime
        		// reports through its boolean result whether the new value was accepted.
        		if(!time.isEmpty()) {
        			if(service.getSyncService().setPollTime(Integer.parseInt(time))) {
        				Notification.show("Sync interval is updated", Notification.Type.HUMANIZED_MESSAGE);
        			} else {
        				Notification.show("Time could not be updated", Notification.Type.WARNING_MESSAGE);
        			}
        		}
        	}catch(NumberFormatException nx) {
        		Notification.show("Time could not be updated, Minute value should be integer", Notification.Type.WARNING_MESSAGE);
        	}
        });
        
        addComponents(realTimeSyncBox);
	}
}
