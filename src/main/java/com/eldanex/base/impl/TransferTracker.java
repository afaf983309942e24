/*
 * Keeps a live list of transfers by subscribing to transfer events from EventService, wrapping
 * each Xfer in a TransferBean keyed by its transferKey and passing the bean to a listener. An
 * LRUCache of the given capacity runs alongside the transfers map: when the cache reports a key
 * removed, the matching bean is dropped from transfers and the listener gets REMOVED. Compound
 * updates to both collections happen under the transfers map's own lock. subscribe starts the
 * tracking; unsubscribe stops it and clears all state.
 */
package com.eldanex.base.impl;

import com.eldanex.base.service.EventService;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IEvent.EVENT;
import com.eldanex.base.service.LogService;
import com.eldanex.base.util.LRUCache;
import com.eldanex.base.util.TransferBean;
import com.eldanex.base.util.Xfer;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public final class TransferTracker {

    /**
     * Cache of recent transfers
     */
    LRUCache<String, Xfer> cache;

    /**
     * Transfers being tracked, by transfer key
     */
    Map<String, TransferBean> transfers = Collections.synchronizedMap(new LinkedHashMap<String, TransferBean>());

    /**
     * Listener
     */
    ICallback<IEvent.EVENT, TransferBean> listener;

    /**
     * capacity bounds the cache; the callback set here keeps transfers in step with it by removing
     * a bean whenever the cache reports its key removed.
     */
    public TransferTracker(int capacity) {
        cache = new LRUCache<String, Xfer>(capacity);
        cache.setCallback(new LRUCache.ILRUCacheCallback() {
            // If transfers has no bean for the key, remove returns null and the listener is sent
            // REMOVED with null.
            public final void keyRemoved(Object key) {
                String transferKey = (String) key;

                try {
                    synchronized (transfers) {
                        TransferBean bean = transfers.remove(transferKey);
                        if (listener != null) {
                            listener.handleEvent(EVENT.REMOVED, bean);
                        }
                    }

                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Set the listener for transfer changes
     */
    public final void setListener(ICallback<IEvent.EVENT, TransferBean> listener) {
        this.listener = null;
        this.listener = listener;
    }

    public final void subscribe() {
        // unsubscribe also empties the cache and transfers, so each subscribe starts from empty
        // state.
        unsubscribe();

        try {
            EventService.subscribe(EVENT.XFERPROGRESSCHANGED, xferCallback);
            EventService.subscribe(EVENT.XFERSTARTED, xferCallback);
            EventService.subscribe(EVENT.XFERENDED, xferCallback);

        } catch (Exception e) {
        }
    }

    public final void unsubscribe() {
        try {
            EventService.unSubscribe(EVENT.XFERPROGRESSCHANGED, xferCallback);
            EventService.unSubscribe(EVENT.XFERSTARTED, xferCallback);
            EventService.unSubscribe(EVENT.XFERENDED, xferCallback);

        } catch (Exception e) {
        }

        try {
            cache.clear();
        } catch (Exception e) {
        }

        try {
            synchronized (transfers) {
                transfers.clear();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Declared after the constructor but still initialised when the object is built, so subscribe
     * and unsubscribe always see it.
     */
    private ICallback<EVENT, Xfer> xferCallback = new ICallback<EVENT, Xfer>() {
        public final void handleEvent(IEvent.EVENT event, Xfer xfer) {
            try {

                // A fresh bean is built for every event to compute its key; it is kept only when
                // the key is new.
                TransferBean bean = new TransferBean(xfer);
                TransferBean existing = transfers.get(bean.transferKey());

                if (existing == null) {
                    existing = bean;
                    synchronized (transfers) {
                        // If cache.put makes the cache report a removed key on this thread,
                        // keyRemoved re-enters this same monitor, which Java allows, and removes
                        // that bean from transfers.
                        cache.put(bean.transferKey(), xfer);
                        transfers.put(bean.transferKey(), bean);

                    }

                } else if (existing.getXfer().xferid.equalsIgnoreCase(bean.getXfer().xferid) == false) {
                    existing.update(xfer);

                } else if (existing.getXfer() != xfer) {
                    existing.update(xfer);
                }

                if (listener != null) {
                    // The listener always gets the tracked bean, so for a known key it sees the
                    // updated existing object, not the one built above.
                    listener.handleEvent(event, existing);
                }

            } catch (Exception e) {
                LogService.log("failed to display transfer for " + xfer.filename +
                        ", expn:" + e.getMessage() +
                        ", err:" + LogService.getStackTrace(e, 10), Level.SEVERE);
            }
        }
    };

    public final List<TransferBean> getTransfers() {
        // Iterating a synchronized map's values needs the map's own lock, so the copy is made
        // under it; the returned list is a separate snapshot in insertion order.
        List result = new LinkedList();
        synchronized (transfers) {
            Iterator it = transfers.values().iterator();

            while (it.hasNext()) {
                TransferBean bean = (TransferBean) it.next();
                result.add(bean);
            }
        }

        return result;
    }

    public final void clearTransfers() {
        // Empties the same state that unsubscribe does, but leaves the event subscriptions in
        // place.
        cache.clear();
        synchronized (transfers) {
            transfers.clear();
        }
    }

    public final List<TransferBean> getSortedTransfers() {
        List result = new LinkedList();
        synchronized (transfers) {
            Iterator it = transfers.values().iterator();

            while (it.hasNext()) {
                TransferBean bean = (TransferBean) it.next();
                // Adding at the front reverses insertion order, and the stable sort keeps that
                // order for equal lastModified values: A(10), B(20), C(10) inserted in that order
                // become C, B, A, then sort to B, C, A.
                result.add(0, bean);
            }
        }

        try {
            Collections.sort(result, comparator);
        } catch (Exception e) {
        }
        return result;
    }

    public final int size() {
        synchronized (transfers) {
            return transfers.size();
        }
    }

    private Comparator<TransferBean> comparator = new Comparator<TransferBean>() {
        /**
         * Compare the last modified time, newest first
         */
        private int compareLastModified(TransferBean first, TransferBean second) {
            try {
                // Arguments are swapped for newest first: first 100 and second 200 give a positive
                // result, so first sorts after second.
                return Long.compare(second.lastModified, first.lastModified);
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public final int compare(TransferBean first, TransferBean second) {
            return compareLastModified(first, second);
        }
    };


}
