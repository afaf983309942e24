/*
 * Stand-in for the Vaadin 8 add-on wcs multifileupload (com.wcs.wcslib:wcslib-vaadin-widget-multifileupload, not served by any registry): told of each finished file.
 */
package com.wcs.wcslib.vaadin.widget.multifileupload.ui;

import java.io.InputStream;
import java.io.Serializable;

@FunctionalInterface
public interface UploadFinishedHandler extends Serializable {
	/**
	 * A file has arrived. The bytes went to the state panel's output stream, so the stream given here is empty.
	 * filesLeft is the number of files of the same batch still uploading.
	 */
	void handleFile(InputStream stream, String fileName, String mimeType, long length, int filesLeft);
}
