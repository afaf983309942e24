/*
 * Carries the program's requests over HttpURLConnection: get puts its key-value pairs into the URL
 * query, post encrypts a body and decrypts the reply, send streams an Xfer's file as a request
 * body, and receive writes a reply body into one. Every method gets its connection from
 * NetworkService.createHttpConnection with the caller's header map, runs check on the status
 * before touching the reply, and disconnects in finally. No state is kept between calls, so close
 * has nothing to release.
 */
package com.eldanex.base.nw.hucimpl;

import com.eldanex.base.impl.CryptoUtil;
import com.eldanex.base.impl.StreamTransfer;
import com.eldanex.base.nw.INetworkTransport;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IErrors;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.util.Xfer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The default transport (INetwork.TRANSPORT.HUC) over java.net.HttpURLConnection; the same
 * requests as SocketNetworkTransport: the caller's headers go encrypted in h3, POST bodies are
 * encrypted with the given key and so are their replies. Each request ends with disconnect() while
 * its reply stream is still open, which closes the connection (one request per connection, as in
 * SocketNetworkTransport).
 */
public final class HucNetworkTransport implements INetworkTransport {

    private static String successResponse = "<?xml version=\"1.0\"?><response><status>success</status></response>";

    @Override
    public final void close() {
        // every request has its own connection, closed when the request is done
    }

    @Override
    public final String get(String host, Map<String, String> p, Map<String, String> kv, int timeout) throws Exception {
        HttpURLConnection conn = null;
        try {
            StringBuilder query = new StringBuilder();
            // Only values are URL-encoded; keys go in as given. A null value makes
            // URLEncoder.encode throw, which reaches the caller as CONNECTION_RECEIVE_ERROR.
            for (Map.Entry<String, String> e : kv.entrySet()) {
                if (query.length() > 0) {
                    query.append("&");
                }
                query.append(e.getKey()).append("=").append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            if (query.length() > 0) {
                // Example: host "h/x?a=1" with kv {b="c d"} becomes "h/x?a=1&b=c+d"; a host
                // without '?' gets one instead of '&'.
                host = host + (host.contains("?") ? "&" : "?") + query;
            }
            conn = NetworkService.createHttpConnection(host, "GET", p);
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            check(conn);
            return StreamTransfer.readStreamIntoString(conn.getInputStream());
        } catch (Exception ex) {
            // Every failure, a bad status included, is rethrown with the error code and URL in the
            // message and the original exception as its cause.
            String message = IErrors.CODE.CONNECTION_RECEIVE_ERROR + ", url: " + host + ", err: " + ex.getMessage() + ", cause:" + ex.getCause() + ", class:" + ex.getClass();
            throw new Exception(message, ex);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    public final String post(String host, Map<String, String> p, String body, String key) throws Exception {
        HttpURLConnection conn = null;
        try {
            // Encrypting first gives the exact length for the SIZE header and for fixed-length
            // streaming; SIZE and ENCRYPTED are written into the caller's map p.
            byte[] encrypted = CryptoUtil.encrypt(body, key);
            p.put(IFile.SIZE, Long.toString(encrypted.length));
            p.put(INetwork.ENCRYPTED, Boolean.TRUE.toString());
            conn = NetworkService.createHttpConnection(host, "POST", p);
            conn.setFixedLengthStreamingMode(encrypted.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(encrypted);
                out.flush();
            }
            check(conn);
            if (host.contains("x/pm")) {
                // x/pm requests answer with a fixed success response without reading
                return successResponse;
            }
            // A positive Content-Length lets decryptStreamLimited stop after exactly that many
            // bytes; when the length is unknown (-1) or 0, the stream is read to its end.
            long contentLength = conn.getContentLengthLong();
            InputStream in = conn.getInputStream();
            if (contentLength > 0) {
                return CryptoUtil.decryptStreamLimited(in, key, contentLength);
            }
            return CryptoUtil.decryptStream(in, key);
        } catch (Exception ex) {
            String message = IErrors.CODE.CONNECTION_SEND_ERROR + ", url: " + host + ", err: " + ex.getMessage() + ", cause:" + ex.getCause() + ", class:" + ex.getClass();
            throw new Exception(message, ex);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    public final String send(Xfer xfer, String host, Map<String, String> headers) throws Exception {
        // TXNID is written into the caller's headers map, so the map is changed for the caller
        // too.
        headers.put("TXNID", xfer.xferid);
        int buffer = EldanexProperties.getIntegerProperty(IPreferences.BUFFER, IPreferences.BUFFER_DEFAULT);
        int bufferCount = EldanexProperties.getIntegerProperty(IPreferences.BUFFER_COUNT, IPreferences.BUFFER_COUNT_DEFAULT);
        HttpURLConnection conn = null;
        try {
            conn = NetworkService.createHttpConnection(host, "POST", headers);
            // Plain data goes out byte for byte, so the fixed length is what remains of the file:
            // size 1000 with offset 400 sends 400 bytes, and writeFileToStream must write exactly
            // that many or HttpURLConnection fails the request.
            if (!xfer.isCompressed() && !xfer.isEncrypted()) {
                conn.setFixedLengthStreamingMode(xfer.size - xfer.offset);
            } else {
                // the size on the wire is not known beforehand
                conn.setChunkedStreamingMode(262144);
            }
            // Closing the body stream completes the request before check reads the status.
            try (OutputStream out = conn.getOutputStream()) {
                StreamTransfer.writeFileToStream(xfer, buffer, bufferCount, out);
            }
            check(conn);
            return "OK";
        } catch (Exception ex) {
            // Unlike get and post, no error code is added here: the message only gains the URL.
            throw new Exception(ex.getMessage() + ", url:" + host, ex);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    public final String receive(Xfer xfer, String host, Map<String, String> headers) throws Exception {
        headers.put("TXNID", xfer.xferid);
        int buffer = EldanexProperties.getIntegerProperty(IPreferences.BUFFER, IPreferences.BUFFER_DEFAULT);
        int bufferCount = EldanexProperties.getIntegerProperty(IPreferences.BUFFER_COUNT, IPreferences.BUFFER_COUNT_DEFAULT);
        HttpURLConnection conn = null;
        // There is no catch here, so failures reach the caller unwrapped; the finally only
        // releases the connection.
        try {
            conn = NetworkService.createHttpConnection(host, "GET", headers);
            // Only the read timeout is set here; the connect timeout stays as createHttpConnection
            // left it.
            conn.setReadTimeout(INetwork.timeoutHttpFileReceiveRead);
            check(conn);
            StreamTransfer.writeStreamtoFile(xfer, buffer, bufferCount, conn.getInputStream());
            return "OK";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Only 2xx counts as success: a 304 or a 404, for example, throws an IOException carrying the
     * code and message.
     */
    private static void check(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
        }
    }
}
