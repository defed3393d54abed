package com.weldero.deliveryserver.clustercommunication.transfer.model;

import java.io.Serializable;

/**
 * Tells where a parcel can be fetched: the server that holds it and its id.
 */
public class ParcelResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String serverAlias;

    private final String parcelId;

    public ParcelResult(String serverAlias, String parcelId) {
        this.serverAlias = serverAlias;
        this.parcelId = parcelId;
    }

    public String getServerAlias() {
        return serverAlias;
    }

    public String getParcelId() {
        return parcelId;
    }

    /**
     * @return the reference of the parcel, "parcel://&lt;server&gt;/&lt;id&gt;"
     */
    public String getParcelUrl() {
        return "parcel://" + serverAlias + "/" + parcelId;
    }

    @Override
    public String toString() {
        return "ParcelResult{" + getParcelUrl() + '}';
    }
}
