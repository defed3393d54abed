/*
 * Grants read and write locks on resources to threads of this JVM, one ReentrantReadWriteLock per
 * resource key. The entries map is shared by all threads and guarded by synchronizing on it; each
 * entry counts its holders and waiters and is dropped when that count reaches zero. A per-thread
 * deque records the kinds of lock the thread took, so unlock releases the kind taken last. Every
 * granted lock must be matched by one unlock from the same thread.
 */
package de.elvotec.liveserver.lock.impl;

import de.elvotec.liveserver.lock.api.LockNotGrantedException;
import de.elvotec.liveserver.lock.api.LockType;
import de.elvotec.liveserver.urn.api.LockURN;
import de.elvotec.liveserver.urn.api.URN;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * In-memory locks of one JVM: one reentrant read/write lock per resource, held by threads. A URN
 * that is a {@link LockURN} is locked through its lock URN.
 */
public class LockTable {
    /**
     * Lock state of one resource key, created on first request and removed when no thread holds or
     * waits for it.
     */
    private static final class Entry {
        final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        /**
         * Number of lock grants and pending attempts on this entry, changed only while holding the
         * entries monitor.
         */
        int users;
    }

    /**
     * Guarded by synchronizing on the map itself.
     */
    private final Map<URN, Entry> entries = new HashMap<URN, Entry>();

    /** per thread and resource: the kinds of the locks held, last taken first */
    private final ThreadLocal<Map<URN, Deque<LockType>>> held = new ThreadLocal<Map<URN, Deque<LockType>>>() {
        @Override
        protected Map<URN, Deque<LockType>> initialValue() {
            return new HashMap<URN, Deque<LockType>>();
        }
    };

    /**
     * Volatile so that a value set by setTimeoutMillis applies to the next lock request in any
     * thread; requests already waiting keep the timeout they began with.
     */
    private volatile long timeoutMillis;

    public LockTable(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Only one level is followed: if getLockURN returns something that is not a URN, the URN
     * itself is the key.
     */
    public static URN key(URN urn) {
        if (urn instanceof LockURN) {
            LockURN lockURN = ((LockURN) urn).getLockURN();
            if (lockURN instanceof URN) {
                return (URN) lockURN;
            }
        }
        return urn;
    }

    public void lock(URN urn, LockType lockType) {
        if (urn == null) {
            throw new IllegalArgumentException("no resource to lock");
        }
        URN key = key(urn);
        Map<URN, Deque<LockType>> mine = held.get();
        Deque<LockType> types = mine.get(key);
        // A null kind is treated as a write lock.
        LockType type = lockType == null ? LockType.WRITE : lockType;
        // a thread holding the write lock may take any lock again; a reader may take read locks
        if (types != null && !types.isEmpty() && (types.contains(LockType.WRITE) || type == LockType.READ)) {
            // Re-entry waits without a timeout, since the thread already holds the resource in a
            // kind that lets it in.
            Entry entry = acquireEntry(key);
            if (type == LockType.WRITE) {
                entry.lock.writeLock().lock();
            } else {
                entry.lock.readLock().lock();
            }
            types.push(type);
            return;
        }
        // Waiting here would block on the thread's own read lock until the timeout, so the upgrade
        // is refused at once.
        if (types != null && !types.isEmpty() && type == LockType.WRITE) {
            throw new LockNotGrantedException(urn + " (read lock held by this thread cannot be upgraded)");
        }
        Entry entry = acquireEntry(key);
        boolean granted = false;
        try {
            java.util.concurrent.locks.Lock lock = type == LockType.WRITE ? entry.lock.writeLock() : entry.lock.readLock();
            // On interrupt granted stays false, the flag is restored and the request fails like a
            // timeout.
            granted = lock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!granted) {
            // Undoes the count taken by acquireEntry, so a failed request leaves no entry behind
            // if no one else uses it.
            releaseEntry(key, entry);
            throw new LockNotGrantedException(String.valueOf(urn));
        }
        if (types == null) {
            types = new ArrayDeque<LockType>();
            mine.put(key, types);
        }
        types.push(type);
    }

    public void unlock(URN urn) {
        if (urn == null) {
            return;
        }
        URN key = key(urn);
        Map<URN, Deque<LockType>> mine = held.get();
        Deque<LockType> types = mine.get(key);
        if (types == null || types.isEmpty()) {
            // nothing held: unlocking in a finally block after a failed lock does no harm
            return;
        }
        // Last in, first out: after WRITE then READ the deque is [READ, WRITE], so the first
        // unlock releases the read lock and the second the write lock.
        LockType type = types.pop();
        if (types.isEmpty()) {
            mine.remove(key);
        }
        Entry entry;
        synchronized (entries) {
            entry = entries.get(key);
        }
        if (type == LockType.WRITE) {
            entry.lock.writeLock().unlock();
        } else {
            entry.lock.readLock().unlock();
        }
        // Example: one holder gives users 1; a second thread waiting makes it 2; after both finish
        // it reaches 0 and the entry is removed.
        releaseEntry(key, entry);
    }

    /**
     * Also true while a thread only waits, because acquireEntry adds the entry before tryLock.
     */
    public boolean isLocked(URN urn) {
        synchronized (entries) {
            return entries.containsKey(key(urn));
        }
    }

    private Entry acquireEntry(URN key) {
        synchronized (entries) {
            Entry entry = entries.get(key);
            if (entry == null) {
                entry = new Entry();
                entries.put(key, entry);
            }
            entry.users++;
            return entry;
        }
    }

    private void releaseEntry(URN key, Entry entry) {
        synchronized (entries) {
            entry.users--;
            if (entry.users <= 0) {
                entries.remove(key);
            }
        }
    }
}
