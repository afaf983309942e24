/*
 * Wraps an UploadWidget in a full-width responsive layout that serves as a file-upload area. The
 * constructor wires the widget to the given upload handler and app and labels both upload button
 * captions with the caption. When all uploads finish, it shows a notification and hides the app
 * spinner. When a drop target is supplied, it adds the widget's drop component built around that
 * target. Callers reach the widget through getUploader to place or restyle it.
 */
package com.eldanex.server.ui.util;

import com.eldanex.vaadin.IFileUploadHandler;
import com.eldanex.vaadin.IWebApp;
import com.jarektoro.responsivelayout.ResponsiveLayout;
import com.vaadin.ui.AbstractLayout;
import com.vaadin.ui.Notification;
import com.wcs.wcslib.vaadin.widget.multifileupload.ui.AllUploadFinishedHandler;
import com.wcs.wcslib.vaadin.widget.multifileupload.ui.UploadFinishedHandler;
import com.wcs.wcslib.vaadin.widget.multifileupload.ui.UploadStateWindow;

import java.io.InputStream;

public final class DropUploadLayout extends ResponsiveLayout {
	
	private IWebApp app;
	private IFileUploadHandler uploadHandler;
	private String caption;
	private AbstractLayout dropTarget;
	private boolean visible;
	private UploadFinishedHandler finishedHandler ;
	private UploadStateWindow stateWindow;
	private UploadWidget uploader;
	private boolean uploading;
	
	
	public DropUploadLayout(String caption, AbstractLayout dropTarget, IWebApp app, IFileUploadHandler uploadHandler){		
		
		uploading = false;
		this.stateWindow = new UploadStateWindow();
		this.uploadHandler = uploadHandler;
		this.app = app;
		this.caption = caption;
		this.dropTarget = dropTarget;
		this.visible = true;		
		this.setWidth("100%");		
		
		finishedHandler = (UploadFinishedHandler) (InputStream stream, String originName, String mimeType,
				long length, int numFiles) -> {
				
			if ( numFiles == 0 ){
				uploading = false;
				
			} else {
				
				if ( !uploading ) {
					uploading = true;
				}
			}
		};		
		uploader = new UploadWidget( finishedHandler, stateWindow, uploadHandler, app );	    
		uploader.getSmartUpload().setUploadButtonCaptions(caption, caption); 		
		
		uploader.setAllUploadFinishedHandler((AllUploadFinishedHandler) () -> {
            Notification.show("All files sent!");
            app.hideSpinner();
        });
		
		// With a null drop target nothing is added to this layout, so the caller must place the
		// widget from getUploader itself.
		if ( dropTarget != null ) {
			addComponent(uploader.createDropComponent(dropTarget));
		}
		uploader.setStyleName("primary");
		uploader.setVisible( visible );
	}
	
	public final UploadWidget getUploader(){
		return this.uploader;
	}
}
