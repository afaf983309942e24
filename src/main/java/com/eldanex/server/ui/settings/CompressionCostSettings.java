/*
 * Shows the compression cost per MB in one text field and stores it through the compression
 * service. Saving happens when ENTER is pressed in the field or when SAVE is clicked, and both
 * paths run the same parse-and-set steps.
 */
package com.eldanex.server.ui.settings;

import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.CenteredLayoutWithToolbar;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutListener;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;

import java.io.Serializable;

public final class CompressionCostSettings extends CenteredLayoutWithToolbar {

	public CompressionCostSettings(IService service) {
		Label costLabel = new Label("Cost per MB $");
		TextField cost = new TextField();
		cost.setValue(""+service.getCompressionService().getCostPerMB());
		cost.addShortcutListener(new ShortcutListener("cost per gb", KeyCode.ENTER, null) {
			@SuppressWarnings("synthetic-access")
			@Override
			public void handleAction(Object arg0, Object arg1) {
				try {
					// Input such as "0.25" becomes 0.25, while "abc" or an empty field throws
					// NumberFormatException, caught below, so the stored cost stays unchanged and
					// a warning is shown.
					double amount = Double.parseDouble(cost.getValue());
					service.getCompressionService().setCostPerMB(amount);
					Notification.show("Value updated successfully",Notification.Type.WARNING_MESSAGE);
				}catch(Exception e) {
					Notification.show("Enter correct amount value",Notification.Type.WARNING_MESSAGE);
				}
			}
		});
		
		HorizontalLayout row = new HorizontalLayout(costLabel,cost);
		// Centres the caption vertically within the row.
		row.setComponentAlignment(costLabel, Alignment.MIDDLE_LEFT);
		addComponent(row);

		toolbar.addButton("SAVE",null,(Button.ClickListener & Serializable)event -> {
			try {
				double amount = Double.parseDouble(cost.getValue());
				service.getCompressionService().setCostPerMB(amount);
				Notification.show("Value updated successfully",Notification.Type.WARNING_MESSAGE);
			}catch(Exception e) {
				Notification.show("Enter correct amount value",Notification.Type.WARNING_MESSAGE);
			}
		});
	}
	

}
