/*
 * Stand-in for the Vaadin 8 add-on wcs multifileupload (com.wcs.wcslib:wcslib-vaadin-widget-multifileupload, not served by any registry): an upload button (Vaadin's Upload) and a drop zone (DragAndDropWrapper taking HTML5 files) whose
 * streams go through the UploadStatePanel that createStatePanel supplies, so the bytes land in the panel's
 * getOutputStream(). Each finished file is reported to the UploadFinishedHandler, and the
 * AllUploadFinishedHandler is told when none is left running.
 */
package com.wcs.wcslib.vaadin.widget.multifileupload.ui;

import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptAll;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.server.StreamVariable;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.DragAndDropWrapper;
import com.vaadin.ui.Html5File;
import com.vaadin.ui.Upload;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Takes files from a Vaadin Upload button and from drop zones made by createDropComponent, and
 * streams each one through the state panel. An atomic counter tracks running uploads: each start
 * or accepted drop adds one, and each finish or failure takes one away, never going below zero.
 * When the count reaches zero, the all-finished handler is called. A file larger than maxFileSize
 * is interrupted after it starts if chosen, or skipped without being counted if dropped.
 */
public class MultiFileUpload extends CssLayout {

	private static final long serialVersionUID = 1L;

	private final UploadFinishedHandler finishedHandler;
	private final UploadStatePanel statePanel;
	private final Upload upload = new Upload();
	private final SmartUpload smartUpload;
	private final AtomicInteger running = new AtomicInteger();
	private AllUploadFinishedHandler allFinishedHandler;
	private long maxFileSize = Long.MAX_VALUE;

	public MultiFileUpload(UploadFinishedHandler finishedHandler, UploadStateWindow window, boolean multiple) {
		this.finishedHandler = finishedHandler;
		this.statePanel = createStatePanel(window);
		this.smartUpload = new SmartUpload(upload, multiple);
		addStyleName("multiple-upload");
		upload.setImmediateMode(true);

		upload.addStartedListener(e -> {
			running.incrementAndGet();
			statePanel.streamingStarted(new Event(e.getFilename(), e.getMIMEType(), e.getContentLength(), 0, null));
			if (e.getContentLength() > maxFileSize)
				upload.interruptUpload();
		});
		upload.setReceiver((fileName, mimeType) -> {
			OutputStream out = statePanel.getOutputStream();
			if (statePanel.isInterrupted())
				upload.interruptUpload();
			return out;
		});
		upload.addProgressListener((read, total) -> {
			statePanel.onProgress(new Event(null, null, total, read, null));
			if (statePanel.isInterrupted())
				upload.interruptUpload();
		});
		upload.addSucceededListener(e -> finished(new Event(e.getFilename(), e.getMIMEType(), e.getLength(), e.getLength(), null)));
		upload.addFailedListener(e -> failed(new Event(e.getFilename(), e.getMIMEType(), e.getLength(), e.getLength(), e.getReason())));
		addComponents(upload, statePanel);
	}

	/** The panel the uploads stream through; subclasses supply their own. */
	protected UploadStatePanel createStatePanel(UploadStateWindow window) {
		return new UploadStatePanel(window) {
			private static final long serialVersionUID = 1L;

			@Override
			public OutputStream getOutputStream() {
				return OutputStream.nullOutputStream();
			}
		};
	}

	/** Wraps target so that files dropped on it are uploaded like chosen ones. */
	public DragAndDropWrapper createDropComponent(Component target) {
		DragAndDropWrapper wrapper = new DragAndDropWrapper(target);
		wrapper.setSizeFull();
		wrapper.setDropHandler(new DropHandler() {
			private static final long serialVersionUID = 1L;

			@Override
			public void drop(DragAndDropEvent event) {
				if (!(event.getTransferable() instanceof DragAndDropWrapper.WrapperTransferable))
					return;
				Html5File[] files = ((DragAndDropWrapper.WrapperTransferable) event.getTransferable()).getFiles();
				if (files == null)
					return;
				for (Html5File file : files) {
					if (file.getFileSize() > maxFileSize)
						continue;
					running.incrementAndGet();
					file.setStreamVariable(new DroppedFile());
				}
			}

			@Override
			public AcceptCriterion getAcceptCriterion() {
				return AcceptAll.get();
			}
		});
		return wrapper;
	}

	/** Streams one dropped file through the state panel. */
	private final class DroppedFile implements StreamVariable {
		private static final long serialVersionUID = 1L;

		@Override
		public OutputStream getOutputStream() {
			return statePanel.getOutputStream();
		}

		@Override
		public boolean listenProgress() {
			return statePanel.listenProgress();
		}

		@Override
		public void onProgress(StreamingProgressEvent event) {
			statePanel.onProgress(event);
		}

		@Override
		public void streamingStarted(StreamingStartEvent event) {
			statePanel.streamingStarted(event);
		}

		@Override
		public void streamingFinished(StreamingEndEvent event) {
			finished(event);
		}

		@Override
		public void streamingFailed(StreamingErrorEvent event) {
			failed(event);
		}

		@Override
		public boolean isInterrupted() {
			return statePanel.isInterrupted();
		}
	}

	private void finished(StreamVariable.StreamingEndEvent event) {
		statePanel.streamingFinished(event);
		int left = Math.max(0, running.decrementAndGet());
		if (finishedHandler != null)
			finishedHandler.handleFile(new ByteArrayInputStream(new byte[0]), event.getFileName(), event.getMimeType(), event.getContentLength(), left);
		if (left == 0 && allFinishedHandler != null)
			allFinishedHandler.finished();
	}

	private void failed(StreamVariable.StreamingErrorEvent event) {
		statePanel.streamingFailed(event);
		if (Math.max(0, running.decrementAndGet()) == 0 && allFinishedHandler != null)
			allFinishedHandler.finished();
	}

	public SmartUpload getSmartUpload() {
		return smartUpload;
	}

	public void setMaxFileSize(long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	public void interruptAll() {
		statePanel.interruptAll();
		upload.interruptUpload();
	}

	public void setAllUploadFinishedHandler(AllUploadFinishedHandler handler) {
		this.allFinishedHandler = handler;
	}

	/** The streaming events this widget passes to its state panel. */
	private static final class Event implements StreamVariable.StreamingStartEvent, StreamVariable.StreamingEndEvent,
			StreamVariable.StreamingErrorEvent, StreamVariable.StreamingProgressEvent {
		private static final long serialVersionUID = 1L;
		private final String fileName;
		private final String mimeType;
		private final long length;
		private final long received;
		private final Exception exception;

		Event(String fileName, String mimeType, long length, long received, Exception exception) {
			this.fileName = fileName;
			this.mimeType = mimeType;
			this.length = length;
			this.received = received;
			this.exception = exception;
		}

		@Override
		public String getFileName() {
			return fileName;
		}

		@Override
		public String getMimeType() {
			return mimeType;
		}

		@Override
		public long getContentLength() {
			return length;
		}

		@Override
		public long getBytesReceived() {
			return received;
		}

		@Override
		public Exception getException() {
			return exception;
		}

		@Override
		public void disposeStreamVariable() {
		}
	}
}
