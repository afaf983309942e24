package com.eldanex.base.http;

public interface IHttpService {
	/**
	 * HTTP constants.
	 */
	static String SC_OK = "200";
	static String SC_INTERNAL_SERVER_ERROR = "500";
	static String STR_SVR = "Server: Jetty(9.0.0)";
	static String STR_VERSION = "HTTP/1.1";
	static char CR = '\r';
	static char LF = '\n';
	/**
	 * Built by concatenation because adding two chars directly would give their int sum, not a
	 * string.
	 */
	static String STR_CRLF = "" + CR + LF;
	/**
	 * Uses the platform default charset; CR and LF encode the same in common charsets.
	 */
	static byte[] BYTES_CRLF = STR_CRLF.getBytes();
	/**
	 * Zero-size chunk followed by the terminating blank line that ends a chunked body.
	 */
	static String STR_LAST_CHUNK = "0" + STR_CRLF + STR_CRLF;
	static String STR_OK = "<?xml version=\"1.0\"?><response>" +
			"<status>success</status>" +
			"</response>";
	static String STR_CONTENTTYPE_OCTET = "application/octet-stream";

	/**
	 * Encoding
	 */
	public static String encoding = "ISO8859_1";

	/**
	 * Put incoming message.
	 *
	 * @param request  HTTP request.
	 * @param response HTTP response.
	 */
	void putMessage(HttpRequest request, HttpResponse response);

	/**
	 * Get message queue.
	 *
	 * @param request  HttpRequest
	 * @param response HttpResponse
	 */
	void getMessage(HttpRequest request, HttpResponse response);

	/**
	 * Handle POST request.
	 *
	 * @param request  HttpRequest
	 * @param response HttpResponse
	 * @throws Exception Failure
	 */
	void post(HttpRequest request, HttpResponse response) throws Exception;

	/**
	 * Handle GET request.
	 *
	 * @param request  HttpRequest
	 * @param response HttpResponse
	 * @throws Exception Failure
	 */
	void get(HttpRequest request, HttpResponse response) throws Exception;

	/**
	 * Handle action request.
	 *
	 * @param request  HttpRequest
	 * @param response HttpResponse
	 */
	void action(HttpRequest request, HttpResponse response);

	/**
	 * Close service.
	 */
	void close();
}
