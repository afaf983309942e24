/*
 * Implements the network transport with the socket request classes. Each call builds its own
 * request, encrypts the caller's header map into it, connects, moves the body and closes the
 * request in finally. get and receive use GET and read the socket, while post and send use POST
 * and write to it; post also encrypts the body and decrypts the answer with the given key. The
 * shared errorCount rises on every failure and is reset by successful get, send and receive calls.
 */
package com.eldanex.base.nw.socketimpl;

import com.eldanex.base.impl.CryptoUtil;
import com.eldanex.base.impl.StreamTransfer;
import com.eldanex.base.nw.INetworkTransport;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IErrors;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.LogService;
import com.eldanex.base.util.Xfer;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

public final class SocketNetworkTransport implements INetworkTransport {

    private static AtomicInteger errorCount = new AtomicInteger(0);

    /**
     * Always throws; work ends through the per-call request closes.
     */
    @Override
    public final void close() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public final String get(String host, Map<String, String> p, Map<String, String> kv, int timeout) throws Exception {
        HttpRequest request = null;
        try {
            StringBuilder result = new StringBuilder();
            int count = 0;
            // Keys go in unencoded and values are URL-encoded as UTF-8, joined by '&'; {a: "x y"}
            // appends ?a=x+y, and an empty map leaves a bare trailing '?'.
            for (String key : kv.keySet()) {
                String pair = kv.get(key);
                result.append(key).append("=").append(URLEncoder.encode(pair, "UTF-8"));
                if (count < (kv.size() - 1)) {
                    result.append("&");
                }
                count++;
            }
            host = host + "?" + result.toString();
            request = new BaseGetRequest(new URL(host));
            // The header map p, not kv, is what gets encrypted into the request headers.
            request.setEncryptedHeaders(p);
            // As a GET, connect already consumes the response head, so the stream read next holds
            // only the body, decoded if chunked.
            request.connect();
            String value = StreamTransfer.readStreamIntoString(request.getInputStream());
            errorCount.set(0);
            return value;
        } catch (Exception ex) {
            errorCount.incrementAndGet();
            // The message carries the error code, the full URL with its query and the original
            // exception's details, with ex kept as the cause.
            String message = IErrors.CODE.CONNECTION_RECEIVE_ERROR + ", url: " + host + ", err: " + ex.getMessage() + ", cause:" + ex.getCause() + ", class:" + ex.getClass();
            throw new Exception(message, ex);
        } finally {
            if (request != null) {
                request.close();
            }
        }
    }
    private static String successResponse = "<?xml version=\"1.0\"?><response><status>success</status></response>";
    /**
     * Incremented on every post to give each a distinct session id, though only x/gm hosts send
     * it.
     */
    private static AtomicInteger sessionCounter = new AtomicInteger(0);

    @Override
    public final String post(String host, Map<String, String> p, String body, String key) throws Exception {
        long startTime = System.currentTimeMillis();
        String sessionId = "" + sessionCounter.incrementAndGet();
        HttpRequest request = null;
        try {
            // Encrypting first gives the exact byte count for Content-Length; a 48-byte ciphertext
            // yields Content-Length: 48.
            byte[] encrypted = CryptoUtil.encrypt(body, key);
            request = new BasePostRequest(new URL(host));

            // These entries go into the caller's map, so p is changed, and they travel inside the
            // encrypted headers.
            p.put(IFile.SIZE, Long.toString(encrypted.length));
            p.put(INetwork.ENCRYPTED, Boolean.TRUE.toString());
            request.setHeader("Content-Length", Long.toString(encrypted.length));
            if (host.contains("x/gm"))request.setHeader(INetwork.SESSIONID, sessionId);
            request.setEncryptedHeaders(p);
            // For POST, connect only writes the head; the response is parsed later by getResponse.
            request.connect();
            request.getOutputStream().write(encrypted);
            String value;
            if (host.contains("x/pm")) {
                // x/pm requests answer with a fixed success response without reading
                value = successResponse;
            } else {
                // Parsing the head here throws for status 400 and above; a missing or malformed
                // Content-Length gives -1, which takes the read-to-end branch.
                int contentLength = request.getResponse().getContentLength();
                if (contentLength > 0) {
                    value = CryptoUtil.decryptStreamLimited(request.getInputStream(), key, contentLength); //read only contentLength bytes
                } else {
                    value = CryptoUtil.decryptStream(request.getInputStream(), key);
                }
            }
            return value;
        } catch (Exception ex) {
            errorCount.incrementAndGet();
            String message = IErrors.CODE.CONNECTION_SEND_ERROR + ", url: " + host + ", err: " + ex.getMessage() + ", cause:" + ex.getCause() + ", class:" + ex.getClass();
            throw new Exception(message, ex);
        } finally {
            if (request != null) request.close();
        }
    }

