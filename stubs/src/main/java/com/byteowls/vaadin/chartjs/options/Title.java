/* Stand-in for the Vaadin 8 add-on vaadin-chartjs (com.byteowls:vaadin-chartjs, not served by any registry): title options. */
package com.byteowls.vaadin.chartjs.options;

import com.byteowls.vaadin.chartjs.utils.Displayable;

public class Title<T> extends Displayable<T> {

	private static final long serialVersionUID = 1L;

	public Title(T parent) {
		super(parent);
	}
}
