package com.weldero.deliveryserver.configuration.api;

/**
 * Keeps one entry per entry class, fetched on first use (DBDATASTORE service).
 */
public interface DBDataStore {

    /**
     * Returns the entry of the class, fetching it on first use.
     *
     * @param entry the entry class
     * @return the entry, or null if there is nothing to fetch
     * @throws IllegalArgumentException if the class is not supported
     */
    <T extends DBStoreEntry> T get(Class<T> entry);

    /**
     * Drops all entries.
     */
    void clear();

    /**
     * Drops the entry of the class.
     *
     * @param entry the entry class
     */
    void clear(Class<? extends DBStoreEntry> entry);
}
