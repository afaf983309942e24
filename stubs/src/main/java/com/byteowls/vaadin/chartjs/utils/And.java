/* Stand-in for the Vaadin 8 add-on vaadin-chartjs (com.byteowls:vaadin-chartjs, not served by any registry): a builder step that returns to its parent builder. */
package com.byteowls.vaadin.chartjs.utils;

public interface And<T> {
	T and();
}
