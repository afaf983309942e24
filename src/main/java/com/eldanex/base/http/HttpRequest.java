package com.eldanex.base.http;

import com.eldanex.base.http.impl.AbstractHttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class HttpRequest extends AbstractHttpRequest {

	/**
	 * Constructor
	 *
	 * @throws Exception Failure
	 */
	public HttpRequest(final InputStream is) throws Exception {
		super(is);
	}

	/**
	 * Constructor
	 *
	 * @param method
	 * @param path
	 * @param queryString
	 * @param version
	 * @param headers
	 * @param is
	 * @throws IOException
	 */
	public HttpRequest(String method, String path, String queryString, String version,
	                   Map<String, String> headers, InputStream is) throws IOException {
		super(method, queryString == null || queryString.isEmpty() ? path : path + "?" + queryString, version, null, headers, is);
	}

	/**
	 * Get header.
	 *
	 * @param name Name
	 * @return Value
	 */
	@Override
	public String getHeader(final String name) {
		return super.getHeader(name);
	}

	/**
	 * Get headers.
	 *
	 * @return Map
	 */
	@Override
	public Map<String, String> getHeaders() {
		return super.getHeaders();
	}

	/**
	 * Get parameter map.
	 *
	 * @return Map
	 */
	public Map<String, List<String>> getParams() {
		// Returns the inherited map itself, so callers can modify the request's parameters.
		return super.params;
	}

	/**
	 * Get parameter.
	 *
	 * @param name Parameter name
	 * @return Value
	 */
	@Override
	public String getParameter(String name) {
		return super.getParameter(name);
	}

	/**
	 * Get URI
	 *
	 * @return URI
	 */
	@Override
	public String getURI() {
		return super.getURI();
	}

	/**
	 * Get remote address.
	 *
	 * @return Address
	 */
	@Override
	public String getRemoteAddr() {
		return super.getRemoteAddr();
	}

	/**
	 * Get input stream.
	 *
	 * @return InputStream
	 * @throws Exception Failure
	 */
	@Override
	public InputStream getInputStream() throws Exception {
		return super.getInputStream();
	}

	/**
	 * Call super.close
	 */
	@Override
	public void close() {
		super.close();
	}

	/**
	 * Extract Content-Length Header
	 *
	 * @return Content-Length
	 */
	public long getContentLength() {
		// A missing, empty or non-numeric Content-Length yields 0 rather than an exception, so 0
		// cannot be told apart from an absent header.
		long cl;
		try {
			cl = Long.parseLong(getHeader("Content-Length"));
		} catch (Exception e) {
			cl = 0L;
		}
		return cl;
	}

}
