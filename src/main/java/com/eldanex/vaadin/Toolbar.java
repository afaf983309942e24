package com.eldanex.vaadin;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.themes.ValoTheme;

/**
 * A row of buttons and small fields above a view.
 */
public class Toolbar extends HorizontalLayout {

	private static final long serialVersionUID = 1L;

	public Toolbar() {
		setMargin(false);
		setSpacing(true);
		addStyleName("b-toolbar");
		// Buttons and fields line up on their vertical middle.
		setDefaultComponentAlignment(Alignment.MIDDLE_LEFT);
	}

	public void add(Component component) {
		addComponent(component);
	}

	/**
	 * Adds a small borderless button. A non-empty style is added to the button's style names.
	 */
	public Button addButton(String caption, String style, Button.ClickListener listener) {
		Button button = new Button(caption);
		button.addStyleName(ValoTheme.BUTTON_SMALL);
		button.addStyleName(ValoTheme.BUTTON_BORDERLESS_COLORED);
		// A null or empty style adds nothing.
		if (style != null && !style.isEmpty())
			button.addStyleName(style);
		// Without a listener the button does nothing when clicked.
		if (listener != null)
			button.addClickListener(listener);
		addComponent(button);
		return button;
	}
}
