/*
 * Builds a card for one file: a top row with a thumbnail or type icon, and a second row with name,
 * modification time and size beside a menu item that downloads the file. Image files get a 100 by
 * 100 thumbnail resource from the connection and fall back to a generic file icon if creating it
 * throws. Other types get a 92-pixel theme icon chosen from the file name. Rows are added only at
 * the end, so an exception while building is printed and leaves the card without content.
 */
package com.eldanex.server.ui.util;

import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IOService;
import com.eldanex.common.util.ContentTypes;
import com.eldanex.base.util.TimeUtil;
import com.jarektoro.responsivelayout.ResponsiveColumn;
import com.jarektoro.responsivelayout.ResponsiveLayout;
import com.jarektoro.responsivelayout.ResponsiveRow;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.Resource;
import com.vaadin.server.StreamResource;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.VerticalLayout;

import java.util.Date;
import java.util.Map;

public final class FileCard extends ResponsiveLayout {

    public FileCard(final WebAppsConnection waConn, final Map<String, String> fileOrFolder) {
        super();
        final MenuBar.Command command = new MenuBar.Command() {
            @Override
            public final void menuSelected(final MenuBar.MenuItem selectedItem) {
                final String action = selectedItem.getText();
                if (action.equalsIgnoreCase("DOWNLOAD")) {
                    // the download itself is served by the FileDownloader on the menu item
                }
            }
        };
        String uriImage = null;
        try {
            addStyleName("b-file");
            // The media type is decided from the file name alone: IMAGE gets a thumbnail, and
            // every other type gets a static icon.
            final ContentTypes.MEDIA_TYPE mt = ContentTypes.getMediaType(fileOrFolder.get(IFile.FILENAME));
            Image image = null;
            switch (mt) {
                case IMAGE: {
                    try {
                        final Resource res = waConn.getFileThumbNailResource(fileOrFolder, 100, 100);
                        image = new Image(uriImage, res);
                    } catch (Throwable t) {
                        image = new Image(uriImage, FileIcons.fileIcon);
                    }
                }
                break;
                default: {
                    final ThemeResource imageResource = FileIcons.getIconForFile(fileOrFolder.get(IFile.FILENAME));
                    image = new Image(uriImage, imageResource);
                    image.setWidth("92px");
                    image.setHeight("92px");
                }
                break;
            }
            image.addStyleName("b-file-icon");
            final VerticalLayout info_vl = new VerticalLayout();
            String displayName = "";
            // A "NAME" entry, when present, is shown in place of FILENAME.
            if (fileOrFolder.containsKey("NAME")) {
                displayName = fileOrFolder.get("NAME");
            } else {
                displayName = fileOrFolder.get(IFile.FILENAME);
            }
            if (displayName.contains("/")) { //if folder in folder, only display folder name
                final String splitter = "/";
                final String[] split = displayName.split(splitter);
                // Keeps the last path segment, so "docs/reports/summary.pdf" shows as
                // "summary.pdf". String.split drops trailing empty strings, so "a/b/" shows as
                // "b".
                displayName = split[split.length - 1];
            }
            Label dn = new Label(displayName);
            dn.setWidth("100%");
            dn.addStyleName("b-file-name");
            dn.addStyleName("b-ellipsis-text");
            String created = "";
            // The date label shows the MODIFIED time. A missing or non-numeric MODIFIED or SIZE
            // value is swallowed and leaves that label blank rather than failing the card.
            try {
                final Date mod = new Date(Long.parseLong(fileOrFolder.get(IFile.MODIFIED)));
                created = TimeUtil.getSimpleTime(mod);
            } catch (Exception e) {
            }
            String size = "";
            try {
                size = IOService.bytesToFriendlyString(Long.parseLong(fileOrFolder.get(IFile.SIZE)));
            } catch (Exception e) {
            }
            final Label ds = new Label(size);
            ds.setWidth("100%");
            ds.addStyleName("b-file-info-labels");
            ds.addStyleName("b-ellipsis-text");
            final Label dc = new Label(created);
            dc.setWidth("100%");
            dc.addStyleName("b-file-info-labels");
            dc.addStyleName("b-ellipsis-text");
            info_vl.addComponents(dn, dc, ds);
            info_vl.setSpacing(false);

            final MenuBar filebar = new MenuBar();
            filebar.setSizeUndefined();
            // The menu item has an empty caption; the FileDownloader attached to it streams the
            // file when the item is clicked.
            final MenuBar.MenuItem m = filebar.addItem("");
            final StreamResource streamResource = waConn.getFileStreamResource(fileOrFolder);
            new FileDownloader(streamResource).extend(m);
            // The image spans all 12 columns at every breakpoint. The row below splits 10 columns
            // for the info and 2 for the menu.
            addRow().addColumn().withDisplayRules(12, 12, 12, 12).withComponent(image).setAlignment(ResponsiveColumn.ColumnComponentAlignment.CENTER);
            final ResponsiveRow row1 = addRow();
            row1.addStyleName("b-file-row");
            row1.addColumn().withDisplayRules(10, 10, 10, 10).withComponent(info_vl);
            row1.addColumn().withDisplayRules(2, 2, 2, 2).withComponent(filebar).setAlignment(ResponsiveColumn.ColumnComponentAlignment.RIGHT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
