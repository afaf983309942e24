/*
 * Stand-in for com.jarektoro:responsivelayout's ResponsiveRow (Vaadin 8 add-on, not served by any registry):
 * a row of columns on Vaadin's CssLayout; spacing and margin become style names the theme sizes.
 */
package com.jarektoro.responsivelayout;

import com.vaadin.ui.CssLayout;

public class ResponsiveRow extends CssLayout {

	private static final long serialVersionUID = 1L;

	public enum SpacingSize {SMALL, NORMAL, LARGE}

	public enum MarginSize {SMALL, NORMAL, LARGE}

	public ResponsiveRow() {
		addStyleName("rl-row");
		setWidth("100%");
	}

	public ResponsiveColumn addColumn() {
		ResponsiveColumn column = new ResponsiveColumn();
		addComponent(column);
		return column;
	}

	public void setSpacing(SpacingSize size, boolean spacing) {
		String style = "rl-spacing-" + size.name().toLowerCase();
		if (spacing)
			addStyleName(style);
		else
			removeStyleName(style);
	}

	/** Margin of the given size on screens of the given size and up. */
	public void setMargin(MarginSize size, ResponsiveLayout.DisplaySize from) {
		addStyleName("rl-margin-" + size.name().toLowerCase() + "-" + from.name().toLowerCase());
	}
}
