/*
 * Extends the multi-file upload component so that each file is streamed into a stream supplied by
 * the file upload handler and reported to that handler when done. The inner state panel records
 * the metadata of the file being streamed in its item field at stream start. It hands that item to
 * the handler when an output stream is requested, and passes it to handleUploadSucceeded on
 * finish. A failed stream hides the web app spinner and calls interruptAll on the state window.
 */
package com.eldanex.server.ui.util;

import com.eldanex.common.util.ItemBean;
import com.eldanex.vaadin.IFileUploadHandler;
import com.eldanex.vaadin.IWebApp;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.server.StreamVariable;
import com.vaadin.ui.Component;
import com.vaadin.ui.DragAndDropWrapper;
import com.wcs.wcslib.vaadin.widget.multifileupload.ui.MultiFileUpload;
import com.wcs.wcslib.vaadin.widget.multifileupload.ui.UploadFinishedHandler;
import com.wcs.wcslib.vaadin.widget.multifileupload.ui.UploadStatePanel;
import com.wcs.wcslib.vaadin.widget.multifileupload.ui.UploadStateWindow;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Date;

public final class UploadWidget extends MultiFileUpload {
	private IFileUploadHandler fileUploadHandler = null;
	private WidgetStatePanel statePanel;
	private IWebApp webApp = null;
	
	public UploadWidget( UploadFinishedHandler uploadFinishedHandler, 
				                                  UploadStateWindow window,
				                                  IFileUploadHandler fileUploadHandler,
				                                  IWebApp webApp) {
		super(uploadFinishedHandler, window, true);
		
		this.fileUploadHandler = fileUploadHandler;
		this.webApp = webApp;
		// Long.MAX_VALUE is the largest long, so no reported file length can exceed this limit.
		super.setMaxFileSize(Long.MAX_VALUE);
	}
	

	@Override
	public DragAndDropWrapper createDropComponent(Component target) {
		DragAndDropWrapper wrapper = super.createDropComponent(target);
		AcceptCriterion acceptCriterion = wrapper.getDropHandler().getAcceptCriterion();
		DropHandler dropHandler = wrapper.getDropHandler();
		// The replacement handler delegates both drop and acceptance to the handler and criterion
		// the superclass created, captured beforehand, so drop behaviour stays the same.
		wrapper.setDropHandler(new DropHandler() {
			
			@Override
			public void drop(DragAndDropEvent event) {
				dropHandler.drop(event);
			}
			
			@Override
			public AcceptCriterion getAcceptCriterion() {
				return acceptCriterion;
			}
		});
		return wrapper;
	}
	
	@Override
	protected UploadStatePanel createStatePanel(UploadStateWindow window) {
		statePanel = new WidgetStatePanel(window);
		return statePanel;
	}
	

	final class WidgetStatePanel extends UploadStatePanel {
		private ItemBean item = new ItemBean();
		
		private UploadStateWindow window = null;
		
		public WidgetStatePanel(UploadStateWindow window) {
			super(window);
			this.window = window;
		}
		
		/**
            * When a stream is started, we store the details of the file to upload.  
            */
		@Override
		public void streamingStarted(StreamVariable.StreamingStartEvent event) {
			// A fresh item for each stream, so properties of a previous file never carry over. The
			// single field means the panel tracks only the most recently started file.
			item = new ItemBean();
			
			item.setProperty(ItemBean.PROPS.NAME.toString(), event.getFileName());
			item.setProperty(ItemBean.PROPS.TYPE.toString(), event.getMimeType());
			item.setProperty(ItemBean.PROPS.SIZE.toString(), Long.toString(event.getContentLength()));
			
			item.setProperty(ItemBean.PROPS.CREATED.toString(), new Date());
			item.setProperty(ItemBean.PROPS.LASTMODIFIED.toString(), new Date());
			item.setProperty(ItemBean.PROPS.OWNER.toString(), "Web Upload");
			item.setProperty(ItemBean.PROPS.LASTMODIFIEDBY.toString(), "Web Upload");
			item.createUID();
			
			super.streamingStarted(event);
		}

		@Override
		public void streamingFinished(StreamVariable.StreamingEndEvent event) {
			super.streamingFinished(event);
			// The handler is told only after the superclass has processed the end event, and it
			// receives the item filled in at stream start.
			fileUploadHandler.handleUploadSucceeded(item);
		}
		
		@Override
		public void streamingFailed(StreamVariable.StreamingErrorEvent event) {
			super.streamingFailed(event);
			webApp.hideSpinner();
			window.interruptAll();
		}

		/**
		 * Creates an OutPutStream for the file received during the Stream start callback.
		 */
		public OutputStream getOutputStream() {
			try {
				// Depends on streamingStarted having set item for the current file. If the handler
				// throws, all uploads are interrupted and the bytes go to a discarded in-memory
				// stream, so there is still somewhere to write.
				return fileUploadHandler.getOutputStream(item);
			} catch (Exception e) {
				super.interruptAll();
				return new ByteArrayOutputStream();
			}
		}
	}
}
