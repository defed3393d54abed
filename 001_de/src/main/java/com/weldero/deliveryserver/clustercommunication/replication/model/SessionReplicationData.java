/*
 * Holds one replicated session's data as it is sent between servers: parameter handlers and
 * serializable pool entries, each keyed by source, plus the session bean with its login. The
 * constructor replaces null maps with empty ones, so the other methods never check for null.
 * hashCode folds the parameter values, pool entries and login into an order-independent sum.
 * equals relies on that hash for the parameter handlers and login, and compares the pool entries
 * in full.
 */
package com.weldero.deliveryserver.clustercommunication.replication.model;

import com.weldero.deliveryserver.clustercommunication.replication.model.pool.ClusterReplicationSerializablePoolEntry;
import com.weldero.deliveryserver.clustercommunication.replication.model.pool.ClusterReplicationSessionBean;

import de.elvotec.idea.util.ParameterHandler;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The data of a replicated session: its parameter handlers and serializable values by source,
 * and its user.
 */
public class SessionReplicationData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, ? extends ParameterHandler> parameterHandlers;

    private final Map<String, ClusterReplicationSerializablePoolEntry> serializables;

    private final ClusterReplicationSessionBean clusterReplicationSessionBean;

    public SessionReplicationData(Map<String, ? extends ParameterHandler> parameterHandlers, Map<String, ClusterReplicationSerializablePoolEntry> serializables,
        ClusterReplicationSessionBean clusterReplicationSessionBean) {
        // Non-null maps are kept as passed, not copied, so later changes by the caller show
        // through the getters and the hash.
        this.parameterHandlers = parameterHandlers == null ? new HashMap<String, ParameterHandler>() : parameterHandlers;
        this.serializables = serializables == null ? new HashMap<String, ClusterReplicationSerializablePoolEntry>() : serializables;
        this.clusterReplicationSessionBean = clusterReplicationSessionBean;
    }

    public Map<String, ? extends ParameterHandler> getParameterHandlers() {
        return parameterHandlers;
    }

    public Map<String, ClusterReplicationSerializablePoolEntry> getSerializables() {
        return serializables;
    }

    public ClusterReplicationSessionBean getClusterReplicationSessionBean() {
        return clusterReplicationSessionBean;
    }

    /**
     * @return true if there are neither parameters nor values
     */
    public boolean isEmpty() {
        return parameterHandlers.isEmpty() && serializables.isEmpty();
    }

    /**
     * Hash over the parameter values, the serializable values and the login; equal data gives an
     * equal hash on every server.
     */
    @Override
    public int hashCode() {
        // With both maps empty and no session bean, the result stays 17.
        int result = 17;
        for (Map.Entry<String, ? extends ParameterHandler> entry : parameterHandlers.entrySet()) {
            int entryHash = entry.getKey().hashCode();
            // Arrays.hashCode hashes the array's contents rather than its identity, so equal
            // values deserialized on another server give the same number.
            for (Map.Entry<String, String[]> parameter : entry.getValue().getParameters().entrySet()) {
                // Each term is added rather than multiplied in, so the result does not depend on
                // the maps' iteration order.
                entryHash += parameter.getKey().hashCode() ^ Arrays.hashCode(parameter.getValue());
            }
            result += entryHash;
        }
        for (Map.Entry<String, ClusterReplicationSerializablePoolEntry> entry : serializables.entrySet()) {
            result += entry.getKey().hashCode() ^ entry.getValue().hashCode();
        }
        if (clusterReplicationSessionBean != null) {
            // The login is folded in only when a bean is present; a null login adds 0 through
            // Objects.hashCode, giving 31 times the sum so far.
            result = 31 * result + Objects.hashCode(clusterReplicationSessionBean.getLogin());
        }
        return result;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (other instanceof SessionReplicationData) {
            SessionReplicationData data = (SessionReplicationData) other;
            // Parameter handlers and login are compared only through the hash, while the pool
            // entries are compared in full by their map contents.
            result = hashCode() == data.hashCode() && serializables.equals(data.serializables);
        }
        return result;
    }

    @Override
    public String toString() {
        return "SessionReplicationData{parameterHandlers=" + parameterHandlers.keySet() + ",serializables=" + serializables.keySet()
            + ",session=" + clusterReplicationSessionBean + '}';
    }
}
