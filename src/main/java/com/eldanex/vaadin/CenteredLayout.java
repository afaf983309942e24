package com.eldanex.vaadin;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

/**
 * A full-width layout whose content sits in a column centred on the page.
 */
public class CenteredLayout extends VerticalLayout {

	private static final long serialVersionUID = 1L;

	private final VerticalLayout center = new VerticalLayout();

	public CenteredLayout() {
		// The String overload sizes this layout itself; setWidth(int) below sizes only the column.
		setWidth("100%");
		setMargin(false);
		center.setMargin(false);
		center.setWidth("100%");
		center.addStyleName("b-centered");
	}

	/** Adds to the centred column, which goes below what was added to the layout before. */
	public void addCenteredComponent(Component component) {
		// The column is added on the first centred component only, so it sits below what was added
		// before and above what is added later.
		if (center.getParent() == null) {
			addComponent(center);
			setComponentAlignment(center, Alignment.TOP_CENTER);
		}
		center.addComponent(component);
		center.setComponentAlignment(component, Alignment.TOP_CENTER);
	}

	/** Sets the width of the centred column, in percent of the page. */
	public void setWidth(int percent) {
		// The layout itself stays at full width.
		center.setWidth(percent, Unit.PERCENTAGE);
	}
}
