/*
 * Abstract request base for the socket package that extends the socketimpl HttpRequest and
 * republishes setEncryptedHeaders as public, so code outside socketimpl can attach encrypted
 * headers.
 */
package com.eldanex.base.nw.socket;

import com.eldanex.base.nw.socketimpl.SocketConnection;

import java.net.URL;
import java.util.Map;

public abstract class HttpRequest extends com.eldanex.base.nw.socketimpl.HttpRequest {

    protected HttpRequest(URL url) throws Exception {
        super(url);
    }

    protected HttpRequest(SocketConnection connection, URL url) throws Exception {
        super(connection, url);
    }

    @Override
    public void setEncryptedHeaders(Map<String, String> headers) throws Exception {
        super.setEncryptedHeaders(headers);
    }
}
