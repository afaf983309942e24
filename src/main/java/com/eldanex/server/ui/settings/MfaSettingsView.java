/*
 * Offers one checkbox that turns multi-factor authentication on or off for the account of the
 * current session. The starting state is read from the MFA service when the view is built, and
 * each change is written back at once, with no save button.
 */
package com.eldanex.server.ui.settings;

import com.eldanex.vaadin.IWebApp;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.data.HasValue;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

public final class MfaSettingsView extends VerticalLayout {
	private IWebApp webApp;
	public MfaSettingsView(IWebApp webApp) {
		this.webApp = webApp;
		this.setWidth("100%");
		this.setMargin(true);
		MfaSettingsView me = this;
		
		// The account is taken from the session held by webApp, so the view always shows the
		// signed-in account's setting.
		boolean mfaEnabled = EldanexServerService.getInstance().getMFAService().
				isMFAEnabled(EldanexServerService.getInstance().getSessionAccountId(me.webApp));
		
		CheckBox mfaCheckBox = new CheckBox("Enable multi-factor authentication", mfaEnabled);
		mfaCheckBox.addValueChangeListener((HasValue.ValueChangeListener<Boolean> & Serializable)(e)->{
			try {
				EldanexServerService.getInstance().getMFAService().setMFAEnabled(EldanexServerService.getInstance().
						getSessionAccountId(me.webApp), e.getValue());
			}catch(Exception ex) {
				Notification.show("Failed to update MFA settings because "+ex.getMessage());
			}
		});
		
		me.addComponent(mfaCheckBox);
		
	}
}
