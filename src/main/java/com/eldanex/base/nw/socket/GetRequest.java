/*
 * Public GET request type for the socket package. Every constructor and override forwards straight
 * to BaseGetRequest, so the GET method name, the chunked input wrapping and the header encryption
 * all come from the base class.
 */
package com.eldanex.base.nw.socket;

import com.eldanex.base.nw.socketimpl.BaseGetRequest;
import com.eldanex.base.nw.socketimpl.SocketConnection;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public class GetRequest extends BaseGetRequest {

    public GetRequest(URL url) throws Exception {
        super(url);
    }

    public GetRequest(URL url, Map<String, String> headers) throws Exception {
        super(url, headers);
    }

    public GetRequest(SocketConnection connection, URL url) throws Exception {
        super(connection, url);
    }

    /**
     * The flag makes the base class hand out the connection's auto-closing input stream instead of
     * the raw one.
     */
    public GetRequest(URL url, Map<String, String> headers, boolean autoCloseInputStream) throws Exception {
        super(url, headers, autoCloseInputStream);
    }

    @Override
    protected String getMethod() {
        return super.getMethod();
    }

    @Override
    public InputStream getInputStream() throws Exception {
        return super.getInputStream();
    }
}
