package com.eldanex.vaadin;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

/**
 * A form layout with a toolbar at the top and the form's fields centred below it.
 */
public class CenteredLayoutWithToolbar extends VerticalLayout {

	private static final long serialVersionUID = 1L;

	public Toolbar toolbar = new Toolbar();

	public CenteredLayoutWithToolbar() {
		setWidth("100%");
		addStyleName("b-centered-toolbar");
		// The toolbar is always the first component.
		addComponent(toolbar);
	}

	/** Removes the form's content; the toolbar stays. */
	@Override
	public void removeAllComponents() {
		super.removeAllComponents();
		// Put back so the toolbar stays first after the form is cleared.
		addComponent(toolbar);
	}

	public void addCenteredComponent(Component component) {
		addComponent(component);
		setComponentAlignment(component, Alignment.TOP_CENTER);
	}
}
