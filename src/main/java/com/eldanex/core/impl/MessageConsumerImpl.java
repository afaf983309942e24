package com.eldanex.core.impl;

import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.MessageService;
import com.eldanex.core.service.IService;

import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * Polling thread that calls checkMessage until it is closed or interrupted. After each poll it
 * sleeps for the shared backoff.
 */
public class MessageConsumerImpl extends Thread {
	/**
	 * running flag which indicates if this instance is running
	 */
	private AtomicBoolean running = new AtomicBoolean(true);
	/**
	 * request parameters of this consumer
	 */
	private Map <String, String>parameters = new HashMap<String, String>();
	/**
	 * flag set once the run loop has exited
	 */
	private AtomicBoolean finished = new AtomicBoolean(false);
	/**
	 * service shared by all consumers, set by the most recent constructor call
	 */
	private static IService service;
	/**
	 * monitor used for timed waits while closing and after errors
	 */
	private final Object lock = new Object();
	private int runCount = 0;
	/**
	 * public constructor
	 * @param service is the reference to the service-object which created this instance of the consumer
	 * @param name is not used
	 * @param queue represents the queue name stored in the request parameters
	 */
	public MessageConsumerImpl(IService service, String name, String queue) {
		MessageConsumerImpl.service = service;
		MessageService.getMessageKey(queue);
		parameters.put(IMessage.QUEUE, queue);
		parameters.put(IUser.FROM, service.getUserService().getSelfID());
		parameters.put(IUser.DEVICEIDFROM, service.getNetworkService().getSelfDeviceID());
	}
	/**
	 * thread's run method
	 */
	@Override
	public void run() {
		try {
			while (running.get()) {
		        Thread.currentThread().setName("B.mc.start:" + runCount);
		        runCount++;
				try {
					System.currentTimeMillis();
					if (!isInterrupted()) { 
						service.getMessageService().checkMessage();
					}
				} catch (ConnectException e) {
					LogService.log("MC.connection error. restart. err:" + e.getMessage(), Level.WARNING);
					pauseAfterError();
				} catch (InterruptedException e) {
					LogService.log("MC.interrupted. exiting. restart. err:" + e.getMessage(), Level.INFO);
					running.set(false);
					break;
				} catch (Throwable e) {
					LogService.log("EXPN.MC.err:" + e.getMessage(), Level.WARNING);
					pauseAfterError();
				} finally {
			        // The backoff is static and shared by all consumers. It grows only on idle
			        // responses and resets to zero on real messages.
			        if (backoffMs > 0)
			        	sleep(backoffMs);
					Thread.currentThread().setName("B.mc.done:" + runCount);
				}
			}			
		} catch (Exception e) {
			LogService.log("MC.error:" + e.getMessage(), Level.WARNING);
			// Reached only when the sleep in finally is interrupted. The loop then exits without
			// clearing running.
			pauseAfterError();
		}

		finished.set(true);		
	}
	
	/**
	 * Poll wait starts at 10 s and drops by 0.5 s for each idle response, down to 2 s. Backoff
	 * grows by 0.5 s for each idle response, up to 10 s. For example, after 4 idle replies the
	 * wait is 8000 ms and the backoff is 2000 ms.
	 */
	private static long defaultDelayMs = 10 * 1000;	
	private static long minDelayMs = 2 * 1000;
	private static long delayStepDownMs = 500;	
	private static long currentDelayMs = defaultDelayMs;
	private static long maxBackoffMs = 10 * 1000;
	private static long backoffStepMs = 500;
	private static long backoffMs = 0L;
	
	/**
	 * Any response other than no-message, ping or pong restores the defaults. A null response
	 * throws inside the try and is treated as idle.
	 */
	public static void setDelay(String response) throws Exception {
		try {
			if (response.equalsIgnoreCase(IMessage.MSG_NOMESSAGE)
					|| response.equalsIgnoreCase(IMessage.MSG_PING)
					|| response.equalsIgnoreCase(IMessage.MSG_PONG)) {
				adjustPollDelay();
			} else {
				//default and reset
				backoffMs = 0L;
				currentDelayMs = defaultDelayMs;
				try {
					service.getPreferencesService().setPref(IPreferences.LONGPOLL_WAIT_MS, 
							Long.toString(currentDelayMs));				
				} catch (Exception e) {}
			}
		} catch (Exception e) {
			//default to adjust 
			adjustPollDelay();
		}
	}
	
	/**
	 * Not synchronized, so concurrent callers can lose updates to the shared delay values.
	 */
	private static void adjustPollDelay() throws Exception {
		//ramp down
		currentDelayMs = Math.max(minDelayMs, currentDelayMs - delayStepDownMs);
		service.getPreferencesService().setPref(IPreferences.LONGPOLL_WAIT_MS, Long.toString(currentDelayMs));
		//back off
		backoffMs = Math.min(maxBackoffMs, backoffMs + backoffStepMs);				
	}

	/**
	 * returns flag indicating running status of this instance. 
	 * true until close is called or the thread is interrupted.
	 */
	public boolean isRunning() {
		return running.get(); 
	}

	/**
	 * <p>set the running flag to false, interrupt the thread and wait up to about 20 seconds for the run loop to finish.</p>
	 * <br></br>
	 * this method will not throw exceptions.
	 */
	public void close() {
		// The interrupt wakes a thread blocked in sleep or in pauseAfterError's wait, so the loop
		// can notice running is false.
		try {
			running.set(false);
			super.interrupt();
		} catch (Exception e) {}

		try {
			int sleepcount = 0;
			long sleepMillis = 5 * 1000L;
			// Checks finished every 5 s, at most five times, then gives up even if the run loop is
			// still busy. Nothing notifies the lock, so each wait runs to its timeout.
			while(true) {
				if (finished.get()) {
					return;
				} 
				synchronized(lock) {
					lock.wait(sleepMillis);
				}
				sleepcount += sleepMillis;				
				if (sleepcount > 20000L)
					break;
			}		
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Waits 30 s on the lock, unless the consumer is closing. An interrupt ends the wait early and
	 * is swallowed, so the loop relies on the running flag to exit.
	 */
	private void pauseAfterError(){
		if (!running.get())
			return;
		synchronized(lock){
			try {
				lock.wait(30000L);
			} catch(Exception ex){}
		}
	}
}
