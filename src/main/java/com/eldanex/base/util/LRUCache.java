package com.eldanex.base.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Capacity-bounded LRU cache: when a put makes it hold more than capacity entries, the least
 * recently used one is dropped and the callback is told its key (inside that put). The sibling
 * LRUAgeCache evicts by age instead.
 *
 * @param <K>
 * @param <V>
 */
public class LRUCache<K, V> {
	/**
	 * The no-argument constructor uses this capacity.
	 */
	private static final int DEFAULT_CAPACITY = 100;

	private final int capacity;
	private final LinkedHashMap<K, V> cache;
	private ILRUCacheCallback<K> callback;

	/**
	 * Callback exceptions are swallowed, so a failing callback never stops the eviction.
	 */
	public static interface ILRUCacheCallback<K> {
		/**
		 * Called when a key is evicted because the cache is over capacity.
		 *
		 * @param key
		 */
		public void keyRemoved(K key);
	}

	public LRUCache() {
		this(DEFAULT_CAPACITY);
	}

	public LRUCache(int capacity) {
		this.capacity = capacity;
		// access order, so get moves an entry to the young end
		cache = new LinkedHashMap<K, V>(16, 0.75f, true) {
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				// size already counts the entry just inserted.
				if (size() <= LRUCache.this.capacity)
					return false;
				// The callback is read once into a local, so the null check and the call see the
				// same callback.
				ILRUCacheCallback<K> cb = callback;
				if (cb != null) {
					try {
						cb.keyRemoved(eldest.getKey());
					} catch (Exception e) {
					}
				}
				return true;
			}
		};
	}

	public void setCallback(ILRUCacheCallback<K> cb) {
		callback = cb;
	}

	/**
	 * get is synchronized because a get on an access-ordered map reorders it.
	 */
	public synchronized V get(K key) {
		return cache.get(key);
	}

	public synchronized V put(K key, V value) {
		return cache.put(key, value);
	}

	public synchronized V remove(K key) {
		return cache.remove(key);
	}

	public synchronized void clear() {
		cache.clear();
	}

	public synchronized int size() {
		return cache.size();
	}
}
