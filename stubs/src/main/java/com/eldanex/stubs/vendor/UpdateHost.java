/*
 * Stand-in for the vendor's update host (AutoUpdaterService, setting UPDATEURL): answers
 * GET /latest with the version it was given, GET /download?version=<that version> with the package
 * file it was given (404 for any other version), and POST /job by keeping the device list it
 * received. Run: java com.eldanex.stubs.vendor.UpdateHost [port] [version] [package file]; then set
 * UPDATEURL=http://127.0.0.1:<port>.
 */
package com.eldanex.stubs.vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UpdateHost {

    private final HttpServer server;
    private volatile String version;
    private final File pkg;
    /** Bodies of the POST /job requests, in order. */
    public final List<String> jobs = new CopyOnWriteArrayList<>();

    public UpdateHost(int port, String version, File pkg) throws IOException {
        this.version = version;
        this.pkg = pkg;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/latest", ex -> reply(ex, 200, this.version.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/download", ex -> {
            if (("version=" + this.version).equals(ex.getRequestURI().getQuery()) && pkg.isFile()) {
                reply(ex, 200, Files.readAllBytes(pkg.toPath()));
            } else {
                reply(ex, 404, new byte[0]);
            }
        });
        server.createContext("/job", ex -> {
            if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, new byte[0]);
                return;
            }
            jobs.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply(ex, 200, new byte[0]);
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void stop() {
        server.stop(0);
    }

    static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        UpdateHost host = new UpdateHost(args.length > 0 ? Integer.parseInt(args[0]) : 8091,
                args.length > 1 ? args[1] : "6.0.9.92", new File(args.length > 2 ? args[2] : "eldanex.zip").getAbsoluteFile());
        System.out.println("Update host stand-in on http://127.0.0.1:" + host.getPort() + ", version " + host.version
                + ", package " + host.pkg);
    }
}
