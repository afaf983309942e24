/*
 * Stand-in for an S3-compatible storage provider (the buckets of cloud sync, reached by
 * com.eldanex.cloud.sync through the CLOUDENDPOINT setting or a bucket's endpoint). It keeps
 * objects in memory and answers, path-style only: PUT /bucket (create bucket), PUT, GET, HEAD and
 * DELETE /bucket/key, and GET /bucket?list-type=2 (ListObjectsV2, one page). The access key id in
 * the Authorization header must be the one it was started with; signatures are not checked.
 * Run: java com.eldanex.stubs.storage.S3StorageServer [port] [accessKey] [bucket...]
 */
package com.eldanex.stubs.storage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public final class S3StorageServer {

    private static final class StoredObject {
        final byte[] data;
        final String etag;
        final Instant modified = Instant.now();

        StoredObject(byte[] data) throws IOException {
            this.data = data;
            this.etag = md5(data);
        }
    }

    private final HttpServer server;
    private final String accessKey;
    private final Map<String, SortedMap<String, StoredObject>> buckets = new ConcurrentHashMap<>();

    public S3StorageServer(int port, String accessKey) throws IOException {
        this.accessKey = accessKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void createBucket(String name) {
        buckets.putIfAbsent(name, new ConcurrentSkipListMap<>());
    }

    /** The keys of a bucket with their contents. */
    public Map<String, byte[]> getObjects(String bucket) {
        Map<String, byte[]> ret = new HashMap<>();
        buckets.getOrDefault(bucket, new ConcurrentSkipListMap<>()).forEach((k, v) -> ret.put(k, v.data));
        return ret;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (accessKey != null && (auth == null || !auth.contains("Credential=" + accessKey + "/"))) {
                error(ex, 403, "InvalidAccessKeyId");
                return;
            }
            String path = ex.getRequestURI().getRawPath().substring(1);
            int slash = path.indexOf('/');
            String bucketName = URLDecoder.decode(slash < 0 ? path : path.substring(0, slash), StandardCharsets.UTF_8);
            String key = slash < 0 ? "" : URLDecoder.decode(path.substring(slash + 1).replace("+", "%2B"), StandardCharsets.UTF_8);
            String method = ex.getRequestMethod();
            if (key.isEmpty() && "PUT".equals(method)) {
                createBucket(bucketName);
                reply(ex, 200, new byte[0], null);
                return;
            }
            SortedMap<String, StoredObject> bucket = buckets.get(bucketName);
            if (bucket == null) {
                error(ex, 404, "NoSuchBucket");
                return;
            }
            // Any GET on a bucket gets the ListObjectsV2 form, even without list-type=2, which S3
            // answers with the older V1 listing.
            if (key.isEmpty() && "GET".equals(method)) {
                list(ex, bucketName, bucket);
                return;
            }
            // The query string is not read for object requests, so a multipart part upload (a PUT
            // with uploadId) is stored as the whole object and POST gets 405, whereas S3 supports
            // multipart uploads.
            switch (method) {
                case "PUT": {
                    StoredObject o = new StoredObject(readBody(ex));
                    bucket.put(key, o);
                    ex.getResponseHeaders().set("ETag", "\"" + o.etag + "\"");
                    reply(ex, 200, new byte[0], null);
                    return;
                }
                case "GET":
                case "HEAD": {
                    StoredObject o = bucket.get(key);
                    if (o == null) {
                        error(ex, 404, "NoSuchKey");
                        return;
                    }
                    ex.getResponseHeaders().set("ETag", "\"" + o.etag + "\"");
                    ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                            .format(o.modified.atZone(java.time.ZoneOffset.UTC)));
                    // Content-Type and x-amz-meta headers of a PUT are not kept, so every object
                    // comes back as application/octet-stream without its metadata, unlike S3.
                    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    if ("HEAD".equals(method)) {
                        ex.getResponseHeaders().set("Content-Length", Integer.toString(o.data.length));
                        ex.sendResponseHeaders(200, -1);
                        ex.close();
                    } else {
                        // A Range header is ignored and the whole object is sent with 200, where
                        // S3 answers 206 with only the range.
                        reply(ex, 200, o.data, null);
                    }
                    return;
                }
                // A DELETE on the bucket itself arrives here with an empty key and answers 204
                // without removing the bucket, whereas S3 deletes the bucket or refuses with 409
                // when it still holds objects.
                case "DELETE":
                    bucket.remove(key);
                    ex.sendResponseHeaders(204, -1);
                    ex.close();
                    return;
                default:
                    error(ex, 405, "MethodNotAllowed");
            }
        } catch (Exception e) {
            error(ex, 500, "InternalError");
        }
    }

    private void list(HttpExchange ex, String name, SortedMap<String, StoredObject> bucket) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String prefix = query.getOrDefault("prefix", "");
        StringBuilder contents = new StringBuilder();
        int count = 0;
        // Every key under the prefix goes into one response: delimiter, max-keys,
        // continuation-token and start-after are ignored, so there are no CommonPrefixes and
        // IsTruncated is always false, while S3 returns at most 1000 keys per page.
        for (Map.Entry<String, StoredObject> e : bucket.entrySet()) {
            if (!e.getKey().startsWith(prefix)) {
                continue;
            }
            count++;
            contents.append("<Contents><Key>").append(xml(e.getKey())).append("</Key><LastModified>")
                    .append(DateTimeFormatter.ISO_INSTANT.format(e.getValue().modified)).append("</LastModified><ETag>&quot;")
                    .append(e.getValue().etag).append("&quot;</ETag><Size>").append(e.getValue().data.length)
                    .append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
        }
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Name>" + xml(name)
                + "</Name><Prefix>" + xml(prefix) + "</Prefix><KeyCount>" + count
                + "</KeyCount><MaxKeys>1000</MaxKeys><IsTruncated>false</IsTruncated>" + contents
                + "</ListBucketResult>";
        reply(ex, 200, body.getBytes(StandardCharsets.UTF_8), "application/xml");
    }

    /** The body, unwrapped from the aws-chunked framing when the client signs it in chunks. */
    private static byte[] readBody(HttpExchange ex) throws IOException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
        String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
        if ((sha == null || !sha.startsWith("STREAMING-")) && (enc == null || !enc.contains("aws-chunked"))) {
            return body;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int eol = indexOfCrlf(body, pos);
            String header = new String(body, pos, eol - pos, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            pos = eol + 2;
            if (size == 0) {
                break;
            }
            out.write(body, pos, size);
            pos += size + 2;
        }
        return out.toByteArray();
    }

    private static int indexOfCrlf(byte[] b, int from) {
        for (int i = from; i + 1 < b.length; i++) {
            if (b[i] == '\r' && b[i + 1] == '\n') {
                return i;
            }
        }
        return b.length;
    }

    private static void error(HttpExchange ex, int code, String s3Code) throws IOException {
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + s3Code + "</Code><Message>"
                + s3Code + "</Message></Error>";
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(code, -1);
            ex.close();
            return;
        }
        reply(ex, code, body.getBytes(StandardCharsets.UTF_8), "application/xml");
    }

    private static void reply(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String md5(byte[] data) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        S3StorageServer s = new S3StorageServer(args.length > 0 ? Integer.parseInt(args[0]) : 9000,
                args.length > 1 ? args[1] : null);
        for (int i = 2; i < args.length; i++) {
            s.createBucket(args[i]);
        }
        System.out.println("S3 storage stand-in on http://127.0.0.1:" + s.getPort());
    }
}
