/*
 * Stand-in for com.jarektoro:responsivelayout's ResponsiveColumn (Vaadin 8 add-on, not served by any registry):
 * one component in a 12-part grid column; the display rules become style names rl-col-{xs,sm,md,lg}-N that the
 * theme turns into widths.
 */
package com.jarektoro.responsivelayout;

import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;

public class ResponsiveColumn extends CssLayout {

	private static final long serialVersionUID = 1L;

	public enum ColumnComponentAlignment {LEFT, CENTER, RIGHT}

	public ResponsiveColumn() {
		addStyleName("rl-col");
	}

	/** Columns out of 12 on extra-small, small, medium and large screens. */
	public ResponsiveColumn withDisplayRules(int xs, int sm, int md, int lg) {
		for (String s : getStyleName().split(" "))
			if (s.startsWith("rl-col-"))
				removeStyleName(s);
		addStyleName("rl-col-xs-" + xs);
		addStyleName("rl-col-sm-" + sm);
		addStyleName("rl-col-md-" + md);
		addStyleName("rl-col-lg-" + lg);
		return this;
	}

	public ResponsiveColumn withComponent(Component component) {
		setComponent(component);
		return this;
	}

	public void setComponent(Component component) {
		removeAllComponents();
		if (component != null)
			addComponent(component);
	}

	public void setAlignment(ColumnComponentAlignment alignment) {
		for (ColumnComponentAlignment a : ColumnComponentAlignment.values())
			removeStyleName("rl-align-" + a.name().toLowerCase());
		addStyleName("rl-align-" + alignment.name().toLowerCase());
	}
}
