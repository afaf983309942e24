/*
 * Runs a login session that a scheduled task logs out after a given number of seconds. When the
 * task fires, it calls logout on the session's service, optionally wakes a waiting constructor,
 * and reports DONE with the elapsed milliseconds to the callback. The first constructor allows
 * only one active session at a time through a static flag, which the task clears. Both
 * constructors can block the calling thread until the session ends.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IPlatformService;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.SchedulerService;
import com.eldanex.core.persistence.IPersistenceService;
import com.eldanex.core.service.EldanexService;
import com.eldanex.core.service.IService;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@Deprecated
public class TimedLoginSession {
	private long startTime = System.currentTimeMillis();
	private String sessionLabel = "LoginFetchLogout";
	private IService service = null;
	private ICallback callback = null;
	/**
	 * Shared by all instances. It is set by the first constructor and cleared at the end of the
	 * timeout task.
	 */
	private static AtomicBoolean instanceActive = new AtomicBoolean(false);
	private Object lock = new Object();
	private boolean waitForResult = false;
	private boolean finished = false;

	public TimedLoginSession(IPersistenceService persistence,
			IPlatformService platform, int timeoutInSecs, ICallback callback,boolean waitForResuls) throws Exception {
		super();
		
		// Anything under 5 seconds is rejected before the active flag is touched.
		if(timeoutInSecs < 5){
			throw new Exception("Need at least 5 seconds");
		}
		
		// While another session is active, the constructor returns with no service, no callback
		// and no scheduled task.
		if(TimedLoginSession.instanceActive.get()){
			// instance is already active
			return;
		}
		try {
			TimedLoginSession.instanceActive.set(true);
			this.waitForResult = waitForResuls;
			
			File defaultDir = DownloadService.getSystemDirectory();
			LogService.setLogger(defaultDir, "eldanex", IEldanex.defaultLevel);
			this.callback = callback;
			
			// The timeout is scheduled before the service is built. If building throws, the error
			// is swallowed and service stays null. The task's logout then throws
			// NullPointerException, which is caught, and the finally block still clears the flag.
			SchedulerService.getInstance().scheduleWorkAfterDelay(this.sessionLabel,this.timeoutTask, timeoutInSecs,TimeUnit.SECONDS);
			EldanexProperties.loadFromArgs(new String[0]);
			// Credentials are read from properties loaded with an empty argument array.
			this.service = new EldanexServiceLite(EldanexProperties.getProperty(IUser.USERID),EldanexProperties.getProperty(IUser.PASSWORD),persistence,platform);
			
			// ensure that long poll is not used here...
			this.service.getPreferencesService().setPref(IPreferences.LONGPOLL, Boolean.FALSE.toString());
			
			// init user service
			try{
			this.service.getUserService().init();
			}catch(Exception th){
				//no op
			}
			
			// ok initialized
		} catch (Throwable th) {
			// ignore
		}
		
		if(waitForResuls){
			try {
				synchronized(this.lock){
					// Waits with no timeout until the timeout task marks the session finished.
					while(!this.finished){
						this.lock.wait();
					}
				}
			} catch (Exception th) {
				// nothing
			}
		}
	}
	
	/**
	 * Does not check or set the static active flag, although its timeout task still clears it.
	 */
	public TimedLoginSession(EldanexService eldanex,int timeoutInSecs,boolean waitForResuls) throws Exception {
		this.waitForResult = waitForResuls;
		eldanex.setProfilePhone();
		SchedulerService.getInstance().scheduleWorkAfterDelay(this.sessionLabel,this.timeoutTask, timeoutInSecs,TimeUnit.SECONDS);
		
		eldanex.login();
		this.service = eldanex.service;
		this.service.getContactsService().pingAllContacts();
		
		if(waitForResuls){
			try {
				synchronized(this.lock){
					// Waits at most timeoutInSecs seconds (for example, 10 gives 10000 ms) and
					// does not loop on finished. It returns on the task's notify, on timeout, or
					// on a spurious wakeup.
					this.lock.wait(1000*timeoutInSecs);
				}
			} catch (Exception th) {
				// nothing
			}
		}
	}

	private Runnable timeoutTask = new Runnable() {
		@Override
		public final void run() {
			try {
				service.logout();
				
			} catch (Exception th) {
				// ignore
			} finally {
				// finished is set under the same lock the constructor waits on, so the waiting
				// loop sees the change.
				if(waitForResult){
					synchronized(lock){
						finished = true;
						lock.notify();
						}
				}
				if(callback != null){
					callback.handleEvent(IEvent.EVENT.DONE,System.currentTimeMillis()-startTime);
				}
				
				TimedLoginSession.instanceActive.set(false);
			}
		}
	};
}
