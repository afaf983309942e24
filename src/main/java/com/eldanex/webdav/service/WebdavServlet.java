/*
 * Adapts servlet requests to milton: service() wraps request and response in MiltonRequest and
 * MiltonResponse and passes them to the HttpManager built in init(). For each request milton asks
 * ShareResourceFactory for the resource at the path; it takes the share id from the segment after
 * the context, gets the folder from WebdavService, and builds a FileSystemResourceFactory rooted
 * there with a ShareSecurityManager bound to that share. The security manager checks Basic
 * credentials against the WebDAV user manager and maps each method to one permission, checked
 * through WebdavService.hasPermission on every request. Locks live in memory in one
 * FsMemoryLockManager shared by all shares.
 */
package com.eldanex.webdav.service;

import io.milton.config.HttpManagerBuilder;
import io.milton.http.AbstractRequest;
import io.milton.http.AbstractResponse;
import io.milton.http.Auth;
import io.milton.http.Cookie;
import io.milton.http.FileItem;
import io.milton.http.HttpManager;
import io.milton.http.Request;
import io.milton.http.ResourceFactory;
import io.milton.http.SecurityManager;
import io.milton.http.fs.FileSystemResourceFactory;
import io.milton.http.fs.FsMemoryLockManager;
import io.milton.http.http11.auth.DigestResponse;
import io.milton.resource.Resource;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves the shares of WebdavService over WebDAV through milton, mounted at IWebdav.CONTEXT + "/*"
 * on the server's listener: /b6/dav/&lt;share id&gt;/... Users sign in with HTTP Basic against
 * the WebDAV user manager; reading needs the read permission, PUT, MKCOL, MOVE, COPY, PROPPATCH
 * and LOCK the write permission, DELETE the delete permission.
 */
public class WebdavServlet extends HttpServlet {

    /**
     * Built in init(); transient because HttpServlet is Serializable. Null until init() runs.
     */
    private transient HttpManager httpManager;

    @Override
    public void init() throws ServletException {
        // Only Basic auth is switched on, matching ShareSecurityManager, which rejects digest, and
        // the request and response adapters, which carry no cookies.
        HttpManagerBuilder builder = new HttpManagerBuilder();
        builder.setResourceFactory(new ShareResourceFactory());
        builder.setEnableBasicAuth(true);
        builder.setEnableDigestAuth(false);
        builder.setEnableFormAuth(false);
        builder.setEnableCookieAuth(false);
        builder.setEnabledJson(false);
        builder.setEnabledCkBrowser(false);
        httpManager = builder.buildHttpManager();
    }

    @Override
    public void destroy() {
        // Guards against destroy() running after a failed or missing init().
        if (httpManager != null) {
            httpManager.shutdown();
        }
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        MiltonResponse response = new MiltonResponse(resp);
        try {
            httpManager.process(new MiltonRequest(req), response);
        } finally {
            // Flushing in finally sends whatever status and headers were set even when process()
            // throws.
            resp.flushBuffer();
        }
    }

    /** Finds the share by the first path segment after the context and hands on to its folder. */
    static final class ShareResourceFactory implements ResourceFactory {

        /**
         * One lock manager per factory, handed to each per-request FileSystemResourceFactory, so a
         * lock taken in one request is seen by the next.
         */
        private final FsMemoryLockManager locks = new FsMemoryLockManager();

        @Override
        public Resource getResource(String host, String path) {
            // Example: "/b6/dav/abc/docs/a.txt" gives at 0, rest "abc/docs/a.txt" and share id
            // "abc"; a path without the context yields no resource.
            int at = path.indexOf(IWebdav.CONTEXT + "/");
            if (at < 0) {
                return null;
            }
            String rest = path.substring(at + IWebdav.CONTEXT.length() + 1);
            int slash = rest.indexOf('/');
            String shareId = slash < 0 ? rest : rest.substring(0, slash);
            // "/b6/dav/" with nothing after it names no share.
            if (shareId.isEmpty()) {
                return null;
            }
            java.io.File folder;
            try {
                folder = WebdavService.getFolder(shareId);
            } catch (IllegalArgumentException ex) {
                return null;
            }
            // The context passed is the path without its leading slash up to the end of the share
            // id, "b6/dav/abc" in the example, so resource paths resolve under the share folder.
            FileSystemResourceFactory fs = new FileSystemResourceFactory(folder, new ShareSecurityManager(shareId),
                    path.substring(1, at + IWebdav.CONTEXT.length() + 1 + shareId.length()));
            // Lets a GET on a folder list its contents.
            fs.setAllowDirectoryBrowsing(true);
            fs.setLockManager(locks);
            return fs.getResource(host, path);
        }
    }

    /** Signs users in through the WebDAV user manager and checks their permission on one share. */
    static final class ShareSecurityManager implements SecurityManager {

        /**
         * Each permission check is made against this share only.
         */
        private final String shareId;

        ShareSecurityManager(String shareId) {
            this.shareId = shareId;
        }

        @Override
        public Object authenticate(DigestResponse digestRequest) {
            // Digest is not used, so any digest response is refused.
            return null;
        }

        @Override
        public Object authenticate(String user, String password) {
            // On success the user id itself is the auth tag, read back with toString() in
            // authorise(); null means the sign-in failed. The realm is fixed, so only users of
            // IWebdav.REALM, or added with a null or empty realm, can sign in.
            return WebdavService.getUserManager().authenticate(IWebdav.REALM, user, password) ? user : null;
        }

