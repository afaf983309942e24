/*
 * Stand-in for com.jarektoro:responsivelayout (Vaadin 8 add-on ResponsiveLayout, not served by any registry):
 * a server-side container of rows on Vaadin's CssLayout, with the members the UI calls. The grid behaviour
 * comes from the column style names (theme eldanex-r, rl-col-*).
 */
package com.jarektoro.responsivelayout;

import com.vaadin.ui.CssLayout;

public class ResponsiveLayout extends CssLayout {

	private static final long serialVersionUID = 1L;

	public enum DisplaySize {XS, SM, MD, LG}

	public ResponsiveLayout() {
		addStyleName("rl-layout");
	}

	public ResponsiveRow addRow() {
		return addRow(new ResponsiveRow());
	}

	public ResponsiveRow addRow(ResponsiveRow row) {
		addComponent(row);
		return row;
	}

	/** A scrollable layout scrolls its rows inside its own height. */
	public void setScrollable(boolean scrollable) {
		if (scrollable)
			addStyleName("rl-scrollable");
		else
			removeStyleName("rl-scrollable");
	}
}
