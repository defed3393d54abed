package com.weldero.deliveryserver.clustercommunication.replication.api;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.clustercommunication.replication.model.ClusterReplicationKey;
import com.weldero.deliveryserver.clustercommunication.replication.model.Modification;
import com.weldero.deliveryserver.clustercommunication.replication.model.ParameterModification;
import com.weldero.deliveryserver.clustercommunication.replication.model.SerializableModification;
import com.weldero.deliveryserver.clustercommunication.replication.model.SessionReplicationMessage;

import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.util.ParameterHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Builds and passes on the changes of replicated sessions and stores.
 */
public final class ClusterReplicationUtils {

    private ClusterReplicationUtils() {
    }

    private static ClusterReplicationService getService() {
        // Looked up on every call. The result may be null, and the callers below check for that.
        return Startup.getDiscoverSingleton().get(ClusterReplicationService.class);
    }

    /**
     * @return true if session replication is active
     */
    public static boolean isActive() {
        ClusterReplicationService service = getService();
        return service != null && service.isActive();
    }

    /**
     * Passes a change to the replication; dropped while replication is not active.
     */
    public static void addModitification(Modification modification) {
        // Passes a one-element list to the list form.
        addModitification(Collections.singletonList(modification));
    }

    /**
     * Passes changes to the replication; dropped while replication is not active.
     */
    public static void addModitification(List<? extends Modification> modifications) {
        ClusterReplicationService service = getService();
        // Skipped when no service is registered or the list is empty. The list is read only after
        // a service is found, so a null list throws only when a service exists.
        if (service != null && !modifications.isEmpty()) {
            service.addModifications(modifications);
        }
    }

    /**
     * Returns the handler whose changes are replicated under the key. While replication is not
     * active nothing is recorded, so the handler itself is returned.
     */
    public static ParameterHandler decorate(ClusterReplicationKey clusterReplicationKey, ParameterHandler parameterHandler) {
        // Returns the given handler unchanged; the key is not used.
        return parameterHandler;
    }

    /**
     * @return the minor key of a parameter handler context: source name, colon, minor key
     */
    public static String buildContextMinorKey(Enum<?> source, String minorKey) {
        // Example: an enum constant FOO with the minor key "bar" gives "FOO:bar". A null minor key
        // gives "FOO:null".
        return source.name() + ":" + minorKey;
    }

    /**
     * @return true if the key or one of its parent paths is excluded
     */
    public static boolean isExcluded(String key, Collection<String> excludeKeys) {
        // The exact match is checked first; the loop below then matches child paths only.
        boolean result = excludeKeys.contains(key);
        if (!result) {
            for (String excludeKey : excludeKeys) {
                // The dot keeps sibling names apart. Excluding "a.b" also excludes "a.b.c", but
                // not "a.bc".
                if (key.startsWith(excludeKey + ".")) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * @return one SET change per parameter that is not excluded
     */
    public static List<Modification> buildModifications(ClusterReplicationKey clusterReplicationKey, ParameterHandler parameterHandler, Collection<String> excludeKeys) {
        List<Modification> result = new ArrayList<Modification>();
        // Walks the current parameter names and records each as SET with its current values, so a
        // removed key produces no change.
        for (String key : parameterHandler) {
            if (!isExcluded(key, excludeKeys)) {
                result.add(new ParameterModification(clusterReplicationKey, ParameterModification.ParameterType.SET, key, parameterHandler.getParameterValues(key)));
            }
        }
        return result;
    }

    /**
     * @return one change per serializable value that is not excluded
     */
    public static List<Modification> buildModifications(ClusterReplicationKey clusterReplicationKey, Map<String, ? extends Serializable> values, Collection<String> excludeKeys,
        Collection<String> serializableNames) {
        List<Modification> result = new ArrayList<Modification>();
        for (Map.Entry<String, ? extends Serializable> entry : values.entrySet()) {
            // A value is replicated only if it is listed in serializableNames and not excluded. An
            // empty names collection yields no changes at all.
            if (!isExcluded(entry.getKey(), excludeKeys) && serializableNames.contains(entry.getKey())) {
                result.add(new SerializableModification(clusterReplicationKey, entry.getKey(), entry.getValue()));
            }
        }
        return result;
    }

    /**
     * @return a hash over the keys and values that are not excluded
     */
    public static int buildValuesHashcode(ParameterHandler parameterHandler, Set<String> excludeKeys) {
        int result = 0;
        for (String key : parameterHandler) {
            if (!isExcluded(key, excludeKeys)) {
                // The terms are summed, so the result does not depend on iteration order. Equal
                // content gives equal hashes, but equal hashes do not prove equal content.
                result += key.hashCode() ^ java.util.Arrays.hashCode(parameterHandler.getParameterValues(key));
            }
        }
        return result;
    }

    /**
     * @return a hash over the content of the value (arrays by their elements)
     */
    public static int hashCode(Object value) {
        // Wrapping the value in an array lets deepHashCode hash arrays, including nested ones, by
        // their elements. A null value gives 31.
        return java.util.Arrays.deepHashCode(new Object[] {value});
    }

    /**
     * @return true if both values are equal by content (arrays by their elements)
     */
    public static boolean equalsDeep(Object first, Object second) {
        // Two nulls count as equal, and arrays are compared element by element, nested arrays
        // included.
        return Objects.deepEquals(first, second);
    }

    /**
     * Copies all parameters of the replicated handler into the target.
     */
    public static void transferModifications(ParameterHandler source, ParameterHandler target) {
        // Only sets values: keys in the target that are missing from the source remain.
        for (String key : source) {
            target.setParameter(key, source.getParameterValues(key));
        }
    }

    /**
     * Asks the other servers for the data of the session.
     *
     * @param sessionId the session id
     * @return the answers of the servers that hold the session
     */
    public static List<NotificationResult> sendSearchSessionNotification(String sessionId) {
        SessionReplicationMessage message = new SessionReplicationMessage(ClusterCommunicationConstants.CHANNELGROUP_NOTIFICATION,
            SessionReplicationMessage.SessionReplicationType.REPLICATIONDATA, sessionId, null, null);
        // The sending node does not answer its own search, so only other servers reply.
        message.setHandleLocal(false);
        return ClusterCommunicationUtils.sendStandardNotification(message);
    }
}
