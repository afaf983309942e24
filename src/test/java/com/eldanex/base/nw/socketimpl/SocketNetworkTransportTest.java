/*
 * Runs the same POST round trip for both the socket transport and the HttpURLConnection transport
 * against a one-shot listener on a raw ServerSocket. A third test checks that a 500 reply makes
 * the socket transport throw. Each listener runs on a CompletableFuture so that the test thread
 * can act as the client. Each test joins that future afterwards, so failures on the listener side
 * also fail the test.
 */
package com.eldanex.base.nw.socketimpl;

import static org.junit.jupiter.api.Assertions.*;

import com.eldanex.base.impl.CryptoUtil;
import com.eldanex.base.nw.INetworkTransport;
import com.eldanex.base.nw.hucimpl.HucNetworkTransport;
import com.eldanex.base.service.NetworkService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * A POST body goes out encrypted with CryptoUtil, the h3 header carries the caller's headers, and
 * the encrypted reply is read by its Content-Length: the listener keeps the connection open after
 * replying, so a client waiting for the end of the stream would hang.
 */
class SocketNetworkTransportTest {

    /**
     * The listener and the transports encrypt and decrypt with this same key.
     */
    private static final String KEY = "test-key";

    /**
     * Reads one header line byte by byte, dropping CR and stopping at LF or at the end of the
     * stream, so an empty string marks the blank line after the headers; reading byte-wise leaves
     * the body unread in the stream.
     */
    private static String line(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
        return b.toString("UTF-8");
    }

    /** answers one POST with "echo:" + the decrypted body + "|" + the h3 header's "file" entry */
    private static CompletableFuture<Void> serveOnce(ServerSocket server) {
        return CompletableFuture.runAsync(() -> {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                int length = 0;
                String h3 = null, l;
                // Only Content-Length and h3 are kept; lines without a colon, such as the request
                // line, are skipped.
                while (!(l = line(in)).isEmpty()) {
                    int colon = l.indexOf(':');
                    if (colon < 0) continue;
                    String name = l.substring(0, colon).trim(), value = l.substring(colon + 1).trim();
                    if (name.equalsIgnoreCase("Content-Length")) length = Integer.parseInt(value);
                    if (name.equalsIgnoreCase("h3")) h3 = value;
                }
                // The body is read by its declared length, because the client keeps the connection
                // open and no end of stream arrives.
                String body = CryptoUtil.decryptStreamLimited(in, KEY, length);
                byte[] reply = CryptoUtil.encrypt("echo:" + body + "|" + NetworkService.decryptHeader(h3).get("file"), KEY);
                OutputStream out = s.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + reply.length + "\r\n\r\n").getBytes("US-ASCII"));
                out.write(reply);
                out.flush();
                // keep the connection open until the client has closed it
                while (in.read() != -1) { }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private static void roundTrip(INetworkTransport transport) throws Exception {
        // Port 0 lets the system pick a free port, which getLocalPort reads back for the URL.
        try (ServerSocket server = new ServerSocket(0)) {
            CompletableFuture<Void> served = serveOnce(server);
            Map<String, String> headers = new HashMap<>();
            // The value holds a comma, an equals sign and a space, so the round trip checks that
            // these characters come through the h3 header unchanged.
            headers.put("file", "a,b=c d.txt");
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/b6/x/a?a=t";
            // The preemptive timeout turns a client that waits for the end of the stream into a
            // failure after 10 seconds instead of a hang.
            String reply = assertTimeoutPreemptively(Duration.ofSeconds(10),
                    () -> transport.post(url, headers, "h\u00e9llo <xml/>", KEY));
            // The é checks that the body is encoded and decoded with the same charset on both
            // sides.
            assertEquals("echo:h\u00e9llo <xml/>|a,b=c d.txt", reply);
            // Joining the listener surfaces any exception it threw, wrapped by get.
            served.get(5, TimeUnit.SECONDS);
        }
    }

    @Test
    void socketPostRoundTrip() throws Exception {
        roundTrip(new SocketNetworkTransport());
    }

    @Test
    void httpUrlConnectionPostRoundTrip() throws Exception {
        roundTrip(new HucNetworkTransport());
    }

    @Test
    void socketPostAnsweredWithAnErrorStatusFails() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            CompletableFuture<Void> served = CompletableFuture.runAsync(() -> {
                try (Socket s = server.accept()) {
                    // The header lines are drained, and the small body is left unread before the
                    // reply is sent.
                    while (!line(s.getInputStream()).isEmpty()) { }
                    byte[] reply = CryptoUtil.encrypt("<response><status>error</status></response>", KEY);
                    s.getOutputStream().write(("HTTP/1.1 500 Server Error\r\nContent-Length: " + reply.length + "\r\n\r\n").getBytes("US-ASCII"));
                    s.getOutputStream().write(reply);
                    s.getOutputStream().flush();
                    while (s.getInputStream().read() != -1) { }
                } catch (java.io.IOException e) {
                    // the client may close as soon as it has read the error status
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/b6/x/a?a=t";
            // assertTimeoutPreemptively rethrows the transport's exception, and assertThrows then
            // catches it.
            Exception failed = assertThrows(Exception.class, () -> assertTimeoutPreemptively(Duration.ofSeconds(10),
                    () -> new SocketNetworkTransport().post(url, new HashMap<>(), "hello", KEY)));
            // The exception message must name the status code; it also serves as the assertion
            // message on failure.
            assertTrue(failed.getMessage().contains("HTTP 500"), failed.getMessage());
            served.get(5, TimeUnit.SECONDS);
        }
    }
}
