/*
 * Extends the shared web-apps connection with Vaadin resources for moving files. Thumbnails are
 * external resources pointing at a receiver URL built from the file's headers plus a size request.
 * Downloads and zips are StreamResources whose source runs when the resource is requested. It
 * checks the account's remaining license data and the download limit, sends a notice if enabled,
 * then opens an HTTP GET and streams its body. getOutputStream goes the other way and POSTs an
 * item's bytes to the receive URL with a fixed length taken from the item's SIZE property.
 */
package com.eldanex.server.ui.util;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.util.CloseDetectInputStream;
import com.eldanex.base.util.CloseDetectOutputStream;
import com.eldanex.common.util.ContentTypes;
import com.eldanex.common.util.ItemBean;
import com.eldanex.web.shared.service.EldanexServerService;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.Resource;
import com.vaadin.server.StreamResource;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WebAppsConnection extends com.eldanex.web.shared.service.WebAppsConnection {

    public WebAppsConnection() {
        super();
    }

    public WebAppsConnection(final String password, final byte method) {
        super(password, method);
    }

    public WebAppsConnection(final String serverAddress, final String spaceId, final Map<String, String> properties, final String userIpAddress,
            final String visitorId) throws Exception {
        super(serverAddress, spaceId, properties, userIpAddress, visitorId);
    }

    public Resource getFileThumbNailResource(final Map<String, String> file, final int w, final int h) throws Exception {
        final Map<String, String> params = createHeaders(file);
        // Adds WP=true, action "stn" and a "wap" size value; for 100 by 100 the value is
        // "w:100/h:100".
        params.put(IUser.WP, Boolean.toString(true)); //add the wp
        params.put("action", "stn");
        params.put("wap", "w:" + w + "/h:" + h);
        // The MIME type is derived from the file name.
        return new ExternalResource(createSendReceiverURL(params), ContentTypes.getMimeType(file.get(IFile.FILENAME).toString()));
    }

    public StreamResource getFileStreamResource(final Map<String, String> file) throws Exception {
        final Map<String, String> params = createHeaders(file);
        // Only the headers are built here; WP is added later, when the stream is actually
        // requested.
        return createStreamResource(file.get(IFile.FILENAME), params);
    }

    public Resource getSpaceFilesAsZipResource(final String fileName, final List<Map<String, String>> files) throws Exception {
        final Map<String, String> params = createHeaders(new HashMap<>());
        // Starts from an empty map, so only createHeaders' own entries are present before FILEID
        // "%" and action "szp" are added.
        params.put(IFile.FILEID, "%");
        params.put("action", "szp");
        return createStreamResource(fileName, params);
    }

    public Resource getFilesAsZipResource(final String fileName, final List<Map<String, String>> files) throws Exception {
        final Map<String, String> params = createHeaders(new HashMap<>());
        // Joins FILEID values with commas, so files with ids 7, 9 and 12 give "7,9,12". A file
        // without an id adds "null".
        final StringBuilder fileids = new StringBuilder();
        final Iterator<Map<String, String>> it = files.iterator();
        String fileid = null;
        while (it.hasNext()) {
            try {
                final Map<String, String> file = it.next();
                fileids.append(file.get(IFile.FILEID));
                fileid = file.get(IFile.FILEID);
                if (it.hasNext()) {
                    fileids.append(",");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // FILEID gets the last id seen and stays null for an empty list.
        params.put(IFile.FILEID, fileid);
        params.put("files", fileids.toString());
        params.put("action", "sfzp");
        // ".zip" is appended to the given name.
        return createStreamResource(fileName + ".zip", params);
    }

    private StreamResource createStreamResource(final String fileName, final Map<String, String> params) throws Exception {
        final StreamResource.StreamSource source = new StreamResource.StreamSource() {
            @Override
            public InputStream getStream() {
                //get file size. do not download if it's greater than license
                long size = 0l;
                try {
                    // A missing or non-numeric SIZE leaves size at 0, which skips the license
                    // check below; zip requests carry no SIZE.
                    size = Long.parseLong(params.get(IFile.SIZE));
                } catch (Exception e) {
                }
                final long dataRemaining = EldanexServerService.getInstance().getLicenseService().getDataRemaining(WebAppsConnection.this.accountId);
                // A 5 MB file with 2 MB of license data remaining shows an error and returns null,
                // so no data is served.
                if (size > 0l && dataRemaining < size) {
                    Notification.show("Trying to download " + IOService.bytesToFriendlyString(size) + " but license has " + IOService.bytesToFriendlyString(dataRemaining) + " remaining.", Notification.Type.ERROR_MESSAGE);
                    return null;
                }
                if (isDownloadLimitReached(params)) {
                    UI ui = UI.getCurrent();
                    // The notification runs through UI.access, which executes it while holding the
                    // UI's session lock.
                    ui.access(() -> {
                        Notification.show("Download limit has been reached for this file.", Notification.Type.ERROR_MESSAGE);
                    });
                    return null;
                }
                try {
                    // WP is written into the shared params map, so it stays set for later requests
                    // through the same resource.
                    params.put(IUser.WP, Boolean.toString(true)); //add the wp   
                    final String receiver_url = createSendReceiverURL(params);
                    // When sendMessage is set, the send-file notice goes out before the HTTP
                    // connection is opened.
                    if (WebAppsConnection.this.sendMessage) {
                        sendSendFileMessage(params);
                    }
                    final HttpURLConnection conn = NetworkService.createHttpConnection(receiver_url, "GET", params);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Connection", "close");
                    // The expected length is the SIZE read above, 0 where none is given (a zip).
                    return new CloseDetectInputStream(conn.getInputStream(), size, new ICallback<String, CloseDetectInputStream>() {
                        @Override
                        public void handleEvent(final String event, final CloseDetectInputStream in) {
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any failure opening the connection is printed and null is returned, so the
                // download gets no data.
                return null;
            }
        };
        final StreamResource streamResource = new StreamResource(source, fileName);
        // A cache time of 0 makes each request call getStream again, so the license and limit
        // checks run every time.
        streamResource.setCacheTime(0);
        return streamResource;
    }

    public OutputStream getOutputStream(final String spaceId, final String type, final ItemBean item) throws Exception {
        try {
            final String filename = item.getName();
            // The item's properties are cast to a string map and used as the base for
            // createHeaders.
            final Map<String, String> p = (Map) item.getProperties();
            // The name is URL-encoded as UTF-8 before going into the params, so "a b.txt" becomes
            // "a+b.txt".
            final String filenameEncoded = URLEncoder.encode(filename, "UTF-8");
            final Map<String, String> params = createHeaders(p);
            params.put(IUser.WD, Boolean.toString(true));
            params.put(IFile.FILEID, item.getUID());
            params.put(IFile.FILENAME, filenameEncoded);
            params.put(ISpace.SUBJECT, spaceId);
            params.put(ISpace.DESCRIPTION, type);
            try {
                // A missing SIZE is only printed here. The fixed-length setup below parses the
                // same property and throws in that case, which the outer catch prints and
                // rethrows.
                params.put(IFile.SIZE, item.getProperty(ItemBean.PROPS.SIZE.toString()).toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The upload starts at offset 0, and the headers that follow turn off caching.
            params.put(IUser.OFFSET, Long.toString(0l));
            params.put("Content-Type", "application/octet-stream");
            params.put("Pragma", "no-cache");
            params.put("Expires", "-1");
            params.put("Cache-Control", "must-revalidate, no-cache, post-check=0, pre-check=0");
            final String receiver_url = getReceiveReceiverURL();
            if (WebAppsConnection.this.sendMessage) {
                sendRecvFileMessage(params);
            }
            final HttpURLConnection conn = NetworkService.createHttpConnection(receiver_url, "POST", params);
            // Fixed-length mode needs the exact byte count: HttpURLConnection throws on writing
            // past SIZE bytes and fails on close if fewer were written.
            conn.setFixedLengthStreamingMode(Long.parseLong(item.getProperty(ItemBean.PROPS.SIZE.toString()).toString()));
            return new CloseDetectOutputStream(conn.getOutputStream(), Long.parseLong(item.getProperty(ItemBean.PROPS.SIZE.name()).toString()), new ICallback<String, CloseDetectOutputStream>() {
                @Override
                public void handleEvent(final String event, final CloseDetectOutputStream obj) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // The failure is printed and then rethrown, so the caller still sees it.
            throw e;
        }
    }

}
