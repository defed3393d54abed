package com.weldero.deliveryserver.clustercommunication.transfer.model;

import java.io.Serializable;

/**
 * Data a server offers to the other servers under an id; an answer too large for a notification
 * is sent as parcel.
 */
public class Parcel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;

    /**
     * The field is not transient, so the data must itself be serializable for a parcel to be
     * serialized.
     */
    private final Object data;

    public Parcel(String id, Object data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return "Parcel{id=" + id + '}';
    }
}
