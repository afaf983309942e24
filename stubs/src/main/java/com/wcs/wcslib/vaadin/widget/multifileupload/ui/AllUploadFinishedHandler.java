/*
 * Stand-in for the Vaadin 8 add-on wcs multifileupload (com.wcs.wcslib:wcslib-vaadin-widget-multifileupload, not served by any registry): told when no upload is left running.
 */
package com.wcs.wcslib.vaadin.widget.multifileupload.ui;

import java.io.Serializable;

@FunctionalInterface
public interface AllUploadFinishedHandler extends Serializable {
	void finished();
}
