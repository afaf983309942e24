/*
 * Edits an account's cobranding, made up of a headline text and a logo image. Both are stored as
 * preferences under the current session's account id with scope "ALL". The constructor builds the
 * headline field, the logo preview panel, the upload control and the toolbar, then calls
 * loadSettings to fill them from the stored values. A finished upload passes the stored file
 * location to logoCallback, which saves the headline and logo path and reloads; REMOVE LOGO
 * deletes the file and blanks the path. Every change ends in loadSettings, which rebuilds the
 * preview from the stored path.
 */
package com.eldanex.server.ui.settings;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.FileService;
import com.eldanex.base.service.ICallback;
import com.eldanex.server.ui.util.LogoUploadHandler;
import com.eldanex.vaadin.CenteredLayoutWithToolbar;
import com.eldanex.vaadin.FileUpload;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.server.FileResource;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;

import java.io.File;
import java.io.Serializable;

public final class CobrandingSettings extends CenteredLayoutWithToolbar {

	private IWebApp webApp;
	private TextField headlineField;
	private CssLayout logoPanel;

	public CobrandingSettings(IWebApp webApp) {
		this.webApp = webApp;
		this.headlineField = new TextField("Headline");
		this.headlineField.setWidth("100%");
		this.logoPanel = new CssLayout();
		
		addComponent(this.headlineField);
		addComponent(this.logoPanel);
		
		// The callback field's initializer runs before the constructor body, so it is already set
		// when passed here; uploads are written into the configuration directory.
		LogoUploadHandler handler = new LogoUploadHandler(DownloadService.getConfDir(),logoCallback);
		FileUpload upload = new FileUpload(handler, true);
		upload.setCaption("SELECT LOGO");
		upload.setFileFilter("image/*");
		upload.setMargin(false);
		upload.setSpacing(true);
		addComponent(upload);
		
		toolbar.addButton("SAVE", null, (Button.ClickListener & Serializable)event -> {
			saveHeadline();
		});
		
		toolbar.addButton("REMOVE LOGO", null, (Button.ClickListener & Serializable)event -> {
			// The stored path is read before the delete, and the preference is cleared only after
			// the delete call returns.
			String logoLoc = EldanexServerService.getInstance().getPreferencesService().get(EldanexServerService.getInstance().getSessionAccountId(webApp), "ALL", "COBRANDING_LOGO", "");
			FileService.deleteFile(new File(logoLoc));
			try {
				EldanexServerService.getInstance().getPreferencesService().set(EldanexServerService.getInstance().getSessionAccountId(webApp), "ALL", "COBRANDING_LOGO", "");
				loadSettings();
			} catch (Exception e) {
				Notification.show("Failed to set preference for custom logo because "+e.getMessage(), Notification.Type.ERROR_MESSAGE);
				return;
			}
			
		});
		loadSettings();
	}
	
	// Called after a logo upload with the stored file location
	private ICallback logoCallback = (sender,value)->{
		try {
			saveHeadline();
			EldanexServerService.getInstance().getPreferencesService().set(EldanexServerService.getInstance().getSessionAccountId(webApp), "ALL", "COBRANDING_LOGO", value.toString());
			loadSettings();
		} catch (Exception e) {
			Notification.show("Failed to set preference for custom logo because "+e.getMessage(), Notification.Type.ERROR_MESSAGE);
			return;
		}
	};
	
	private void saveHeadline() {
		try {
			EldanexServerService.getInstance().getPreferencesService().set(EldanexServerService.getInstance().getSessionAccountId(webApp), "ALL", "COBRANDING_HEADER", this.headlineField.getValue());
		} catch (Exception e) {
			Notification.show("Failed to save because "+e.getMessage(), Notification.Type.ERROR_MESSAGE);
			return;
		}
	}
	
	private void loadSettings() {
		try {
			String defHeader = EldanexServerService.getInstance().getPreferencesService().get(EldanexServerService.getInstance().getSessionAccountId(webApp), "ALL", "COBRANDING_HEADER", "");
			this.headlineField.setValue(defHeader);
		}catch(Exception e) {
			
		}
		
		String logoLoc = EldanexServerService.getInstance().getPreferencesService().get(EldanexServerService.getInstance().getSessionAccountId(webApp), "ALL", "COBRANDING_LOGO", "");
		// Cleared on every load so repeated loads never stack old previews; an empty stored path
		// leaves the panel empty.
		this.logoPanel.removeAllComponents();
		if(!logoLoc.isEmpty()) {
			Image logo = new Image("LOGO", new FileResource(new File(logoLoc)));
			logo.setWidth(192,Sizeable.Unit.PIXELS);
			this.logoPanel.addComponent(logo);
		}
	}

	

}
