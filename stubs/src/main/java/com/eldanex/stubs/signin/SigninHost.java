/*
 * Stand-in for the vendor's sign-in host (www.relay-host.example/b6 and /b4): answers the
 * "/x/a?a=l" login and "a=lo" logout posts of MessageServiceImpl.postXMLMessage, the "a=auth"
 * post of NetworkService.authenticateUser and the "a=en" short code of a new space that
 * PrivateCloudImpl forwards to the vendor's service host (setting SERVICEURL), with the body and the reply encrypted as the core's own
 * /x/a handler (HttpMessageHandler.action) does. It grants no licence: replies carry no
 * /licenses/license. As the vendor's mail relay it takes the "a=sem" mail of
 * MessageServiceImpl.postEmail and delivers it as one file a mail in the mailbox folder (and a
 * line on the console). As the vendor's address services it answers GET /geip with the caller's
 * address (NetworkInfoCollector, setting EXTERNALIPURL) and GET /epr?ip=&port= with "true" when a
 * connection to that address and port opens (NetworkServiceImpl, setting PORTCHECKURL).
 * Run: java com.eldanex.stubs.signin.SigninHost [port] [mailbox folder] [user=password ...];
 * then start the core with -Deldanex.testMode=true and RELAYDN=RELAYIP=127.0.0.1, RELAYPORT=<port>.
 */
package com.eldanex.stubs.signin;

