package com.eldanex.base.util;

import com.eldanex.base.service.SchedulerService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Small LRU cache like LinkedHashMap except when the capacity is exceeded the 
 * oldest item is only removed if older than maxAge in msec.
 * 
 * @param <K>
 * @param <V>
 */
public class LRUAgeCache <K, V>{
    private static float loadFactor = 0.75f;    
    /**
     * Access-ordered map, so iteration starts at the least recently used entry.
     */
    private LinkedHashMap<K, V> cache;
    /**
     * Holds the last put or successful get time per key; ages are measured from these values.
     */
    Map<K, Long> accessTimes = new HashMap<K, Long>();
    long maxAge;
    private ILRUAgeCacheCallback callback;
    
	/**
	 * Callback exceptions are swallowed in remove, so a failing callback never stops the removal.
	 */
	public static interface ILRUAgeCacheCallback<K> {
		/**
		 * Called before a key is removed from the cache.
		 * 
		 * @param key
		 */
		public void keyRemoved(K key);
	}
    
	// periodically removes every entry older than maxAge
	private Runnable autoClearTask = new Runnable() {
		public void run() {
			synchronized (LRUAgeCache.this) {
				if (!cache.isEmpty()) {
					Iterator<Entry<K, V>> it = cache.entrySet().iterator();
					Entry<K, V> eldest = null;
					Set<Entry<K, V>> remove = new HashSet<Entry<K, V>>();
				
					// Victims are collected first and removed afterwards, so the map is not changed
					// while this iterator is open.
					while ((it.hasNext()) && ((eldest = it.next()) != null)) {
						// don't do anything if there is no available information on the key
						boolean evict = accessTimes.containsKey(eldest.getKey()) ? 
								(System.currentTimeMillis() - accessTimes.get(eldest.getKey()) > maxAge) : false;
						if (evict) {
							remove.add(eldest);						
						}
					}
				
					for (Entry<K, V> entry : remove) {
						remove(entry.getKey());
					}
				}
			}
		}
	};
    
	/**
	 * 
	 * @param capacity
	 * @param maxAge
	 * @param cb
	 */
    public LRUAgeCache(int capacity, long maxAge, ILRUAgeCacheCallback<K> cb) {
    	this(capacity, maxAge);
    	this.callback = cb;    	
    }
    
	/**
	 * @param capacity
	 * @param maxAge
	 */
    public LRUAgeCache(int capacity, long maxAge) {
    	this.maxAge = maxAge;
    	
        // The third argument true selects access order, so cache.get moves an entry to the end.
        cache = new LinkedHashMap<K, V>(capacity, loadFactor, true) {
            // Called by LinkedHashMap after each insertion; the eldest entry is dropped only when
            // its age exceeds maxAge, otherwise the map grows past capacity.
            protected boolean removeEldestEntry(Map.Entry eldest) {
            	boolean l1 = false;
            	
            	try {
            		// A key with no access time throws here; the catch leaves l1 false and the
            		// entry is kept.
            		l1 = (System.currentTimeMillis() - accessTimes.get(eldest.getKey()) > LRUAgeCache.this.maxAge);
            		if (l1) {
            			LRUAgeCache.this.remove((K) eldest.getKey());
            		}
            	} catch (Exception e) {
            		
            	}
            	return l1;
            }
        };
        
		// Runs the age sweep every maxAge milliseconds under the fixed name "AutoClearLRUCache",
		// so every instance shares that name and close cancels it.
		SchedulerService.getInstance().scheduleWork(
				"AutoClearLRUCache", 
				autoClearTask, 
				Calendar.getInstance(), 
				maxAge, 
				TimeUnit.MILLISECONDS);
    }
    
	public void close() {
		this.clear();
		SchedulerService.getInstance().cancelWork("AutoClearLRUCache");
	}
	
	/**
	 * 
	 * @param cb
	 */
	public void setCallback(ILRUAgeCacheCallback<K> cb) {
		callback = cb;
	}
	
    public synchronized V get(K key) {
    	V ret = cache.get(key);
    	if (ret != null) {
    		accessTimes.put(key, System.currentTimeMillis());
    	}
    	
        return ret;
    }
    
    public synchronized void put(K key, V value) {
    	boolean exists = cache.containsKey(key);
    	// The access time is recorded before cache.put so removeEldestEntry can find it.
    	accessTimes.put(key, System.currentTimeMillis());
    	
    	cache.put(key, value);
    	
    	// on an update the eldest entry is removed if it has expired
    	if (exists) {
			if (!cache.isEmpty()) {
				Entry<K, V> eldest = cache.entrySet().iterator().next();
				
				// don't do anything if there is no available information on the key
				boolean evict = accessTimes.containsKey(eldest.getKey()) ? 
						(System.currentTimeMillis() - accessTimes.get(eldest.getKey()) > maxAge) : false;
				if (evict) {
					remove(eldest.getKey());
				}
			}    		
    	}
    }
    
    public synchronized V remove(K key) {
    	try {
    		if (callback != null) {
    			callback.keyRemoved(key);
    		}
    	} catch (Exception e) { }
    	
    	accessTimes.remove(key);
    	return cache.remove(key);
    }
    
    /**
     * Not synchronized and does not update the access time.
     */
    public boolean contains(K key) {
    	return cache.containsKey(key);
    }
    
    public synchronized void clear(){
        accessTimes.clear();
        cache.clear();
    }
    
    public synchronized Collection<Entry<K, V>> getAll() {
    	return new ArrayList<Entry<K, V>>(cache.entrySet());
    }
    
   public synchronized Collection<K> getAllKeys() {
	   HashSet<K> ret = new HashSet<K>();
	   ret.addAll(cache.keySet());
	   return ret;
    }
    
    public synchronized Collection<V> values() {
    	// Returns the live view of the map, not a copy, unlike getAll and getAllKeys.
    	return cache.values();
    }
 }
