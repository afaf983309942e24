/* Stand-in for the Vaadin 8 add-on vaadin-chartjs (com.byteowls:vaadin-chartjs, not served by any registry): a bar chart's data set. */
package com.byteowls.vaadin.chartjs.data;

public class BarDataset extends Dataset<BarDataset> {

	private static final long serialVersionUID = 1L;

	private String stack;

	public BarDataset addLabeledData(String label, Double value) {
		add(label, value);
		return this;
	}

	/**
	 * This stub ignores the id. vaadin-chartjs passes it to the chart.
	 */
	public BarDataset xAxisID(String id) {
		return this;
	}

	/** Data sets with the same stack share one bar. */
	public BarDataset stack(String stack) {
		this.stack = stack;
		return this;
	}

	public String getStack() {
		return stack;
	}
}
