/*
 * Posts a support ticket as one URL-encoded form body to the address in the TICKETURL setting, or
 * to the built-in default when that setting is not present. It returns normally only on an HTTP
 * 200 or 201 reply.
 */
package com.eldanex.server.ui.support;

import com.eldanex.base.service.EldanexProperties;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Sends a feedback ticket to the vendor's support host as a form post.
 */
final class TicketSender {

    /** Setting: URL the tickets are posted to. */
    static final String TICKETURL = "TICKETURL";

    private static final String DEFAULT_TICKETURL = "https://www.support.example/b6/ticket";

    private TicketSender() {
    }

    /**
     * Throws when the host cannot be reached or does not accept the ticket.
     */
    static void send(String type, String subject, String description, String details) throws Exception {
        // Each field is encoded on its own so that a "&" or "=" inside a value cannot split the
        // body. For example, a subject "a b&c" is sent as "a+b%26c".
        String body = "type=" + enc(type) + "&subject=" + enc(subject)
                + "&description=" + enc(description) + "&details=" + enc(details);
        HttpURLConnection con = (HttpURLConnection) new URL(
                EldanexProperties.getProperty(TICKETURL, DEFAULT_TICKETURL)).openConnection();
        con.setRequestMethod("POST");
        // The connection may take up to 10 s to open and 30 s to answer; if either limit runs out,
        // a timeout exception propagates to the caller.
        con.setConnectTimeout(10000);
        con.setReadTimeout(30000);
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // The stream is closed before getResponseCode, so the whole body is sent before the reply
        // is read.
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = con.getResponseCode();
        // Any other status, such as 204 or 500, counts as refused and throws with the code.
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_CREATED) {
            throw new IOException("Ticket not accepted: " + code);
        }
    }

    private static String enc(String s) throws Exception {
        // A null field is sent as an empty value instead of failing.
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }
}
