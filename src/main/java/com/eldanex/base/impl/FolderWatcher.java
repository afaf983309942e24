/*
 * Watches directory trees for file changes on a background thread and reports them through a
 * callback. addWatcher walks a folder tree and tries to register each directory with one
 * WatchService, recording the key's directory in watchKeys and its absolute path in
 * watchedFolders; removeWatcher and unregisterDirectory undo both. The run loop, started by init,
 * takes a signalled key, waits, passes the key's latest event to the callback as a resolved File,
 * resets the key, and drops directories that have vanished. close clears all registrations, stops
 * the loop and closes the service.
 */
package com.eldanex.base.impl;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.LogService;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * Class to watch the folder change operations.
 *
 */
public class FolderWatcher extends Thread {

    /**
     * Loop flag for run; set false by close or when the thread is interrupted, and checked before
     * each take.
     */
    private AtomicBoolean running = new AtomicBoolean(true);

    WatchService watchService;

    /**
     * Maps each registered key to its directory, since a key's events carry only a path relative
     * to that directory; concurrent because the run thread and callers of addWatcher or
     * removeWatcher use it at the same time.
     */
    Map<WatchKey, Path> watchKeys;

    private ICallback<String, File> callback;

    /**
     * Absolute path strings of every registered directory; isWatched matches these exactly, so a
     * relative or differently spelled path returns false.
     */
    protected Collection<String> watchedFolders = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Constructor. Just create nio watch service.
     * @throws java.lang.Exception Thrown when the watch service is not available
     */
    public FolderWatcher()
            throws Exception {
        watchService = FileSystems.getDefault().newWatchService();
        watchKeys = new ConcurrentHashMap<WatchKey, Path>();
    }

    /**
     * Initialize the watcher. Basically, assign the callback and start.
     *
     * @param callback   Callback
     */
    public void init(ICallback<String, File> callback) {
        // The callback is set before start so the watcher thread sees it from its first event; a
        // Thread can start only once, so a second init call throws IllegalThreadStateException.
        this.callback = callback;
        this.start();
    }

    /**
     * Remove all watchers and unregister.
     */
    protected void clear() {
        // Iterate over a copy, because removeWatcher removes entries from watchKeys while this
        // loop runs.
        Map<WatchKey, Path> tosync = new HashMap<WatchKey, Path>();
        tosync.putAll(watchKeys);

        Set<Map.Entry<WatchKey, Path>> keys = tosync.entrySet();
        for (Map.Entry<WatchKey, Path> key : keys) {
            try {
                // removeWatcher walks the whole subtree, so nested directories that also have
                // entries here are unregistered again; those later attempts find no key and change
                // nothing.
                removeWatcher(key.getValue().toString());
            } catch (Exception xp) {
                // all exceptions are ignored

            }
        }
        watchKeys.clear();
        tosync.clear();
        // Only folders that the removals above did not clear, such as those whose tree could no
        // longer be walked, are left to be logged here.
        for (String wts : watchedFolders) {
            LogService.log("real time un-monitoring base folder " + wts, Level.WARNING);
        }
        watchedFolders.clear();
    }

    /**
     * Stop the system.
     */
    public void close() {

        // Clearing first cancels every key; the interrupt then wakes the thread out of take or
        // sleep, and its InterruptedException ends the loop.
        try {
            clear();
            running.set(false);
            this.interrupt();
        } catch (Throwable xar) {
            xar.printStackTrace();
        }

        try {
            watchService.close();
        } catch (Throwable xar) {
            xar.printStackTrace();
        }

    }

    /**
     * Method for the thread. Looks for any useful change.
     * Only the latest entry in the event queue of a key is passed
     * to the callback; all events in between are ignored.
     */
    @Override
    public void run() {
        while (running.get()) {
            try {
                WatchKey watchKey = watchService.take();
                Path dir = watchKeys.get(watchKey);

                // The pause lets more events gather on the key before pollEvents, so a burst of
                // changes, such as a create followed by several modifies, is reported once.
                Thread.sleep(5000);

                List<WatchEvent<?>> wel = watchKey.pollEvents();

                if (callback != null) {
                    try {
                        // An empty event list makes get(-1) throw, which the catch below logs.
                        WatchEvent<?> we = wel.get(wel.size() - 1);
                        WatchEvent.Kind<?> event = we.kind();
                        // Overflow carries no file context, so it is skipped; the key is still
                        // reset below.
                        if (event != StandardWatchEventKinds.OVERFLOW) {
                            // The context is the file name relative to the watched directory, so
                            // it is resolved against dir to give a full path.
                            Path ret = dir.resolve((Path) we.context());
                            File f = ret.toFile();
                            callback.handleEvent(event.name(), f);
                        }
                    } catch (Throwable t) {
                        LogService.log("real time realtime callback failed:, because " + t.getMessage(), Level.SEVERE);
                    }

                }

                // Reset re-arms the key so it can be signalled again; it returns false once the
                // key is no longer valid, for example after its directory is deleted.
                boolean valid = watchKey.reset();
                try {
                    // the watched directory is gone, so stop tracking it
                    if (!valid && !Files.exists(dir)) {
                        unregisterDirectory(dir);
                    }
                } catch (Exception x) {
                }

            } catch (InterruptedException ex) {
                // An interrupt, as sent by close, ends the thread instead of being logged like
                // other failures.
                running.set(false);
                return;
            } catch (Throwable t) {
                LogService.log("real time error:" + t.getMessage(), Level.WARNING);
                t.printStackTrace();
            }
        }
    }

