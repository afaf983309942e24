/*
 * Contract for one HTTP exchange: set headers, call connect to send the request head, then use the
 * streams or the response, and close.
 */
package com.eldanex.base.nw;

import com.eldanex.base.nw.socketimpl.HttpResponse2;

import java.io.InputStream;
import java.io.OutputStream;

public interface IHttpRequest {

    void setHeader(String key, String value);

    InputStream getInputStream() throws Exception;

    OutputStream getOutputStream() throws Exception;

    void connect() throws Exception;

    public HttpResponse2 getResponse() throws Exception;

    void close();
}
