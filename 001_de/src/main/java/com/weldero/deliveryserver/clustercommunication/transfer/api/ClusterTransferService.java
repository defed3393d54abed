package com.weldero.deliveryserver.clustercommunication.transfer.api;

import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.clustercommunication.transfer.model.Parcel;
import com.weldero.deliveryserver.clustercommunication.transfer.model.ParcelResult;

import de.elvotec.idea.bb.server.ServerInfoImpl;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.SingletonEnum;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands over data between servers (CLUSTERTRANSFERSERVICE): a server provides a parcel and
 * answers with where it lies; the asking server fetches it. Parcels are kept on the server that
 * provided them; no other server is reached, so only parcels of this server can be
 * fetched. Its MBean (name=ClusterTransferServiceImpl) counts the parcels provided and fetched.
 */
public class ClusterTransferService extends DefaultService implements ClusterTransferServiceMBean {

    /** The provided parcels, by id. A parcel is removed when it is fetched. */
    private final Map<String, Parcel> parcels = new ConcurrentHashMap<String, Parcel>();

    /**
     * Atomic counters let concurrent provide and fetch calls count without a lock.
     */
    private final AtomicLong totalWrite = new AtomicLong();

    private final AtomicLong totalFetchLocal = new AtomicLong();

    private final AtomicLong totalFetchRemote = new AtomicLong();

    private ServiceConfigContext configContext;

    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);
        configContext = context;
    }

    @Override
    public void stop() {
        // Parcels not fetched by now are lost; a later fetch of one throws "parcel not found".
        parcels.clear();
        super.stop();
    }

    private String getServerAlias() {
        // With no config context or no server info, the alias is null.
        ServerInfoImpl serverInfo = configContext == null ? null : (ServerInfoImpl) configContext.getService(SingletonEnum.SERVERINFO);
        return serverInfo == null || serverInfo.getServerBean() == null ? null : serverInfo.getServerBean().getKey();
    }

    /**
     * Keeps the parcel until it is fetched.
     *
     * @param parcel the parcel
     * @return where the parcel can be fetched
     */
    public ParcelResult provideParcel(Parcel parcel) {
        // A parcel with the same id replaces an unfetched earlier one, yet both are counted. A
        // null id makes ConcurrentHashMap throw NullPointerException.
        parcels.put(parcel.getId(), parcel);
        totalWrite.incrementAndGet();
        return new ParcelResult(getServerAlias(), parcel.getId());
    }

    /**
     * Fetches a provided parcel.
     *
     * @param parcelResult where the parcel lies
     * @return the parcel
     * @throws IOException if the parcel is not (or no longer) available
     */
    public Parcel fetchParcel(ParcelResult parcelResult) throws IOException {
        String serverAlias = getServerAlias();
        // If this server's alias is unknown the check is skipped and the parcel is looked up
        // locally. Any other alias, including null, counts as remote and fails.
        if (serverAlias != null && !serverAlias.equals(parcelResult.getServerAlias())) {
            totalFetchRemote.incrementAndGet();
            throw new IOException("ClusterTransferService.fetchParcel: server not reachable: " + parcelResult.getParcelUrl());
        }
        // Removing makes a fetch one-shot: fetching the same result a second time throws "not
        // found".
        Parcel result = parcels.remove(parcelResult.getParcelId());
        if (result == null) {
            throw new IOException("ClusterTransferService.fetchParcel: parcel not found: " + parcelResult.getParcelUrl());
        }
        totalFetchLocal.incrementAndGet();
        return result;
    }

    /**
     * Returns the data of an answer: the data of the parcel when the answer names one, else the
     * answer's value.
     *
     * @param notificationResult the answer
     * @return the data
     * @throws IOException if the parcel can not be fetched
     */
    public Object fetchData(NotificationResult notificationResult) throws IOException {
        Object result = notificationResult.getValue();
        if (result instanceof ParcelResult) {
            // This consumes the parcel; the answer can be resolved only once.
            result = fetchParcel((ParcelResult) result).getData();
        }
        return result;
    }

    /**
     * @return the number of parcels not fetched yet
     */
    public int getParcelCount() {
        return parcels.size();
    }

    public long getTotalWrite() {
        return totalWrite.get();
    }

    public long getTotalFetchLocal() {
        return totalFetchLocal.get();
    }

    public long getTotalFetchRemote() {
        return totalFetchRemote.get();
    }

    public int getParcelTerminalSize() {
        // Reports the same number as getParcelCount.
        return getParcelCount();
    }

    public String[] getKeyValues() {
        return null;
    }

    /**
     * @return the name of the MBean, as the thread monitor reads it
     */
    public String getServiceName() {
        return "ClusterTransferServiceImpl";
    }
}
