/*
 * Checks that an HttpRequest built from method, path, raw query, protocol, headers and body stream
 * joins the path and query back into its URI, and that it URL-decodes parameter values, so %20
 * reads as a space.
 */
package com.eldanex.base.http;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HttpRequestTest {

	@Test
	void requestBuiltFromItsPartsKeepsItsPathAndQueryAndParsesTheParameters() throws Exception {
		HttpRequest request = new HttpRequest("GET", "/b6/rdx", "ping=true&a=b%20c", "HTTP/1.1", Map.of("Host", "h"),
				new ByteArrayInputStream(new byte[0]));
		assertEquals("/b6/rdx?ping=true&a=b%20c", request.getURI());
		assertEquals("true", request.getParameter("ping"));
		assertEquals("b c", request.getParameter("a"));
		assertEquals("h", request.getHeader("Host"));
	}
}
