/*
 * GET request over a SocketConnection. The constructors that take a header map encrypt it into
 * request headers at once, and connect reads the response head before the body stream is handed
 * out.
 */
package com.eldanex.base.nw.socketimpl;

import com.eldanex.base.http.ChunkedInputStream;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public class BaseGetRequest extends HttpRequest {

    public BaseGetRequest(URL url) throws Exception {
        super(url);
    }

    public BaseGetRequest(SocketConnection connection, URL url) throws Exception {
        super(connection, url);
    }

    public BaseGetRequest(URL url, Map<String, String> headers) throws Exception {
        super(url);
        setEncryptedHeaders(headers);
    }

    public BaseGetRequest(URL url, Map<String, String> headers, boolean autoCloseInputStream) throws Exception {
        super(url);
        setEncryptedHeaders(headers);
        super.autoCloseInputStream = autoCloseInputStream;
    }

    @Override
    protected String getMethod() {
        return "GET";
    }

    /**
     * The chunked flag is set by connect when the response head carries Transfer-Encoding:
     * chunked, so call this after connect to get the decoded body; each call makes a new wrapper.
     */
    @Override
    public InputStream getInputStream() throws Exception {
        if (chunked) {
            //wrap the inputstream for chunked parsing
            return new ChunkedInputStream(super.getInputStream());
        } else {
            return super.getInputStream();
        }

    }
}
