/* Stand-in for the Vaadin 8 add-on vaadin-chartjs (com.byteowls:vaadin-chartjs, not served by any registry): a linear (numeric) scale. */
package com.byteowls.vaadin.chartjs.options.scale;

public class LinearScale extends BaseScale<LinearScale> {

	private static final long serialVersionUID = 1L;

	private final LinearTicks<LinearScale> ticks = new LinearTicks<>(this);

	public LinearTicks<LinearScale> ticks() {
		return ticks;
	}

	@Override
	public Double getMax() {
		return ticks.getMax();
	}
}
