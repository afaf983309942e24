/*
 * Wraps one client socket, plain or TLS, to a host and port. Any stream getter opens the socket
 * lazily and reopens it if it is closed, and the streams taken from it are cached until then.
 * Identity rests on the key alone, and all instances share one static SSL socket factory.
 */
package com.eldanex.base.nw.socketimpl;

import com.eldanex.base.util.AutoCloseInputStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SocketConnection {

    private String host;
    private int port;
    private boolean secure;
    private String key;
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private static SSLSocketFactory sslSocketFactory;

    public SocketConnection(String host, int port, boolean secure, String key) {
        this.host = host;
        this.port = port;
        this.secure = secure;
        this.key = key;
    }

    /**
     * Keys are compared ignoring case while hashCode uses the exact key hash; the factory's keys
     * are digit strings, so the two agree.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SocketConnection) {
            SocketConnection conn = SocketConnection.class.cast(obj);
            return key.equalsIgnoreCase(conn.key);
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    /**
     * The stream is cached on first use; the cache is reset when the socket is reopened.
     */
    final InputStream getInputStream() throws Exception {
        open();
        if (inputStream == null) {
            inputStream = socket.getInputStream();
        }
        return inputStream;
    }

    /**
     * Shares the inputStream cache with getInputStream, so whichever getter runs first decides
     * whether the stream auto-closes.
     */
    final InputStream getBufferedInputStream() throws Exception {
        open();
        if (inputStream == null) {
            inputStream = new AutoCloseInputStream((socket.getInputStream()));
        }
        return inputStream;
    }

    final OutputStream getOutputStream() throws Exception {
        open();
        if (outputStream == null) {
            outputStream = socket.getOutputStream();
        }
        return outputStream;
    }

    @Override
    public String toString() {
        return key + ":" + host + ":" + port + ":" + secure;
    }

    private void open() throws Exception { //if socket closed or null, open a new socket
        if (this.socket == null || this.socket.isClosed()) {
            try {
                // A closed socket is closed again before it is replaced; failures there are only
                // printed.
                if (this.socket != null) {
                    this.socket.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (secure) {
                SSLSocketFactory factory = createSslSocketFactory();
                this.socket = factory.createSocket(host, port);
                ((SSLSocket) this.socket).setUseClientMode(true);
                // verify that the server certificate matches the host name
                SSLParameters parameters = ((SSLSocket) this.socket).getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                ((SSLSocket) this.socket).setSSLParameters(parameters);
                ((SSLSocket) this.socket).startHandshake();
            } else {
                this.socket = new Socket(host, port);
            }
            // Reads block at most 65 seconds (1000 * 65 ms) before they time out.
            this.socket.setSoTimeout(1000 * 65);
            this.socket.setTcpNoDelay(true);
            this.socket.setReuseAddress(true);
            // Clearing the caches makes the getters take streams from the new socket rather than
            // the closed one.
            this.inputStream = null;
            this.outputStream = null;
        }
    }

    /**
     * A socket that was never opened makes this throw, and that is swallowed like any other
     * failure.
     */
    final void disconnect() {
        try {
            socket.close();
        } catch (Exception ex) {
            /**
             * Clean up operation.
             */
        }
    }
    private static SecureRandom secureRandom = new SecureRandom();

    /**
     * Built on first use and kept in the static field; null key managers mean no client
     * certificate is offered.
     */
    private static SSLSocketFactory createSslSocketFactory()
            throws KeyManagementException, NoSuchAlgorithmException {
        if (sslSocketFactory == null) {
            SSLContext sslContext = SSLContext.getInstance("ssl");
            // default trust managers validate the server certificate chain
            sslContext.init(null, null, secureRandom);
            sslSocketFactory = sslContext.getSocketFactory();
        }
        return sslSocketFactory;
    }
}
