/*
 * Keeps named Queue objects in an LRUAgeCache, creating each one on first request with capacity
 * 100. A queue is closed when the cache reports its key removed. clear only empties the cache,
 * while close first closes every queue.
 */
package com.eldanex.base.impl;

import com.eldanex.base.util.LRUAgeCache;
import com.eldanex.base.util.Queue;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

public class QueueRegistry {
	
  LRUAgeCache<String, Queue> cache;
  private int queueCapacity = 100;
  
  public QueueRegistry(){
    // Defaults to 1000 entries and ten minutes expressed in milliseconds.
    this(1000, TimeUnit.MINUTES.toMillis(10));
  }
 
  public QueueRegistry(int _cacheCapacity, long _queueMaxSize) {
    cache = new LRUAgeCache<String, Queue>(_cacheCapacity, _queueMaxSize, 
    		new LRUAgeCache.ILRUAgeCacheCallback() {
      public final void keyRemoved(Object _key) {
        String _qName = (String)_key;
        try {
          cache.get(_qName).close();
        } catch (Exception e) {
        }
      }
    });
  }
  
  
  public Queue getQ(String _qName) throws Exception {
    if (_qName == null){
      throw new NullPointerException("qName is NULL");
    }
    
    // get old q
    Queue q = cache.get(_qName);
    if (q == null){
      // Created and cached only on a miss, so repeated names share one queue.
      q = new Queue(_qName, queueCapacity);
      cache.put(_qName, q);
    }
    return q;
  }
  
  public Collection<Queue> getQueues(){
    return cache.values();
  }
  
  public void clear() {
    cache.clear();
  }

  public void close() {
    for (Queue _q : cache.values()){
      _q.close();
    }
    cache.clear();
  }

}
