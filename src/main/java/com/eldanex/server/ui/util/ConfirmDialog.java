/*
 * Builds a confirmation dialog with the description above a right-aligned YES/NO button row, and
 * reports the chosen answer to the caller through the callback.
 */
package com.eldanex.server.ui.util;

import com.eldanex.common.util.ICallback;
import com.eldanex.vaadin.GenericDialog;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

public final class ConfirmDialog {
	
	public static void showConfirmDialog(UI ui, String title, String description, ICallback callback)
	{
		VerticalLayout vl = new VerticalLayout();
		final Button yesButton = new Button("YES");
		yesButton.addStyleName("primary");
		
		final Button noButton = new Button("NO");
		noButton.addStyleName("primary");
		
		HorizontalLayout hl = new HorizontalLayout();
		hl.addComponents(yesButton, noButton);
		hl.addStyleName("b-margin-top");
		
		Label lab = new Label(description);
		lab.setWidth("100%");
		lab.addStyleName("b-wrap-label");
		
		vl.addComponents(lab, hl);
		vl.setComponentAlignment(hl, Alignment.BOTTOM_RIGHT);
		
		final GenericDialog dialog = new GenericDialog(ui, title, vl, false);
		dialog.setClosable(true);
		dialog.setResizable(false);
		dialog.setDraggable(false);
		dialog.setResponsive(true);
		dialog.setWidth("500");
		
		// Each button passes its own label as the first argument and an empty string as the
		// second, then closes the dialog. The intersection cast makes the lambda serializable, so
		// it can be kept with the Vaadin session.
		yesButton.addClickListener((Button.ClickListener & Serializable) event -> {
			callback.handleEvent("YES", "");
			dialog.close();
		});
		
		noButton.addClickListener((Button.ClickListener & Serializable) event -> {
			callback.handleEvent("NO", "");
			dialog.close();
		});
	}
}
