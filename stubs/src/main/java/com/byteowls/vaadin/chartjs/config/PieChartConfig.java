/* Stand-in for the Vaadin 8 add-on vaadin-chartjs (com.byteowls:vaadin-chartjs, not served by any registry): a pie chart's configuration. */
package com.byteowls.vaadin.chartjs.config;

import com.byteowls.vaadin.chartjs.data.Data;
import com.byteowls.vaadin.chartjs.options.types.PieChartOptions;

public class PieChartConfig implements ChartConfig {

	private static final long serialVersionUID = 1L;

	private final Data<PieChartConfig> data = new Data<>(this);
	private final PieChartOptions options = new PieChartOptions(this);

	@Override
	public Data<PieChartConfig> data() {
		return data;
	}

	public PieChartOptions options() {
		return options;
	}
}
