/*
 * Collects JVM and host statistics once in the constructor and formats them with live figures into
 * an HTML fragment with br line breaks for display. The constructor reads load, physical RAM,
 * start time, non-heap use, thread counts and finalization backlog from the management beans.
 * getSystemInfo adds heap figures, deadlock counts, free disk space and in-progress transfers,
 * which are read at call time.
 */
package com.eldanex.base.util;

import com.eldanex.base.http.FederatedTransfer;
import com.eldanex.base.service.IOService;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.Date;

public class SystemInfo {

	/**
	 * -1 means the load could not be read; getSystemLoadAverage itself also returns a negative
	 * value when the platform has no load average.
	 */
	public double load = -1;

	/**
	 * Free and total RAM, in megabytes, are only filled in on JVMs exposing the com.sun.management
	 * bean; elsewhere they stay at -1.
	 */
	public long freeram = -1;

	public long totram = -1;

	public Date uptime;

	public long nheapmax;

	public long nheapused;

	public long tcount;

	public long tmax;

	public int pendingFinalzn;

	/**
	 * Megabyte values use integer division and round down: 1,572,864 bytes become 1.
	 */
	private long bytesPerMegabyte = 1024 * 1024;

	private Runtime runtime;

	public SystemInfo() {
		try {
			OperatingSystemMXBean opsystem = ManagementFactory.getOperatingSystemMXBean();
			if (opsystem instanceof com.sun.management.OperatingSystemMXBean) {
				com.sun.management.OperatingSystemMXBean operatingSystem = (com.sun.management.OperatingSystemMXBean) opsystem;
				this.load = operatingSystem.getSystemLoadAverage();
				this.freeram = operatingSystem.getFreePhysicalMemorySize() / this.bytesPerMegabyte;
				this.totram = operatingSystem.getTotalPhysicalMemorySize() / this.bytesPerMegabyte;
			} else {
				this.load = opsystem.getSystemLoadAverage();
			}

			this.uptime = new Date(ManagementFactory.getRuntimeMXBean().getStartTime());
			// MemoryUsage.getMax returns -1 when no maximum is defined, and -1 / 1048576 truncates
			// to 0, so an undefined maximum prints as 0.
			this.nheapmax = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getMax() / this.bytesPerMegabyte;
			this.nheapused = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getUsed() / this.bytesPerMegabyte;
			this.tcount = ManagementFactory.getThreadMXBean().getThreadCount();
			this.tmax = ManagementFactory.getThreadMXBean().getPeakThreadCount();
			this.pendingFinalzn = ManagementFactory.getMemoryMXBean().getObjectPendingFinalizationCount();
			this.runtime = Runtime.getRuntime();
		} catch (Throwable t) {
		}
	}

	public String getSystemInfo() {
		StringBuilder stats = new StringBuilder();
		stats.append("Uptime: ");
		// The uptime is taken from the JVM start time, so this shows how long the JVM has run.
		stats.append(TimeUtil.getElapsedTime(this.uptime));
		stats.append(", since ");
		stats.append(this.uptime.toString());
		stats.append(")");
		// Heap figures are read from the Runtime now, so they reflect memory at the time of the
		// call, not at construction.
		try {
			stats.append("");
			stats.append(this.runtime.availableProcessors());
			stats.append(", Load: ");
			stats.append(this.load);
			stats.append("<br>Heap: Free: ");
			stats.append(this.runtime.freeMemory() / this.bytesPerMegabyte);
			stats.append("+Used: ");
			// Used heap is the allocated total minus free, both from the same Runtime.
			stats.append((this.runtime.totalMemory() - this.runtime.freeMemory()) / this.bytesPerMegabyte);
			stats.append("=Allocated: ");
			stats.append(this.runtime.totalMemory() / this.bytesPerMegabyte);
			stats.append(", Max: ");
			stats.append(this.runtime.maxMemory() / this.bytesPerMegabyte);
		} catch (Exception e) {
		}
		stats.append("<br>NonHeap: Used:");
		stats.append(this.nheapused);
		stats.append(", Max: ");
		stats.append(this.nheapmax);
		stats.append("<br>RAM: Free: ");
		stats.append(this.freeram);
		stats.append("");
		stats.append(this.totram);
		stats.append(" total");
		stats.append("<br>Pending finalzn: ");
		stats.append(this.pendingFinalzn);
		stats.append("<br>Threads: ");
		stats.append(this.tcount);
		stats.append("");
		stats.append(this.tmax);
		stats.append(" peak");
		try {
			long[] deadLockedThreads = ManagementFactory.getThreadMXBean().findDeadlockedThreads();
			// findDeadlockedThreads returns null when no threads are deadlocked, which is printed
			// as 0.
			stats.append(new StringBuilder(", deadlocked:").append(deadLockedThreads == null ? 0 : deadLockedThreads.length).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// This count covers only threads deadlocked on object monitors, so it can be lower
			// than the full deadlock count above.
			long[] mDeadLockedThreads = ManagementFactory.getThreadMXBean().findMonitorDeadlockedThreads();
			stats.append(new StringBuilder(", mdeadlocked:").append(mDeadLockedThreads == null ? 0 : mDeadLockedThreads.length).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			stats.append("<br>Disk free: ");
			// Free space is measured on the filesystem holding the root path "/".
			stats.append(IOService.bytesToFriendlyString(new File("/").getFreeSpace()));
		} catch (Exception e) {
			stats.append("err getting free disk space:").append(e.getMessage());
		}
		stats.append("<br>In-progress transfers:").append(FederatedTransfer.getInProgressTransferCount());
		return stats.toString();
	}
}
