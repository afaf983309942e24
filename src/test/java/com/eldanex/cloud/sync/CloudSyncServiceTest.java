/*
 * Drives CloudSyncService end to end against an in-process S3StorageServer on a port chosen at
 * start. setUp saves the cloud endpoint property, points it at that server, and gets the sync
 * service from EldanexCloudService over a core whose only working service is an in-memory space
 * service built from dynamic proxies. tearDown stops the server and puts the saved property back.
 * Each test registers bucket spaces through addBucket, then adds sync spaces that tie a local
 * folder to a bucket path, and checks what process() copies and what count it returns.
 */
package com.eldanex.cloud.sync;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.core.service.IService;
import com.eldanex.core.service.ISpaceService;
import com.eldanex.stubs.storage.S3StorageServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CloudSyncServiceTest {

    @TempDir
    Path tmp;

    private S3StorageServer storage;
    private CloudSyncService sync;

    private final Map<String, String> saved = new HashMap<>();

    @BeforeEach
    void setUp() throws Exception {
        // Each property that setUp overwrites is saved first, so tearDown can write the old value
        // back.
        for (String key : new String[]{CloudSyncService.CLOUDENDPOINT}) {
            saved.put(key, EldanexProperties.getProperty(key));
        }
        // Port 0 lets the server pick a free port, which getPort reports for the endpoint URL; the
        // key given here is the one the server accepts, as the refused-key test relies on.
        storage = new S3StorageServer(0, "AKID");
        storage.createBucket("backup");
        EldanexProperties.setProperty(CloudSyncService.CLOUDENDPOINT, "http://127.0.0.1:" + storage.getPort());
        // The sync service is built over the in-memory core below, so every space it adds lands in
        // the proxy's maps.
        sync = EldanexCloudService.getInstance(core()).getCloudSyncService();
    }

    @AfterEach
    void tearDown() {
        storage.stop();
        saved.forEach(EldanexProperties::setProperty);
    }

    @Test
    void uploadsLocalFolderToBucketThenSpaceIsRemoved() throws Exception {
        Map<String, String> bucket = addBucket("AKID");
        Path local = Files.createDirectories(tmp.resolve("local"));
        Files.writeString(local.resolve("a.txt"), "alpha");
        Files.createDirectories(local.resolve("sub"));
        Files.writeString(local.resolve("sub/b.txt"), "beta");
        // An FS_CLOUD space uploads the local folder to the bucket under the remote path; although
        // the path is given as /docs, the object keys start with docs/.
        String id = sync.addSyncSpace("ann", "Docs", "", ISpace.SPACE_TYPE_FS_CLOUD, "Local", bucket, local.toString(), "/docs");

        // process returns the number of files copied: here two, including one in a subfolder whose
        // relative path is kept in the object key.
        assertEquals(2, sync.process());
        assertEquals("alpha", new String(storage.getObjects("backup").get("docs/a.txt")));
        assertEquals("beta", new String(storage.getObjects("backup").get("docs/sub/b.txt")));
        // unchanged files are not sent again, a changed one is
        assertEquals(0, sync.process());
        Files.writeString(local.resolve("a.txt"), "alpha2");
        assertEquals(1, sync.process());
        assertEquals("alpha2", new String(storage.getObjects("backup").get("docs/a.txt")));

        // Removing the sync space leaves the bucket space it used, so exactly one cloud space
        // remains.
        sync.removeCloudSpace(id);
        assertTrue(sync.getCloudSyncSpaces().isEmpty());
        assertEquals(1, sync.getCloudSpaces().size());
    }

    @Test
    void downloadsBucketPathIntoLocalFolder() throws Exception {
        Map<String, String> bucket = addBucket("AKID");
        Path up = Files.createDirectories(tmp.resolve("up"));
        Files.writeString(up.resolve("report.csv"), "1,2,3");
        // The folder is first uploaded under reports, and that sync space is then removed so the
        // next pass only downloads.
        String upId = sync.addSyncSpace("ann", "Up", "", ISpace.SPACE_TYPE_FS_CLOUD, "Local", bucket, up.toString(), "reports");
        sync.process();
        sync.removeCloudSpace(upId);

        Path down = Files.createDirectories(tmp.resolve("down"));
        // A CLOUD_FS space copies in the other direction, from the bucket path into the empty
        // local folder.
        sync.addSyncSpace("ann", "Down", "", ISpace.SPACE_TYPE_CLOUD_FS, "Local", bucket, down.toString(), "reports");
        assertEquals(1, sync.process());
        assertEquals("1,2,3", Files.readString(down.resolve("report.csv")));
    }

    @Test
    void spacesOfPortableClientsAndRefusedKeysCopyNothing() throws Exception {
        Path local = Files.createDirectories(tmp.resolve("local"));
        Files.writeString(local.resolve("a.txt"), "alpha");
        // One space uses a bucket registered with a key the server does not accept, and the other
        // uses Portable Clients instead of Local; neither may copy a file, so the bucket stays
        // empty.
        sync.addSyncSpace("ann", "Wrong key", "", ISpace.SPACE_TYPE_FS_CLOUD, "Local", addBucket("OTHER"), local.toString(), "x");
        sync.addSyncSpace("ann", "Clients", "", ISpace.SPACE_TYPE_FS_CLOUD, "Portable Clients", addBucket("AKID"), local.toString(), "y");

        assertEquals(0, sync.process());
        assertTrue(storage.getObjects("backup").isEmpty());
    }

    /**
     * Registers a bucket space named after the key, always for the bucket backup, then finds it
     * again by subject among getCloudSpaces; the map found is what addSyncSpace takes to tie a
     * sync space to that bucket, and because the lookup takes the first match, names must differ
     * per key.
     */
    private Map<String, String> addBucket(String key) {
        String name = "Bucket " + key;
        sync.addSpace("ann", name, "", ISpace.SPACE_TYPE_BASE_BUCKET, IStore.PROTOCOL.S3, key, "secret", "backup", null);
        return sync.getCloudSpaces().stream().filter(s -> s.get(ISpace.SUBJECT).equals(name)).findFirst().get();
    }

    /** A core whose space service keeps spaces and options in memory. */
    private static IService core() {
        // Spaces and their options are kept in two maps keyed by space id, and lookups of an
        // unknown id return a new empty map rather than null.
        Map<String, Map<String, String>> spaces = new HashMap<>();
        Map<String, Map<String, String>> options = new HashMap<>();
        ISpaceService spaceService = (ISpaceService) Proxy.newProxyInstance(ISpaceService.class.getClassLoader(),
                new Class<?>[]{ISpaceService.class}, (proxy, method, args) -> {
                    // Only the methods the sync service is expected to call are answered; any
                    // other call throws, so an unexpected call fails the test.
                    switch (method.getName()) {
                        case "addSpace": {
                            Map<String, String> s = new HashMap<>();
                            // The space id is argument 1, the owner 2, the subject 3, the
                            // description 4, the options 7 and the type 8, and addSpace returns
                            // the id.
                            s.put(ISpace.SPACEID, (String) args[1]);
                            s.put(ISpace.OWNER, (String) args[2]);
                            s.put(ISpace.SUBJECT, (String) args[3]);
                            s.put(ISpace.DESCRIPTION, (String) args[4]);
                            // The type byte is stored as decimal text, because getSpaces compares
                            // it with the text form of its first argument.
                            s.put(ISpace.TYPE, Byte.toString((Byte) args[8]));
                            spaces.put((String) args[1], s);
                            // The options are copied, so later changes to the caller's map do not
                            // reach the stored space.
                            options.put((String) args[1], new HashMap<>((Map<String, String>) args[7]));
                            return args[1];
                        }
                        case "getSpaces": {
                            List<Map<String, String>> ret = new LinkedList<>();
                            spaces.values().stream().filter(s -> s.get(ISpace.TYPE).equals(args[0].toString())).forEach(ret::add);
                            return ret;
                        }
                        case "getSpaceById":
                            return spaces.getOrDefault(args[0], new HashMap<>());
                        case "getSpaceOptions":
                            return options.getOrDefault(args[0], new HashMap<>());
                        case "deleteSpace":
                            spaces.remove(args[0]);
                            options.remove(args[0]);
                            return null;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
        return (IService) Proxy.newProxyInstance(IService.class.getClassLoader(), new Class<?>[]{IService.class},
                (proxy, method, args) -> {
                    // The outer core answers only getSpaceService and throws for every other
                    // method.
                    if (method.getName().equals("getSpaceService")) {
                        return spaceService;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }
}
