/*
 * Static front for one shared EventDispatcher keyed by EVENT. start must run first, because every
 * method except shutdown and pendingSize throws RuntimeException while no dispatcher is set. post
 * chooses replacing or unique posting depending on whether the event is in knownEvents. shutdown
 * drains and stops the dispatcher, then drops the reference.
 */
package com.eldanex.base.impl;

import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IEvent.EVENT;

import java.util.Collection;
import java.util.HashSet;

public final class EventManager
{
	static private EventDispatcher<EVENT> dispatcher;
	/**
	 * Nothing in this class adds to it, so post always takes the postUnique branch.
	 */
	private static Collection<EVENT> knownEvents = new HashSet<EVENT>();

	public static void start()
	{
		dispatcher = new EventDispatcher<EVENT>();
		dispatcher.start();
	}

	public static void dispatch(EVENT name, Object param)
	{
		// Runs the callbacks at once on the caller's thread, bypassing the queue and its delay.
		if (EventManager.dispatcher != null) EventManager.dispatcher.dispatch(name, param);
		else throw new RuntimeException("init service first");
	}

	public static void postEvent(EVENT event, Object param)
	{
		if (EventManager.dispatcher != null) EventManager.dispatcher.postUnique(event, param);
		else throw new RuntimeException("init service first");
	}

	public static void post(EVENT event, Object param)
	{
		if (EventManager.dispatcher != null)
		{
			if (knownEvents.contains(event))
			{
				dispatcher.postReplacing(event, param);
			}
			else
			{
				dispatcher.postUnique(event, param);
			}

		}
		else throw new RuntimeException("init service first");
	}

	public static void addListener(EVENT typed, ICallback callback)
	{
		if (EventManager.dispatcher != null) EventManager.dispatcher.addListener(typed, callback);
		else throw new RuntimeException("init service first"); 
	}

	public static void removeListener(EVENT typed, ICallback callback)
	{
		
		if (EventManager.dispatcher != null) EventManager.dispatcher.removeListener(typed, callback);
		else throw new RuntimeException("init service first");
	}

	public static void shutdown()
	{
		try
		{
			// Blocks the caller while the queued events are drained and run.
			if (EventManager.dispatcher != null) EventManager.dispatcher.shutdown();
		}
		catch (Exception ex)
		{
		}
		// Cleared after shutdown, so later calls throw until start() runs again.
		EventManager.dispatcher = null;

	}

	public static int pendingSize()
	{
		// Requires start() first, since dispatcher is null before it and after shutdown.
		return dispatcher.pendingSize();
	}
}
