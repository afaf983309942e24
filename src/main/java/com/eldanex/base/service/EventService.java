/*
 * Gates access to EventManager behind an open flag: init starts the manager and opens the service,
 * and close shuts it down and closes it. While closed, the publish, subscribe and unsubscribe
 * methods throw RuntimeException and getPendingCount returns 0. init must therefore run before any
 * of them.
 */
package com.eldanex.base.service;

import com.eldanex.base.impl.EventManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class EventService {
	/**
	 * Atomic, so unsynchronized callers see init and close at once. The flag is set only after
	 * start returns, so calls made during start are rejected.
	 */
	private static AtomicBoolean open = new AtomicBoolean(false);

	public static synchronized void init() {
		EventManager.start();
		open.set(true);
	}

	public static synchronized void close() {
		EventManager.shutdown();
		open.set(false);
	}

	public static void publish(IEvent.EVENT event, Object data){
		if (open.get()) {
			EventManager.post(event, data);
		} else {
			throw new RuntimeException("Event service is closed");
		}
	}
	public static void publishNow(IEvent.EVENT event, Object data){
		if (open.get()) {
			EventManager.postEvent(event, data);
		} else {
			throw new RuntimeException("Event service is closed");
		}		
	}

    public static void eventPublishSync(IEvent.EVENT event, Object data){
    	if (open.get()) {
			EventManager.dispatch(event, data);
		} else {
			throw new RuntimeException("Event service is closed");
		}			
    }
    public static void subscribe(IEvent.EVENT event,ICallback callback){
    	if (open.get()) {
			EventManager.addListener(event, callback);
		} else {
			throw new RuntimeException("Event service is closed");
		}    	
    }
	public static void unSubscribe(IEvent.EVENT event, ICallback callback) {
    	if (open.get()) {
			EventManager.removeListener(event, callback);
		} else {
			throw new RuntimeException("Event service is closed");
		}  				
	}
	public static int getPendingCount(){
		if (open.get()) {
			return EventManager.pendingSize();
		} else {
			return 0;
		}  				

	}
}
