/*
 * Stand-in for the Vaadin 8 add-on wcs multifileupload (com.wcs.wcslib:wcslib-vaadin-widget-multifileupload, not served by any registry): the add-on's upload button (SmartMultiUpload), here over Vaadin's Upload.
 */
package com.wcs.wcslib.vaadin.widget.multifileupload.ui;

import com.vaadin.ui.Upload;

import java.io.Serializable;

public class SmartUpload implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Upload upload;
	private final boolean multiple;

	SmartUpload(Upload upload, boolean multiple) {
		this.upload = upload;
		this.multiple = multiple;
	}

	/** The button's caption for single-file and for multi-file uploads. */
	public void setUploadButtonCaptions(String singleFileCaption, String multipleFilesCaption) {
		upload.setButtonCaption(multiple ? multipleFilesCaption : singleFileCaption);
	}
}
