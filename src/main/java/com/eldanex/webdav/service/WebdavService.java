/*
 * Keeps WebDAV shares, their options, per-user permissions and the share users in one Properties
 * file under the conf folder, using key families "share.<id>.FOLDER", "share.<id>.option.<name>",
 * "share.<id>.perm.<user>.<PERMISSION>" and "user.<realm>.<userId>.password" or ".prop.<name>".
 * Each method that touches the data reaches it through store(), which loads the file lazily and
 * loads it again when the conf folder changes, and each mutating method ends by calling save() to
 * rewrite the whole file. The public static methods and the UserManager blocks lock on the class,
 * so they read and write the shared props field one at a time. A share is found from a File by
 * comparing canonical paths with the stored FOLDER values, while its random UUID is the id used in
 * links and by the servlet.
 */
package com.eldanex.webdav.service;

import com.eldanex.base.impl.EldanexFolders;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;

/**
 * WebDAV shares: folders of this machine served to the users of the WebDAV user manager at
 * {@link #getLink(File)}, each user with read, write and delete permissions per share. Shares and
 * users are kept in conf/webdav.properties under the system folder; WebdavServlet serves them.
 */
public final class WebdavService {

    /**
     * Resolved against EldanexFolders.getConfFolder() on each store() call, so the file follows
     * the current conf folder.
     */
    private static final String FILE = "webdav.properties";
    /**
     * Suffix of the folder key; a key "share.<id>.FOLDER" is what makes an id a share for
     * shareIds() and hasPermission().
     */
    private static final String FOLDER = "FOLDER";

    /**
     * Cached contents of propsFile; null until the first store() call, and only read or changed
     * while the class lock is held.
     */
    private static Properties props;
    /**
     * The file props was loaded from: store() compares it with the current path to spot a changed
     * conf folder, and save() writes back to it.
     */
    private static File propsFile;

    private static final UserManager USER_MANAGER = new UserManager();

    private WebdavService() {
    }

    /** The users who may be given access to shares, with passwords kept as salted hashes. */
    public static final class UserManager {

        private UserManager() {
        }

        /**
         * Example: add(null, "ann", "pw", null) stores "user.Eldanex.ann.password" as "<uuid>:<hex
         * hash>", and each extra property as String.valueOf of its value under
         * "user.Eldanex.ann.prop.<name>".
         */
        public void add(String realm, String userId, String password, Map<String, Object> properties) throws Exception {
            if (userId == null || userId.trim().isEmpty()) {
                throw new Exception("Invalid user id");
            }
            if (password == null || password.isEmpty()) {
                throw new Exception("Password required");
            }
            // The existence check and the writes run under the same class lock as the static
            // methods, so two callers cannot both add the same user.
            synchronized (WebdavService.class) {
                Properties p = store();
                String prefix = userKey(realm, userId);
                if (p.containsKey(prefix + "password")) {
                    throw new Exception("User exists: " + userId);
                }
                // A fresh random salt per user makes equal passwords store different hashes.
                String salt = UUID.randomUUID().toString();
                p.setProperty(prefix + "password", salt + ":" + hash(salt, password));
                if (properties != null) {
                    for (Map.Entry<String, Object> e : properties.entrySet()) {
                        p.setProperty(prefix + "prop." + e.getKey(), String.valueOf(e.getValue()));
                    }
                }
                save();
            }
        }

        /** The users of the realm, each a map with IUser.USERID and the properties given. */
        public List<Map> get(String realm) {
            List<Map> ret = new LinkedList<>();
            synchronized (WebdavService.class) {
                Properties p = store();
                String prefix = "user." + realm(realm) + ".";
                // The TreeSet sorts the keys, so users come back in key order, such as ann before
                // bob.
                for (String key : new TreeSet<>(p.stringPropertyNames())) {
                    if (key.startsWith(prefix) && key.endsWith(".password")) {
                        // Cuts the realm prefix and ".password" off the key:
                        // "user.Eldanex.ann.password" with prefix "user.Eldanex." gives "ann".
                        String userId = key.substring(prefix.length(), key.length() - ".password".length());
                        Map<String, String> user = new HashMap<>();
                        String propPrefix = userKey(realm, userId) + "prop.";
                        for (String k : p.stringPropertyNames()) {
                            if (k.startsWith(propPrefix)) {
                                user.put(k.substring(propPrefix.length()), p.getProperty(k));
                            }
                        }
                        // Put after the properties, so USERID wins over a stored property of the
                        // same name.
                        user.put(IUser.USERID, userId);
                        ret.add(user);
                    }
                }
            }
            return ret;
        }

