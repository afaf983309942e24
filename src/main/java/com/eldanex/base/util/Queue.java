/*
 * A MessageQueue subclass that exposes its queue operations publicly. Every method delegates
 * unchanged to the superclass, and the constructor passes the name and dC straight through.
 */
package com.eldanex.base.util;

import com.eldanex.base.impl.MessageQueue;

import java.util.concurrent.TimeUnit;

public class Queue extends MessageQueue {

	public Queue(String qName, int dC) {
		super(qName, dC);
	}
	
	@Override
	public Object get() throws Exception {
		return super.get();
	}
	
	@Override
	public Object get(long timeout, TimeUnit t) throws Exception {
		return super.get(timeout, t);
	}
	
	@Override
	public Object getUntilAvailable() throws Exception {
		return super.getUntilAvailable();
	}
	
	@Override
	public void add(Object message) {
		super.add(message);
	}
	
	public void close() {
		super.close();
	}
	
	public int size() {
		return super.size();
	}
	
	@Override
	public void add(Object message, int position) {
		super.add(message, position);
	}
	
	public void print() {
		super.print();
	}
	
	@Override
	public boolean contains(Object o) {
		return super.contains(o);
	}
}