        @Override
        public boolean authorise(Request request, Request.Method method, Auth auth, Resource resource) {
            // No credentials, or credentials that failed to authenticate, deny the request.
            if (auth == null || auth.getTag() == null) {
                return false;
            }
            // DELETE is tested first so it needs the delete permission whatever its isWrite flag;
            // other methods need write when milton marks them as writing, else read.
            IWebdav.PERMISSION needed = method == Request.Method.DELETE ? IWebdav.PERMISSION.WEBDAV_OPTION_ALLOW_DELETE
                    : method.isWrite ? IWebdav.PERMISSION.WEBDAV_OPTION_ALLOW_WRITE
                    : IWebdav.PERMISSION.WEBDAV_OPTION_ALLOW_READ;
            // Permissions are read on every request, so changes made through WebdavService,
            // including disabling the share, apply at once.
            return WebdavService.hasPermission(shareId, auth.getTag().toString(), needed);
        }

        @Override
        public String getRealm(String host) {
            return IWebdav.REALM;
        }

        @Override
        public boolean isDigestAllowed() {
            return false;
        }
    }

    /** milton's view of a javax.servlet request. */
    static final class MiltonRequest extends AbstractRequest {

        private final HttpServletRequest req;
        /**
         * Parsed lazily from the Authorization header on the first call, or set by milton through
         * setAuthorization().
         */
        private Auth auth;

        MiltonRequest(HttpServletRequest req) {
            this.req = req;
        }

        @Override
        public String getRequestHeader(Header header) {
            return req.getHeader(header.code);
        }

        @Override
        public Map<String, String> getHeaders() {
            // getHeader returns the first value, so a repeated header keeps only its first value
            // here.
            Map<String, String> map = new LinkedHashMap<>();
            for (Enumeration<String> names = req.getHeaderNames(); names.hasMoreElements(); ) {
                String name = names.nextElement();
                map.put(name, req.getHeader(name));
            }
            return map;
        }

        @Override
        public String getFromAddress() {
            return req.getRemoteHost();
        }

        @Override
        public Method getMethod() {
            // Upper-cased so "propfind" maps to PROPFIND; a name outside milton's Method enum
            // makes valueOf throw IllegalArgumentException.
            return Method.valueOf(req.getMethod().toUpperCase());
        }

        @Override
        public Auth getAuthorization() {
            if (auth == null) {
                String header = req.getHeader(Header.AUTHORIZATION.code);
                if (header != null && !header.isEmpty()) {
                    auth = new Auth(header);
                }
            }
            return auth;
        }

        @Override
        public void setAuthorization(Auth auth) {
            this.auth = auth;
        }

        @Override
        public String getAbsoluteUrl() {
            // getRequestURL leaves out the query string.
            return req.getRequestURL().toString();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return req.getInputStream();
        }

        @Override
        public void parseRequestParameters(Map<String, String> params, Map<String, FileItem> files) {
            for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet()) {
                // Only the first value of each parameter is passed on, and an empty value array
                // becomes ""; the files map is not filled.
                params.put(e.getKey(), e.getValue().length > 0 ? e.getValue()[0] : "");
            }
        }

        @Override
        public Cookie getCookie(String name) {
            // No cookies are read, in step with cookie auth being off.
            return null;
        }

        @Override
        public List<Cookie> getCookies() {
            return Collections.emptyList();
        }

        @Override
        public String getRemoteAddr() {
            return req.getRemoteAddr();
        }
    }

    /** milton's view of a javax.servlet response. */
    static final class MiltonResponse extends AbstractResponse {

        private final HttpServletResponse resp;
        /**
         * Records headers set through setNonStandardHeader so getNonStandardHeader can read them
         * back.
         */
        private final Map<String, String> headers = new HashMap<>();
        /**
         * The last status set or sent; null until milton sets one.
         */
        private Status status;

        MiltonResponse(HttpServletResponse resp) {
            this.resp = resp;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public void setStatus(Status status) {
            this.status = status;
            // Written to the servlet response at once, not held for close().
            resp.setStatus(status.code);
        }

        @Override
        public Map<String, String> getHeaders() {
            // A read-only view, so callers cannot change the recorded headers.
            return Collections.unmodifiableMap(headers);
        }

        @Override
        public void setAuthenticateHeader(List<String> challenges) {
            for (String challenge : challenges) {
                // addHeader, not setHeader, so each challenge gets its own WWW-Authenticate
                // header.
                resp.addHeader(Header.WWW_AUTHENTICATE.code, challenge);
            }
        }

        @Override
        public void setNonStandardHeader(String name, String value) {
            headers.put(name, value);
            resp.setHeader(name, value);
        }

        @Override
        public String getNonStandardHeader(String name) {
            return headers.get(name);
        }

        @Override
        public OutputStream getOutputStream() {
            try {
                return resp.getOutputStream();
            } catch (IOException ex) {
                // The overridden method cannot throw IOException, so it is wrapped as
                // UncheckedIOException.
                throw new UncheckedIOException(ex);
            }
        }

        @Override
        public void close() {
            try {
                // Only flushes; the servlet container owns and closes the stream.
                resp.flushBuffer();
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }

        @Override
        public void sendError(Status status, String message) {
            try {
                this.status = status;
                // The status is recorded before sendError, which commits the response.
                resp.sendError(status.code, message);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }

        @Override
        public Cookie setCookie(Cookie cookie) {
            // Cookies are never written: this one returns its argument unchanged and the next
            // returns null.
            return cookie;
        }

        @Override
        public Cookie setCookie(String name, String value) {
            return null;
        }
    }
}
