/*
 * Stand-in for the Vaadin 8 add-on wcs multifileupload (com.wcs.wcslib:wcslib-vaadin-widget-multifileupload, not served by any registry): the add-on's upload progress window, here the set of state panels an upload widget uses, so that one
 * call interrupts them all.
 */
package com.wcs.wcslib.vaadin.widget.multifileupload.ui;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UploadStateWindow implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<UploadStatePanel> panels = new CopyOnWriteArrayList<>();

	public UploadStateWindow() {
	}

	void register(UploadStatePanel panel) {
		panels.add(panel);
	}

	/** Interrupts every running upload of the panels. */
	public void interruptAll() {
		for (UploadStatePanel panel : panels)
			panel.interrupt();
	}
}
