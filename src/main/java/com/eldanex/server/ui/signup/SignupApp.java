/*
 * Runs the account signup page, where a fixed-width panel first shows the license form, then a
 * SignupForm once the terms are accepted, and a CompletionView on success. Values passed in the
 * encrypted "data" request parameter, such as a preset user id and account id, are handed on to
 * SignupForm.
 */
package com.eldanex.server.ui.signup;

import com.eldanex.base.service.EncryptionService;
import com.eldanex.vaadin.VaadinApp8;
import com.eldanex.server.ui.setup.CompletionView;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractComponentContainer;
import com.vaadin.ui.AbstractLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;

public class SignupApp extends VaadinApp8 {
	private Panel panel = new Panel("Create Account");
	private VerticalLayout layout = new VerticalLayout();
	private Map<String, String> userData = null;
	
	public SignupApp() {
		super("default", "eldanex-r", "Signup", "b-signup", false);
		panel.setWidth(50, Sizeable.Unit.PERCENTAGE);	
		panel.setHeight("700px");
		layout.setSpacing(false);
		layout.setSizeFull();
		layout.addComponent(panel);
		layout.setComponentAlignment(panel, Alignment.TOP_CENTER);
	}

	@Override
	public AbstractComponentContainer getAppContainer() {
		try {
			// An absent or undecryptable parameter leaves an empty map instead of failing the
			// page; SignupForm then decides whether that is allowed.
			userData = EncryptionService.decryptMap(getParamFirstValue("data"), false);
		} catch(Exception e) {
			userData = new HashMap<>();
		}
		LicenseAgreementForm licenseForm = new LicenseAgreementForm((evtName, data)->{
			panel.setContent(this.buildAccountForm());
		});
		panel.setContent(licenseForm);		
		return layout;
	}

	private AbstractComponentContainer buildAccountForm() {
		try {
			return new SignupForm(this, (evtName, data) -> {
				panel.setContent(new CompletionView());
			}, this.userData);			
		} catch (Exception e) {
			Notification.show("Signup failed to load because " + e.getMessage(), Notification.Type.ERROR_MESSAGE);
			e.printStackTrace();
			return new HorizontalLayout(new Label(e.getMessage()));
		}
	}

	@Override
	public void load() {
	}

	@Override
	public void closeApp() {
	}

	@Override
	protected void authenticate(String uid, String psw) throws Exception {
	}

	@Override
	public void onLoginFormLoaded(AbstractLayout loginLayout) {
	}
}
