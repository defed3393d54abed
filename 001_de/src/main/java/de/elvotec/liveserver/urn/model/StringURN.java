package de.elvotec.liveserver.urn.model;

import de.elvotec.liveserver.urn.api.LockURN;
import de.elvotec.liveserver.urn.api.URN;

/**
 * A URN for any name, e.g. to lock on a key that is not an object of the database.
 */
public class StringURN extends URN implements LockURN {
    private static final long serialVersionUID = 1L;

    public static final String TYPE = "string";

    /**
     * Always in namespace "reddot", so StringURNs with equal ids are equal.
     */
    public StringURN(String id) {
        super("reddot", TYPE, id);
    }

    /**
     * The name is guarded by its own lock.
     */
    public LockURN getLockURN() {
        return this;
    }
}
