package com.eldanex.webdav.service;

/**
 * Names of the options and per-user permissions of a WebDAV share.
 */
public interface IWebdav {

    /** Share option: "true" while the share is served. */
    String WEBDAV_OPTION_ENABLED = "WEBDAV_OPTION_ENABLED";

    /** The realm the share users belong to. */
    String REALM = "Eldanex";

    /** Path under the server's listener that the shares are served at. */
    String CONTEXT = "/b6/dav";

    /** Write and delete are given only together with read. */
    enum PERMISSION {
        WEBDAV_OPTION_ALLOW_READ,
        WEBDAV_OPTION_ALLOW_WRITE,
        WEBDAV_OPTION_ALLOW_DELETE
    }
}
