/* Stand-in for the Vaadin 8 add-on vaadin-chartjs (com.byteowls:vaadin-chartjs, not served by any registry): tooltip options. */
package com.byteowls.vaadin.chartjs.options;

import com.byteowls.vaadin.chartjs.utils.And;

import java.io.Serializable;

public class Tooltips<T> implements And<T>, Serializable {

	private static final long serialVersionUID = 1L;

	private final T parent;
	private boolean enabled = true;

	public Tooltips(T parent) {
		this.parent = parent;
	}

	public Tooltips<T> enabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public T and() {
		return parent;
	}
}
