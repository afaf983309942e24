/* Stand-in for the Vaadin 8 add-on vaadin-chartjs (com.byteowls:vaadin-chartjs, not served by any registry): the scales (axes) of a chart. */
package com.byteowls.vaadin.chartjs.options;

import com.byteowls.vaadin.chartjs.options.scale.Axis;
import com.byteowls.vaadin.chartjs.options.scale.BaseScale;
import com.byteowls.vaadin.chartjs.utils.And;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Scales<T> implements And<T>, Serializable {

	private static final long serialVersionUID = 1L;

	private final T parent;
	private final List<BaseScale<?>> xAxes = new ArrayList<>();
	private final List<BaseScale<?>> yAxes = new ArrayList<>();

	public Scales(T parent) {
		this.parent = parent;
	}

	public Scales<T> add(Axis axis, BaseScale<?> scale) {
		(axis == Axis.X ? xAxes : yAxes).add(scale);
		return this;
	}

	public List<BaseScale<?>> get(Axis axis) {
		return axis == Axis.X ? xAxes : yAxes;
	}

	@Override
	public T and() {
		return parent;
	}
}
