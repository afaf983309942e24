/*
 * Stand-in for the Vaadin 8 add-on vaadin-chartjs (com.byteowls:vaadin-chartjs, not served by any registry): the
 * chart component. It draws the configuration's data on the server side as HTML: each bar (or stack of bars) as
 * coloured segments sized against the value axis' maximum (or the bar's total), and a pie as one 100% bar of
 * its slices with a legend of labels and values.
 */
package com.byteowls.vaadin.chartjs;

import com.byteowls.vaadin.chartjs.config.BarChartConfig;
import com.byteowls.vaadin.chartjs.config.ChartConfig;
import com.byteowls.vaadin.chartjs.config.PieChartConfig;
import com.byteowls.vaadin.chartjs.data.Dataset;
import com.byteowls.vaadin.chartjs.options.scale.Axis;
import com.byteowls.vaadin.chartjs.options.scale.BaseScale;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Label;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This stub draws the chart on the server as HTML inside a Label, unlike the add-on, whose
 * component draws it in the browser with Chart.js.
 */
public class ChartJs extends CustomComponent {

	private static final long serialVersionUID = 1L;

	private static final String[] DEFAULT_COLORS = {"#024E4E", "#750303", "#707070", "#1f6fb2", "#b27d1f"};

	private final ChartConfig config;
	private final Label view = new Label("", ContentMode.HTML);

	public ChartJs(ChartConfig config) {
		this.config = config;
		addStyleName("b-chart");
		view.setWidth("100%");
		setCompositionRoot(view);
		setWidth("100%");
		refresh();
	}

	/** Draws the configuration's current data. */
	public void refresh() {
		// Only pie and bar configs are drawn; any other config leaves the chart empty in this
		// stub, while the add-on also draws other chart types.
		view.setValue(config instanceof PieChartConfig ? renderPie((PieChartConfig) config)
				: config instanceof BarChartConfig ? renderBars((BarChartConfig) config) : "");
	}

	private static final class Segment {
		final String color;
		final String label;
		final double value;

		Segment(String color, String label, double value) {
			this.color = color;
			this.label = label;
			this.value = value;
		}
	}

	private static String color(Dataset<?> ds, int i, int fallback) {
		List<String> colors = ds.getBackgroundColors();
		if (colors.isEmpty())
			return DEFAULT_COLORS[fallback % DEFAULT_COLORS.length];
		return colors.get(Math.min(i, colors.size() - 1));
	}

	private static double value(Double d) {
		// Null, NaN and negative values are drawn as zero here, unlike Chart.js, which draws
		// negative bars below the axis.
		return d == null || d.isNaN() || d < 0 ? 0 : d;
	}

	private String renderBars(BarChartConfig bar) {
		List<String> labels = bar.data().getLabels();
		Map<String, List<Segment>> rows = new LinkedHashMap<>();
		int n = 0;
		for (Dataset<?> ds : bar.data().getDatasets()) {
			String stack = ds instanceof com.byteowls.vaadin.chartjs.data.BarDataset ? ((com.byteowls.vaadin.chartjs.data.BarDataset) ds).getStack() : null;
			for (int i = 0; i < ds.getData().size(); i++) {
				String key = stack != null ? "stack:" + stack + ":" + i : "set:" + n + ":" + i;
				String label = ds.getDataLabels().get(i) != null ? ds.getDataLabels().get(i)
						: i < labels.size() ? labels.get(i) : ds.getLabel();
				rows.computeIfAbsent(key, k -> new ArrayList<>()).add(new Segment(color(ds, i, n), label, value(ds.getData().get(i))));
			}
			n++;
		}
		Double max = null;
		Integer thickness = null;
		for (BaseScale<?> s : bar.options().scales().get(bar.isHorizontal() ? Axis.X : Axis.Y))
			if (s.getMax() != null)
				max = s.getMax();
		for (BaseScale<?> s : bar.options().scales().get(bar.isHorizontal() ? Axis.Y : Axis.X))
			if (s.getMaxBarThickness() != null)
				thickness = s.getMaxBarThickness();
		StringBuilder html = new StringBuilder("<div class=\"b-chart-bars\">");
		for (List<Segment> row : rows.values())
			html.append(bar(row, max, thickness == null ? 16 : thickness));
		html.append("</div>");
		if (bar.options().legend().isDisplay())
			html.append(legend(rows.values()));
		return html.toString();
	}

	private String renderPie(PieChartConfig pie) {
		List<String> labels = pie.data().getLabels();
		List<Segment> slices = new ArrayList<>();
		for (Dataset<?> ds : pie.data().getDatasets())
			for (int i = 0; i < ds.getData().size(); i++)
				slices.add(new Segment(color(ds, i, i), i < labels.size() ? labels.get(i) : ds.getLabel(), value(ds.getData().get(i))));
		List<List<Segment>> one = new ArrayList<>();
		one.add(slices);
		// The pie is drawn as one full-width bar split into slices, with the legend always shown,
		// unlike the add-on's round pie.
		return "<div class=\"b-chart-pie\">" + bar(slices, null, 20) + "</div>" + legend(one);
	}

	private static String bar(List<Segment> row, Double max, int height) {
		double total = 0;
		for (Segment s : row)
			total += s.value;
		double scale = max != null && max > 0 ? Math.max(max, total) : total;
		StringBuilder html = new StringBuilder("<div style=\"display:flex;width:100%;height:" + height
				+ "px;background:#eee;margin:2px 0;\">");
		if (scale > 0)
			for (Segment s : row)
				html.append("<div title=\"").append(escape(s.label + ": " + format(s.value))).append("\" style=\"width:")
						.append(String.format(Locale.ROOT, "%.2f", s.value * 100 / scale)).append("%;background:")
						.append(escape(s.color)).append(";\"></div>");
		return html.append("</div>").toString();
	}

	private static String legend(Iterable<List<Segment>> rows) {
		StringBuilder html = new StringBuilder("<div class=\"b-chart-legend\">");
		for (List<Segment> row : rows)
			for (Segment s : row)
				html.append("<span style=\"margin-right:10px;white-space:nowrap;\"><span style=\"display:inline-block;width:10px;height:10px;background:")
						.append(escape(s.color)).append(";\"></span> ").append(escape(s.label == null ? "" : s.label)).append(" ")
						.append(format(s.value)).append("</span>");
		return html.append("</div>").toString();
	}

	private static String format(double v) {
		return v == Math.rint(v) ? Long.toString((long) v) : String.format(Locale.ROOT, "%.2f", v);
	}

	private static String escape(String s) {
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
