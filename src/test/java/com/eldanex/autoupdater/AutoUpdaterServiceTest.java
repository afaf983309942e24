/*
 * Runs AutoUpdaterService against a local UpdateHost stub that serves a version string and a small
 * package file, with the update URL and install folder pointed at the stub and a temporary
 * directory. setUp saves the three properties the tests change and tearDown restores them and
 * stops the stub. The tests cover downloading only a newer version, comparing versions number by
 * number, sending devices to the update job, refusing updates on a managed server install, and
 * failing when the host cannot be reached.
 */
package com.eldanex.autoupdater;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IUser;
import com.eldanex.stubs.vendor.UpdateHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AutoUpdaterServiceTest {

    @TempDir
    Path tmp;

    private UpdateHost host;
    private AutoUpdaterService updater;

    /**
     * Original property values, put back in tearDown so other tests see the settings they started
     * with.
     */
    private final Map<String, String> saved = new HashMap<>();

    @BeforeEach
    void setUp() throws Exception {
        // INSTALLTYPE is saved too although setUp leaves it alone, because a test changes it.
        for (String key : new String[]{AutoUpdaterService.UPDATEURL, IPreferences.INSTALLDIR, IPreferences.INSTALLTYPE}) {
            saved.put(key, EldanexProperties.getProperty(key));
        }
        Files.write(tmp.resolve("package.zip"), new byte[]{'P', 'K', 3, 4, 0, 1});
        // The stub starts at the updater's own version, so nothing newer is offered until a test
        // raises it; its port is read back through getPort for the update URL.
        host = new UpdateHost(0, AutoUpdaterService.VERSION, tmp.resolve("package.zip").toFile());
        EldanexProperties.setProperty(AutoUpdaterService.UPDATEURL, "http://127.0.0.1:" + host.getPort());
        EldanexProperties.setProperty(IPreferences.INSTALLDIR, tmp.toString());
        updater = AutoUpdaterService.getInstance(null);
    }

    @AfterEach
    void tearDown() {
        host.stop();
        saved.forEach(EldanexProperties::setProperty);
    }

    @Test
    void updateDownloadsOnlyANewerVersion() throws Exception {
        assertEquals(AutoUpdaterService.VERSION, updater.getLatestVersion());
        // The same version as installed means no download, so update() returns null.
        assertNull(updater.update());

        // After the host offers a higher version, update() saves the package as
        // updates/eldanex-<version>.zip under the install folder with the served bytes.
        host.setVersion("6.0.9.100");
        File pkg = updater.update();
        assertEquals(new File(tmp.toFile(), "updates/eldanex-6.0.9.100.zip"), pkg);
        assertArrayEquals(Files.readAllBytes(tmp.resolve("package.zip")), Files.readAllBytes(pkg.toPath()));
    }

    @Test
    void versionsCompareByNumberPerPart() {
        // Parts compare as numbers, so 100 beats 92 though "100" sorts before "92" as text; "6.1"
        // wins at its second part, and a trailing 0 part equals a missing one.
        assertTrue(AutoUpdaterService.compareVersions("6.0.9.100", "6.0.9.92") > 0);
        assertTrue(AutoUpdaterService.compareVersions("6.1", "6.0.9.92") > 0);
        assertTrue(AutoUpdaterService.compareVersions("5.9.9.99", "6.0.9.92") < 0);
        assertEquals(0, AutoUpdaterService.compareVersions("6.0.9.92", "6.0.9.92.0"));
    }

    @Test
    void devicesAreSentToTheUpdateJobAndManagedServersDoNotUpdate() throws Exception {
        updater.addDevicesToUpdateJob(List.of(Map.of(IUser.USERID, "ann", IUser.DEVICEID, "pc1")));
        // The job body has one line per device: user id, a tab, then device id.
        assertEquals("ann\tpc1\n", host.jobs.get(0));

        EldanexProperties.setProperty(IPreferences.INSTALLTYPE, IEldanex.INSTALL_TYPE.SERVER.name());
        assertTrue(updater.canUpdate());
        EldanexProperties.setProperty(IPreferences.INSTALLTYPE, IEldanex.INSTALL_TYPE.SERVER_MANAGED.name());
        // A plain SERVER install may update, a SERVER_MANAGED one may not.
        assertFalse(updater.canUpdate());

        // With the stub stopped, the version lookup fails with a RuntimeException or a subtype of
        // it.
        host.stop();
        assertThrows(RuntimeException.class, updater::getLatestVersion);
    }
}
