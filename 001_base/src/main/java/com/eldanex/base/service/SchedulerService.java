package com.eldanex.base.service;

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
	private static final int POOL_SIZE = 4;

	private static SchedulerService instance;

	private final ScheduledThreadPoolExecutor executor;
	private final Map<String, ScheduledFuture<?>> work = new HashMap<String, ScheduledFuture<?>>();

	private SchedulerService()
	{
		final AtomicInteger count = new AtomicInteger();
		executor = new ScheduledThreadPoolExecutor(POOL_SIZE, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "Scheduler-" + count.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		});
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
		synchronized (SchedulerService.class) {
			if (instance == this)
				instance = null;
		}
		synchronized (this) {
			for (ScheduledFuture<?> f : work.values())
				f.cancel(false);
			work.clear();
		}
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
					LogService.log("scheduled work " + name + " failed: " + e, Level.WARNING);
				}
			}
		};
	}

	/**
	 * Whether the cron expression matches the current minute. Five fields are Unix cron (minute
	 * hour day-of-month month day-of-week, Sunday 0 or 7); six or seven are Quartz style (seconds
	 * first, Sunday 1, '?' for any; the seconds and year fields are not checked). Fields take *,
	 * lists, ranges, steps and JAN-DEC / SUN-SAT names. An empty expression is always due; an
	 * invalid one throws IllegalArgumentException.
	 */
	public static boolean runNow(String cron)
	{
		if (cron == null || cron.trim().isEmpty())
			return true;
		String[] f = cron.trim().toUpperCase().split("\\s+");
		boolean quartz;
		if (f.length == 5)
			quartz = false;
		else if (f.length == 6 || f.length == 7)
			quartz = true;
		else
			throw new IllegalArgumentException("cron needs 5, 6 or 7 fields: " + cron);
		int o = quartz ? 1 : 0;
		Calendar now = Calendar.getInstance();
		int dow = now.get(Calendar.DAY_OF_WEEK); // 1 = Sunday
		boolean minute = matches(f[o], now.get(Calendar.MINUTE), 0, 59, null);
		boolean hour = matches(f[o + 1], now.get(Calendar.HOUR_OF_DAY), 0, 23, null);
		boolean month = matches(f[o + 3], now.get(Calendar.MONTH) + 1, 1, 12, MONTHS);
		String domField = f[o + 2], dowField = f[o + 4];
		boolean dom = matches(domField, now.get(Calendar.DAY_OF_MONTH), 1, 31, null);
		boolean wday = quartz ? matches(dowField, dow, 1, 7, DAYS_Q)
				: matches(dowField, dow - 1, 0, 7, DAYS) || (dow == 1 && matches(dowField, 7, 0, 7, DAYS));
		boolean domAny = isAny(domField), dowAny = isAny(dowField);
		boolean day;
		if (domAny || dowAny)
			day = dom && wday;
		else
			day = dom || wday; // both restricted: either one matching is enough, as in Unix cron
		return minute && hour && month && day;
	}

	private static final String[] MONTHS = { null, "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };
	private static final String[] DAYS = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };
	private static final String[] DAYS_Q = { null, "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };

	private static boolean isAny(String field)
	{
		return field.equals("*") || field.equals("?");
	}

	private static boolean matches(String field, int value, int min, int max, String[] names)
	{
		for (String part : field.split(",")) {
			int step = 1;
			int slash = part.indexOf('/');
			if (slash >= 0) {
				step = Integer.parseInt(part.substring(slash + 1));
				part = part.substring(0, slash);
				if (step <= 0)
					throw new IllegalArgumentException("bad cron step: " + field);
			}
			int lo, hi;
			if (isAny(part)) {
				lo = min;
				hi = max;
			} else {
				int dash = part.indexOf('-');
				if (dash > 0) {
					lo = number(part.substring(0, dash), names);
					hi = number(part.substring(dash + 1), names);
				} else {
					lo = number(part, names);
					hi = slash >= 0 ? max : lo;
				}
			}
			if (lo < min || hi > max || lo > hi)
				throw new IllegalArgumentException("cron value out of range: " + field);
			if (value >= lo && value <= hi && (value - lo) % step == 0)
				return true;
		}
		return false;
	}

	private static int number(String s, String[] names)
	{
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				if (s.equals(names[i]))
					return i;
			}
		}
		return Integer.parseInt(s);
	}
}
