/*
 * Checks that an LRUCache of capacity two evicts the entry used longest ago and passes each
 * evicted key to its callback.
 */
package com.eldanex.base.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LRUCacheTest {

    @Test
    void evictsLeastRecentlyUsedAndCallsBack() {
        List<String> removed = new ArrayList<>();
        LRUCache<String, Integer> cache = new LRUCache<>(2);
        cache.setCallback(removed::add);
        cache.put("a", 1);
        cache.put("b", 2);
        // Reading a makes b the least recently used entry, so putting c must evict b rather than
        // a.
        cache.get("a");
        cache.put("c", 3);

        assertEquals(List.of("b"), removed);
        assertNull(cache.get("b"));
        assertEquals(1, cache.get("a"));
        assertEquals(3, cache.get("c"));
    }
}
