package com.eldanex.base.service;

import com.cronutils.model.Cron;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

/**
 * Named background work on a pool of daemon threads. Scheduling a name again replaces the work
 * held under it; cancelWork stops it. After close, getInstance gives a new working scheduler.
 */
public class SchedulerService
{
	/**
	 * Fixed at four threads. A ScheduledThreadPoolExecutor never grows past its core size, so a
	 * fifth task that comes due waits for a free thread.
	 */
	private static final int POOL_SIZE = 4;

	private static SchedulerService instance;

	private final ScheduledThreadPoolExecutor executor;
	/**
	 * Holds one future per name. Every access holds this instance's lock.
	 */
	private final Map<String, ScheduledFuture<?>> work = new HashMap<String, ScheduledFuture<?>>();

	private SchedulerService()
	{
		final AtomicInteger count = new AtomicInteger();
		executor = new ScheduledThreadPoolExecutor(POOL_SIZE, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "Scheduler-" + count.incrementAndGet());
				// These are daemon threads, so pending work never keeps the JVM alive on exit.
				t.setDaemon(true);
				return t;
			}
		});
		// Cancelled tasks leave the queue at once instead of staying there until their delay runs
		// out.
		executor.setRemoveOnCancelPolicy(true);
	}

	public static synchronized SchedulerService getInstance()
	{
		if (instance == null)
			instance = new SchedulerService();
		return instance;
	}

	/**
	 * Runs work first at firstRun (null or a past time: now), then every period units; a period of
	 * 0 or less runs it once.
	 */
	public synchronized void scheduleWork(String name, Runnable task, Calendar firstRun, long period, TimeUnit unit)
	{
		long delay = 0;
		if (firstRun != null)
			delay = Math.max(0, firstRun.getTimeInMillis() - System.currentTimeMillis());
		Runnable guarded = guard(name, task);
		// The old work under this name is cancelled without interrupting it, so a run already in
		// progress still finishes.
		cancelWork(name);
		ScheduledFuture<?> f;
		if (period > 0)
			f = executor.scheduleAtFixedRate(guarded, delay, unit.toMillis(period), TimeUnit.MILLISECONDS);
		else
			f = executor.schedule(guarded, delay, TimeUnit.MILLISECONDS);
		work.put(name, f);
	}

	/**
	 * Runs work once after delay units; scheduling the same name again restarts the delay.
	 */
	public synchronized void scheduleWorkAfterDelay(String name, Runnable task, long delay, TimeUnit unit)
	{
		cancelWork(name);
		work.put(name, executor.schedule(guard(name, task), Math.max(0, delay), unit));
	}

	public synchronized void cancelWork(String name)
	{
		ScheduledFuture<?> f = work.remove(name);
		if (f != null)
			f.cancel(false);
	}

	public void close()
	{
		// The class lock is taken and released before the instance lock is taken, so the two are
		// never held together.
		synchronized (SchedulerService.class) {
			if (instance == this)
				instance = null;
		}
		synchronized (this) {
			for (ScheduledFuture<?> f : work.values())
				f.cancel(false);
			work.clear();
		}
		// This interrupts running work. Later scheduling on this instance is rejected with
		// RejectedExecutionException.
		executor.shutdownNow();
	}

	// an exception would silently stop a periodic task, so it is logged and the task goes on
	private static Runnable guard(final String name, final Runnable task)
	{
		return new Runnable() {
			public void run() {
				try {
					task.run();
				} catch (Throwable e) {
					// Errors are caught too, so even an Error does not end a periodic task.
					LogService.log("scheduled work " + name + " failed: " + e, Level.WARNING);
				}
			}
		};
	}

	/**
	 * Whether the cron expression matches the current minute: five fields are Unix cron, six or
	 * seven Quartz style (seconds first). An empty expression is always due; an invalid one throws
	 * IllegalArgumentException.
	 */
	public static boolean runNow(String cron)
	{
		if (cron == null || cron.trim().isEmpty())
			return true;
		String expr = cron.trim();
		// Fields are counted after trimming. For example "0 0 12 * * ?" has six fields and is read
		// as Quartz.
		CronType type = expr.split("\\s+").length == 5 ? CronType.UNIX : CronType.QUARTZ;
		Cron parsed = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(type)).parse(expr);
		// due within the current minute
		return ExecutionTime.forCron(parsed).isMatch(ZonedDateTime.now().withSecond(0).withNano(0));
	}

}
