/* Stand-in for the Vaadin 8 add-on vaadin-chartjs (com.byteowls:vaadin-chartjs, not served by any registry): a chart's configuration, as ChartJs draws it. */
package com.byteowls.vaadin.chartjs.config;

import com.byteowls.vaadin.chartjs.data.Data;

import java.io.Serializable;

public interface ChartConfig extends Serializable {
	/** The labels and data sets. */
	Data<?> data();
}
