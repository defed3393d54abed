package de.elvotec.liveserver.lock.api;

/**
 * Kind of a lock: many readers may hold a READ lock at once, a WRITE lock is held by one alone.
 */
public enum LockType {
    /**
     * Given to LockTable, many threads may hold it at once.
     */
    READ,
    /**
     * LockTable uses this kind when a request gives no type.
     */
    WRITE
}
