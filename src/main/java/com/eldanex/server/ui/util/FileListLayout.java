/*
 * Shows a space's files in a Grid of FileBean rows under a toolbar holding a refresh button and a
 * Pager created with a size of 10. The layout supplies the Pager's callbacks. next and previous
 * fetch files from the file service by space id at the pager's current offset, and update wraps
 * each map in a FileBean and replaces the grid items. When downloads are requested, each row gets
 * a button wired to a stream from a WebAppsConnection built from the space and user. Protocol
 * errors go to the callback as connection errors, other failures show a warning, and both yield an
 * empty list.
 */
package com.eldanex.server.ui.util;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.util.ProtocolException;
import com.eldanex.server.ui.IUIEvents;
import com.eldanex.service.ext.service.IService;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.vaadin.Pager;
import com.eldanex.vaadin.Toolbar;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.StreamResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class FileListLayout extends VerticalLayout implements Pager.IPager<Map<String, String>> {

    private IService service;
    private Map<String, String> spaceParams;

    private Grid grid;
    private Toolbar toolbar = new Toolbar();
    private Pager pager;
    private ICallback<IUIEvents.EVENT, Object> callback;

    public FileListLayout(final IWebApp iwa, final IService ouser, final Map<String, String> space, final Map<String, String> user, final boolean showDownload, final ICallback<IUIEvents.EVENT, Object> cb) throws Exception {
        super();
        this.service = ouser;
        this.spaceParams = space;
        this.callback = cb;
        setWidth("100%");
        setMargin(false);
        this.grid = new Grid(FileBean.class);
        this.grid.setWidth("100%");
        this.toolbar.addButton("REFRESH", null, b -> {
            // The pager field is read when the button is clicked, so assigning it a few lines
            // below still works.
            pager.reset();
            pager.next();
        });
        pager = new Pager(this, 10);
        this.toolbar.add(pager);
        this.addComponents(this.toolbar, grid);
        
        if (showDownload) {
            try {
                final Byte type = Byte.parseByte(space.get(ISpace.TYPE));
                // PARENTSPACEID goes in the serverAddress position of the connection's
                // constructor, and SPACEID goes in as the space id.
                final WebAppsConnection waConn = new WebAppsConnection(space.get(ISpace.PARENTSPACEID), space.get(ISpace.SPACEID), user, iwa.getUserIPAddress(), iwa.getVisitorID());
                // Each rendered row builds its own button. If the stream resource cannot be
                // created, a notification is shown and the button is returned without a
                // downloader.
                this.grid.addComponentColumn(fb -> {
                    final Button b = new Button("DOWNLOAD");
                    try {
                        final StreamResource sr = waConn.getFileStreamResource(((FileBean) fb).file);
                        final FileDownloader fd = new FileDownloader(sr);
                        fd.extend(b);
                    } catch (Exception e) {
                        Notification.show("Unable to download because " + e.getMessage(), Notification.Type.ERROR_MESSAGE);
                    }
                    return b;
                }).setCaption("DOWNLOAD");
            } catch (Exception e) {
            }
        }
        
        // Loads the first page once the toolbar, pager and grid exist.
        pager.reset();
        pager.next();
    }

    @Override
    public final List<Map<String, String>> next() {
        try {
            return fetchFiles();
        } catch (ProtocolException pe) {
            this.callback.handleEvent(IUIEvents.EVENT.CONNECTION_ERROR, pe);
            return new LinkedList<>();
        } catch (Exception e) {
            Notification.show("Problem: " + e.getMessage(), Notification.Type.WARNING_MESSAGE);
            return new LinkedList<>();
        }
    }

    @Override
    public final List<Map<String, String>> previous() {
        try {
            return fetchFiles();
        } catch (ProtocolException pe) {
            this.callback.handleEvent(IUIEvents.EVENT.CONNECTION_ERROR, pe);
            return new LinkedList<>();
        } catch (Exception e) {
            Notification.show("Problem: " + e.getMessage(), Notification.Type.WARNING_MESSAGE);
            return new LinkedList<>();
        }
    }

    private List<Map<String, String>> fetchFiles() throws ProtocolException {
        // The file position comes from the pager's offset, so the pager must be assigned before
        // any fetch.
        return this.service.getFileService().getFilesBySpaceId(spaceParams.get(ISpace.SPACEID), pager.getOffset());
    }

    @Override
    public final void update(final List<Map<String, String>> items) {
        // Wraps each map in a bean; an empty list clears the grid.
        final List<FileBean> fbs = new LinkedList<>();
        for (final Map<String, String> item : items) {
            final FileBean fb = new FileBean(item);
            fbs.add(fb);
        }
        this.grid.setItems(fbs);
    }

    @Override
    public final int getTotal() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
