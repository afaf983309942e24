/*
 * Walks a user through resetting a password in two steps driven by one NEXT button: first confirm
 * the email and its verification code, then enter a new password. currentComponent records which
 * step is shown and so decides what NEXT does. formData carries the verified user id from the
 * first step to the second.
 */
package com.eldanex.server.ui.signup;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IUser;
import com.eldanex.common.util.ItemBean;
import com.eldanex.vaadin.CenteredLayoutWithToolbar;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;

import java.util.HashMap;
import java.util.Map;

public final class ChangePasswordForm extends CenteredLayoutWithToolbar {
	private EmailEntryForm emailForm;
	private PasswordForm passwordForm;
	private AbstractComponent currentComponent;
	private Map<String, String> formData = new HashMap<>();
	private IWebApp webApp;
	public ChangePasswordForm(String userId, IWebApp webApp) {
		super();
		this.webApp = webApp;
		emailForm = new EmailEntryForm(userId);
		buildForm();
	}

	public ChangePasswordForm(IWebApp webApp) {
		super();
		this.webApp = webApp;
		emailForm = new EmailEntryForm();
		buildForm();
	}

	private void buildForm() {
		this.passwordForm = new PasswordForm();
		
		toolbar.addButton("NEXT", null, new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				try {
					// The account must exist and have ACTIVATED set to "true", in any case, before
					// a code is sent; otherwise an error is shown and the email step stays.
					if(currentComponent == emailForm) {
						ItemBean userBean = EldanexServerService.getInstance().getAccountService().getUser(emailForm.getEmail());
						if(userBean == null) {
							Notification.show("Account does not exist", Notification.Type.ERROR_MESSAGE);
							return;
						}
						if(userBean.hasProperty(IUser.ACTIVATED) 
								&& userBean.getProperty(IUser.ACTIVATED).toString().equalsIgnoreCase("true")) {
							emailForm.requestVerification(new ICallback() {
								@Override
								public void handleEvent(Object evtName, Object data) {
									if(evtName.toString().equalsIgnoreCase(IEvent.EVENT.DONE.name())) {
										// The callback data is the email that passed verification,
										// which changePassword later uses as the user id.
										formData.put(IUser.USERID, data.toString());
										//if complete
										removeAllComponents();
										addComponent(passwordForm);
										currentComponent = passwordForm;
									}
								}								
							});
						} else {
							Notification.show("Account is not activated", Notification.Type.ERROR_MESSAGE);
							return;
						}
					} else if(currentComponent == passwordForm) {
						// getPassword throws on missing, weak or mismatched input; the catch below
						// shows that message and the password step stays on screen for another
						// try.
						EldanexServerService.getInstance().getAccountService()
							.changePassword(formData.get(IUser.USERID), passwordForm.getPassword());
						Notification.show("Password changed");
						webApp.logout("/b6/manage");
						return;
					}
				} catch(Exception e) {
					Notification.show("Unable to chnage password because " + e.getMessage(), Notification.Type.ERROR_MESSAGE);
					e.printStackTrace();
					return;
				}
			}
		});
		addComponent(emailForm);
		currentComponent = emailForm;
	}
}
