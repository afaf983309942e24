/* Stand-in for the Vaadin 8 add-on vaadin-chartjs (com.byteowls:vaadin-chartjs, not served by any registry): an options step with a display switch that returns to its parent builder. */
package com.byteowls.vaadin.chartjs.utils;

import java.io.Serializable;

public class Displayable<T> implements And<T>, Serializable {

	private static final long serialVersionUID = 1L;

	private final T parent;
	private boolean display = true;

	public Displayable(T parent) {
		this.parent = parent;
	}

	public Displayable<T> display(boolean display) {
		this.display = display;
		return this;
	}

	public boolean isDisplay() {
		return display;
	}

	@Override
	public T and() {
		return parent;
	}
}
