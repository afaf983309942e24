package com.eldanex.vaadin;

import com.eldanex.common.util.ItemBean;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Upload;

import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;

/**
 * A file upload field that streams the chosen file into an IFileUploadHandler. When the upload starts, the
 * file's name, type and size go into an ItemBean; the handler must be ready, the size licensed and the name
 * pass the filter, else the upload is interrupted and the handler told it failed. The bytes go straight into
 * handler.getOutputStream(item), and the handler is told of success or failure at the end.
 */
public class FileUpload extends HorizontalLayout
		implements Upload.Receiver, Upload.StartedListener, Upload.SucceededListener, Upload.FailedListener {

	private static final long serialVersionUID = 1L;

	private final IFileUploadHandler handler;
	private final Upload upload = new Upload();
	private String fileFilter;
	private ItemBean item;
	private String rejected;

	/**
	 * @param immediate true: the upload starts as soon as a file is chosen; false: after the upload button
	 */
	public FileUpload(IFileUploadHandler handler, boolean immediate) {
		this.handler = handler;
		setMargin(false);
		upload.setImmediateMode(immediate);
		upload.setButtonCaption(immediate ? "SELECT FILE" : "UPLOAD");
		upload.setReceiver(this);
		upload.addStartedListener(this);
		upload.addSucceededListener(this);
		upload.addFailedListener(this);
		addComponent(upload);
	}

	/**
	 * Files accepted: a file extension such as ".pc" (checked on the server too) or a MIME pattern such as
	 * "image/*" (offered to the browser's file chooser).
	 */
	public void setFileFilter(String filter) {
		this.fileFilter = filter;
		upload.setAcceptMimeTypes(filter);
	}

	@Override
	public void setCaption(String caption) {
		upload.setButtonCaption(caption);
	}

	/**
	 * Returns the reason to reject, or null to accept. Readiness is checked first, so a null
	 * handler never reaches hasLicense. Only a filter starting with "." is checked here,
	 * case-insensitively; a MIME pattern is left to the browser.
	 */
	private String check(String fileName, long size) {
		if (handler == null || !handler.isReady())
			return "Uploads are not accepted right now";
		if (fileFilter != null && fileFilter.startsWith(".")
				&& (fileName == null || !fileName.toLowerCase(Locale.ROOT).endsWith(fileFilter.toLowerCase(Locale.ROOT))))
			return "Only " + fileFilter + " files are accepted";
		if (!handler.hasLicense(size))
			return "No licence for a file of this size";
		return null;
	}

	@Override
	public void uploadStarted(Upload.StartedEvent event) {
		// The item is built before the check, so a rejected upload still reports a name and type
		// to handleUploadFailed.
		item = new ItemBean(event.getFilename(), event.getMIMEType());
		item.setProperty(ItemBean.PROPS.SIZE.name(), Long.toString(event.getContentLength()));
		item.setProperty(ItemBean.PROPS.CREATED.name(), new Date());
		item.setProperty(ItemBean.PROPS.OWNER.name(), "Web Upload");
		item.createUID();
		// The reason is kept until uploadFailed reports it and clears it.
		rejected = check(event.getFilename(), event.getContentLength());
		if (rejected != null)
			upload.interruptUpload();
	}

	@Override
	public OutputStream receiveUpload(String filename, String mimeType) {
		// An item rebuilt here for a different name has no SIZE, CREATED, OWNER or UID.
		if (item == null || !filename.equals(item.getName()))
			item = new ItemBean(filename, mimeType);
		if (rejected == null) {
			try {
				return handler.getOutputStream(item);
			} catch (Exception e) {
				// Some exceptions have no message; toString() still gives a non-null reason.
				rejected = e.getMessage() == null ? e.toString() : e.getMessage();
				upload.interruptUpload();
			}
		}
		// A rejected upload still needs a stream to write to, so its bytes are discarded.
		return OutputStream.nullOutputStream();
	}

	@Override
	public void uploadSucceeded(Upload.SucceededEvent event) {
		// An interrupted upload can still end as succeeded, so a kept rejection is reported as a
		// failure.
		if (rejected != null) {
			uploadFailed(new Upload.FailedEvent(upload, event.getFilename(), event.getMIMEType(), event.getLength()));
			return;
		}
		// The announced size is replaced by the number of bytes received.
		item.setProperty(ItemBean.PROPS.SIZE.name(), Long.toString(event.getLength()));
		handler.handleUploadSucceeded(item);
	}

	@Override
	public void uploadFailed(Upload.FailedEvent event) {
		String reason = rejected != null ? rejected
				: event.getReason() != null && event.getReason().getMessage() != null ? event.getReason().getMessage() : "Upload failed";
		if (item == null)
			item = new ItemBean(event.getFilename(), event.getMIMEType());
		// Only this class's own rejections show a warning, and only while a UI is current.
		if (rejected != null && uiAvailable())
			Notification.show(reason, Notification.Type.WARNING_MESSAGE);
		handler.handleUploadFailed(item, reason);
		// Cleared so the next upload starts unrejected.
		rejected = null;
	}

	private static boolean uiAvailable() {
		return com.vaadin.ui.UI.getCurrent() != null;
	}
}
