/*
 * Public POST request type for the socket package; its constructors and overrides only forward to
 * BasePostRequest, which supplies the POST method name and the chunked output wrapping.
 */
package com.eldanex.base.nw.socket;

import com.eldanex.base.nw.socketimpl.BasePostRequest;

import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

public class PostRequest extends BasePostRequest {

    public PostRequest(URL url) throws Exception {
        super(url);
    }

    public PostRequest(URL url, Map<String, String> headers) throws Exception {
        super(url, headers);
    }

    @Override
    protected String getMethod() {
        return super.getMethod();
    }

    @Override
    public OutputStream getOutputStream() throws Exception {
        return super.getOutputStream();
    }
}
