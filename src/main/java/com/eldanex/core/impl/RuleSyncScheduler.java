/*
 * Runs the sync of one space's rule on a single background worker, so rule syncs never overlap and
 * run in the order they were queued. scheduleSync records the space id in a shared pending set
 * before submitting, and the task removes it when it finishes, so a space is queued at most once
 * at a time. Each task looks up the rule through SyncRules, checks the source folder against the
 * file system and the database, and publishes a file count update. It then may delete sent files,
 * records the run time and pushes deleted files.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.EventService;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.LogService;
import com.eldanex.base.util.TimeUtil;
import com.eldanex.core.service.IService;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

/**
 * runs sync rules one at a time on a background thread
 *
 */
public final class RuleSyncScheduler {
    
    /**
     * A pool of one thread: submitted tasks run one after another in submission order, and the
     * same thread is reused, keeping whatever name the last task gave it.
     */
    private ExecutorService executor;
    private IService service;
    private static final RuleSyncScheduler INSTANCE = new RuleSyncScheduler();
    private RuleSyncScheduler() {
        this.executor = Executors.newFixedThreadPool(1);
    }
    /**
     * Every call returns the same instance and replaces the service it uses with the one passed
     * in, so queued tasks use whichever service was set last when they run.
     */
    static RuleSyncScheduler getInstance(final IService service) {
        INSTANCE.service = service;
        return INSTANCE;
    }
    /**
     * Holds the ids of spaces that are queued or running; the enqueue check and the task's cleanup
     * both lock on this collection, so checking and adding happen as one step.
     */
    private Collection<String> pendingRules = Collections.synchronizedCollection(new HashSet<String>());
    /**
     * queues the rule unless it is already pending
     * @param fullCheck passed on to the file system change check
     */
    public final void scheduleSync(final String spaceId, final boolean fullCheck) {
        // Holding the lock across contains, add and submit means two callers with the same id
        // cannot both queue it; the second returns at once, even if its fullCheck differs.
        synchronized (pendingRules) {
            if (pendingRules.contains(spaceId)) {
                return;
            } else {
                pendingRules.add(spaceId);
            }

            // Exceptions thrown by the task are captured in the executor's future, which is not
            // kept, so they do not reach the caller or any log here.
            this.executor.submit(new Runnable() {
                @Override
                public void run() {
                    
                    try {
                        
                        Map<String, String> unsyncedSpace = service.getSpaceService().getSpaceOptions(spaceId);
                        SyncRules sr = SyncRules.getInstance(service);
                        // The rule is matched by the UID option of the space, not by the space id.
                        Map rule = SyncRules.getInstance(service).getRuleByField("UID", unsyncedSpace.get("UID"));
                        
                        // A missing enabled option, or any exception while reading it, leaves the
                        // rule enabled; parseBoolean treats every value except true, in any case,
                        // as false.
                        boolean enabled = true;
                        //skip disabled rules
                        try {
                            if (rule.containsKey(ISpace.SPACE_OPTION_ENABLED)) {
                                enabled = Boolean.parseBoolean(rule.get(ISpace.SPACE_OPTION_ENABLED).toString());
                            }
                        } catch (final Exception ignored) {
                        }

                        if (!enabled) {
                            LogService.log("rule has been disabled: " + rule.get(ISpace.SUBJECT), Level.WARNING);
                        } else {

                            long start = System.currentTimeMillis();
                            long fsTime = 0;
                            long dbTime = 0;

                            String subject = rule.get(ISpace.SUBJECT).toString();
                            Thread.currentThread().setName("B.sync.start:" + subject);

                            Map<String, String> options = (Map<String, String>) rule.get("options");

                            String syncSpaceId = sr.service.getSyncService().getSyncSpaceId(options.get("UID"), subject);

                            File sourceFolder = new File(options.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER));

                            // A missing source folder is created first; the second exists check
                            // catches the case where creation failed.
                            if (!sourceFolder.exists()) {
                                sourceFolder.mkdirs();
                            }

                            if (sourceFolder.exists()) {
                                // The file system check runs before the database check; fsTime and
                                // dbTime mark the end of each and stay 0 when the folder is
                                // missing.
                                sr.service.getSyncService().checkChangesFS(syncSpaceId, options, sourceFolder, fullCheck);
                                fsTime = System.currentTimeMillis();

                                sr.service.getSyncService().checkChangesDB(syncSpaceId);
                                dbTime = System.currentTimeMillis();

                                EventService.publish(IEvent.EVENT.UPDATEFILECOUNT, syncSpaceId);
                            } else {
                                //alert error
                                LogService.log("rule folder does not exist:" + rule.get(ISpace.SUBJECT), Level.SEVERE);
                            }

                            // Reads the delete-after-sent option from the sync space; a read or
                            // parse failure leaves it false.
                            boolean forceSend = false;
                            try {
                                forceSend = Boolean.parseBoolean(sr.service.getSpaceService().getSpaceOption(syncSpaceId, ISpace.SPACE_OPTION_SYNC_DELETE_AFTER_SENT));
                            } catch (final Exception ignored) {
                            }

                            //only if enabled
                            if (forceSend) {
                                try {
                                    //delete associated files, after send
                                    sr.service.getSpaceService().deleteSentFiles(syncSpaceId);
                                } catch (final Exception e) {
                                    LogService.log(">> Failed to delete sent files because " + e.getMessage(), Level.SEVERE);
                                }
                            }

                            // Covers the file system, database and delete steps but not the push
                            // of deleted files below.
                            long timetaken = System.currentTimeMillis() - start;
                            //try to store the time taken
                            try {
                                // Stored as milliseconds in decimal, e.g. 75000; failures to store
                                // are ignored.
                                sr.setRuleOption( options.get("UID"), "TIMETAKEN", Long.toString(timetaken));
                            } catch (Exception ignored){}

                            sr.service.getSyncService().pushDeletedFiles(syncSpaceId);

                            // Runs over one minute are logged with the phase split: started at 0,
                            // file check done at 40000, database at 70000 and ended at 75000 give
                            // an FS time of 40000 ms and a DB time of 30000 ms, each formatted by
                            // TimeUtil.
                            if (timetaken > 60000) {
                                LogService.log("sync._processRule.done.!long processing rule: " + subject + ". time taken: " + TimeUtil.getElapsedTime(timetaken) + ", FS:" + TimeUtil.getElapsedTime(fsTime - start) + ", DB:" + TimeUtil.getElapsedTime(dbTime - fsTime), Level.WARNING);
                            }

                            Thread.currentThread().setName("B.sync.end:" + subject);

                        }
                        
                    } finally {
                        // Runs even when the task throws, so a failed sync does not block the
                        // space from being queued again.
                        synchronized(pendingRules) {
                            pendingRules.remove(spaceId);
                        }
                    }
                }
            });
        }
    }
}
