/* Stand-in for the Vaadin 8 add-on vaadin-chartjs (com.byteowls:vaadin-chartjs, not served by any registry): a pie chart's data set. */
package com.byteowls.vaadin.chartjs.data;

public class PieDataset extends Dataset<PieDataset> {

	private static final long serialVersionUID = 1L;

	public PieDataset addData(double value) {
		add(null, value);
		return this;
	}
}
