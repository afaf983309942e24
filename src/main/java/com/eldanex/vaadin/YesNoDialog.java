/*
 * Builds a fixed-width, non-resizable dialog of a plain-text message above right-aligned YES and
 * NO buttons. Both buttons close it; YES then runs the handler, which the second constructor
 * builds from an ICallback.
 */
package com.eldanex.vaadin;

import com.eldanex.base.service.ICallback;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.themes.ValoTheme;

/**
 * A question with YES and NO buttons, shown on construction. YES runs the handler (or tells the callback
 * "YES") and closes; NO only closes.
 */
public class YesNoDialog extends GenericDialog {

	private static final long serialVersionUID = 1L;

	@FunctionalInterface
	public interface IYesNoHandler {
		void handleYesClicked();
	}

	public YesNoDialog(UI ui, String title, String message, IYesNoHandler handler) {
		super(ui, title, null, true, false);
		setWidth("450px");
		setResizable(false);

		// Newlines become spaces, so the message shows as one paragraph of plain text; a null
		// message shows empty.
		Label text = new Label(message == null ? "" : message.replace("\n", " "), ContentMode.TEXT);
		text.setWidth("100%");
		Button yes = new Button("YES");
		yes.addStyleName(ValoTheme.BUTTON_PRIMARY);
		Button no = new Button("NO");
		HorizontalLayout buttons = new HorizontalLayout(yes, no);
		VerticalLayout content = new VerticalLayout(text, buttons);
		content.setComponentAlignment(buttons, Alignment.BOTTOM_RIGHT);
		setComponent(content);

		yes.addClickListener(e -> {
			// The dialog closes before the handler runs, so it is gone even if the handler throws.
			close();
			if (handler != null)
				handler.handleYesClicked();
		});
		no.addClickListener(e -> close());
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public YesNoDialog(UI ui, String title, String message, ICallback callback) {
		// The callback gets "YES" and a null second argument; a null callback fails only when YES
		// is clicked.
		this(ui, title, message, () -> callback.handleEvent("YES", null));
	}
}
