/*
 * Holds which resource is locked and in what kind. Serializing a Lock also serializes its URN,
 * which must then be serializable itself.
 */
package de.elvotec.liveserver.lock.model;

import de.elvotec.liveserver.lock.api.LockType;
import de.elvotec.liveserver.urn.api.URN;

import java.io.Serializable;

/**
 * A lock on a resource.
 */
public class Lock implements Serializable {
    private static final long serialVersionUID = 1L;

    private final URN resourceUrn;
    private final LockType lockType;

    public Lock(URN resourceUrn, LockType lockType) {
        this.resourceUrn = resourceUrn;
        this.lockType = lockType;
    }

    public URN getResourceUrn() {
        return resourceUrn;
    }

    public LockType getLockType() {
        return lockType;
    }

    @Override
    public String toString() {
        // For example "WRITE " followed by the URN; a null kind prints as "null".
        return lockType + " " + resourceUrn;
    }
}
