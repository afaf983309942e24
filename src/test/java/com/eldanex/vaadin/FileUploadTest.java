/*
 * Drives FileUpload through the event sequence that Vaadin's Upload delivers, without a browser,
 * and checks what reaches an IFileUploadHandler. Handler records each callback as a short string
 * and collects the bytes in memory, so the tests compare the order of calls and the content. The
 * filter is a file-name ending and the licence is a size limit, and a file that fails either gets
 * only a failed callback.
 */
package com.eldanex.vaadin;

import static org.junit.jupiter.api.Assertions.*;

import com.eldanex.common.util.ItemBean;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.vaadin.ui.Upload;

import org.junit.jupiter.api.Test;

class FileUploadTest {

	static final class Handler implements IFileUploadHandler {
		final ByteArrayOutputStream received = new ByteArrayOutputStream();
		final List<String> events = new ArrayList<>();
		/**
		 * Size limit for hasLicense. The default accepts any size, and a test lowers it.
		 */
		long licensedUpTo = Long.MAX_VALUE;

		@Override
		public boolean isReady() {
			return true;
		}

		@Override
		public boolean hasLicense(long size) {
			return size <= licensedUpTo;
		}

		@Override
		public OutputStream getOutputStream(ItemBean item) {
			// The logged size is the item's SIZE property, taken from the length in the start
			// event: 6 for access.
			events.add("stream " + item.getName() + " " + item.getProperty(ItemBean.PROPS.SIZE.name()));
			return received;
		}

		@Override
		public void handleUploadSucceeded(ItemBean item) {
			events.add("ok " + item.getName());
		}

		@Override
		public void handleUploadFailed(ItemBean item, String reason) {
			events.add("failed " + item.getName());
		}
	}

	/** The calls Vaadin's Upload makes for one file: started, receiver, the bytes, then success. */
	static void upload(FileUpload upload, String name, byte[] bytes) throws Exception {
		// FileUpload's first child is its Upload component, which is used as the source of both
		// events.
		Upload source = (Upload) upload.getComponent(0);
		upload.uploadStarted(new Upload.StartedEvent(source, name, "application/octet-stream", bytes.length));
		// try-with-resources closes the stream before the success event is fired.
		try (OutputStream out = upload.receiveUpload(name, "application/octet-stream")) {
			out.write(bytes);
		}
		upload.uploadSucceeded(new Upload.SucceededEvent(source, name, "application/octet-stream", bytes.length));
	}

	@Test
	void streamsAReceivedFileToItsHandler() throws Exception {
		Handler handler = new Handler();
		FileUpload upload = new FileUpload(handler, true);
		upload.setFileFilter(".pc");

		upload(upload, "office.pc", "access".getBytes(StandardCharsets.UTF_8));

		assertEquals("access", handler.received.toString(StandardCharsets.UTF_8));
		assertEquals(List.of("stream office.pc 6", "ok office.pc"), handler.events);
	}

	@Test
	void refusesFilesOutsideTheFilterOrTheLicence() throws Exception {
		Handler handler = new Handler();
		// The limit is 3 bytes, so big.pc with 4 bytes is over it even though it passes the .pc
		// filter.
		handler.licensedUpTo = 3;
		FileUpload upload = new FileUpload(handler, true);
		upload.setFileFilter(".pc");

		upload(upload, "notes.txt", new byte[] {1});
		upload(upload, "big.pc", new byte[] {1, 2, 3, 4});

		// Neither refused file wrote a byte or reached getOutputStream, since no stream entry was
		// logged, and each one got a single failed call.
		assertEquals(0, handler.received.size());
		assertEquals(List.of("failed notes.txt", "failed big.pc"), handler.events);
	}
}
