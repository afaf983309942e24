/* Stand-in for the Vaadin 8 add-on vaadin-chartjs (com.byteowls:vaadin-chartjs, not served by any registry): a bar chart's configuration. */
package com.byteowls.vaadin.chartjs.config;

import com.byteowls.vaadin.chartjs.data.Data;
import com.byteowls.vaadin.chartjs.options.types.BarChartOptions;

public class BarChartConfig implements ChartConfig {

	private static final long serialVersionUID = 1L;

	private final Data<BarChartConfig> data = new Data<>(this);
	private final BarChartOptions options = new BarChartOptions(this);
	private boolean horizontal;

	/** Bars run left to right. */
	public BarChartConfig horizontal() {
		horizontal = true;
		return this;
	}

	public boolean isHorizontal() {
		return horizontal;
	}

	@Override
	public Data<BarChartConfig> data() {
		return data;
	}

	public BarChartOptions options() {
		return options;
	}
}
