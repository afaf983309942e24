/*
 * A named priority queue with a soft capacity and duplicate suppression. Each payload is wrapped
 * in a QueueItem that records its priority, its creation time and a checksum from IOService. Items
 * are taken lowest priority number first, and in arrival order when priorities tie. add drops any
 * payload whose checksum matches an item already queued. close clears the queue and nulls its
 * name, after which add only logs and returns.
 */
package com.eldanex.base.impl;

import com.eldanex.base.service.IOService;
import com.eldanex.base.service.LogService;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class MessageQueue
{
	private static int defaultPriority = 50;
	private PriorityBlockingQueue<QueueItem> queue;
	private int capacity;
	private String name;

	public MessageQueue(String name, int capacity)
	{
		this.name = name;
		this.capacity = capacity;
		// The capacity passed to PriorityBlockingQueue is only an initial size, because that queue
		// grows without limit. The real limit is the size check in add. A capacity below 1 makes
		// this constructor throw.
		this.queue = new PriorityBlockingQueue<QueueItem>(capacity);
	}

	public Object get() throws Exception{
		// Returns at once, with null when the queue is empty.
		QueueItem i = queue.poll();
		if(i != null)
			return i.payload;
		return null;
	}
	
	public Object getUntilAvailable() throws Exception{
		// Blocks until an item is available.
		QueueItem i = queue.take();
		return i.payload;
	}
	
	public Object get(long timeout, TimeUnit timeUnit) throws Exception{
		QueueItem i = queue.poll(timeout, timeUnit);
		if(i != null)
			return i.payload;
		return null;
	}
	
	public void add(Object msg, int p)
	{
		// After close the name is null, so items added then are logged and dropped.
		if(name == null){
			LogService.log("queue "+name+" is null:", Level.SEVERE);
			return;
		}
		
		try{
			QueueItem qitem = new QueueItem(msg, p);
			// Equality is by payload checksum alone, so a second add of the same payload is
			// ignored silently, whatever its priority.
			if(queue.contains(qitem)){
				return;
			}else if(queue.size() < capacity)
				queue.add(qitem);
			else
				LogService.log("queue "+name+" is full:"+capacity, Level.WARNING);
		}catch(Exception e){
			LogService.log("queue "+name+" error adding item "+e.getMessage(), Level.SEVERE);
		}
	}
	
	public void add(Object msg){
		add(msg, defaultPriority);
	}
	
	public void close() {
		queue.clear();
		queue = null;
		name = null;
	}
	
	public int size(){
		return queue.size();
	}
	
	public boolean contains(Object o){
		// The priority given here does not matter, because equals compares only checksums.
		return queue.contains(new QueueItem(o, 50));
	}
	
	public void print(){
		for (QueueItem qi : queue) {
			System.out.println(qi.payload+"");
        }
	}
	
	class QueueItem implements Comparable
	{
		Object payload;
		private int priority = defaultPriority;
		private long timestamp;
		private long checksum;

		public QueueItem(Object payload, int priority)
		{
			this.payload = payload;
			this.priority = priority;
			this.checksum = IOService.getChecksum(payload);
			this.timestamp = System.nanoTime();
		}
		
		@Override
		public boolean equals(Object obj){
			if(obj instanceof QueueItem){
				if(checksum == QueueItem.class.cast(obj).checksum)
						return true;
				else return false;
			}
			return super.equals(obj);
		}

		@Override
		public int compareTo(Object other) {
			QueueItem _other = QueueItem.class.cast(other);
			QueueItem it = this;
			// A lower number sorts first, so priority 10 is taken before 50. Equal priorities fall
			// back to nanoTime, which gives FIFO order.
			int compare = Integer.compare(it.priority, _other.priority);
			if (compare == 0) {
				compare = Long.compare(it.timestamp, _other.timestamp);
			}
			return compare;
		}
	}
}
