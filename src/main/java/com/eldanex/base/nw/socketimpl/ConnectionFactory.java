package com.eldanex.base.nw.socketimpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out connections with a unique increasing key; map is never filled by the code here.
 */
public final class ConnectionFactory {

    private static Map<Long, SocketConnection> map = Collections.synchronizedMap(new HashMap<Long, SocketConnection>());
    private static AtomicInteger counter = new AtomicInteger();

    /**
     * Returns a new SocketConnection object for a given host(name): port, and
     * protocol, keyed by a running counter.
     *
     * @param host A string value is the host name.
     * @param port An integer value is the port number.
     * @param secure A boolean value is the protocol.
     * @return a new SocketConnection instance.
     * @throws Exception A exception occurred during an operation of the process.
     */
    public static SocketConnection createConnection(String host, int port, boolean secure) throws Exception {
        // The key is a decimal counter string, so every connection is unequal to every other.
        return new SocketConnection(host, port, secure, "" + counter.incrementAndGet());
    }

    public static void closeConnection(SocketConnection conn) {
        conn.disconnect();
    }
}
