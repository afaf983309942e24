/* Stand-in for the Vaadin 8 add-on vaadin-chartjs (com.byteowls:vaadin-chartjs, not served by any registry): a scale of the chart type's default kind (categories for bars). */
package com.byteowls.vaadin.chartjs.options.scale;

public class DefaultScale extends BaseScale<DefaultScale> {

	private static final long serialVersionUID = 1L;

	private final Ticks<DefaultScale> ticks = new Ticks<>(this);

	public Ticks<DefaultScale> ticks() {
		return ticks;
	}

	@Override
	public Double getMax() {
		return null;
	}
}
