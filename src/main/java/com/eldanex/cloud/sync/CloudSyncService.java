package com.eldanex.cloud.sync;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.LogService;
import com.eldanex.core.service.IService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Buckets and cloud sync spaces, kept as spaces of the core with their settings as space options.
 * A bucket space holds a provider's bucket and its keys; a sync space ties a local folder to a path
 * in a bucket, uploading (SPACE_TYPE_FS_CLOUD) or downloading (SPACE_TYPE_CLOUD_FS) on process().
 */
public final class CloudSyncService {

    /** Setting: endpoint of the storage for buckets saved without one, e.g. http://127.0.0.1:9000. */
    public static final String CLOUDENDPOINT = "CLOUDENDPOINT";
    /** Setting: region of the storage, us-east-1 unless set. */
    public static final String CLOUDREGION = "CLOUDREGION";

    /**
     * These strings are the stored option keys. Renaming one leaves already saved spaces with
     * options under the old key.
     */
    static final String OPTION_PROTOCOL = "protocol";
    static final String OPTION_BUCKET = "bucket";
    static final String OPTION_KEY = "key";
    static final String OPTION_SECRET = "secret";
    static final String OPTION_ENDPOINT = "endpoint";
    static final String OPTION_SOURCE = "SPACE_OPTION_CLOUD_SOURCE";
    static final String OPTION_BUCKETSPACE = "SPACE_OPTION_CLOUD_BUCKETSPACE";
    /**
     * process() runs only spaces whose source option equals this value exactly, case included.
     */
    static final String SOURCE_LOCAL = "Local";

    final IService core;

    CloudSyncService(IService core) {
        this.core = core;
    }

    /** The bucket spaces. */
    public List<Map<String, String>> getCloudSpaces() {
        return core.getSpaceService().getSpaces(ISpace.SPACE_TYPE_BASE_BUCKET);
    }

    /** The sync spaces of both directions. */
    public List<Map<String, String>> getCloudSyncSpaces() {
        // The first list is copied, so adding the download spaces does not touch the list the
        // space service returned. Upload spaces come first.
        List<Map<String, String>> ret = new LinkedList<>(core.getSpaceService().getSpaces(ISpace.SPACE_TYPE_FS_CLOUD));
        ret.addAll(core.getSpaceService().getSpaces(ISpace.SPACE_TYPE_CLOUD_FS));
        return ret;
    }

    /**
     * Saves a bucket; without an endpoint the CLOUDENDPOINT setting, else the provider's own, is
     * used. Returns the space id.
     */
    public String addSpace(String userId, String name, String description, byte type, IStore.PROTOCOL protocol,
            String key, String secret, String bucket, String endpoint) {
        Map<String, String> options = new HashMap<>();
        options.put(OPTION_PROTOCOL, protocol.name());
        options.put(OPTION_KEY, key);
        options.put(OPTION_SECRET, secret);
        options.put(OPTION_BUCKET, bucket);
        // An empty endpoint is treated as missing. The option is then absent and open() falls back
        // at each run, so later changes to CLOUDENDPOINT apply.
        if (endpoint != null && !endpoint.isEmpty()) {
            options.put(OPTION_ENDPOINT, endpoint);
        }
        return add(userId, name, description, type, options);
    }

    /**
     * Saves a sync space between the local folder and the cloud path of the given bucket space.
     * The sync source is the local folder for an upload and the cloud path for a download; the
     * other one is the destination. The local folder is also kept as the space's destination folder.
     */
    public String addSyncSpace(String userId, String name, String description, byte type, String source,
            Map<String, String> bucketSpace, String localFolder, String cloudPath) {
        if (bucketSpace == null) {
            throw new IllegalArgumentException("Bucket not found");
        }
        // Only the protocol and bucket name are copied. Keys and endpoint are read from the bucket
        // space at each run.
        Map<String, String> bucketOptions = core.getSpaceService().getSpaceOptions(bucketSpace.get(ISpace.SPACEID));
        Map<String, String> options = new HashMap<>();
        options.put(OPTION_SOURCE, source);
        options.put(OPTION_BUCKETSPACE, bucketSpace.get(ISpace.SPACEID));
        options.put(OPTION_PROTOCOL, bucketOptions.get(OPTION_PROTOCOL));
        options.put(OPTION_BUCKET, bucketOptions.get(OPTION_BUCKET));
        // A null cloud path becomes "", which cloudPrefix turns into the bucket's root.
        String cloud = cloudPath == null ? "" : cloudPath;
        String local = localFolder == null ? "" : localFolder;
        // Any type other than SPACE_TYPE_FS_CLOUD is stored as a download.
        boolean upload = type == ISpace.SPACE_TYPE_FS_CLOUD;
        options.put(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER, upload ? local : cloud);
        options.put(ISpace.SPACE_OPTION_SYNC_DESTINATIONFOLDER, upload ? cloud : local);
        options.put(ISpace.SPACE_OPTION_DESTINATIONFOLDER, local);
        return add(userId, name, description, type, options);
    }

    public void removeCloudSpace(String spaceId) throws Exception {
        // An empty result counts as no such space.
        if (core.getSpaceService().getSpaceById(spaceId).isEmpty()) {
            throw new Exception("No such space " + spaceId);
        }
        core.getSpaceService().deleteSpace(spaceId);
    }

