package de.elvotec.liveserver.urn.api;

/**
 * A URN of an object that can be locked. Its lock URN names the object whose lock guards it (often
 * the URN itself).
 */
public interface LockURN {

    /**
     * May return this when the object is guarded by its own lock.
     */
    LockURN getLockURN();
}
