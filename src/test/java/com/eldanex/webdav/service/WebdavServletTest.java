/*
 * Starts Jetty on a free local port with WebdavServlet mounted under IWebdav.CONTEXT, shares one
 * folder holding hello.txt through WebdavService, and sends real HTTP requests with Basic
 * credentials to check who may list, read, write and delete. setUp saves three global
 * EldanexProperties values, points the system path into the temp folder and the domain and port at
 * the running server. tearDown stops Jetty and writes the saved values back. Users bob and eve
 * both exist with password "pw", but at first only bob may read; the tests then change
 * permissions, options and users between requests.
 */
package com.eldanex.webdav.service;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPreferences;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WebdavServletTest {

    @TempDir
    Path tmp;

    private Server jetty;
    private File folder;
    private final HttpClient http = HttpClient.newHttpClient();

    /**
     * Holds the global property values from before each test. setUp fills it before changing
     * anything, and tearDown writes every entry back.
     */
    private final Map<String, String> saved = new HashMap<>();

    @BeforeEach
    void setUp() throws Exception {
        for (String key : new String[]{IPreferences.SYSTEMPATH, INetwork.DOMAIN, INetwork.HTTPPORT}) {
            saved.put(key, EldanexProperties.getProperty(key));
        }
        // Set before any share or user is added below, so their data goes under this test's temp
        // folder.
        EldanexProperties.setProperty(IPreferences.SYSTEMPATH, tmp.resolve("system").toString());
        jetty = new Server();
        // No port is set, so the connector binds a free one. getLocalPort only reports it after
        // start, which is why DOMAIN and HTTPPORT are set after jetty.start().
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("127.0.0.1");
        jetty.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(WebdavServlet.class, IWebdav.CONTEXT + "/*");
        jetty.setHandler(context);
        jetty.start();
        EldanexProperties.setProperty(INetwork.DOMAIN, "127.0.0.1");
        EldanexProperties.setProperty(INetwork.HTTPPORT, Integer.toString(connector.getLocalPort()));

        folder = Files.createDirectories(tmp.resolve("share")).toFile();
        Files.writeString(folder.toPath().resolve("hello.txt"), "hello");
        WebdavService.add("Team", "team files", folder);
        // Both users get an empty first argument and no extra attributes. Only bob is granted read
        // below, so eve is refused until a test grants her something.
        WebdavService.getUserManager().add("", "bob", "pw", new HashMap<>());
        WebdavService.getUserManager().add("", "eve", "pw", new HashMap<>());
        WebdavService.setPermission(folder, "bob", IWebdav.PERMISSION.WEBDAV_OPTION_ALLOW_READ, true);
    }

    @AfterEach
    void tearDown() throws Exception {
        jetty.stop();
        saved.forEach(EldanexProperties::setProperty);
    }

    @Test
    void shareIsListedAndReadByUserWithReadPermissionOnly() throws Exception {
        String link = WebdavService.getLink(folder);

        // PROPFIND with Depth 1 lists the folder's members, and 207 is WebDAV's multi-status
        // reply.
        HttpResponse<String> list = send("PROPFIND", link, "bob", "pw");
        assertEquals(207, list.statusCode());
        assertTrue(list.body().contains("hello.txt"));
        HttpResponse<String> get = send("GET", link + "hello.txt", "bob", "pw");
        assertEquals(200, get.statusCode());
        assertEquals("hello", get.body());

        // No credentials and a wrong password both give 401. A known user without read, and a
        // read-only user writing, are refused, and the refused PUT must leave no file behind.
        assertEquals(401, send("GET", link + "hello.txt", null, null).statusCode());
        assertEquals(401, send("GET", link + "hello.txt", "bob", "wrong").statusCode());
        assertRefused(send("GET", link + "hello.txt", "eve", "pw"));
        assertRefused(send("PUT", link + "new.txt", "bob", "pw"));
        assertFalse(Files.exists(folder.toPath().resolve("new.txt")));
    }

    @Test
    void writeNeedsWritePermissionAndDisabledOrLeftSharesAreRefused() throws Exception {
        String link = WebdavService.getLink(folder);
        // With only the middle flag true, eve's stored read permission still reads back as "true".
        // She may PUT, which gives 201 and writes "data", but she may not DELETE.
        WebdavService.setPermission(folder, "eve", false, true, false);
        assertEquals("true", WebdavService.getPermissions(folder).get("eve").get(IWebdav.PERMISSION.WEBDAV_OPTION_ALLOW_READ.name()));
        assertEquals(201, send("PUT", link + "new.txt", "eve", "pw").statusCode());
        assertEquals("data", Files.readString(folder.toPath().resolve("new.txt")));
        assertRefused(send("DELETE", link + "new.txt", "eve", "pw"));

        // A disabled share refuses even bob's read. After it is enabled again, removing bob's
        // access refuses him again, and deleting the share leaves its path unknown, so eve gets
        // 404.
        WebdavService.setOption(folder, IWebdav.WEBDAV_OPTION_ENABLED, false);
        assertRefused(send("GET", link + "hello.txt", "bob", "pw"));
        WebdavService.setOption(folder, IWebdav.WEBDAV_OPTION_ENABLED, true);
        WebdavService.removeUserAccess("bob");
        assertRefused(send("GET", link + "hello.txt", "bob", "pw"));
        WebdavService.delete(folder);
        assertEquals(404, send("GET", link + "hello.txt", "eve", "pw").statusCode());
    }

    @Test
    void deletingAUserKeepsTheUserWhoseIdStartsWithItsId() throws Exception {
        String link = WebdavService.getLink(folder);
        WebdavService.getUserManager().add("", "bob.x", "pw", new HashMap<>());
        WebdavService.setPermission(folder, "bob.x", IWebdav.PERMISSION.WEBDAV_OPTION_ALLOW_READ, true);

        // as the console's DELETE does
        WebdavService.getUserManager().delete(IWebdav.REALM, "bob");
        WebdavService.removeUserAccess("bob");
        assertEquals(401, send("GET", link + "hello.txt", "bob", "pw").statusCode());
        assertEquals(200, send("GET", link + "hello.txt", "bob.x", "pw").statusCode());
    }

    /**
     * Accepts either refusal status, 401 or 403, where a test does not fix which one is expected.
     */
    private static void assertRefused(HttpResponse<String> response) {
        assertTrue(response.statusCode() == 401 || response.statusCode() == 403, "status " + response.statusCode());
    }

    /**
     * PUT always sends the body "data", PROPFIND adds Depth 1, and other methods send no body. A
     * null user sends no Authorization header; otherwise "user:password" is UTF-8 Base64 encoded
     * as Basic credentials.
     */
    private HttpResponse<String> send(String method, String url, String user, String password) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url));
        if (method.equals("PUT")) {
            b.PUT(HttpRequest.BodyPublishers.ofString("data"));
        } else if (method.equals("PROPFIND")) {
            b.header("Depth", "1").method(method, HttpRequest.BodyPublishers.noBody());
        } else {
            b.method(method, HttpRequest.BodyPublishers.noBody());
        }
        if (user != null) {
            b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }
}
