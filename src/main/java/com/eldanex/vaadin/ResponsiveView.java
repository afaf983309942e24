package com.eldanex.vaadin;

import com.jarektoro.responsivelayout.ResponsiveRow;
import com.vaadin.ui.Component;
import com.vaadin.ui.MenuBar;

/**
 * A responsive row of cards with a menu bar of view actions at the top: addView places a component in a
 * column as wide as the given parts of 12 on extra-small, small, medium and large screens.
 */
public class ResponsiveView extends ResponsiveRow {

	private static final long serialVersionUID = 1L;

	private final MenuBar toolbar = new MenuBar();

	public ResponsiveView() {
		addStyleName("b-responsive-view");
		toolbar.addStyleName("b-view-toolbar");
		toolbar.setVisible(false);
		// The toolbar is always the first column, full width on every screen size, and hidden
		// until its first item.
		addColumn().withDisplayRules(12, 12, 12, 12).withComponent(toolbar);
	}

	public void addView(Component view, int xs, int sm, int md, int lg) {
		// Widths are parts of 12, e.g. 12, 6, 4, 3 gives one, two, three or four views per row as
		// screens widen.
		addColumn().withDisplayRules(xs, sm, md, lg).withComponent(view);
	}

	public MenuBar.MenuItem addToolBarItem(String caption, MenuBar.Command command) {
		toolbar.setVisible(true);
		return toolbar.addItem(caption, command);
	}

	/** Releases what the view holds; subclasses clear their content here. The view is detached after it. */
	public void close() {
	}
}
