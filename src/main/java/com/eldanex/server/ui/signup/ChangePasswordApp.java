/*
 * Hosts the password-reset flow as a Vaadin app whose whole content is a ChangePasswordForm; the
 * load, close, login and authenticate hooks are left empty.
 */
package com.eldanex.server.ui.signup;

import com.eldanex.vaadin.VaadinApp8;
import com.vaadin.ui.AbstractComponentContainer;
import com.vaadin.ui.AbstractLayout;

public class ChangePasswordApp extends VaadinApp8 {
	private ChangePasswordForm changePasswordForm;
	
	public ChangePasswordApp() throws Exception {
		super("default", "eldanex-r", "Reset Password", "b-reset-password", false);
		// The form gets this app so it can call logout once the password is changed.
		changePasswordForm = new ChangePasswordForm(this);
	}

	@Override
	public AbstractComponentContainer getAppContainer() {
		return changePasswordForm;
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
