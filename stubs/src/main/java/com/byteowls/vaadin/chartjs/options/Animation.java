/* Stand-in for the Vaadin 8 add-on vaadin-chartjs (com.byteowls:vaadin-chartjs, not served by any registry): animation options. */
package com.byteowls.vaadin.chartjs.options;

import com.byteowls.vaadin.chartjs.utils.And;

import java.io.Serializable;

public class Animation<T> implements And<T>, Serializable {

	private static final long serialVersionUID = 1L;

	private final T parent;

	public Animation(T parent) {
		this.parent = parent;
	}

	/**
	 * This stub ignores the duration. vaadin-chartjs passes it to Chart.js.
	 */
	public Animation<T> duration(int milliseconds) {
		return this;
	}

	@Override
	public T and() {
		return parent;
	}
}
