/*
 * Holds the email field used by signup and password reset, and runs the code check that proves the
 * user owns that address. requestVerification rejects empty, invalid or disposable addresses, gets
 * a code from the MFA service and opens a dialog for the user to type it in. Only a matching code
 * calls the caller's callback, with DONE and the email. Callers keep one instance across attempts,
 * so waitMillis grows across blocked tries on it.
 */
package com.eldanex.server.ui.signup;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.LogService;
import com.eldanex.mail.DisposableEmail;
import com.eldanex.mail.MailSender;
import com.eldanex.vaadin.GenericDialog;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.logging.Level;

public final class EmailEntryForm extends VerticalLayout {
	private TextField emailField = new TextField("Email");

	//shows a fixed, read-only email address
	public EmailEntryForm(String email) {
		super();
		emailField.setWidth("100%");
		emailField.setValue(email);
		emailField.setReadOnly(true);
		addComponents(emailField);
	}

	//lets the user enter an email address
	public EmailEntryForm() {
		super();
		emailField.setWidth("100%");	
		Label label0 = new Label("<h3>Please enter email address to be used as an account id.</h3>", ContentMode.HTML);
		label0.setWidthFull();
		Label label = new Label("A verification code will be sent to this email address for verification.");
		label.setWidthFull();
		addComponents(label0, label, emailField);
	}

	/**
	 * Grows by 5000 with each blocked domain on this instance and is never reset: the first
	 * attempt waits 5 s, the second 10 s, the third 15 s.
	 */
	private int waitMillis = 0;
	private Object lock = new Object();
	
	public final void requestVerification(ICallback callback) throws Exception {		
		final String email = emailField.getValue();
		
		if(email == null || email.isEmpty()) {
			throw new Exception("Email cannot be empty");
		} else if(!MailSender.isValidEMailDomain(email) || DisposableEmail.isDisposable(email)) {
			LogService.log("Domain blocked:" + email, Level.WARNING);
			// each blocked attempt waits longer before failing
			waitMillis += 5000;
			// Object.wait needs the monitor of lock, so it must run inside synchronized; it blocks
			// the request thread for the whole delay.
			synchronized (lock) {
				lock.wait(waitMillis);
			}
			throw new Exception("Email domain is not allowed. Please choose another.");
		}
		final String verificationCode = EldanexServerService.getInstance().getMFAService().createVerificationCode(email);
	
		VerticalLayout layout = new VerticalLayout();		
		Label label = new Label("Please enter the code sent to " + email);
		final TextField field = new TextField("Verification Code");
		Button verifyButton = new Button("NEXT");
		layout.addComponents(label, field, verifyButton);
		
		// getUI() is only set once this form is attached, so the call must come after the form is
		// on screen.
		final GenericDialog dialog = new GenericDialog(getUI(), "", layout);
		dialog.setClosable(false);
		dialog.setResizable(false);
		
		// a wrong code may be tried again; after the fifth wrong code a new one must be requested
		final int[] wrongCodes = {0};
		// The intersection cast makes the listener Serializable, as Vaadin keeps listeners in the
		// session.
		verifyButton.addClickListener((Button.ClickListener & Serializable)(e) -> {
			if(field.getValue().equals(verificationCode)) {
				try {
					// The code is removed once it matches, so it cannot be used again; if removal
					// fails, this is logged and the user still proceeds.
					EldanexServerService.getInstance().getMFAService().removeVerificationCode(email);
				} catch (Exception e1) {
					LogService.log("Codes matched but bean could not be removed for bean: " + verificationCode, Level.WARNING);
					e1.printStackTrace();
				}
				dialog.close();
				callback.handleEvent(IEvent.EVENT.DONE, email);
			} else if(++wrongCodes[0] < 5) {
				Notification.show("Code did not match!", Notification.Type.ERROR_MESSAGE);
			} else {
				try {
					EldanexServerService.getInstance().getMFAService().removeVerificationCode(email);
				} catch (Exception e1) {
					LogService.log("Verification code could not be removed for: " + email, Level.WARNING);
					e1.printStackTrace();
				}
				dialog.close();
				Notification.show("Code did not match! Please request a new code.", Notification.Type.ERROR_MESSAGE);
			}			
		});
	}

	public final String getEmail() throws Exception {
		if(emailField.getValue().isEmpty()) {
			throw new Exception("Email is required");
		}
		return emailField.getValue();
	}
}
