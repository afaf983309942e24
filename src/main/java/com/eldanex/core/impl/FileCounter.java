/*
 * Keeps per-space file, transfer, pending and error counters in space options and preferences,
 * along with the space folder's total size. Updates arrive two ways: an UPDATEFILECOUNT event runs
 * one at once on a single-thread executor, while requestUpdate queues a space id for a scheduled
 * job that drains the queue and then pings contacts when transfers are allowed. pendingSpaces is
 * the state shared by both paths. close undoes the subscription, scheduled job and executor that
 * the constructor sets up.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.EventService;
import com.eldanex.base.service.FileService;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IErrors;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.SchedulerService;
import com.eldanex.base.util.FolderInfo;
import com.eldanex.core.service.IService;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

final class FileCounter implements ICallback<IEvent.EVENT, String> {

    IService service;
    /**
     * Space ids waiting for the scheduled job; requestUpdate keeps each id at most once, and a
     * finished event-driven update also removes its id.
     */
    List<String> pendingSpaces = Collections.synchronizedList(new LinkedList<String>());
    private ExecutorService executor;

    FileCounter(final IService service) {
        this.service = service;
        // One worker means event-driven updates for different spaces run one after another in
        // submission order, never in parallel.
        this.executor = Executors.newFixedThreadPool(1);
        EventService.subscribe(IEvent.EVENT.UPDATEFILECOUNT, FileCounter.this);
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MINUTE, 1);
        // The first run is one minute from construction, and the 5-minute interval is passed to
        // the scheduler; close cancels the job by this same name.
        SchedulerService.getInstance().scheduleWork("FileCounterService", new Runnable() {
            public void run() {
                // Iterating a synchronized list still needs its lock held by hand, or a concurrent
                // requestUpdate could cause a ConcurrentModificationException; holding the lock
                // also makes requestUpdate wait until the whole batch and the clear are done.
                synchronized (pendingSpaces) {
                    for (String spaceid: pendingSpaces) {
                        try {
                            updateCounts(FileCounter.this, spaceid);
                        } catch (Exception ignored) {}
                    }
                    pendingSpaces.clear();
                }

                if (service.allowTransfers()) {
                    Thread.currentThread().setName("B.PINGPONG");
                    try {
                        service.getContactsService().pingAllContacts();
                    } catch (Exception e) {
                    }
                }
            }
        }, start, 5, TimeUnit.MINUTES);
    }


    public final void close() {
        try {
            SchedulerService.getInstance().cancelWork("FileCounterService");
        } catch (Exception ignored) {}
        // Each cleanup step has its own try, so a failure in one still lets the later ones run;
        // shutdownNow also tries to interrupt an update in progress on the executor.
        try {EventService.unSubscribe(IEvent.EVENT.UPDATEFILECOUNT, this);}catch (Exception ignored) {}
        try {synchronized (pendingSpaces) {
            pendingSpaces.clear();
        }} catch (Exception ignored){}
        try {executor.shutdownNow();}catch (Exception ignored) {}
    }

    public final void requestUpdate(String spaceid) {
        synchronized (pendingSpaces) {
            // The contains check and the add share one lock, so two callers cannot queue the same
            // id twice.
            if (!pendingSpaces.contains(spaceid)) {
                pendingSpaces.add(spaceid);
            }
        }
    }

    @Override
    public final void handleEvent(IEvent.EVENT event, final String spaceid) {
        // An id that is already queued is left to the scheduled job instead of being counted
        // twice.
        if (!this.pendingSpaces.contains(spaceid)) {
            this.executor.submit(new Runnable() {
                public void run() {
                    try {
                        FileCounter.updateCounts(FileCounter.this, spaceid);
                    } finally {
                        // Removing the id afterwards drops any queued request for the same space,
                        // since this run has already refreshed it.
                        synchronized (pendingSpaces) {
                            pendingSpaces.remove(spaceid);
                        }
                    }
                }
            });
        }
    }

    /**
     * Each refresh step runs in its own try, so one failing count does not stop the rest. The
     * thread is renamed to carry the space id while the method runs, and the saved name is put
     * back near the end.
     */
    static void updateCounts(FileCounter fc, String spaceid) {
        String current = Thread.currentThread().getName();
        Thread.currentThread().setName("B.UPDATEFILECOUNT:".concat(String.valueOf(spaceid)));
        long start = System.currentTimeMillis();
        int totalcount = 0;
        try {
            totalcount = fc.service.getPersistenceService().getFilesService().getFilesCount(spaceid);
            fc.service.getSpaceService().updateSpaceOption(spaceid, IFile.FILESCOUNT, Integer.toString(totalcount));
        } catch (Exception ignored) {
        }

        try {
            //we use xferlog to get file count because lot more fast
            int count = fc.service.getPersistenceService().getXferLogService().getXfersLogsCount(spaceid, IFile.FILE_STATUS_RECEIVED);
            fc.service.getSpaceService().updateSpaceOption(spaceid, IFile.COUNTRECEIVED, Integer.toString(count));
        } catch (Exception ignored) {
        }
        try {
            int count = fc.service.getPersistenceService().getXferLogService().getXfersLogsCount(spaceid, IFile.FILE_STATUS_SENT);
            fc.service.getSpaceService().updateSpaceOption(spaceid, IFile.COUNTSENT, Integer.toString(count));
        } catch (Exception ignored) {
        }

        try {
            // The call with a null space id feeds a global preference, while the next call with
            // this space id feeds the space option of the same name; the send counts below follow
            // the same pairing.
            int count = fc.service.getFilesService().getPendingCount(null, IFile.FILE_STATUS_PENDING_RECEIVE);
            fc.service.getPreferencesService().setPref(IFile.COUNTPENDINGRECEIVE, Integer.toString(count));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            int count = fc.service.getFilesService().getPendingCount(spaceid, IFile.FILE_STATUS_PENDING_RECEIVE);
            fc.service.getSpaceService().updateSpaceOption(spaceid, IFile.COUNTPENDINGRECEIVE, Integer.toString(count));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            int count = fc.service.getFilesService().getPendingCount(null, IFile.FILE_STATUS_PENDING_SEND);
            fc.service.getPreferencesService().setPref(IFile.COUNTPENDINGSEND, Integer.toString(count));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            int count = fc.service.getFilesService().getPendingCount(spaceid, IFile.FILE_STATUS_PENDING_SEND);
            fc.service.getSpaceService().updateSpaceOption(spaceid, IFile.COUNTPENDINGSEND, Integer.toString(count));
        } catch (Exception e) {
            e.printStackTrace();
        }


        //update the total errors
        
        long last24hours2, last7days2;
        long current2 = new Date().getTime();
        // 3600000 ms is one hour, so this goes 86,400,000 ms back; the seven-day product,
        // 604,800,000, still fits in int arithmetic, below 2,147,483,647, before it is widened to
        // long.
        long currentminus2 = current2-(3600000 * 24);
        long currentminust2 = current2-(3600000 * 24 * 7);
        last24hours2 = currentminus2;
        last7days2 = currentminust2;

        try {
            long total2 = fc.service.getErrorsService().get(last24hours2, current2).getTotal();
            fc.service.getPreferencesService().setPref(IErrors.PROPS.ERRORS_LAST24HOURS.name(), Long.toString(total2));
        } catch (Exception e) {
            // A failed lookup resets the 24-hour and 7-day figures to "0", whereas a failed
            // all-time lookup below leaves the earlier ERRORS_TOTAL untouched.
            fc.service.getPreferencesService().setPref(IErrors.PROPS.ERRORS_LAST24HOURS.name(), "0");
        }
        try {
            long total2 = fc.service.getErrorsService().get(last7days2, current2).getTotal();
            fc.service.getPreferencesService().setPref(IErrors.PROPS.ERRORS_LAST7DAYS.name(), Long.toString(total2));
        } catch (Exception e) {
            fc.service.getPreferencesService().setPref(IErrors.PROPS.ERRORS_LAST7DAYS.name(), "0");
        }
        try {
            long total2 = fc.service.getErrorsService().get(0, current2).getTotal();
            fc.service.getPreferencesService().setPref(IErrors.PROPS.ERRORS_TOTAL.name(), Long.toString(total2));
        } catch (Exception e) {
        }
        
        
        //update the filesize
        try {
            //we cant use files mDateModified because that only tries to check the folder modified date, but what happens when the file is moved?
            //we use here folder scan for all files and update the number.
            Map<String, String> spaceprops = fc.service.getSpaceService().getSpaceById(spaceid);
            String subject = spaceprops.get(ISpace.SUBJECT);
            String owner = spaceprops.get(ISpace.OWNER);
            // A failure while reading the space's properties or resolving its folder jumps to the
            // outer catch, which skips the size update and the type-carrying SPACECHANGED event.
            File swordfolder = fc.service.getDownloadService().getDownloadSpaceFolder(owner, subject, spaceid);
                
            final AtomicLong totalSize = new AtomicLong(0);
            final AtomicLong folderCount = new AtomicLong(0);
            final AtomicLong fileCountTotal = new AtomicLong(0);
            try {
	            // Atomic counters let the anonymous callback add into final locals; each call adds
	            // one FolderInfo's file count and byte total. A walk failure is swallowed, leaving
	            // whatever was summed so far.
	            FileService.walkFolderTree(swordfolder, new ICallback<File, FolderInfo>() {
					@Override
					public void handleEvent(File from, FolderInfo to) {
						try {
							folderCount.incrementAndGet();
							fileCountTotal.addAndGet(to.filecount);
							totalSize.addAndGet(to.totalsize);
						} catch (Exception e) {
						}
					}
				}, null);
            }catch (Exception e2) {
			}
            
            //the space counts as changed only when neither the stored count nor the stored size matches
            boolean spacechanged = true;
            try{
            	// FILESCOUNT was overwritten with the database count earlier in this method, so
            	// this compares the folder walk with that value. For example, database 120 against
            	// walk 118 differs, so the size is checked next. A parse failure leaves the flag
            	// true.
            	long curfilescount = Long.parseLong(fc.service.getSpaceService().getSpaceOption(spaceid, IFile.FILESCOUNT));
            	spacechanged = curfilescount!=fileCountTotal.get();
            }catch (Exception e){
            }
            
            try{
            	if(spacechanged) {
	            	long curdirsize = Long.parseLong(fc.service.getSpaceService().getSpaceOption(spaceid, IFile.FILESSIZE));
	            	spacechanged = curdirsize!=totalSize.get();
            	}
            }catch (Exception e){
            }
             
            // The walked size is stored whether or not anything changed, and the event published
            // next carries the space type, not the id.
            fc.service.getSpaceService().updateSpaceOption(spaceid, IFile.FILESSIZE, Long.toString(totalSize.get()));
            if(spacechanged) {
	            String spacetype = fc.service.getSpaceService().getSpaceById(spaceid).get(ISpace.TYPE);
	            EventService.publish(IEvent.EVENT.SPACECHANGED, spacetype);
	        }
            
        } catch (Exception ignored) {
        }

        long end = System.currentTimeMillis();
        try {
            // A run over 60,000 ms (one minute) logs a warning with the space subject, the
            // database file count and the elapsed milliseconds.
            if (end - start > 60000) {
                LogService.log("filecounter took long time:" + fc.service.getSpaceService().getSpaceById(spaceid).get(ISpace.SUBJECT) + ", count:" + totalcount + ", tt:" + (end - start), Level.WARNING);
            }
        } catch (Exception ignored) {
        }
        Thread.currentThread().setName(current);
        // This second event carries the space id, is published after the thread name is restored,
        // and does not depend on spacechanged.
        EventService.publish(IEvent.EVENT.SPACECHANGED, spaceid);
            
    }

}
