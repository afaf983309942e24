/* Stand-in for the Vaadin 8 add-on vaadin-chartjs (com.byteowls:vaadin-chartjs, not served by any registry): a chart's labels and data sets. */
package com.byteowls.vaadin.chartjs.data;

import com.byteowls.vaadin.chartjs.utils.And;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Data<T> implements And<T>, Serializable {

	private static final long serialVersionUID = 1L;

	private final T parent;
	private final List<String> labels = new ArrayList<>();
	private final List<Dataset<?>> datasets = new ArrayList<>();

	public Data(T parent) {
		this.parent = parent;
	}

	public Data<T> labels(String... labels) {
		this.labels.addAll(Arrays.asList(labels));
		return this;
	}

	public Data<T> addDataset(Dataset<?> dataset) {
		datasets.add(dataset);
		return this;
	}

	public List<String> getLabels() {
		return labels;
	}

	public List<Dataset<?>> getDatasets() {
		return datasets;
	}

	@Override
	public T and() {
		return parent;
	}
}
