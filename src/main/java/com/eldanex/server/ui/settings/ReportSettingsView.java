/*
 * Edits the automatic report settings (on or off, output folder, interval in minutes), and on
 * server installs can export the current report as XML into a text area. Stored values are read
 * once with defaults, and each control is filled inside its own try, so a failed lookup leaves
 * that control at its own default. SAVE stores the three values, applies the on or off state to
 * the report service, and then checks the two API URI fields.
 */
package com.eldanex.server.ui.settings;

import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.service.ext.service.IPreferences;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.CenteredLayoutWithToolbar;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class ReportSettingsView extends CenteredLayoutWithToolbar {
	private IService service;
	private TextArea reportArea;
	private TextField locationField;
	private CheckBox enabledBox;
	private ComboBox<String> minutesCombo;
	private Map<String, String> prefs;
	/**
	 * These two fields are read only by the URI checks in SAVE, and only when they are not empty.
	 */
	private TextField transferApiField = new TextField("File transfer report API URI");
	private TextField statusApiField = new TextField("Device status API URI");
	
	public ReportSettingsView(IService service) {
		this.service = service;
		
		try {
			Map<String, String> deftab = new HashMap<>();
			deftab.put(IPreferences.REPORT_AUTO_ENABLED, "false");
			deftab.put(IPreferences.REPORT_AUTO_LOCATION, "");
			deftab.put(IPreferences.REPORT_AUTO_MINUTES, "");
			
			// If this throws, prefs stays null, and each prefs.get below throws into its own empty
			// catch.
			prefs = service.getPreferencesService().get(deftab);
		}catch(Exception e) {
			
		}
		
		enabledBox = new CheckBox("Enable");
		try{
			enabledBox.setValue(Boolean.valueOf(prefs.get(IPreferences.REPORT_AUTO_ENABLED)));
		}catch(Exception e){}
		this.addComponent(enabledBox);
		
		locationField = new TextField("Create report in the following folder");
		locationField.setWidth("100%");
		try {
			locationField.setValue(prefs.get(IPreferences.REPORT_AUTO_LOCATION));
		}catch(Exception e) {}
		this.addComponent(locationField);
		
		Label l = new Label("Create report every");
		Label l1 = new Label("minutes(s)");
		minutesCombo = new ComboBox<>();
		// Fixed interval choices in minutes; a stored value is passed to setValue as it is, and
		// the default for an unset interval is an empty string.
		minutesCombo.setItems(new String[]{"5", "10", "15", "20", "25", "30", "60", "120", "240", "480", "560", "1440"});
		try {
			minutesCombo.setValue(prefs.get(IPreferences.REPORT_AUTO_MINUTES));
		}catch(Exception e) {}
		
		minutesCombo.setEmptySelectionAllowed(false);	
		
		HorizontalLayout mLayout = new HorizontalLayout();
		mLayout.addComponents(l, minutesCombo, l1);
		this.addComponent(mLayout);
		
		reportArea = new TextArea("XML Report");
		reportArea.setWidth("100%");
		reportArea.setHeight("400px");
	
		// Settings are stored before the URIs are checked, so a rejected URI shows an error only
		// after the report settings have already been saved.
		toolbar.addButton("SAVE", null, (Button.ClickListener & Serializable)(e)->{
			try {
				Map<String, String> map = new HashMap<>();
				map.put(IPreferences.REPORT_AUTO_LOCATION, locationField.getValue());
				map.put(IPreferences.REPORT_AUTO_ENABLED, Boolean.toString(enabledBox.getValue()));
				// The string concatenation turns an unset selection into the text "null" rather
				// than passing null on.
				map.put(IPreferences.REPORT_AUTO_MINUTES, minutesCombo.getValue()+"");
				service.getPreferencesService().set(map);
				// the scheduled report follows the stored values at once
				service.getCoreService().getReportService().setEnabled(enabledBox.getValue());
			}catch(Exception ex) {
				Notification.show("Failed to update because "+ex.getMessage(), Notification.Type.WARNING_MESSAGE);
				return;
			}
			
			// A URI is only checked when the field is not empty; the status field below follows
			// the same rule.
			if(!transferApiField.getValue().isEmpty()) {
				if(!isValidUri(transferApiField.getValue())) {
					Notification.show("Enter valid URI", Notification.Type.ERROR_MESSAGE);
					return;
				}
			}
			
			if(!statusApiField.getValue().isEmpty()) {
				if(!isValidUri(statusApiField.getValue())) {
					Notification.show("Enter valid URI", Notification.Type.ERROR_MESSAGE);
					return;
				}
			}
			
			// This shows only when the save above succeeded and no URI was rejected.
			Notification.show("Updated");
		});
		
		// The EXPORT button and the XML area exist only on server installs.
		if(NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
			toolbar.addButton("EXPORT", null, (Button.ClickListener & Serializable)evt->{
			
				try {
					File xmlFile = ReportSettingsView.this.service.getCoreService().getReportService().saveReportAsXML();
					// The area is filled, the cursor is moved to the end of the text, and the area
					// is set back to read-only so the exported XML can be viewed but not edited.
					reportArea.setReadOnly(false);
					reportArea.setValue(IOService.readFileIntoString(xmlFile));
					reportArea.setCursorPosition(reportArea.getValue().length());
					reportArea.setReadOnly(true);
				}catch(Exception e) {
					Notification.show("Failed to create report because "+e.getMessage(), Notification.Type.WARNING_MESSAGE);
				}
			});
		
			addComponent(reportArea);
		}
	}
	
	private static boolean isValidUri ( String str ) {
	  try {
	    new URL(str).toURI();
	    return true;
	  }
	  catch ( Exception ex ) {
	    return false;
	  }
	}
}
