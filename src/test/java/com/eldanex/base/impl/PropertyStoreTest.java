/*
 * Exercises EldanexProperties, which holds static state shared across the JVM, against a temporary
 * install directory. It covers loading from PropertyStore.FILE_NAME, saving back, and
 * EldanexPreferences flushing into the prefs file. Each test points INSTALLDIR at the temp folder
 * before calling load, and the cleanup clears the touched keys so that later tests start from the
 * same state.
 */
package com.eldanex.base.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertyStoreTest {

    @TempDir
    Path dir;

    @AfterEach
    void forget() {
        // Setting each key to null clears it, because the property store outlives a single test.
        for (String k : new String[] { IPreferences.INSTALLDIR, "PST_SET", "PST_FILE", "PST_SAVED" })
            EldanexProperties.setProperty(k, null);
    }

    @Test
    void loadKeepsKeysSetBeforeAndSaveRoundTrips() throws Exception {
        Files.writeString(dir.resolve(PropertyStore.FILE_NAME), "PST_SET=fromFile\nPST_FILE=onlyInFile\n");
        EldanexProperties.setProperty(IPreferences.INSTALLDIR, dir.toString());
        // This key is set before load, and its value must survive even though the file holds
        // fromFile for the same key.
        EldanexProperties.setProperty("PST_SET", "setBefore");

        EldanexProperties.load();

        assertTrue(EldanexProperties.isInited());
        assertEquals("setBefore", EldanexProperties.getProperty("PST_SET"));
        assertEquals("onlyInFile", EldanexProperties.getProperty("PST_FILE"));
        assertEquals(new File(dir.toFile(), PropertyStore.FILE_NAME), EldanexProperties.getFile());

        EldanexProperties.setProperty("PST_SAVED", "42");
        EldanexProperties.save();
        // The key is cleared in memory, so only the saved file can bring 42 back on the next load.
        EldanexProperties.setProperty("PST_SAVED", null);
        EldanexProperties.load();
        assertEquals(42, EldanexProperties.getIntegerProperty("PST_SAVED", -1));
        // PST_FILE still holds onlyInFile, which is not a number, so the default -1 is returned.
        assertEquals(-1, EldanexProperties.getIntegerProperty("PST_FILE", -1));
    }

    @Test
    void flushedPreferencesAreInThePrefsFile() throws Exception {
        EldanexProperties.setProperty(IPreferences.INSTALLDIR, dir.toString());
        EldanexProperties.load();
        String systemPath = EldanexProperties.getProperty(IPreferences.SYSTEMPATH);
        // SYSTEMPATH is redirected after load so that the prefs file lands in the temp folder; the
        // finally block restores the loaded value.
        EldanexProperties.setProperty(IPreferences.SYSTEMPATH, dir.toString());
        try {
            var prefs = EldanexPreferences.getInstance();
            prefs.putString("PST_PREF", "kept");
            prefs.flush();
            Properties saved = new Properties();
            try (FileInputStream in = new FileInputStream(DownloadService.getPrefsFile())) {
                saved.load(in);
            }
            assertEquals("kept", saved.getProperty("PST_PREF"));
            assertEquals("kept", prefs.getString("PST_PREF", null));
        } finally {
            EldanexProperties.setProperty(IPreferences.SYSTEMPATH, systemPath);
        }
    }
}
