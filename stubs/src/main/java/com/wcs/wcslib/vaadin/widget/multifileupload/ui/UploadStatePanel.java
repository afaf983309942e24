/*
 * Stand-in for the Vaadin 8 add-on wcs multifileupload (com.wcs.wcslib:wcslib-vaadin-widget-multifileupload, not served by any registry): the panel that shows an upload's progress. It is the StreamVariable the uploads stream through;
 * subclasses supply getOutputStream() (the bytes' destination) and may override the streaming callbacks.
 */
package com.wcs.wcslib.vaadin.widget.multifileupload.ui;

import com.vaadin.server.StreamVariable;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.VerticalLayout;

public abstract class UploadStatePanel extends VerticalLayout implements StreamVariable {

	private static final long serialVersionUID = 1L;

	private final UploadStateWindow window;
	private final Label fileLabel = new Label();
	private final ProgressBar progress = new ProgressBar(0f);
	private volatile boolean interrupted;

	public UploadStatePanel(UploadStateWindow window) {
		this.window = window;
		if (window != null)
			window.register(this);
		setMargin(false);
		setSpacing(false);
		addStyleName("multiple-upload-state-panel");
		progress.setWidth("100%");
		addComponents(fileLabel, progress);
		setVisible(false);
	}

	public UploadStateWindow getWindow() {
		return window;
	}

	void interrupt() {
		interrupted = true;
	}

	/** Interrupts the running upload(s) of this panel. */
	public void interruptAll() {
		interrupted = true;
	}

	@Override
	public boolean listenProgress() {
		return true;
	}

	@Override
	public void onProgress(StreamingProgressEvent event) {
		if (event.getContentLength() > 0)
			progress.setValue((float) event.getBytesReceived() / event.getContentLength());
	}

	@Override
	public void streamingStarted(StreamingStartEvent event) {
		interrupted = false;
		fileLabel.setValue(event.getFileName());
		progress.setValue(0f);
		setVisible(true);
	}

	@Override
	public void streamingFinished(StreamingEndEvent event) {
		progress.setValue(1f);
		setVisible(false);
	}

	@Override
	public void streamingFailed(StreamingErrorEvent event) {
		fileLabel.setValue(event.getFileName() + ": " + (event.getException() == null ? "failed" : event.getException().getMessage()));
	}

	@Override
	public boolean isInterrupted() {
		return interrupted;
	}
}