    @Override
    public final String send(Xfer xfer, String host, Map<String, String> headers) throws Exception {
        // The flags are cleared on the caller's Xfer, so the data is sent raw.
        if (xfer.isEncrypted() || xfer.isCompressed()) {
            LogService.log("sockets do not support encryption or compression yet.", Level.WARNING);
            xfer.setEncrypted(false);
            xfer.setCompression(0);
        }
        // TXNID is added to the caller's header map before that map is encrypted into the request
        // headers.
        headers.put("TXNID", xfer.xferid);
        int buffer = EldanexProperties.getIntegerProperty(IPreferences.BUFFER, IPreferences.BUFFER_DEFAULT);
        int bufferSize = EldanexProperties.getIntegerProperty(IPreferences.BUFFER_COUNT, IPreferences.BUFFER_COUNT_DEFAULT);
        BasePostRequest request = null;
        try {
            request = new BasePostRequest(new URL(host));
            if (!xfer.isCompressed() && !xfer.isEncrypted()) {
                // Content-Length is the bytes left from the offset: size 1000 and offset 400 send
                // 600.
                request.setFixedLengthStreamingMode(xfer.size - xfer.offset);
            } else {
                // Can't do fixed length send. Perform HTML stream chunk encoding.
                request.setChunkedStreamingMode(262144);
            }

            request.setEncryptedHeaders(headers);
            request.connect();
            //send
            StreamTransfer.writeFileToStream(xfer, buffer, bufferSize, request.getOutputStream());
            errorCount.set(0);
            return "OK";
        } catch (Exception ex) {
            errorCount.incrementAndGet();
            String message = ex.getMessage();
            // Only the message and host are carried on; the original exception is not attached as
            // the cause.
            throw new Exception(message + ", url:" + host + ", url:" + host);
        } finally {
            if (request != null) request.close();
        }
    }

    @Override
    public final String receive(Xfer xfer, String host, Map<String, String> headers) throws Exception {
        if (xfer.isEncrypted() || xfer.isCompressed()) {
            LogService.log("sockets do not support encryption or compression yet.", Level.WARNING);
            xfer.setEncrypted(false);
            xfer.setCompression(0);
        }
        long startTime = System.currentTimeMillis();
        headers.put("TXNID", xfer.xferid);
        int buffer = EldanexProperties.getIntegerProperty(IPreferences.BUFFER, IPreferences.BUFFER_DEFAULT);
        int bufferSize = EldanexProperties.getIntegerProperty(IPreferences.BUFFER_COUNT, IPreferences.BUFFER_COUNT_DEFAULT);
        BaseGetRequest request = null;
        try {
            request = new BaseGetRequest(new URL(host));
            request.setEncryptedHeaders(headers);
            // connect reads the response head here, so a failing status throws before anything is
            // written to the file, and chunked encoding from the server is detected.
            request.connect();
            if (xfer.isCompressed() || xfer.isEncrypted()) {
                request.setChunkedStreamingMode(262144);
            }
            //receive
            StreamTransfer.writeStreamtoFile(xfer, buffer, bufferSize, request.getInputStream());
            errorCount.set(0);
            return "OK";
        } catch (Throwable ex) {
            errorCount.incrementAndGet();
            throw ex;
        } finally {
            if (request != null) request.close();
        }
    }
}
