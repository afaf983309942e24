package com.eldanex.autoupdater;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.core.service.IService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Updates of this server from the vendor's update host: the latest version, the download of its
 * package, and the devices whose update the host is asked to schedule.
 */
public final class AutoUpdaterService {

    /** Setting: base URL of the update host. */
    public static final String UPDATEURL = "UPDATEURL";

    /** Version of this build, BIN_VER "6.0" and BIN_REV "9.92" as the core reports them. */
    static final String VERSION = IEldanex.version + "." + IEldanex.rev;

    /**
     * Base URL used whenever the UPDATEURL setting is not set; request paths such as "/latest" are
     * appended to it as they are.
     */
    private static final String DEFAULT_UPDATEURL = "https://www.updates.example/b6/u";

    private static AutoUpdaterService instance;

    private final IService core;

    private AutoUpdaterService(IService core) {
        this.core = core;
    }

    public static synchronized AutoUpdaterService getInstance(IService core) {
        // A different core replaces the cached instance, so the service is always bound to the
        // core of the latest call; the same core reuses the instance.
        if (instance == null || instance.core != core) {
            instance = new AutoUpdaterService(core);
        }
        return instance;
    }

    /**
     * Managed servers are updated by whoever manages them; every other install updates itself.
     */
    public boolean canUpdate() {
        // Any failure while reading the install type counts as not updatable.
        try {
            return NetworkService.getInstallType() != IEldanex.INSTALL_TYPE.SERVER_MANAGED;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Asks the update host for the latest version; a host that cannot be reached throws.
     */
    public String getLatestVersion() {
        try {
            HttpURLConnection con = open("/latest", "GET");
            try (InputStream in = con.getInputStream()) {
                // Trimmed so a trailing newline in the body does not reach the comparison, the
                // file name or the download query.
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
        } catch (IOException ex) {
            throw new UncheckedIOException("Update host not reachable: " + ex.getMessage(), ex);
        }
    }

    /**
     * Downloads the latest package into the updates folder under INSTALLDIR when it is newer than
     * this build. Returns the package, or null when this build is already the latest.
     */
    public File update() throws Exception {
        String latest = getLatestVersion();
        // Equal or older both count as up to date, so a host that reports an older version never
        // causes a download.
        if (compareVersions(latest, VERSION) <= 0) {
            LogService.log("Already on the latest version " + VERSION, Level.INFO);
            return null;
        }
        // Falls back to the working directory when INSTALLDIR is not set.
        File dir = new File(EldanexProperties.getProperty(IPreferences.INSTALLDIR, System.getProperty("user.dir")), "updates");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // Only letters, digits and dots of the version reach the file name, so it stays inside the
        // updates folder: "6.1/x" gives "eldanex-6.1x.zip".
        File target = new File(dir, "eldanex-" + latest.replaceAll("[^0-9A-Za-z.]", "") + ".zip");
        HttpURLConnection con = open("/download?version=" + URLEncoder.encode(latest, "UTF-8"), "GET");
        try (InputStream in = con.getInputStream()) {
            // A previous download of the same version is overwritten.
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        LogService.log("Update " + latest + " downloaded to " + target, Level.WARNING);
        return target;
    }

    /**
     * Asks the update host to update the given devices (maps of USERID and DEVICEID).
     */
    public void addDevicesToUpdateJob(List<Map<String, String>> devices) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map<String, String> device : devices) {
            // One line per device, with user id and device id separated by a tab; a missing key is
            // appended as the text "null".
            body.append(device.get(IUser.USERID)).append('\t').append(device.get(IUser.DEVICEID)).append('\n');
        }
        // The job carries this build's version, not the latest one.
        HttpURLConnection con = open("/job?version=" + URLEncoder.encode(VERSION, "UTF-8"), "POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200, including other 2xx codes, counts as a refusal.
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("Update host refused the job: " + con.getResponseCode());
        }
    }

    /**
     * Compares dotted versions part by part as numbers ("6.0.9.100" is newer than "6.0.9.92"); a
     * missing part counts as 0 and a part that is not a number compares as text.
     */
    static int compareVersions(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int c;
            try {
                c = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } catch (NumberFormatException ex) {
                // Only a pair with a non-number falls back to text, so "10" against "9a" compares
                // "1" with "9" and is older.
                c = x.compareToIgnoreCase(y);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static HttpURLConnection open(String path, String method) throws IOException {
        String base = EldanexProperties.getProperty(UPDATEURL, DEFAULT_UPDATEURL);
        HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
        con.setRequestMethod(method);
        // Timeouts in milliseconds, 10 s to connect and 30 s per read, so an unreachable host
        // fails instead of blocking.
        con.setConnectTimeout(10000);
        con.setReadTimeout(30000);
        return con;
    }
}
