/*
 * Holds shared UI helpers: a folder or file icon for a file map, and a storage panel made of an
 * HTML caption above a single horizontal bar that splits used space from free space.
 */
package com.eldanex.server.ui;

import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IOService;
import com.byteowls.vaadin.chartjs.ChartJs;
import com.byteowls.vaadin.chartjs.config.BarChartConfig;
import com.byteowls.vaadin.chartjs.data.BarDataset;
import com.byteowls.vaadin.chartjs.options.scale.Axis;
import com.byteowls.vaadin.chartjs.options.scale.BaseScale;
import com.byteowls.vaadin.chartjs.options.scale.DefaultScale;
import com.byteowls.vaadin.chartjs.options.scale.LinearScale;
import com.byteowls.vaadin.chartjs.options.types.BarChartOptions;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Resource;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.AbstractComponentContainer;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.Map;

public final class UiHelper {

    public static Resource iconFor(Map<String, String> file) {
        // Folder is the default, so a map without FILETYPE, or a null map, whose check throws,
        // still gets the folder icon.
        Resource fileIcon = VaadinIcons.FOLDER;
        try {
            if (file.get(IFile.FILETYPE).equalsIgnoreCase(IFile.FILE_TYPE.FILE.name())) {
                fileIcon = VaadinIcons.FILE_O;
            }
        } catch (Exception e) {
        }

        return fileIcon;
    }

    public static AbstractComponentContainer createStorageChart(String title, Long _free, Long _total) {
        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setWidth("100%");
        mainLayout.setSpacing(false);
        mainLayout.setMargin(new MarginInfo(false, true, false, true));

        Long used = 0L;
        try {
            // Used space is total minus free, e.g. 500 and 120 give 380; an overflowing
            // subtraction throws and leaves used at 0.
            used = Math.subtractExact(_total, _free);
        } catch (Exception e) {
        }

        //set description
        String total = IOService.bytesToFriendlyString(_total);
        String free = IOService.bytesToFriendlyString(_free, 2);

        // The title goes in bold in HTML content mode, followed by the free and total sizes in
        // italics.
        Label storageInfo = new Label("<b>" + title + "</b>&nbsp;&nbsp;<i>(" + free + " free of " + total + ")</i>", ContentMode.HTML);
        mainLayout.addComponent(storageInfo);

        // Both Long arguments must be non-null because they are unboxed for the chart values; the
        // total is the axis maximum, so used plus free fills the bar exactly when they sum to the
        // total.
        Double max = Double.valueOf(_total);
        // The two datasets share stack "stack1" and axis "x-left", so they draw end to end in one
        // bar; ticks, grid lines, legend, title, tooltips and animation are all switched off.
        BarChartConfig barChartConfig;
        (barChartConfig = new BarChartConfig())
                .horizontal()
                .data()
                .addDataset(new BarDataset().backgroundColor("#750303").label("Used Space")
                        .addLabeledData("Used Space", Double.valueOf(used)).xAxisID("x-left").stack("stack1"))
                .addDataset(
                        new BarDataset().backgroundColor("#024E4E").label("Free Space").addLabeledData("Free Space",
                                Double.valueOf(_free)).xAxisID("x-left").stack("stack1"))
                .and().options()
                .maintainAspectRatio(false)
                .animation().duration(0).and()
                .title().display(false).and()
                .legend().display(false).and()
                .tooltips().enabled(false).and()
                .scales()
                .add(Axis.X,
                        new LinearScale().ticks().max(max).display(false).and().gridLines().display(false)
                                .drawBorder(false).and().display(true).id("x-left").stacked(true))
                .add(Axis.Y, (BaseScale) (new DefaultScale().ticks().display(false).and()).maxBarThickness(10).gridLines()
                        .display(false).drawBorder(false).and())
                .and().done();

        ChartJs chart = new ChartJs(barChartConfig);
        mainLayout.addComponent(chart);
        chart.setWidth("100%");

        return mainLayout;
    }
}
