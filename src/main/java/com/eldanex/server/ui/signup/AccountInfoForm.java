/*
 * Collects a new user's first name, last name, organization name and password for the second step
 * of signup. Each getter checks its own field and throws an Exception whose message is meant for
 * the user. SignupForm reads the getters one after another, so the first missing value stops
 * account creation.
 */
package com.eldanex.server.ui.signup;

import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.NetworkService;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;

public final class AccountInfoForm extends VerticalLayout {
	private TextField firstNameField, lastNameField, companyField;
	private PasswordForm passwordForm;
	
	public AccountInfoForm() {
		super();
		Map<String, String> userData = new HashMap<>();
		setMargin(true);
		setSpacing(true);
		Label label0 = new Label("<h3>Please Enter Your Information</h3>", ContentMode.HTML);
		addComponent(label0);
		
		Label label = new Label("Your password must be at least 8 characters and contain at least 1 upper case letter, 1 lower case letter, 1 number, and 1 special character");
		label.setWidth("100%");
		addComponent(label);	
				
		firstNameField = new TextField("First Name");
		firstNameField.setWidth("100%");		
		
		lastNameField = new TextField("Last Name");
		lastNameField.setWidth("100%");
		
		companyField = new TextField("Company/Business/Organization/Family Name");
		companyField.setWidth("100%");
		
		passwordForm = new PasswordForm();
		
		addComponents(firstNameField, lastNameField, companyField, passwordForm);
	}
	
	public final String getFirstName() throws Exception {
		if(firstNameField.isEmpty()) {
			throw new Exception("First name is required");
		}
		return firstNameField.getValue();
	}
	
	public final String getLastName() throws Exception {
		if(lastNameField.isEmpty()) {
			throw new Exception("Last name is required");
		}
		return lastNameField.getValue();
	}	
		
	public final String getCompanyName() throws Exception {
		// The organization name is required only on a SERVER_MANAGED install; on any other install
		// type an empty field is returned as is, without an error.
		if(NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER_MANAGED) {
			if(companyField.isEmpty()) {
				throw new Exception("Company/Business/Organization/Family name is required");
			}
		}
		return companyField.getValue();
	}
	/**
	 * Delegates to PasswordForm, which also checks strength and the confirm field.
	 */
	public final String getPassword() throws Exception {
		return passwordForm.getPassword();
	}
}
