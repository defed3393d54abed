/*
 * Base class for per-session user data that carries state across a session change such as login or
 * logout. The constructor takes over the requestor type, the tracked attribute hash map, the
 * portal application data, the dialog token data and the validation digest from the previous
 * instance. The hash map links session attribute names to reference hash codes.
 * checkSerializableHashCodes compares these with the live attributes and queues a cluster
 * replication modification for each attribute whose hash differs. Every access to the map locks
 * the map itself. Tracking applies only to XMAPS or unspecified requestors, and subclasses supply
 * the user through getUser.
 */
package de.elvotec.idea.bb.base;

import com.weldero.deliveryserver.clustercommunication.replication.api.ClusterReplicationUtils;
import com.weldero.deliveryserver.clustercommunication.replication.model.ClusterReplicationKey;
import com.weldero.deliveryserver.clustercommunication.replication.model.SerializableModification;
import com.weldero.deliveryserver.security.dialogtoken.DialogTokenData;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.util.Requestor;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@RevisionInfo(revision = "$Revision: 65095 $", name = "$Name: 16.0.0.687_201612052302 $")
@ToString
public abstract class AbstractSessionUserData implements SessionUserData {

    /**
     * Starts as UNSPEZIFIED for fresh data and alone decides isClusterReplicatable.
     */
    private Requestor.RequestorType requestorType;

    /**
     * Maps attribute name to reference hash code; the same instance is handed along from one
     * session data to the next and also serves as its own lock.
     */
    private final Map<String, Integer> serializableHashCodes;

    /**
     * Wird bei einem Sessionwechsel (Login/Logout) aus der vorhergehenden SessionUserData übernommen.
     */
    @Getter
    private SessionPortalApplicationData sessionPortalApplicationData;

    /**
     * Wird bei einem Sessionwechsel (Login/Logout) aus der vorhergehenden SessionUserData übernommen.
     */
    @Getter
    private DialogTokenData dialogTokenData;

    /**
     * Über den sessionValidationDigest wird die Sessionvalidierung durchgeführt.
     */
    @Getter
    @Setter
    private String sessionValidationDigest;

    /**
     * Gibt an, ob die UserGroups bereits an das Reporting gesendet wurden. Wird nicht aus der vorhergehenden SessionUserData übernommen.
     */
    @Getter
    @Setter
    private boolean reportingSendedUserGroups = false;


    /**
     * With no predecessor, fresh defaults are created. Otherwise the predecessor must be an
     * AbstractSessionUserData, or the cast throws ClassCastException. Its objects are reused by
     * reference, so the old and new data share the map, the portal data and the token data.
     */
    public AbstractSessionUserData(SessionUserData previousSessionData) {
        if (previousSessionData == null) {
            // keine vorhergehende SessionUserData gegeben
            requestorType = Requestor.RequestorType.UNSPEZIFIED;
            serializableHashCodes = new HashMap<>();
            sessionPortalApplicationData = new SessionPortalApplicationData();
            dialogTokenData = new DialogTokenData();

        } else {
            // vorhergehende SessionUserData gegeben, deren Daten werden übernommen
            AbstractSessionUserData previousSessionDataAbstract = (AbstractSessionUserData) previousSessionData;
            this.requestorType = previousSessionDataAbstract.requestorType;
            this.serializableHashCodes = previousSessionDataAbstract.serializableHashCodes;
            this.sessionPortalApplicationData = previousSessionDataAbstract.sessionPortalApplicationData;
            this.dialogTokenData = previousSessionDataAbstract.dialogTokenData;
            this.sessionValidationDigest = previousSessionDataAbstract.sessionValidationDigest;
        }
    }

    public void removeSerializableHashCode(String name) {
        synchronized (serializableHashCodes) {
            serializableHashCodes.remove(name);
        }
    }

    public void putSerializableHashCode(String name, int hashCode) {
        synchronized (serializableHashCodes) {
            serializableHashCodes.put(name, hashCode);
        }
    }

    /**
     * Returns a copy made under the lock, so callers can iterate it without holding the lock or
     * seeing later changes.
     */
    public Collection<String> serializableNames() {
        Collection<String> result;
        synchronized (serializableHashCodes) {
            result = new HashSet<>(serializableHashCodes.keySet());
        }
        return result;
    }

    /**
     * Example: after putSerializableHashCode("cart", 17), if the "cart" attribute now hashes to
     * 23, a modification keyed by session id and SESSION source is queued. The stored 17 is left
     * unchanged here, so each later check queues it again until a new put replaces it.
     */
    public void checkSerializableHashCodes(Session session) {
        synchronized (serializableHashCodes) {
            for (Map.Entry<String, Integer> entry : serializableHashCodes.entrySet()) {
                int referenceHashCode = entry.getValue();
                Serializable serializable = session.getAttribute(entry.getKey());
                // Names whose attribute is gone from the session are skipped, and their entry
                // stays in the map.
                if (serializable != null) {
                    int hashCode = ClusterReplicationUtils.hashCode(serializable);
                    if (hashCode != referenceHashCode) {
                        SerializableModification serializableModification = new SerializableModification(
                            new ClusterReplicationKey(session.getId(), AttributeConstants.Source.SESSION.name()), entry.getKey(), serializable);
                        ClusterReplicationUtils.addModitification(serializableModification);
                    }
                }
            }
        }
    }

    public boolean isClusterReplicatable() {
        // Only XMAPS and UNSPEZIFIED requestors take part in replication tracking.
        boolean result = this.requestorType == Requestor.RequestorType.XMAPS || this.requestorType == Requestor.RequestorType.UNSPEZIFIED;
        return result;
    }

    @Override
    public void setRequestorType(Requestor.RequestorType requestorType) {
        this.requestorType = requestorType;
        // The check runs after the assignment, so switching to any other type empties the shared
        // map and stops later checks from queuing anything.
        if (!isClusterReplicatable()) {
            clearSerializable();
        }
    }

    /**
     * Like the other accessors this clear locks the map; it also empties the map held by any
     * session data that shares it.
     */
    public void clearSerializable() {
        synchronized (serializableHashCodes) {
            serializableHashCodes.clear();
        }
    }

    public Requestor.RequestorType getRequestorType() {
        return this.requestorType;
    }

    public boolean userIsLoggedIn() {
        User user = getUser();
        // No user counts as not logged in without asking the user BAO.
        if (user == null) {
            return false;
        }
        return BAO.User().isLoggedIn(user);
    }

}
