/* Stand-in for the Vaadin 8 add-on vaadin-chartjs (com.byteowls:vaadin-chartjs, not served by any registry): chart axes. */
package com.byteowls.vaadin.chartjs.options.scale;

public enum Axis {
	X, Y
}
