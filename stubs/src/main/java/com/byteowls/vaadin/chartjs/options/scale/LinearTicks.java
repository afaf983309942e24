/* Stand-in for the Vaadin 8 add-on vaadin-chartjs (com.byteowls:vaadin-chartjs, not served by any registry): tick options of a linear scale. */
package com.byteowls.vaadin.chartjs.options.scale;

public class LinearTicks<T> extends Ticks<T> {

	private static final long serialVersionUID = 1L;

	private Double max;

	public LinearTicks(T parent) {
		super(parent);
	}

	public LinearTicks<T> max(Double max) {
		this.max = max;
		return this;
	}

	public Double getMax() {
		return max;
	}
}
