/* Stand-in for the Vaadin 8 add-on vaadin-chartjs (com.byteowls:vaadin-chartjs, not served by any registry): legend options. */
package com.byteowls.vaadin.chartjs.options;

import com.byteowls.vaadin.chartjs.utils.Displayable;

public class Legend<T> extends Displayable<T> {

	private static final long serialVersionUID = 1L;

	public Legend(T parent) {
		super(parent);
	}
}
