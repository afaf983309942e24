/*
 * Supplies the FILENAME entry of a file map as its tree caption; if reading it throws, the stack
 * trace is printed and an empty caption is used.
 */
package com.eldanex.server.ui;

import com.eldanex.base.service.IFile;
import com.vaadin.ui.ItemCaptionGenerator;

import java.util.Map;

final class FileCaptionGenerator implements ItemCaptionGenerator<Map<String, String>> {

    private static String getCaption(Map<String, String> file) {
        try {
            return file.get(IFile.FILENAME);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    @Override
    public String apply(Map<String, String> i) {
        return getCaption(i);
    }
}
