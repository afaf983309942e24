/* Stand-in for the Vaadin 8 add-on vaadin-chartjs (com.byteowls:vaadin-chartjs, not served by any registry): a scale (axis) with its ticks and grid lines; the builder methods return the concrete scale. */
package com.byteowls.vaadin.chartjs.options.scale;

import java.io.Serializable;

public abstract class BaseScale<B extends BaseScale<B>> implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean display = true;
	private Integer maxBarThickness;
	private final GridLines<B> gridLines = new GridLines<>(self());

	@SuppressWarnings("unchecked")
	protected B self() {
		return (B) this;
	}

	public B display(boolean display) {
		this.display = display;
		return self();
	}

	public B id(String id) {
		return self();
	}

	/**
	 * This stub ignores the flag. vaadin-chartjs passes stacking to Chart.js.
	 */
	public B stacked(boolean stacked) {
		return self();
	}

	public B maxBarThickness(int pixels) {
		this.maxBarThickness = pixels;
		return self();
	}

	public GridLines<B> gridLines() {
		return gridLines;
	}

	public boolean isDisplay() {
		return display;
	}

	public Integer getMaxBarThickness() {
		return maxBarThickness;
	}

	/** The highest value the scale shows, or null to fit the data. */
	public abstract Double getMax();
}