import com.eldanex.base.service.EncryptionService;
import com.eldanex.base.service.IEnc;
import com.eldanex.base.service.IUser;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class SigninHost {

    private static final String KEY = UUID.nameUUIDFromBytes(IEnc.SK2.getBytes()).toString();

    private final HttpServer server;
    private final Map<String, String> passwords;
    private final List<String> users;
    /** Where mails are delivered; null: only the console line. */
    private final File mailbox;
    private final AtomicInteger mails = new AtomicInteger();
    /** Actions received, in order ("l", "lo", "auth", ...). */
    public final List<String> actions = new CopyOnWriteArrayList<>();

    /** @param passwords user id to password; the account id of a user is 1000 + its position */
    public SigninHost(int port, Map<String, String> passwords) throws IOException {
        this(port, null, passwords);
    }

    public SigninHost(int port, File mailbox, Map<String, String> passwords) throws IOException {
        this.passwords = new LinkedHashMap<>(passwords);
        this.users = new ArrayList<>(passwords.keySet());
        this.mailbox = mailbox;
        if (mailbox != null) {
            Files.createDirectories(mailbox.toPath());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/b6/x/a", this::handle);
        server.createContext("/b4/x/a", this::handle);
        server.createContext("/geip", ex -> reply(ex, 200,
                ex.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.UTF_8)));
        server.createContext("/epr", ex -> reply(ex, 200, Boolean.toString(connects(
                param(ex.getRequestURI().getRawQuery(), "ip"), param(ex.getRequestURI().getRawQuery(), "port")))
                .getBytes(StandardCharsets.UTF_8)));
        server.start();
    }

    private static boolean connects(String ip, String port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(URLDecoder.decode(ip, StandardCharsets.UTF_8), Integer.parseInt(port)), 2000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Writes the mail as a file in the mailbox: From, To, Subject, a blank line, the text. */
    private void deliver(XMLObject request) throws IOException {
        List<String> to = new ArrayList<>(request.getValues("/" + IUser.TO + "/" + IUser.USERID, null));
        if (Boolean.parseBoolean(text(request, ISpace.SPACE_OPTION_EMAILCOPYSELF))) {
            to.add(text(request, IUser.FROM));
        }
        String subject = text(request, ISpace.SUBJECT);
        String body = new String(new Base64().decode(String.valueOf(text(request, ISpace.DESCRIPTION)).toCharArray()),
                StandardCharsets.UTF_8);
        String mail = "From: " + text(request, IUser.FROM) + "\nTo: " + String.join(", ", to) + "\nSubject: " + subject
                + "\n\n" + body + "\n";
        File file = null;
        if (mailbox != null) {
            file = new File(mailbox, String.format("%d-%03d.txt", System.currentTimeMillis(), mails.incrementAndGet()));
            Files.write(file.toPath(), mail.getBytes(StandardCharsets.UTF_8));
        }
        System.out.println("mail to " + String.join(", ", to) + ": " + subject + (file == null ? "" : " (" + file + ")"));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String action = param(ex.getRequestURI().getRawQuery(), "a");
            if (action == null) {
                action = ex.getRequestHeaders().getFirst("a");
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            XMLObject request = new XMLObject(EncryptionService.readEnc(new ByteArrayInputStream(body), KEY, body.length));
            actions.add(action);
            if ("sem".equalsIgnoreCase(action)) {
                deliver(request);
            }
            reply(ex, 200, EncryptionService.enCrypt(answer(action, request), KEY));
        } catch (Exception e) {
            System.err.println("sign-in stand-in: " + ex.getRequestURI() + ": " + e);
            reply(ex, 500, new byte[0]);
        }
    }

    private String answer(String action, XMLObject request) {
        StringBuilder r = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
        if ("lo".equalsIgnoreCase(action) || "sem".equalsIgnoreCase(action)) {
            r.append(XMLUtil.xmlTag("status", "success"));
        } else if ("l".equalsIgnoreCase(action) || "auth".equalsIgnoreCase(action)) {
            String user = text(request, IUser.USERID);
            if (user == null) {
                user = text(request, IUser.FROM);
            }
            String password = text(request, IUser.PASSWORD);
            if (user != null && password != null && password.equals(passwords.get(user))) {
                r.append(XMLUtil.xmlTag("status", "success"));
                r.append(XMLUtil.xmlTag("details", "signed in"));
                String accountId = Integer.toString(1000 + users.indexOf(user));
                r.append(XMLUtil.xmlTag(IUser.ACCOUNTID, accountId));
                r.append(XMLUtil.xmlTag(IUser.EMAIL, user));
                // stored by the core as preferences (UserSessionImpl.updateLoginData)
                r.append("<preferences>").append(XMLUtil.xmlTag(IUser.ACCOUNTID, accountId)).append("</preferences>");
            } else {
                r.append(XMLUtil.xmlTag("status", "failed"));
                r.append(XMLUtil.xmlTag("details", "Invalid user id or password"));
            }
        } else if ("en".equalsIgnoreCase(action)) {
            // the short code of a new space, for its web drop or pickup link
            r.append(XMLUtil.xmlTag("status", "success"));
            r.append("<space>").append(XMLUtil.xmlTag("UID_SHORT", UUID.randomUUID().toString().substring(0, 8)))
                    .append("</space>");
        } else {
            r.append(XMLUtil.xmlTag("status", "error"));
            r.append(XMLUtil.xmlTag("details", "Unsupported action " + action));
        }
        return r.append("</response>").toString();
    }

    private static String text(XMLObject xml, String tag) {
        try {
            String s = xml.getNodeText("/" + tag);
            return s == null || s.isEmpty() ? null : s;
        } catch (Exception e) {
            return null;
        }
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String p : query.split("&")) {
                if (p.startsWith(name + "=")) {
                    return p.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> passwords = new LinkedHashMap<>();
        File mailbox = null;
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) {
                passwords.put(args[i].substring(0, eq), args[i].substring(eq + 1));
            } else {
                mailbox = new File(args[i]).getAbsoluteFile();
            }
        }
        SigninHost host = new SigninHost(args.length > 0 ? Integer.parseInt(args[0]) : 8095, mailbox, passwords);
        System.out.println("Sign-in host stand-in on http://127.0.0.1:" + host.getPort() + "/b6 for " + passwords.keySet()
                + (mailbox == null ? "" : ", mails to " + mailbox));
    }
}
