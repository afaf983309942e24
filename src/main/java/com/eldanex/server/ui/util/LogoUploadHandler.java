/*
 * Saves an uploaded logo under a given directory and reports its absolute path to the callback
 * with event "COBRANDING_LOGO" once the upload succeeds. getOutputStream resolves the name within
 * the directory, creates missing parent directories and stores the target in a field.
 * handleUploadSucceeded reads that field, so getOutputStream must run first. Failures show a
 * notification and are logged.
 */
package com.eldanex.server.ui.util;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.LogService;
import com.eldanex.common.util.ItemBean;
import com.eldanex.vaadin.IFileUploadHandler;
import com.vaadin.ui.Notification;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;

public final class LogoUploadHandler implements IFileUploadHandler {

    private File directory;
    private ICallback callback;
    /**
     * Set by getOutputStream and read by handleUploadSucceeded, so one handler tracks only its
     * most recent upload.
     */
    private File file;

    public LogoUploadHandler(final File directory, final ICallback callback) {
        this.directory = directory;
        this.callback = callback;
    }

    public final boolean hasLicense(final long size) {
        return true;
    }

    @Override
    public final OutputStream getOutputStream(final ItemBean item) throws Exception {
        this.file = resolveInDirectory(directory, item.getName());
        // Creates the target's parents, so "img/logo.png" creates img inside the directory, and
        // the directory itself if it is missing.
        this.file.getParentFile().mkdirs();
        return new FileOutputStream(this.file);
    }

    private static File resolveInDirectory(final File base, final String name) throws IOException {
        final File dir = base.getAbsoluteFile().getCanonicalFile();
        // Canonical forms resolve "..", so "../logo.png" ends up outside the directory and throws
        // IOException; a name resolving to the directory itself is rejected too.
        final File target = new File(dir, name).getCanonicalFile();
        if (target.equals(dir) || !target.toPath().startsWith(dir.toPath())) {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }

    @Override
    public final void handleUploadSucceeded(final ItemBean item) {
        Notification.show("Logo uploaded");
        this.callback.handleEvent("COBRANDING_LOGO", this.file.getAbsolutePath());
    }

    public final void handleUploadFailed(final ItemBean item, final String reason) {
        Notification.show("Logo failed to upload");
        LogService.log("Logo upload failed, reason: " + reason, Level.SEVERE);
    }

    public final boolean isReady() {
        return true;
    }

}
