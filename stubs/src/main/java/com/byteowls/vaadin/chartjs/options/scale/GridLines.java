/* Stand-in for the Vaadin 8 add-on vaadin-chartjs (com.byteowls:vaadin-chartjs, not served by any registry): grid line options of a scale. */
package com.byteowls.vaadin.chartjs.options.scale;

import com.byteowls.vaadin.chartjs.utils.And;

import java.io.Serializable;

public class GridLines<T> implements And<T>, Serializable {

	private static final long serialVersionUID = 1L;

	private final T parent;
	private boolean display = true;
	private boolean drawBorder = true;

	public GridLines(T parent) {
		this.parent = parent;
	}

	public GridLines<T> display(boolean display) {
		this.display = display;
		return this;
	}

	public GridLines<T> drawBorder(boolean drawBorder) {
		this.drawBorder = drawBorder;
		return this;
	}

	@Override
	public T and() {
		return parent;
	}
}
