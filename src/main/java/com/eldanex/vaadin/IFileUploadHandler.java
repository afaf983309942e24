package com.eldanex.vaadin;

import com.eldanex.common.util.ItemBean;

import java.io.OutputStream;

/**
 * Where an upload goes: FileUpload (and the upload widgets) ask whether the handler is ready and licensed for
 * the size, stream the file into getOutputStream, then report success or failure. The ItemBean carries the
 * file's ItemBean.PROPS (NAME, TYPE, SIZE, ...).
 */
public interface IFileUploadHandler {

	boolean isReady();

	/**
	 * size is the content length announced when the upload starts.
	 */
	boolean hasLicense(long size);

	/**
	 * Throwing rejects the upload; the exception's message becomes the failure reason.
	 */
	OutputStream getOutputStream(ItemBean item) throws Exception;

	void handleUploadSucceeded(ItemBean item);

	void handleUploadFailed(ItemBean item, String reason);
}
