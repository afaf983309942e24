/* Stand-in for the Vaadin 8 add-on vaadin-chartjs (com.byteowls:vaadin-chartjs, not served by any registry): legend options. */
package com.byteowls.vaadin.chartjs.options;

import com.byteowls.vaadin.chartjs.utils.And;

import java.io.Serializable;

public class Legend<T> implements And<T>, Serializable {

	private static final long serialVersionUID = 1L;

	private final T parent;
	private boolean display = true;

	public Legend(T parent) {
		this.parent = parent;
	}

	public Legend<T> display(boolean display) {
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