        public void delete(String realm, String userId) throws Exception {
            synchronized (WebdavService.class) {
                Properties p = store();
                String prefix = userKey(realm, userId);
                // Properties.remove returns the old value; null means there was no password key,
                // so the user does not exist and nothing is saved.
                if (p.remove(prefix + "password") == null) {
                    throw new Exception("No such user: " + userId);
                }
                // stringPropertyNames returns a separate set, so removing entries from p while
                // streaming over it does not disturb the stream.
                p.stringPropertyNames().stream().filter(k -> k.startsWith(prefix + "prop.")).forEach(p::remove);
                save();
            }
        }

        /** True when the user exists in the realm with this password. */
        public boolean authenticate(String realm, String userId, String password) {
            // Null credentials fail at once, before any key is built or hash computed.
            if (userId == null || password == null) {
                return false;
            }
            String stored;
            // Only the lookup holds the lock; hashing runs after it is released.
            synchronized (WebdavService.class) {
                stored = store().getProperty(userKey(realm, userId) + "password");
            }
            if (stored == null) {
                return false;
            }
            // The stored value is "salt:hash" and the UUID salt holds no colon, so the first colon
            // splits it; the given password is hashed with that salt and compared with the stored
            // hash through MessageDigest.isEqual.
            int colon = stored.indexOf(':');
            return MessageDigest.isEqual(stored.substring(colon + 1).getBytes(StandardCharsets.UTF_8),
                    hash(stored.substring(0, colon), password).getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Ends in a dot so "password" or "prop.<name>" can be appended directly.
         */
        private static String userKey(String realm, String userId) {
            return "user." + realm(realm) + "." + userId + ".";
        }

        /**
         * A null or empty realm falls back to IWebdav.REALM, so add(null, ...) and
         * authenticate(IWebdav.REALM, ...) address the same user.
         */
        private static String realm(String realm) {
            return realm == null || realm.isEmpty() ? IWebdav.REALM : realm;
        }
    }

    public static UserManager getUserManager() {
        return USER_MANAGER;
    }

    /** The shares, each a map of SPACEID, SUBJECT, DESCRIPTION and FOLDER. */
    public static synchronized List<Map<String, String>> get() {
        // One map per share, in the sorted order of shareIds().
        List<Map<String, String>> ret = new LinkedList<>();
        for (String id : shareIds()) {
            ret.add(share(id));
        }
        return ret;
    }

    /** The share of the folder, or an empty map. */
    public static synchronized Map<String, String> get(File folder) {
        String id = idOf(folder);
        // For an unshared folder a new empty HashMap is returned, never null.
        return id == null ? new HashMap<>() : share(id);
    }

    public static synchronized File getFolder(String spaceId) {
        // An unknown id throws IllegalArgumentException; the servlet's resource factory catches it
        // to answer a missing share with no resource.
        String path = store().getProperty("share." + spaceId + "." + FOLDER);
        if (path == null) {
            throw new IllegalArgumentException("No such share: " + spaceId);
        }
        return new File(path);
    }

    /**
     * The address the share is served at on this server's listener: DOMAINPROTOCOL, DOMAIN and
     * DOMAINPORT where set, else this machine's address and HTTPPORT.
     */
    public static synchronized String getLink(File folder) {
        // An unshared folder has no link and gets an empty string.
        String id = idOf(folder);
        if (id == null) {
            return "";
        }
        String protocol = EldanexProperties.getProperty(INetwork.DOMAINPROTOCOL, "");
        if (protocol == null || protocol.isEmpty()) {
            protocol = "http://";
        }
        String host = EldanexProperties.getProperty(INetwork.DOMAIN, "");
        if (host == null || host.isEmpty()) {
            try {
                // When the local host lookup fails with an IOException the link falls back to the
                // loopback address.
                host = InetAddress.getLocalHost().getHostAddress();
            } catch (IOException ex) {
                host = "127.0.0.1";
            }
        }
        String port = EldanexProperties.getProperty(INetwork.DOMAINPORT, "");
        // DOMAINPORT wins over HTTPPORT, which defaults to 1212.
        if (port == null || port.isEmpty()) {
            port = EldanexProperties.getProperty(INetwork.HTTPPORT, "1212");
        }
        return protocol + host + ":" + port + IWebdav.CONTEXT + "/" + id + "/";
    }

    /** User id to that user's map of PERMISSION names to "true" or "false". */
    public static synchronized Map<String, Map<String, String>> getPermissions(File folder) {
        Map<String, Map<String, String>> ret = new LinkedHashMap<>();
        String id = idOf(folder);
        if (id == null) {
            return ret;
        }
        String prefix = "share." + id + ".perm.";
        // Keys are sorted so users come out in key order; the user id is everything between the
        // prefix and the last dot, since permission names hold no dots.
        for (String key : new TreeSet<>(store().stringPropertyNames())) {
            if (key.startsWith(prefix)) {
                String rest = key.substring(prefix.length());
                int dot = rest.lastIndexOf('.');
                // Example: "share.abc.perm.ann.WEBDAV_OPTION_ALLOW_READ" = "true" becomes ann ->
                // {WEBDAV_OPTION_ALLOW_READ: "true"}.
                ret.computeIfAbsent(rest.substring(0, dot), k -> new HashMap<>())
                        .put(rest.substring(dot + 1), store().getProperty(key));
            }
        }
        return ret;
    }

    public static synchronized Boolean isEnabled(File folder) {
        String id = idOf(folder);
        // A missing enabled option reads as "true", so a share is enabled unless set otherwise; an
        // unshared folder gives false.
        return id != null && Boolean.parseBoolean(
                store().getProperty("share." + id + ".option." + IWebdav.WEBDAV_OPTION_ENABLED, "true"));
    }

    public static synchronized void setOption(File folder, String name, boolean value) {
        // require() throws IllegalArgumentException for an unshared folder before anything is
        // written.
        String id = require(folder);
        store().setProperty("share." + id + ".option." + name, Boolean.toString(value));
        save();
    }

    public static synchronized void setPermission(File folder, String user, Boolean read, Boolean write, Boolean delete) {
        String id = require(folder);
        // Read is granted when any of the three is TRUE, so write or delete always come with read;
        // null counts as false. Example: (null, TRUE, null) stores read true, write true, delete
        // false.
        boolean r = Boolean.TRUE.equals(read) || Boolean.TRUE.equals(write) || Boolean.TRUE.equals(delete);
        put(id, user, IWebdav.PERMISSION.WEBDAV_OPTION_ALLOW_READ, r);
        put(id, user, IWebdav.PERMISSION.WEBDAV_OPTION_ALLOW_WRITE, Boolean.TRUE.equals(write));
        put(id, user, IWebdav.PERMISSION.WEBDAV_OPTION_ALLOW_DELETE, Boolean.TRUE.equals(delete));
        save();
    }

    public static synchronized void setPermission(File folder, String user, IWebdav.PERMISSION permission, boolean value) {
        String id = require(folder);
        put(id, user, permission, value);
        // Granting write or delete also grants read; setting read to false leaves the stored write
        // and delete values as they are.
        if (value && permission != IWebdav.PERMISSION.WEBDAV_OPTION_ALLOW_READ) {
            put(id, user, IWebdav.PERMISSION.WEBDAV_OPTION_ALLOW_READ, true);
        }
        save();
    }

    /** Whether the user holds the permission on the share; false for a disabled or unknown share. */
    public static synchronized boolean hasPermission(String spaceId, String user, IWebdav.PERMISSION permission) {
        Properties p = store();
        // A share id with no folder key, or whose enabled option is not "true", answers false
        // before the permission is looked at.
        if (!p.containsKey("share." + spaceId + "." + FOLDER)
                || !Boolean.parseBoolean(p.getProperty("share." + spaceId + ".option." + IWebdav.WEBDAV_OPTION_ENABLED, "true"))) {
            return false;
        }
        // A missing permission key parses as false.
        return Boolean.parseBoolean(p.getProperty("share." + spaceId + ".perm." + user + "." + permission.name()));
    }

    public static synchronized void removeUserAccess(File folder, String user) {
        // Only the named share's permissions go; the user keeps access to other shares.
        removeAccess(require(folder), user);
        save();
    }

    /** Removes the user's access to every share. */
    public static synchronized void removeUserAccess(String user) {
        // Walks every stored share id; a share where the user has no keys is left unchanged.
        for (String id : shareIds()) {
            removeAccess(id, user);
        }
        save();
    }

    /** Shares the folder under the name; a folder is shared once. Returns the share's id. */
    public static synchronized String add(String name, String description, File folder) throws Exception {
        if (name == null || name.trim().isEmpty()) {
            throw new Exception("Name required");
        }
        // The folder must already exist as a directory.
        if (!folder.isDirectory()) {
            throw new Exception("Folder does not exists:" + folder.getAbsolutePath());
        }
        // idOf compares canonical paths, so two different paths to the same directory count as one
        // share.
        if (idOf(folder) != null) {
            throw new Exception("Folder is already shared: " + folder.getAbsolutePath());
        }
        String id = UUID.randomUUID().toString();
        Properties p = store();
        // The canonical path is stored so later idOf lookups match it exactly.
        p.setProperty("share." + id + "." + FOLDER, folder.getCanonicalPath());
        p.setProperty("share." + id + "." + ISpace.SUBJECT, name.trim());
        p.setProperty("share." + id + "." + ISpace.DESCRIPTION, description == null ? "" : description);
        // New shares start enabled, with no user permissions.
        p.setProperty("share." + id + ".option." + IWebdav.WEBDAV_OPTION_ENABLED, "true");
        save();
        return id;
    }

    public static synchronized void delete(File folder) {
        // An unshared folder is a no-op and leaves the file unwritten.
        String id = idOf(folder);
        if (id != null) {
            // Removes the folder, name, description, options and all permissions of the share in
            // one go.
            removeKeys("share." + id + ".");
            save();
        }
    }

    private static void put(String id, String user, IWebdav.PERMISSION permission, boolean value) {
        // Stored as "true" or "false"; callers save afterwards.
        store().setProperty("share." + id + ".perm." + user + "." + permission.name(), Boolean.toString(value));
    }

    private static Map<String, String> share(String id) {
        Properties p = store();
        Map<String, String> m = new HashMap<>();
        m.put(ISpace.SPACEID, id);
        // Missing name or description become empty strings.
        m.put(ISpace.SUBJECT, p.getProperty("share." + id + "." + ISpace.SUBJECT, ""));
        m.put(ISpace.DESCRIPTION, p.getProperty("share." + id + "." + ISpace.DESCRIPTION, ""));
        m.put(FOLDER, p.getProperty("share." + id + "." + FOLDER));
        return m;
    }

    private static List<String> shareIds() {
        List<String> ids = new LinkedList<>();
        // Example: "share.abc.FOLDER" yields "abc"; the TreeSet gives the ids in sorted order.
        for (String key : new TreeSet<>(store().stringPropertyNames())) {
            if (key.startsWith("share.") && key.endsWith("." + FOLDER)) {
                ids.add(key.substring("share.".length(), key.length() - FOLDER.length() - 1));
            }
        }
        return ids;
    }

    private static String idOf(File folder) {
        String path;
        try {
            // Canonical form matches the stored paths; if resolving it fails the absolute path is
            // compared instead.
            path = folder.getCanonicalPath();
        } catch (IOException ex) {
            path = folder.getAbsolutePath();
        }
        // Linear scan over all shares for each lookup.
        for (String id : shareIds()) {
            if (path.equals(store().getProperty("share." + id + "." + FOLDER))) {
                return id;
            }
        }
        return null;
    }

    private static String require(File folder) {
        String id = idOf(folder);
        if (id == null) {
            throw new IllegalArgumentException("Not shared: " + folder.getAbsolutePath());
        }
        return id;
    }

    /** Removes the user's permissions on the share, and not those of a user whose id starts with it. */
    private static void removeAccess(String id, String user) {
        // Removes the exact key for each PERMISSION value; callers save afterwards.
        for (IWebdav.PERMISSION permission : IWebdav.PERMISSION.values()) {
            store().remove("share." + id + ".perm." + user + "." + permission.name());
        }
    }

    private static void removeKeys(String prefix) {
        Properties p = store();
        // Callers pass a prefix ending in a dot, so "share.ab." does not match keys of share
        // "abc".
        p.stringPropertyNames().stream().filter(k -> k.startsWith(prefix)).forEach(p::remove);
    }

    /** The store of the current system folder, loaded again when that folder changes. */
    private static synchronized Properties store() {
        // The conf folder is asked for each time, so a changed system folder switches to that
        // folder's file.
        File file = new File(EldanexFolders.getConfFolder(), FILE);
        if (props == null || !file.equals(propsFile)) {
            Properties p = new Properties();
            // A missing file gives an empty store; the first save() then creates it.
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    p.load(in);
                } catch (IOException ex) {
                    // On a read failure props and propsFile keep their earlier values.
                    throw new IllegalStateException("Cannot read " + file, ex);
                }
            }
            props = p;
            propsFile = file;
        }
        return props;
    }

    private static synchronized void save() {
        // Rewrites the whole file from props; each shown caller has called store() first, so props
        // and propsFile are set.
        try (OutputStream out = new FileOutputStream(propsFile)) {
            props.store(out, "WebDAV shares and users");
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot write " + propsFile, ex);
        }
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Salt and password are joined before hashing; the result is 64 lower-case hex
            // characters, two per digest byte.
            byte[] d = md.digest((salt + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException ex) {
            // SHA-256 is a MessageDigest algorithm every Java platform must provide, so this path
            // turns a checked exception into an unchecked one.
            throw new IllegalStateException(ex);
        }
    }
}
