/* Stand-in for the Vaadin 8 add-on vaadin-chartjs (com.byteowls:vaadin-chartjs, not served by any registry): a pie chart's options. */
package com.byteowls.vaadin.chartjs.options.types;

import com.byteowls.vaadin.chartjs.config.PieChartConfig;

import java.io.Serializable;

public class PieChartOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	private final PieChartConfig config;

	public PieChartOptions(PieChartConfig config) {
		this.config = config;
	}

	/**
	 * This stub ignores the flag. vaadin-chartjs passes it to Chart.js.
	 */
	public PieChartOptions responsive(boolean responsive) {
		return this;
	}

	/** Ends the options; returns the chart's configuration. */
	public PieChartConfig done() {
		return config;
	}
}
