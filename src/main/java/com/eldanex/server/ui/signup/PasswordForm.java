/*
 * Provides a password field and a confirm field, and checks the pair only when getPassword is
 * called.
 */
package com.eldanex.server.ui.signup;

import com.eldanex.vaadin.IWebApp;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.VerticalLayout;

import java.util.regex.Pattern;

public final class PasswordForm extends VerticalLayout {
	private IWebApp webApp;
	private PasswordField passwordField, confirmField;
	/**
	 * Requires a digit, a lower case letter, an upper case letter, one of the listed special
	 * characters, no whitespace and at least 8 characters: "Abcdef1!" passes, while "abcdef1!"
	 * fails for lack of an upper case letter.
	 */
	private String passwordPattern = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[@#$%^&+=!~`_()])(?=\\S+$).{8,}$";
		
	public PasswordForm() {
		super();
		this.webApp = webApp;
		setMargin(false);
	
		passwordField = new PasswordField("Password");
		passwordField.setWidth("100%");
		passwordField.setPlaceholder("At least 8 characters with 1 upper case letter, 1 lower case letter, 1 number, and 1 special character.");		
		confirmField = new PasswordField("Confirm Password");
		confirmField.setWidth("100%");
		addComponents(passwordField, confirmField);
	}

	public final String getPassword() throws Exception {
		if(passwordField.isEmpty() || confirmField.isEmpty()) {
			throw new Exception("Password is required");
		}
		final String pwd = passwordField.getValue();
		// Strength is checked before the confirm field, so a weak password is reported even when
		// the two entries differ.
		boolean matches = Pattern.matches(passwordPattern, pwd);
		if (matches == false) {
			throw new Exception("Password does not meet requirements");
		} else if(!passwordField.getValue().equals(confirmField.getValue())) {
			throw new Exception("Passwords did not match");
		}
		return passwordField.getValue();
	}	
}
