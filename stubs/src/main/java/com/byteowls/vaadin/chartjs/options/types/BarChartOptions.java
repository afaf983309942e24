/* Stand-in for the Vaadin 8 add-on vaadin-chartjs (com.byteowls:vaadin-chartjs, not served by any registry): a bar chart's options. */
package com.byteowls.vaadin.chartjs.options.types;

import com.byteowls.vaadin.chartjs.config.BarChartConfig;
import com.byteowls.vaadin.chartjs.options.Animation;
import com.byteowls.vaadin.chartjs.options.Legend;
import com.byteowls.vaadin.chartjs.options.Scales;
import com.byteowls.vaadin.chartjs.options.Title;
import com.byteowls.vaadin.chartjs.options.Tooltips;

import java.io.Serializable;

public class BarChartOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	private final BarChartConfig config;
	private final Animation<BarChartOptions> animation = new Animation<>(this);
	private final Title<BarChartOptions> title = new Title<>(this);
	private final Legend<BarChartOptions> legend = new Legend<>(this);
	private final Tooltips<BarChartOptions> tooltips = new Tooltips<>(this);
	private final Scales<BarChartOptions> scales = new Scales<>(this);

	public BarChartOptions(BarChartConfig config) {
		this.config = config;
	}

	/**
	 * The argument is ignored in this stub, whereas the add-on keeps it and writes it into the
	 * chart's JSON options.
	 */
	public BarChartOptions maintainAspectRatio(boolean maintainAspectRatio) {
		return this;
	}

	public Animation<BarChartOptions> animation() {
		return animation;
	}

	public Title<BarChartOptions> title() {
		return title;
	}

	public Legend<BarChartOptions> legend() {
		return legend;
	}

	public Tooltips<BarChartOptions> tooltips() {
		return tooltips;
	}

	public Scales<BarChartOptions> scales() {
		return scales;
	}

	/** Ends the options; returns the chart's configuration. */
	public BarChartConfig done() {
		return config;
	}
}
