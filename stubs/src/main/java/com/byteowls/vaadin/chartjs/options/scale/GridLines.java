/* Stand-in for the Vaadin 8 add-on vaadin-chartjs (com.byteowls:vaadin-chartjs, not served by any registry): grid line options of a scale. */
package com.byteowls.vaadin.chartjs.options.scale;

import com.byteowls.vaadin.chartjs.utils.Displayable;

public class GridLines<T> extends Displayable<T> {

	private static final long serialVersionUID = 1L;

	public GridLines(T parent) {
		super(parent);
	}

	@Override
	public GridLines<T> display(boolean display) {
		super.display(display);
		return this;
	}

	/**
	 * This stub ignores the flag. vaadin-chartjs passes it to Chart.js.
	 */
	public GridLines<T> drawBorder(boolean drawBorder) {
		return this;
	}
}
