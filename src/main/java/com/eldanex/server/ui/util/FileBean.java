/*
 * Wraps one file's property map so a Grid built from this class shows its name, creation time and
 * size as readable strings through bean getters.
 */
package com.eldanex.server.ui.util;

import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IOService;
import com.eldanex.base.util.TimeUtil;

import java.util.Date;
import java.util.Map;

public class FileBean {
    public Map<String, String> file;

    public FileBean(final Map<String, String> f) {
        this.file = f;
    }

    public String getFileName() {
        return file.get(IFile.FILENAME);
    }

    public String getCreatedDate() {
        Date d = new Date();
        // CREATED must hold epoch milliseconds as a decimal string; a missing or non-numeric value
        // makes parseLong throw.
        d.setTime(Long.parseLong(file.get(IFile.CREATED)));
        return TimeUtil.getSimpleTime(d);
    }

    public String getFileSize() {
        return IOService.bytesToFriendlyString(Long.parseLong(file.get(IFile.SIZE)));
    }

}