    /**
     * Add a folder of interest to watch
     *
     * @param folder Name of the folder
     */
    public void addWatcher(String folder) {
        try {
            File baseFile = new File(folder);
            if (!baseFile.exists()) {
                // The result of mkdirs is not checked; if the folder still does not exist, the
                // walk below throws and nothing is registered.
                baseFile.mkdirs();
            }
            LogService.log("real time added base folder " + folder, Level.WARNING);
            Path fld = Paths.get(baseFile.toURI());

            try {
                // A WatchService watches one directory level per key, so the walk registers each
                // directory in the tree, the root included, each with its own key.
                Files.walkFileTree(fld, new SimpleFileVisitor<Path>() {
                    @Override
                    public final FileVisitResult preVisitDirectory(
                            final Path dir,
                            final BasicFileAttributes attrs)
                            throws IOException {

                        try {
                            // A directory that fails to register is logged and skipped, and the
                            // walk carries on with the rest of the tree.
                            WatchKey watchKey = dir.register(
                                    watchService,
                                    StandardWatchEventKinds.ENTRY_CREATE,
                                    StandardWatchEventKinds.ENTRY_DELETE,
                                    StandardWatchEventKinds.ENTRY_MODIFY);

                            watchKeys.put(watchKey, dir);
                            watchedFolders.add(dir.toFile().getAbsolutePath());
                        } catch (Throwable e) {
                            LogService.log("real time error:" + e.getMessage(), Level.SEVERE);
                        }
                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch (Exception e) {
                // do nothing
            }

        } catch (Exception e) {
            LogService.log("real time failed to add watcher. error:" + e.getMessage(), Level.SEVERE);
        }
    }

    /**
     * Unregisters the folder and each directory below it in the same pre-order walk used by
     * addWatcher. If the folder no longer exists the walk throws, its stack trace is printed, and
     * the removal is still logged.
     */
    public void removeWatcher(String folder) {
        try {
            Path fld = Paths.get(new File(folder).toURI());

            try {
                Files.walkFileTree(fld, new SimpleFileVisitor<Path>() {
                    @Override
                    public final FileVisitResult preVisitDirectory(
                            final Path dir,
                            final BasicFileAttributes attrs)
                            throws IOException {
                        unregisterDirectory(dir);
                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            LogService.log("real time removed base folder " + folder, Level.WARNING);
        } catch (Exception e) {
            LogService.log("real time failed to add watcher. error:" + e.getMessage(), Level.SEVERE);
        }
    }

    /**
     * Cancels and forgets the key for one directory. If no key matches, findWatchKey returns null,
     * the resulting exception is swallowed, and the finally block still drops the path from
     * watchedFolders.
     */
    final void unregisterDirectory(final java.nio.file.Path dir) {
        try {
            WatchKey watchKey = findWatchKey(watchKeys, dir);
            watchKey.cancel();
            watchKeys.remove(watchKey);
        } catch (Throwable t) {
            // nothing
        } finally {
            watchedFolders.remove(dir.toFile().getAbsolutePath());
        }
    }

    /**
     * Linear search by value, returning the first key whose directory equals path, or null;
     * Path.equals compares paths as given, so both must be in the same form, as paths from the
     * tree walks are.
     */
    private static WatchKey findWatchKey(final Map<WatchKey, java.nio.file.Path> map,
                                         final java.nio.file.Path path) {
        for (Map.Entry<WatchKey, java.nio.file.Path> entry : map.entrySet()) {
            if (path.equals(entry.getValue())) {
                return entry.getKey();
            }
        }

        return null;
    }

    public boolean isWatched(String dir) {
        return watchedFolders.contains(dir);
    }

}
