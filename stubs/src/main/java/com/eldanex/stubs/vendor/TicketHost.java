/*
 * Stand-in for the vendor's support ticket host (TicketSender, setting TICKETURL): accepts
 * POST /ticket form posts and keeps their bodies. Run: java com.eldanex.stubs.vendor.TicketHost
 * [port]; then set TICKETURL=http://127.0.0.1:<port>/ticket.
 */
package com.eldanex.stubs.vendor;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TicketHost {

    private final HttpServer server;
    /** Bodies of the tickets received, in order. */
    public final List<String> tickets = new CopyOnWriteArrayList<>();

    public TicketHost(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ticket", ex -> {
            if (!"POST".equals(ex.getRequestMethod())) {
                UpdateHost.reply(ex, 405, new byte[0]);
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!body.contains("subject=")) {
                UpdateHost.reply(ex, 400, new byte[0]);
                return;
            }
            tickets.add(body);
            UpdateHost.reply(ex, 200, new byte[0]);
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        TicketHost host = new TicketHost(args.length > 0 ? Integer.parseInt(args[0]) : 8092);
        System.out.println("Ticket host stand-in on http://127.0.0.1:" + host.getPort() + "/ticket");
    }
}
