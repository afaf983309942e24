/*
 * Writes uploaded files into the folder currently selected in a rule editing view. For each item,
 * it resolves the upload's name against that folder, refuses names that leave it, and opens a file
 * stream for the upload to write into. Success shows a notification and failure is logged. The
 * license and readiness checks return true for every input.
 */
package com.eldanex.server.ui.util;

import com.eldanex.base.service.LogService;
import com.eldanex.common.util.ItemBean;
import com.eldanex.server.ui.rule.RuleEditView;
import com.eldanex.vaadin.IFileUploadHandler;
import com.vaadin.ui.Notification;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;

public final class FileUploadHandler implements IFileUploadHandler {

    private RuleEditView directoryProvider;

    public FileUploadHandler(final RuleEditView directoryProvider) {
        super();
        this.directoryProvider = directoryProvider;
    }

    public final boolean hasLicense(final long size) {
        return true;
    }

    @Override
    public final OutputStream getOutputStream(final ItemBean item) throws Exception {
        final File directory = this.directoryProvider.getSelectedFolder();
        // The folder is read each time an upload opens its stream, so changing the selection
        // between uploads changes the target.
        final File file = resolveInDirectory(directory, item.getName());
        return new FileOutputStream(file);
    }

    private static File resolveInDirectory(final File base, final String name) throws IOException {
        // Both paths are made canonical, so "..", symlinks and redundant parts are resolved before
        // comparing. With folder /data/rules, "../x" becomes /data/x and is rejected, while
        // "a.txt" becomes /data/rules/a.txt and is accepted. A name that resolves to the folder
        // itself, such as ".", is rejected too.
        final File dir = base.getAbsoluteFile().getCanonicalFile();
        final File target = new File(dir, name).getCanonicalFile();
        // Path.startsWith compares whole components, so a sibling such as /data/rules2 does not
        // count as inside /data/rules.
        if (target.equals(dir) || !target.toPath().startsWith(dir.toPath())) {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }

    @Override
    public final void handleUploadSucceeded(final ItemBean item) {
        Notification.show("File(s) uploaded");
    }

    public final void handleUploadFailed(final ItemBean item, final String reason) {
        LogService.log("Upload failed, item: " + item + ", reason: " + reason, Level.SEVERE);
    }

    public final boolean isReady() {
        return true;
    }
}
