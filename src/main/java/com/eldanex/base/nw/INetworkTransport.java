/*
 * Transport contract for text requests and transfers: get and post return the response body as a
 * string, while send and receive move an Xfer's data to or from a URL.
 */
package com.eldanex.base.nw;

import com.eldanex.base.util.Xfer;

import java.util.Map;

public interface INetworkTransport {

    public String get(String host, Map<String, String> headers, Map<String, String> params, int timeout) throws Exception;

    public String post(String host, Map<String, String> headers, String body, String key) throws Exception;

    public String send(Xfer xfer, String file, Map<String, String> headers) throws Exception;

    public String receive(Xfer xfer, String file, Map<String, String> headers) throws Exception;

    public void close();
}
