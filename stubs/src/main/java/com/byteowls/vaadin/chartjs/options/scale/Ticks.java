/* Stand-in for the Vaadin 8 add-on vaadin-chartjs (com.byteowls:vaadin-chartjs, not served by any registry): tick options of a scale. */
package com.byteowls.vaadin.chartjs.options.scale;

import com.byteowls.vaadin.chartjs.utils.Displayable;

public class Ticks<T> extends Displayable<T> {

	private static final long serialVersionUID = 1L;

	public Ticks(T parent) {
		super(parent);
	}
}
