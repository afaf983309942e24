/*
 * Creates a new user in two steps driven by one NEXT button: verify an email address, then collect
 * name, organization and password and create the records. currentComponent selects the step.
 * emailForm is chosen by the constructor and may be read-only with a preset address, while
 * accountInfoForm is built once together with this form. How the user is stored depends on the
 * install type: SERVER_MANAGED adds a new account and sets cookies, and any other type adds the
 * user to the account id supplied in userData.
 */
package com.eldanex.server.ui.signup;

import com.eldanex.base.service.AuthenticationInfo;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.NetworkService;
import com.eldanex.common.util.ItemBean;
import com.eldanex.mail.DisposableEmail;
import com.eldanex.mail.MailSender;
import com.eldanex.service.ext.service.IPreferences;
import com.eldanex.vaadin.CenteredLayoutWithToolbar;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class SignupForm extends CenteredLayoutWithToolbar  {
	private EmailEntryForm emailForm;
	private AccountInfoForm accountInfoForm = new AccountInfoForm();
	private AbstractComponent currentComponent;
	private Object lock = new Object();
	private Map<String, String> userData = null;
	private IWebApp webApp;
	private ICallback callback;
	
	private AuthenticationInfo authInfo;
	
	public SignupForm(IWebApp webApp, ICallback callback) throws Exception {
		super();
		setMargin(true);
		setSpacing(true);
		this.webApp = webApp;
		this.callback = callback;
		emailForm = new EmailEntryForm();
		buildForm();
	}
	
	public SignupForm(IWebApp webApp, ICallback callback, Map<String, String> userData) throws Exception {
		super();
		setMargin(true);
		setSpacing(true);
		this.webApp = webApp;
		this.callback = callback;
		this.userData = userData;
		// On a SERVER install the link must supply the user id, which is then shown read-only; on
		// other install types a supplied id is preset, and without one the user types it in.
		if(NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
			if(userData == null || !userData.containsKey(IUser.USERID)) {
				throw new Exception("Invalid link");
			} else {
				emailForm = new EmailEntryForm(userData.get(IUser.USERID));
			}
		} else {
			if(userData != null && userData.containsKey(IUser.USERID)) {
				emailForm = new EmailEntryForm(userData.get(IUser.USERID));			
			} else {
				emailForm = new EmailEntryForm();
			}
		}
		buildForm();
	}

	private void buildForm() {
		toolbar.addButton("NEXT", null, new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				try {					
					if(currentComponent == emailForm) {
						ItemBean userBean = EldanexServerService.getInstance().getAccountService().getUser(emailForm.getEmail());
						boolean add = false;
						// A new address may sign up, as may a user whose ACCOUNTS list is
						// non-empty or who has no ACCOUNTS property; a user with an empty ACCOUNTS
						// list gets "Account already exists". An error while reading the property
						// is ignored and leaves add false.
						if(userBean == null) {
							add = true;
						} else {
							try {
								if(userBean.hasProperty("ACCOUNTS")) {
									Collection<?> acctList = (Collection<?>)userBean.getProperty("ACCOUNTS");
									if(!acctList.isEmpty()) add = true;
								} else {
									add = true;
								}
							} catch(Exception e) {}									
						}
						
						if(add) {
							emailForm.requestVerification(new ICallback() {
								@Override
								public void handleEvent(Object evtName, Object data) {
									if(evtName.toString().equalsIgnoreCase(IEvent.EVENT.DONE.name())) {
										//if complete
										removeAllComponents();
										addComponent(accountInfoForm);
										currentComponent = accountInfoForm;
									}
								}								
							});
						} else {
							throw new Exception("Account already exists");
						}
					} else if(currentComponent == accountInfoForm) {
						String emailId = emailForm.getEmail();
						// The domain check runs again here, on the lower-cased address, before
						// anything is created.
						emailId = emailId.toLowerCase();
						if(!MailSender.isValidEMailDomain(emailId) || DisposableEmail.isDisposable(emailId)) {
							throw new Exception("Email domain is not allowed. Please choose another.");
						}
									
						final String email = emailId;
						final Map<String, Object> accountProps = new HashMap<>();
						final Map<String, Object> userProps = new HashMap<>();
						userProps.put(IUser.USERID, email);
						userProps.put(IUser.FNAME, accountInfoForm.getFirstName());
						userProps.put(IUser.LNAME, accountInfoForm.getLastName());
						accountProps.put(IUser.ACCOUNTNAME, accountInfoForm.getCompanyName());
						// Each new account is marked as CLIENT install type, whatever this
						// server's own type is.
						accountProps.put(IPreferences.INSTALLTYPE, IEldanex.INSTALL_TYPE.CLIENT.name());
						if(NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER_MANAGED) {							
							long accountId = EldanexServerService.getInstance().getAccountService()
									.addAccount(email, accountInfoForm.getPassword(), userProps, accountProps);
							webApp.setCookie("accountId", Long.toString(accountId));
							webApp.setCookie("userId", email);
						} else {//server							
							EldanexServerService.getInstance().getAccountService()
								.addNewUser(Long.parseLong(userData.get(IUser.ACCOUNTID)), email, accountInfoForm.getPassword(), userProps);
						}
						Notification.show("Account created", Notification.Type.WARNING_MESSAGE);
						if(callback != null) {
							// SignupApp uses this call only to switch to its completion view.
							callback.handleEvent("NEXT", authInfo);
						}
					}
				} catch(Throwable t) {
					Notification.show(t.getMessage(), Notification.Type.ERROR_MESSAGE);
				}
			}
		});
		addComponent(emailForm);
		currentComponent = emailForm;
	}
}
