/* Stand-in for the Vaadin 8 add-on vaadin-chartjs (com.byteowls:vaadin-chartjs, not served by any registry): one data set: a label, colours, and values (each with an optional label). */
package com.byteowls.vaadin.chartjs.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class Dataset<D extends Dataset<D>> implements Serializable {

	private static final long serialVersionUID = 1L;

	private String label;
	private final List<String> colors = new ArrayList<>();
	private final List<String> dataLabels = new ArrayList<>();
	private final List<Double> data = new ArrayList<>();

	@SuppressWarnings("unchecked")
	protected D self() {
		return (D) this;
	}

	public D label(String label) {
		this.label = label;
		return self();
	}

	public D backgroundColor(String... colors) {
		this.colors.addAll(Arrays.asList(colors));
		return self();
	}

	protected void add(String dataLabel, Double value) {
		dataLabels.add(dataLabel);
		data.add(value);
	}

	public String getLabel() {
		return label;
	}

	public List<String> getBackgroundColors() {
		return colors;
	}

	public List<String> getDataLabels() {
		return dataLabels;
	}

	public List<Double> getData() {
		return data;
	}
}
