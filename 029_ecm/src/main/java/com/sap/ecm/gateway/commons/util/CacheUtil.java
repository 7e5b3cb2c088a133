package com.sap.ecm.gateway.commons.util;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * This class provides a thread-safe cache.
 * Outdated entries are removed when the cache is accessed.
 */
public class CacheUtil<K, V> {
    private static Logger logger = Logger.getLogger(CacheUtil.class);

    // maximum time an entry is retained
    private long timeOut;

    // maximum capacity of the cache
    private long maxCapacity;

    // the internal map for the cache entries
    private HashMap<K, V> entries = new HashMap<K, V>();

    // the time line
    private LinkedList<EcmPair<K, Long>> timeline = new LinkedList<EcmPair<K, Long>>();

    // the lock to have a thread safe cache
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);

    public CacheUtil(long timeOut, long maxCapacity) {
        this.timeOut = timeOut;
        this.maxCapacity = maxCapacity;
    }

    /**
     * Takes the write lock only when the oldest entry has expired. The read lock is released
     * before the write lock is taken, because a reentrant read-write lock cannot upgrade one to
     * the other.
     */
    public V get(K key) {
        long startTime = getCurrentTime();
        try {
            lock.readLock().lock();
            try {
                if (timeline.isEmpty()) {
                    return entries.get(key);
                }
                // The timeline is ordered by insertion time, so checking the first element is
                // enough to tell whether anything has expired.
                long duration = getCurrentTime() - timeline.getFirst().getSecond();

                if (duration <= timeOut) {
                    return entries.get(key);
                }
            } finally {
                lock.readLock().unlock();
            }
            // at least one entry need to be removed;
            lock.writeLock().lock();
            try {
                // Reads the time again, because another thread may have purged entries between the
                // two locks.
                long curTime = getCurrentTime();
                removeOutdated(curTime);
                return entries.get(key);
            } finally {
                lock.writeLock().unlock();
            }
        } finally {
            logDuration(startTime);
        }
    }

    protected long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public void clear() {
        long startTime = getCurrentTime();
        lock.writeLock().lock();
        try {
            entries.clear();
            timeline.clear();
        } finally {
            lock.writeLock().unlock();
            logDuration(startTime);
        }
    }

    /**
     * returns false if the key was present in the map before, true if the entry was added
     */
    public boolean put(K key, V value) {
        long curTime = getCurrentTime();
        long startTime = curTime;
        EcmPair<K, Long> newTimelineEntry = new EcmPair<K, Long>(key, curTime);
        lock.writeLock().lock();
        try {
            // Purging first frees space, so eviction at capacity only happens when no entry has
            // expired.
            removeOutdated(curTime);

            // check if the cache contains a corresponding entry
            if (entries.containsKey(key)) {
                return false;
            }

            // check if there is space for a new entry (take the oldest entry if not)
            if (maxCapacity > 0 && entries.size() >= maxCapacity) {
                EcmPair<K, Long> oldest = timeline.get(0);
                timeline.removeFirst();
                entries.remove(oldest.getFirst());
            }

            // update timeline and entries
            timeline.addLast(newTimelineEntry);
            entries.put(key, value);

            return true;
        } finally {
            lock.writeLock().unlock();
            logDuration(startTime);
        }
    }

    private void removeOutdated(long currentTime) {
        while (!timeline.isEmpty()) {
            EcmPair<K, Long> oldest = timeline.getFirst();
            long duration = currentTime - oldest.getSecond();
            // Entries exactly timeOut old are kept; only strictly older ones are removed.
            if (duration > timeOut) {
                timeline.removeFirst();
                entries.remove(oldest.getFirst());
            } else {
                return;
            }
        }
    }

    private void logDuration(long startTime) {
        long duration = getCurrentTime() - startTime;
        // Warns when an operation takes more than 10 ms. The message says "put" for get and clear
        // as well.
        if (duration > 10) {
            String message = "CacheUtil put duration: " + duration;
            Tracer.logWarning(logger, message, null);
        }
    }
}
