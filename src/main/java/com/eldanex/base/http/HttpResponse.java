package com.eldanex.base.http;

import com.eldanex.base.http.impl.AbstractHttpResponse;
import com.eldanex.base.service.LogService;

import java.io.OutputStream;
import java.util.Map;

public abstract class HttpResponse extends AbstractHttpResponse {

	/**
	 * Constructor
	 *
	 * @param os OutputStream
	 * @throws Exception Failure
	 */
	public HttpResponse(OutputStream os) throws Exception {
		super(os);
	}

	/**
	 * Implemented by subclass.
	 *
	 * @throws Exception
	 */
	@Override
	public abstract void writeHeaders() throws Exception;

	/**
	 * Get the headers.
	 *
	 * @return Headers
	 */
	@Override
	public Map<String, String> getHeaders() {
		return super.getHeaders();
	}

	/**
	 * Add a header
	 *
	 * @param name
	 * @param value
	 */
	@Override
	public void addHeader(String name, String value) {
		super.addHeader(name, value);
	}

	/**
	 * Flush output
	 *
	 * @throws Exception
	 */
	@Override
	public void flush() throws Exception {
		// Flushes the inherited stream directly instead of going through a superclass flush
		// method.
		super.os.flush();
	}

	/**
	 * Set HTTP status code
	 *
	 * @param status Status code
	 */
	@Override
	public void setStatus(String status) {
		super.setStatus(status);
	}

	/**
	 * Get HTTP status code
	 *
	 * @return Status code
	 */
	@Override
	public String getStatus() {
		return super.getStatus();
	}

	/**
	 * Set the content-type.
	 *
	 * @param type
	 */
	@Override
	public void setContentType(String type) {
		super.setContentType(type);
	}

	/**
	 * Get output stream.
	 *
	 * @return OuptputStream
	 * @throws Exception Failure
	 */
	@Override
	public OutputStream getOutputStream() throws Exception {
		return super.getOutputStream();
	}

	/**
	 * Set the content length.
	 *
	 * @param length
	 */
	@Override
	public void setContentLength(long length) {
		super.setContentLength(length);
	}

	/**
	 * Did not implement.
	 *
	 * @param size Buffer size.
	 */
	@Override
	public void setBufferSize(int size) {
		// Always throws; the message carries a call trace of up to 20 frames to locate the caller.
		throw new RuntimeException("Not implemented. " + LogService.getCallTrace(20));
	}

	/**
	 * Close the connection
	 */
	@Override
	public void close() {
		super.close();
	}

}
