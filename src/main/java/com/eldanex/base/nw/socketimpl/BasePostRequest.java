/*
 * POST request over a SocketConnection; the header-map constructor encrypts the headers, and the
 * body stream is chunk-encoded when chunked streaming mode was turned on.
 */
package com.eldanex.base.nw.socketimpl;

import com.eldanex.base.http.ChunkedOutputStream;

import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

public class BasePostRequest extends HttpRequest {

    public BasePostRequest(URL url) throws Exception {
        super(url);

    }

    public BasePostRequest(URL url, Map<String, String> headers) throws Exception {
        this(url);
        setEncryptedHeaders(headers);
    }

    @Override
    protected String getMethod() {
        return "POST";
    }

    /**
     * Each call wraps the socket stream anew, splitting writes into chunks of chunksize bytes,
     * 262144 unless setChunkedStreamingMode gave another size.
     */
    @Override
    public OutputStream getOutputStream() throws Exception {
        if (chunked) {
            return new ChunkedOutputStream(super.getOutputStream(), chunksize);
        } else {
            return super.getOutputStream();
        }
    }
}
