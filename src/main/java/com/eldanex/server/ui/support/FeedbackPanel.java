/*
 * Shows a feedback form with a type, a subject and a description, and on SEND checks each field,
 * builds a details block with the session user id and a version line, and passes all four to
 * TicketSender.send. The first failed check shows an error and stops the send. A successful send
 * resets the form, and a failed send leaves the input as it was.
 */
package com.eldanex.server.ui.support;

import com.eldanex.vaadin.CenteredLayoutWithToolbar;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Notification.Type;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class FeedbackPanel extends CenteredLayoutWithToolbar {	
	private IWebApp app;
	private List<String> types;
	private ComboBox typeBox = new ComboBox();
	private TextField subject;
	private TextArea description;
		
	public FeedbackPanel(IWebApp app) {
		super();
		FormLayout form;
		
		this.app = app;
		
		this.subject = new TextField("Subject");
		this.subject.setRequiredIndicatorVisible(true);
		this.subject.setWidth("100%");
		this.description = new TextArea("Description");
		this.description.setRequiredIndicatorVisible(true);
		this.description.setWidth("100%");
		
		// The first entry is both the initial selection and the value restored after a successful
		// send.
		this.types = new ArrayList<String>();		
		this.types.add("Bug");
		this.types.add("Feature");
		this.types.add("Support");
		
		this.typeBox.setItems(this.types);
		this.typeBox.setValue(this.types.get(0));
		this.typeBox.setCaption("Type");
		this.typeBox.setWidth("100%");
		
		form = new FormLayout();
		form.addComponent(this.typeBox);
		form.addComponent(this.subject);
		form.addComponent(this.description);
		this.addComponent(form);
		
		this.toolbar.addButton("SEND", null, (ClickListener & Serializable) event -> {
			// The chosen value must be one of the listed types; an empty choice is refused before
			// the text fields are checked.
			if(this.typeBox.getValue() == null || !types.contains(this.typeBox.getValue().toString())) {
				Notification.show("A feedback type must be selected",
						Type.ERROR_MESSAGE);
				return;
			}
			
			// Only an exactly empty string is refused; text of spaces alone passes.
			if(this.subject.getValue().equals("")) {
				Notification.show("A subject must be entered",
						Type.ERROR_MESSAGE);
				return;
			}
			
			if(this.description.getValue().equals("")) {
				Notification.show("A description must be entered",
						Type.ERROR_MESSAGE);
				return;
			}
			
			StringBuilder details = new StringBuilder();
			
			// If the user id cannot be read, the details keep whatever was appended before the
			// failure, and the send still goes ahead.
			try {
				details.append("TICKET SUBMITTED THROUGH MANAGEMENT CONSOLE");
				details
					.append("\nAcme User ID = ")
					.append(EldanexServerService.getInstance().getSessionUserId(app));
				details
					.append("\nVersion = 6.0.9.91.041224.1010");
			} catch(Exception ce) {
				ce.printStackTrace();
			}
			
			try {
				TicketSender.send(this.typeBox.getValue().toString(),
									this.subject.getValue(),
									this.description.getValue(),
									details.toString());
				
				Notification.show("Feedback was sent successfully!", Type.WARNING_MESSAGE);
				
				// The form is reset only after a successful send, so a failed attempt can be
				// retried without retyping.
				this.typeBox.setValue(this.types.get(0));
				this.subject.setValue("");
				this.description.setValue("");
			} catch(Exception e) {
				Notification.show("Something went wrong, please try again later", Type.ERROR_MESSAGE);
			}
		});
	}
}
