/*
 * A process-wide singleton over QueueRegistry. The first getInstance call decides which registry
 * constructor runs; the overridden methods only delegate to the superclass.
 */
package com.eldanex.base.util;

import com.eldanex.base.impl.QueueRegistry;

import java.util.Collection;

public class MessageQ extends QueueRegistry {
	private static MessageQ instance;
	
	private MessageQ() {
		
	}
	
	
	private MessageQ(int dC, long max) {
		super(dC, max);
	}
	
	/**
	 * 
	 * @param dC
	 * @param max
	 * @return
	 */
	public static MessageQ getInstance(int dC, long max) {
		// dC and max take effect only on the first call. Later calls, even with other values,
		// return the instance already built with its original settings.
		if (instance == null) {
			instance = new MessageQ(dC, max);
		}
		
		return instance;
	}
	
	/**
	 * 
	 * @return
	 */
	public static MessageQ getInstance() {
		if (instance == null) {
			instance = new MessageQ();
		}
		
		return instance;
	}
	
	@Override
	public Queue getQ(String qName) throws Exception {
		return super.getQ(qName);
	}
	
	@Override
	public Collection<Queue> getQueues() {
		return super.getQueues();
	}
	
	@Override
	public void close() {
		super.close();
	}
}