    /**
     * Runs every sync space whose source is a local folder. A space that fails is logged and the
     * others still run. Returns the number of files copied.
     */
    public synchronized int process() {
        int copied = 0;
        for (Map<String, String> space : getCloudSyncSpaces()) {
            String spaceId = space.get(ISpace.SPACEID);
            Map<String, String> options = core.getSpaceService().getSpaceOptions(spaceId);
            if (!SOURCE_LOCAL.equals(options.get(OPTION_SOURCE))) {
                continue;
            }
            try {
                // A TYPE that is not a byte number throws here and is logged like any other
                // failure.
                copied += process(Byte.parseByte(space.get(ISpace.TYPE)), options);
            } catch (Exception ex) {
                LogService.log("Cloud sync of " + space.get(ISpace.SUBJECT) + " failed because " + ex.getMessage(),
                        Level.SEVERE);
            }
        }
        return copied;
    }

    /**
     * Picks the local folder and cloud prefix by direction. The store is closed even when a copy
     * fails.
     */
    private int process(byte type, Map<String, String> options) throws Exception {
        Map<String, String> bucket = core.getSpaceService().getSpaceOptions(options.get(OPTION_BUCKETSPACE));
        // A sync space outlives a deleted bucket space, so the bucket's options may be gone.
        if (bucket == null || !bucket.containsKey(OPTION_BUCKET)) {
            throw new IOException("Bucket of the space was removed");
        }
        boolean upload = type == ISpace.SPACE_TYPE_FS_CLOUD;
        String source = options.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER);
        String destination = options.get(ISpace.SPACE_OPTION_SYNC_DESTINATIONFOLDER);
        File folder = new File(upload ? source : destination);
        String prefix = cloudPrefix(upload ? destination : source);
        int copied = 0;
        try (IStore store = open(bucket)) {
            Map<String, String[]> remote = store.list(prefix);
            if (upload) {
                if (!folder.isDirectory()) {
                    throw new IOException("Local folder not found: " + folder);
                }
                List<File> files = new LinkedList<>();
                listFiles(folder, files);
                for (File file : files) {
                    // Example: folder /data, file /data/a/b.txt, destination "docs" gives the key
                    // "docs/a/b.txt".
                    String key = prefix + folder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
                    if (!isSame(file, remote.get(key))) {
                        store.upload(key, file);
                        copied++;
                    }
                }
            } else {
                for (Map.Entry<String, String[]> entry : remote.entrySet()) {
                    String name = entry.getKey().substring(prefix.length());
                    // A key equal to the prefix or ending in "/" is a folder marker, not a file.
                    if (name.isEmpty() || name.endsWith("/")) {
                        continue;
                    }
                    File file = new File(folder, name.replace('/', File.separatorChar));
                    // A name such as "../x" would resolve outside the folder, so such keys are
                    // skipped.
                    if (!file.toPath().normalize().startsWith(folder.toPath().normalize())) {
                        continue;
                    }
                    if (!isSame(file, entry.getValue())) {
                        // Creates the subfolders a nested key needs.
                        file.getParentFile().mkdirs();
                        store.download(entry.getKey(), file);
                        copied++;
                    }
                }
            }
        }
        return copied;
    }

    private IStore open(Map<String, String> bucket) {
        String endpoint = bucket.get(OPTION_ENDPOINT);
        if (endpoint == null || endpoint.isEmpty()) {
            // With "" S3Store sets no endpoint override, so the SDK's default endpoint for the
            // region is used.
            endpoint = EldanexProperties.getProperty(CLOUDENDPOINT, "");
        }
        return new S3Store(endpoint, EldanexProperties.getProperty(CLOUDREGION, "us-east-1"),
                bucket.get(OPTION_KEY), bucket.get(OPTION_SECRET), bucket.get(OPTION_BUCKET));
    }

    private String add(String userId, String name, String description, byte type, Map<String, String> options) {
        String spaceId = UUID.randomUUID().toString();
        try {
            core.getSpaceService().addSpace(null, spaceId, userId, name, description == null ? "" : description,
                    null, null, options, type, new Date().getTime(), false, false);
        } catch (Exception ex) {
            // The cause is kept so the space service's failure stays visible to callers.
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
        return spaceId;
    }

    /** "" for the bucket's root, else the path with one trailing slash and no leading one. */
    private static String cloudPrefix(String path) {
        // Example: " /a\\b " gives "a/b/", and "/" gives "".
        String p = path == null ? "" : path.replace('\\', '/').trim();
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        if (!p.isEmpty() && !p.endsWith("/")) {
            p += "/";
        }
        return p;
    }

    private static void listFiles(File dir, List<File> out) {
        File[] children = dir.listFiles();
        // listFiles returns null for an unreadable folder or a non-folder; it is skipped without
        // notice.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                listFiles(child, out);
            } else if (child.isFile() && !child.isHidden()) {
                out.add(child);
            }
        }
    }

    /** Same size and, where the ETag is an MD5, the same content. */
    private static boolean isSame(File file, String[] remote) throws IOException {
        // A missing remote entry or a size mismatch means the file is copied.
        if (remote == null || !file.isFile() || file.length() != Long.parseLong(remote[0])) {
            return false;
        }
        String etag = remote[1] == null ? "" : remote[1].replace("\"", "");
        // An ETag that is not 32 chars, such as a multipart "...-3" tag, is not an MD5, so a
        // matching size alone counts as the same.
        return etag.length() != 32 || etag.equalsIgnoreCase(md5(file));
    }

    private static String md5(File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[65536];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // Two lowercase hex digits per byte give 32 chars for 16 bytes, compared
                // case-insensitively with the ETag.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException ex) {
            throw new IOException(ex);
        }
    }
}
