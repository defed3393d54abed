package com.weldero.deliveryserver.clustercommunication.replication.model;

/**
 * A replicated store (e.g. a session) as a whole was changed.
 */
public class StoreModification implements Modification {

    private static final long serialVersionUID = 1L;

    /**
     * The kind of change.
     */
    public enum StoreModificationType {
        /** The store was created. */
        CREATE,
        /** The store is invalid and is removed. */
        INVALIDATE
    }

    private StoreModificationType storeModificationType;

    /**
     * Both fields stay null until they are set; a new modification has no type.
     */
    private String majorKey;

    public StoreModificationType getStoreModificationType() {
        return storeModificationType;
    }

    public void setStoreModificationType(StoreModificationType storeModificationType) {
        this.storeModificationType = storeModificationType;
    }

    public String getMajorKey() {
        return majorKey;
    }

    public void setMajorKey(String majorKey) {
        this.majorKey = majorKey;
    }

    @Override
    public String toString() {
        return "StoreModification{type=" + storeModificationType + ",majorKey=" + majorKey + '}';
    }
}
