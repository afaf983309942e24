/*
 * Screen for how incoming files are received. It covers folder naming (delegated to
 * DownloadFolderSettings), the policy for files that already exist, and whether to abandon a
 * receive after repeated failures. Only on the server device, it also edits a startup script of
 * NAS mapping commands. build constructs the controls after the constructor has created nasArea
 * and policyBox, which build relies on. SAVE writes each part in turn, and the script is written
 * only when the current device is the server, the only case in which startupFile is set.
 */
package com.eldanex.server.ui.settings;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.IVersion;
import com.eldanex.service.ext.service.IPreferences;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.CenteredLayoutWithToolbar;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;

public final class ReceiveSettings extends CenteredLayoutWithToolbar{

	private IWebApp webApp;
	private IService service;
	
	private File startupFile = null;
	private TextField pathField;
	private TextArea nasArea;
	private DownloadFolderSettings folderSettings;
	private ComboBox<String> policyBox;
	private CheckBox abandonBox;
	
	public ReceiveSettings(IWebApp webApp,IService service) throws Exception {
		this.nasArea = new TextArea();
		this.policyBox = new ComboBox<String>();
		this.webApp = webApp;
		this.service = service;
		build();
	}

	private void build() throws Exception {
		Label changePathLabel = new Label("Change download location");
		this.pathField = new TextField(); 
		this.pathField.setWidth("100%");
		this.pathField.setValue(this.service.getPreferencesService().get(IPreferences.DOWNLOADPATH, ""));
		// Folder settings are saved first. An exception from the policy write skips the script and
		// abandon steps and is reported once by the outer catch, while script and abandon failures
		// are each reported on their own.
		toolbar.addButton("SAVE", null, (Button.ClickListener & Serializable)event ->{
			try {
				this.folderSettings.save();
				service.getPreferencesService().set("RECEIVEPOLICY", this.policyBox.getValue());
				if(EldanexServerService.getInstance().isCurrentDeviceServer(webApp)) {
					 String nasMapContent = this.nasArea.getValue();
					try {
						IOService.writeStringToFile(nasMapContent, this.startupFile);
						Notification.show("Saved");
					}catch(Exception e) {
						Notification.show("Settings could not be saved because "+e.getMessage(),Notification.Type.ERROR_MESSAGE);
					}
				}
				
				try {
					service.getPreferencesService().set(com.eldanex.base.service.IPreferences.ABANDON_RECV_ON_FAILS, Boolean.toString(this.abandonBox.getValue()));
				}catch(Exception e) {
					Notification.show("Settings could not be saved because "+e.getMessage(),Notification.Type.ERROR_MESSAGE);
				}
			}catch(Exception e) {
				Notification.show("Failed to save because "+e.getMessage(),Notification.Type.ERROR_MESSAGE);
			}
		});
		
		Label downloadLabel = new Label("Folder naming structure");
		this.folderSettings = new DownloadFolderSettings(service);
		
		Label settingsLabel = new Label("Version control");
		this.policyBox.setEmptySelectionAllowed(false);
		Collection<String> values = new LinkedList<String>();
		// Offers every constant name of the receive policy enum, in declaration order.
		for(IVersion.RECEIVEFILEEXISTPOLICY policy: IVersion.RECEIVEFILEEXISTPOLICY.values()) {
			values.add(policy.name());
		}
		this.policyBox.setItems(values);
		try {
			this.policyBox.setValue(service.getPreferencesService().get("RECEIVEPOLICY", ""));
		}catch(Exception e) {
			e.printStackTrace();
			// Falls back to OVERWRITE only if reading the preference throws.
			this.policyBox.setValue(IVersion.RECEIVEFILEEXISTPOLICY.OVERWRITE.name());
		}
		
		this.abandonBox = new CheckBox("Abandon receive after 5 fails?");
		try {
			 String abandonValue = service.getPreferencesService().get(com.eldanex.base.service.IPreferences.ABANDON_RECV_ON_FAILS, Boolean.toString(false));
			 this.abandonBox.setValue(Boolean.parseBoolean(abandonValue));
		}catch(Exception e) {
			
		}
		
		addComponents(downloadLabel,this.folderSettings,settingsLabel,this.policyBox,abandonBox);
		
		// NAS mapping commands are kept in a startup script on the server itself
		if(EldanexServerService.getInstance().isCurrentDeviceServer(this.webApp)) {
			String osExt;
			// A Windows host gets startup.bat in the configuration directory, and any other host
			// gets startup.sh.
			if(System.getProperty("os.name").toLowerCase().contains("windows")) {
				osExt = ".bat";
			}else {
				osExt = ".sh";
			}
			 
			this.startupFile = new File(DownloadService.getConfDir(),"startup"+osExt);
			
			Label nasLabel = new Label("NAS mapping commands");
			nasArea.setWidth("100%");
			nasArea.setWordWrap(true);
			nasArea.setRows(4);
			
			try {
				// If the file is absent the area stays empty, and read errors are ignored the same
				// way.
				if(startupFile.exists()) {
					 String startupContent = IOService.readFileIntoString(startupFile);
					 this.nasArea.setValue(startupContent);
				}
			}catch(Exception e) {
				
			}
			
			Button remBtn = new Button("REMOVE NAS MAPPING");
			remBtn.addClickListener((Button.ClickListener & Serializable)event -> {
				// Deletes the script at once and clears the area, without needing SAVE.
				if(startupFile.exists()) {
					startupFile.delete();
				}
				
				nasArea.setValue("");
				Notification.show("NAS mapping removed!");
			});
			
			// The remove button goes on the toolbar beside SAVE, while the label and text area
			// follow the other controls.
			this.toolbar.add(remBtn);
			addComponents(nasLabel,nasArea);
			
		}
		
		
	}
	
	

}
