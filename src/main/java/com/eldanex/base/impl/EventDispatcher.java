/*
 * Delivers events to callbacks registered per key, using one high-priority thread fed by a
 * DelayQueue. Callers register callbacks with addListener, then post: postUnique queues an event
 * that is due at once and skips it if an equal key and value is already queued, while
 * postReplacing drops any queued delayed event with the same key and queues a new one due
 * delayMillis later. Posts for keys with no listener entry are dropped. run takes due events and
 * calls dispatch, which copies the callback set under the map lock and calls each callback outside
 * it. shutdown stops the loop, runs the queued events on the caller's thread, then clears
 * everything and interrupts the thread.
 */
package com.eldanex.base.impl;

import com.eldanex.base.service.ICallback;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class EventDispatcher<E> extends Thread
{
	// shutdown switch
	private AtomicBoolean running = new AtomicBoolean(true);

	// event queue
	private DelayQueue<DelayedEvent> queue = new DelayQueue<DelayedEvent>();

	/** Events expiration time. */
	public long delayMillis = 5000;
	/** Event listeners */
	private Map<E, Set<ICallback>> listeners = Collections
			.synchronizedMap(new HashMap<E, Set<ICallback>>());

	/**
	 * Incremented by postUnique and decremented before each dispatch from run or shutdown.
	 */
	private AtomicInteger pendingCount = new AtomicInteger(0);

	private EventDispatcher(byte i)
	{
		super();

		// maximum priority
		setPriority(Thread.MAX_PRIORITY);
	}

	public EventDispatcher()
	{
		this((byte) 0);
	}

	/**
	 * Shutdowns the dispatcher thread. Pending events are always executed
	 * safely.
	 */
	public final synchronized void shutdown()
	{
		// switch off the event loop
		running.set(false);

		// execution of the rest of the events
		while (queue.isEmpty() == false)
		{
			try
			{
				// poll() still waits for each event's delay, so draining can block up to
				// delayMillis per delayed event.
				final DelayedEvent e = queue.poll(delayMillis, TimeUnit.MILLISECONDS);
				// poll returns null if the timeout passes before the head is due; the loop then
				// checks isEmpty again.
				if (null == e) continue;
				// Here the renaming applies to the thread that called shutdown, not to the
				// dispatcher thread.
				Thread.currentThread().setName(
						new StringBuilder("B.EQ:").append(e.key).toString());
				this.pendingCount.decrementAndGet();
				dispatch(e.key, e.value);
			}
			catch (Exception e)
			{
			}
		}

		// cleanup
		try
		{
			// Listeners are cleared only after draining, so the drained events still reach their
			// callbacks.
			listeners.clear();
		}
		catch (Exception e)
		{
		}
		try
		{
			queue.clear();
			// Wakes run if it is blocked in take; its InterruptedException handler ends the loop.
			interrupt();
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public final void run()
	{
		while (running.get())
		{
			String oldName = Thread.currentThread().getName();
			try
			{
				// blocked till first event will be available and will be not
				// expired
				final DelayedEvent e = queue.take();

				Thread.currentThread().setName(new StringBuilder("B.EQ:").append(e.key).toString());
				this.pendingCount.decrementAndGet();
				dispatch(e.key, e.value);
			}
			// probably shutdown call
			catch (InterruptedException e)
			{
				// switch off the event loop
				running.set(false);
				return;
			}
			// not important around us problems
			catch (Throwable ex)
			{
			}
			// Restores the name after each event; the interrupt path returns before reaching this.
			Thread.currentThread().setName(oldName);
		}
	}

	public final void addListener(E typed, ICallback callback)
	{
		if (this.running.get() == false) return;

		synchronized (listeners)
		{
			// Check and put happen under one lock so two threads cannot create separate sets for
			// the same key.
			Set<ICallback> li = listeners.get(typed);
			if (null == li)
			{
				listeners.put(typed, li = new HashSet<ICallback>());
			}
			li.add(callback);
		}
	}

	public final void removeListener(E typed, ICallback callback)
	{
		synchronized (listeners)
		{
			try
			{
				// For an unknown key get returns null and the NullPointerException is swallowed.
				// An emptied set stays in the map, so the post methods still accept that key.
				listeners.get(typed).remove(callback);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Posts an event, replacing a queued event with the same key. The
	 * replaced event is postponed by the full delay again.
	 */
	@SuppressWarnings("unchecked")
	public final void postReplacing(E task, Object param)
	{
		if (!this.running.get() || !this.listeners.containsKey(task))
			return;
		
		try
		{
			DelayedEvent ue = new DelayedEvent(task, param);
			// Matches only a queued DelayedEvent whose key is the same instance; a UniqueEvent
			// never matches, because each equals call ends in UniqueEvent.equals, which needs both
			// sides to be UniqueEvents.
			this.queue.remove(ue);
			this.queue.add(ue);
		}
		catch (Throwable e)
		{
		}
	}

	@SuppressWarnings("unchecked")
	public final void postUnique(E task, Object param)
	{
		if (!this.running.get() || !this.listeners.containsKey(task))
			return;

		try
		{
			UniqueEvent ue = new UniqueEvent(task, param);

			// Equal means same key instance and equal value, so posting (K, 1) twice queues once,
			// while (K, 1) and (K, 2) both queue. A null value throws in equals, and the catch
			// below drops that post.
			if (!this.queue.contains(ue))
			{
				this.pendingCount.incrementAndGet();
				this.queue.add(ue);
			}
		}
		catch (Throwable e)
		{
		}
	}

	@SuppressWarnings("unchecked")
	public final void dispatch(E task, Object param)
	{
		// Wraps the pair only to carry key and value; its expiry is not used here.
		DelayedEvent event = new DelayedEvent(task, param);
		Set<ICallback> callbacks;
		synchronized (listeners)
		{
			callbacks = listeners.get(event.key);
			// Iterating a copy lets callbacks add or remove listeners without concurrent
			// modification, and keeps the map lock free while slow callbacks run.
			if (null != callbacks) callbacks = new HashSet<ICallback>(callbacks);
		}

		if (null == callbacks || callbacks.isEmpty()) return;

		for (ICallback callback : callbacks)
		{
			// An exception from one callback is swallowed so the rest still run; the order follows
			// HashSet iteration.
			try
			{
				callback.handleEvent(event.key, event.value);
			}
			catch (Exception e)
			{
			}
		}
	}

	// -------------------------------------------------------------------------------------------------
	// //
	// ------------ Inner classes ---------- //
	class DelayedEvent implements Delayed
	{

		E key;
		Object value;
		long expiresAt;

		public DelayedEvent(E key, Object value)
		{
			this.key = key;
			this.value = value;
			// delayMillis is read at construction, so changing it affects only events created
			// afterwards.
			this.expiresAt = System.currentTimeMillis() + delayMillis;
		}

		@Override
		public int hashCode()
		{
			return this.key.hashCode();
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj == null)
			{
				return false;
			}
			if (getClass() == obj.getClass())
			{
				return DelayedEvent.class.cast(obj).key == this.key;
			}
			// Across classes it defers to the other object's equals, so a comparison with a
			// UniqueEvent is decided by UniqueEvent.equals.
			return obj.equals(this);
		}

		@Override
		public long getDelay(TimeUnit unit)
		{
			// With expiresAt set to now plus 5000 this gives about 5000 ms; the result turns
			// negative after expiry.
			return unit.convert(this.expiresAt - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
		}

		@Override
		public String toString()
		{
			return this.value.toString();
		}

		@Override
		public int compareTo(Delayed o)
		{
			Delayed t = o;

			if (this.expiresAt < ((DelayedEvent) t).expiresAt) return -1;
			else if (this.expiresAt > ((DelayedEvent) t).expiresAt) return 1;
			else return 0;
		}
	}

	final class UniqueEvent extends DelayedEvent
	{
		public UniqueEvent(E key, Object value)
		{
			super(key, value);
			// Expiry is set to the creation time, so the delay is already zero and take can return
			// the event at once.
			this.expiresAt = System.currentTimeMillis();
		}

		@Override
		public final int hashCode()
		{
			return this.value.hashCode();
		}

		@Override
		public final boolean equals(Object obj)
		{
			return obj instanceof EventDispatcher.UniqueEvent && super.equals(obj)
					&& this.value.equals(((EventDispatcher.UniqueEvent) obj).value);
		}
	}

	public final int pendingSize()
	{
		// Counts every queued event of both kinds.
		return this.queue.size();
	}
}
