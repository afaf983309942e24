/*
 * Base for hand-written HTTP/1.1 requests over a SocketConnection. The constructor derives host,
 * port and TLS from the URL and takes a fresh connection from ConnectionFactory. Headers collect
 * in a map, connect writes the request line and headers, and subclasses supply the method and any
 * stream wrapping. For GET, connect also parses the response head; other methods parse it in
 * getResponse. The body then goes through the connection's cached streams, and close ends the
 * socket.
 */
package com.eldanex.base.nw.socketimpl;

import com.eldanex.base.impl.CryptoUtil;
import com.eldanex.base.impl.IEnc;
import com.eldanex.base.nw.IHttpRequest;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.util.Base64;
import com.eldanex.base.util.NumberUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class HttpRequest implements IHttpRequest {

    private static String httpVersion = "HTTP/1.1";
    private static String lineSeparator = "\r\n";
    /**
     * When true, getInputStream asks the connection for its auto-closing stream instead of the raw
     * socket stream.
     */
    protected boolean autoCloseInputStream = false;

    protected URL url;

    /**
     * Headers written into every request head in declaration order; a header map entry with
     * exactly the same name replaces the default value.
     */
    private static enum DefaultHeader {

        Cache("Cache-Control", "private,no-cache,no-store"), Pragma("Pragma", "no-cache"), UserAgent("User-Agent", "Mozilla/5.0 (compatible)"), Accept("Accept", "*/*"), ContentType("Content-Type", "application/octet-stream"),
        Connection("Connection", "close");

        String name;
        String value;

        private DefaultHeader(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
    private boolean secure;
    private String host;
    private int port;

    protected Map<String, String> headers = new HashMap<String, String>();
    private HttpResponse2 response;
    private SocketConnection connection;

    protected HttpRequest(URL url) throws Exception {
        this.url = url;
        secure = "https".equalsIgnoreCase(url.getProtocol());
        host = url.getHost();
        // A URL without an explicit port uses the protocol default, for example 443 for https and
        // 80 for http.
        port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
        // Only the object is created here; the socket itself is opened lazily on the first stream
        // request.
        connection = ConnectionFactory.createConnection(host, port, secure);
    }

    protected HttpRequest(SocketConnection connection, URL url) throws Exception {
        // A factory connection is built first and then replaced with the given one, so host, port
        // and TLS still come from the URL.
        this(url);
        this.connection = connection;
    }

    protected abstract String getMethod();

    /**
     * The connection caches whichever stream is fetched first until the socket is reopened, so the
     * autoCloseInputStream choice only counts before the first fetch.
     */
    public InputStream getInputStream() throws Exception {
        if (autoCloseInputStream) {
            return connection.getBufferedInputStream();
        } else {
            return connection.getInputStream();
        }
    }

    public OutputStream getOutputStream() throws Exception {
        return connection.getOutputStream();
    }

    @Override
    public void connect() throws Exception {
        if (url == null) {
            throw new IOException("Request url was not specified");
        }
        // The writer is only flushed, not closed, so the socket stream stays open for the body and
        // the response.
        PrintWriter writer = new PrintWriter(connection.getOutputStream());
        writer.print(buildRequestHead());
        writer.flush();
        //if is a GET method, read the response head right away
        if (getMethod().equalsIgnoreCase("GET")) {
            // Constructing the response reads the status line and headers from the socket, and
            // throws for status 400 or above.
            response = new HttpResponse2(this);
            if (response.responseHeaders.containsKey("Transfer-Encoding")) { //check if chunked is in encoding method
                String val = response.responseHeaders.get("Transfer-Encoding");
                if (val.equalsIgnoreCase("chunked")) {
                    chunked = true;
                }
            }
        }
    }

    /**
     * Builds the request line with the full URL, then the defaults, Host, the other custom headers
     * and an empty line; for an http URL on port 8080 the Host line reads host:8080, on port 80
     * just the host.
     */
    private String buildRequestHead() {
        StringBuilder builder = new StringBuilder();
        builder.append(getMethod()).append(" ").append(url.toString()).append(" ").append(httpVersion).append(lineSeparator);
        List<String> added = new ArrayList<String>();
        for (DefaultHeader header : DefaultHeader.values()) {
            String value = header.value;
            if (headers.get(header.name) != null) {
                value = headers.get(header.name);
            }
            builder.append(header.name).append(": ").append(value).append(lineSeparator);
            added.add(header.name);
        }
        String hostHeader = host;
        if (port != url.getDefaultPort()) hostHeader += ":" + port;
        builder.append("Host: ").append(hostHeader).append(lineSeparator);
        for (String key : headers.keySet()) {
            if (!added.contains(key)) {
                String value = headers.get(key);
                builder.append(key).append(": ").append(value).append(lineSeparator);
            }
        }
        builder.append(lineSeparator);
        return builder.toString();
    }

    @Override
    public HttpResponse2 getResponse() throws Exception {
        // When connect did not parse the head, as for POST, each call parses a new HttpResponse2
        // from the stream without storing it.
        if (response == null) {
            return new HttpResponse2(this);
        }
        return this.response;
    }

    @Override
    public void close() {
        // Closes the socket through ConnectionFactory; a later stream call would open a new
        // socket.
        ConnectionFactory.closeConnection(connection);
    }

    @Override
    public void setHeader(String key, String value) {
        headers.put(key, value);
    }

    // h3 carries the encrypted headers; the other headers hold random values
    protected void setEncryptedHeaders(Map<String, String> p) throws Exception {
        // h1 and h2 are Base64 text of CryptoUtil.encrypt output, each with a new random UUID
        // string as the second argument.
        setHeader("h1", new String(new Base64().encode(CryptoUtil.encrypt(UUID.randomUUID().toString() + UUID.randomUUID().toString(), UUID.randomUUID().toString()))));
        setHeader("h2", new String(new Base64().encode(CryptoUtil.encrypt(IEnc.KEYS.SK1.value(), UUID.randomUUID().toString()))));
        setHeader("h3", NetworkService.encryptHeaders(p));
        // Exactly one of h4 or h5 is added, chosen by whether a random number from NumberUtil
        // exceeds 5.
        if (new NumberUtil().getRandomNumber(1, 10) > 5) {
            setHeader("h4", new String(new Base64().encode(CryptoUtil.encrypt(UUID.randomUUID().toString(), UUID.randomUUID().toString()))));
        } else {
            setHeader("h5", new String(new Base64().encode(CryptoUtil.encrypt(UUID.randomUUID().toString(), UUID.randomUUID().toString()))));
        }
    }
    protected boolean chunked = false;
    protected int chunksize = 262144;

    /**
     * Call before connect so that the Transfer-Encoding header is part of the request head written
     * there.
     */
    public void setChunkedStreamingMode(int chunkSize) {
        setHeader("Transfer-Encoding", "chunked");
        chunked = true;
        chunksize = chunkSize;
    }

    /**
     * Adds only a Content-Length header, for example len 600 gives Content-Length: 600; call it
     * before connect as well.
     */
    public void setFixedLengthStreamingMode(long len) {
        setHeader("Content-Length", Long.toString(len));
    }
}
