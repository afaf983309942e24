/*
 * Builds a form with recipient, subject and rich-text message fields and a send button, with the
 * message pre-filled from the given text. On click the button checks that all three values are
 * non-empty, splits the recipients on commas and hands the list to the message service reached
 * through the injected service. It then tells the callback to close with success. A failure from
 * sending is shown as an error notification and leaves the form open.
 */
package com.eldanex.server.ui.util;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.LogService;
import com.eldanex.service.ext.service.IService;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.RichTextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public final class EmailForm extends VerticalLayout {

    private IService service;
    private ICallback callback;

    public EmailForm(final IService service, final ICallback callback, final String message) {
        super();
        this.service = service;
        this.callback = callback;

        setWidth("100%");
        setMargin(false);

        final TextField to = new TextField("To");
        to.setWidth("600px");

        final TextField subject = new TextField("Subject");
        subject.setWidth("600px");

        final RichTextArea messageArea = new RichTextArea("Message");
        messageArea.setWidth("600px");
        // RichTextArea holds HTML, so the initial text is placed inside a paragraph element.
        messageArea.setValue("<p>" + message + "</p>");
        final Button send = new Button("SEND");
        send.addClickListener(e -> {
            final String addresses = to.getValue();
            final String subj = subject.getValue();
            final String msg = messageArea.getValue();
            // If any field is empty, nothing is sent and the "All fields are required"
            // notification is shown instead.
            if (!addresses.isEmpty() && !subj.isEmpty() && !msg.isEmpty()) {
                final List<String> adddr = new ArrayList<>();
                String addressesStr = addresses;
                while (addressesStr.contains(",")) {
                    adddr.add(addressesStr.substring(0, addressesStr.indexOf(",")).trim());
                    addressesStr = addressesStr.substring(addressesStr.indexOf(",") + 1);
                }
                // Adds the text after the final comma, or the whole string when there is no comma.
                adddr.add(addressesStr.trim());
                try {
                    this.service.getCoreService().getMessageService().sendEmail(adddr, subj, msg);
                    LogService.log("message:" + msg, Level.SEVERE);
                    // Reached only when sendEmail returns without throwing.
                    this.callback.handleEvent("close", "success");
                } catch (Exception ex) {
                    Notification.show("Could not send email, err: " + ex.getMessage(), Notification.Type.ERROR_MESSAGE);
                }
            } else {
                Notification.show("All fields are required", Notification.Type.ERROR_MESSAGE);
            }
        });
        addComponents(to, subject, messageArea, send);
        setComponentAlignment(send, Alignment.MIDDLE_CENTER);
    }

}
