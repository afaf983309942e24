/*
 * Shows a link to the license terms and an I ACCEPT button; pressing the button is the only way
 * forward, and it is reported through the callback.
 */
package com.eldanex.server.ui.signup;

import com.eldanex.base.service.ICallback;
import com.vaadin.server.ExternalResource;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

public final class LicenseAgreementForm extends VerticalLayout {

	public LicenseAgreementForm(ICallback callback) {
		super();
		setSpacing(true);
				
		Link licenseLink = new Link("Please click to review the Examplesoft License Agreement", new ExternalResource("https://www.examplesoft.example/license-terms/"));			
		// Opening the terms in a new window keeps this form, and its callback, on screen.
		licenseLink.setTargetName("_blank");
		addComponent(licenseLink);
		
		Label agreementLabel = new Label(
				"To proceed with the Examplesoft account creation, please click 'I ACCEPT' if you agree to the terms of the agreement.<br>"
				+"Note that accepting these terms is mandatory for the account creation and installation.", 
				ContentMode.HTML);
		agreementLabel.setWidthFull();
		addComponent(agreementLabel);
		
		addComponent(new Button("I ACCEPT", (Button.ClickListener & Serializable)(evt) -> {
			// The event name "ACCEPT" and empty data are passed; SignupApp ignores both and moves
			// on to the account form.
			callback.handleEvent("ACCEPT", "");
		}));
	}
}
