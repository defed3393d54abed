/*
 * Builds the SessionValues store for a session from a StoreType. DEFAULT and MAP both give a
 * map-backed store over a fresh ConcurrentHashMap. HTTPSESSION wraps the given HttpSession, or
 * falls back to such a map when it is null. TRIPES is built from the session id, and NONPUBLICID
 * gives the per-thread store.
 */
package de.elvotec.idea.bb.iolet.support;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

@RevisionInfo( revision="$Revision: 61736 $", name="$Name: 16.0.0.687_201612052302 $" )
public class SessionValueFactory {
    /**
     * Utility class do not instantiate.
     */
    private SessionValueFactory() {
    }
    public enum StoreType {
        DEFAULT, MAP, HTTPSESSION, TRIPES, NONPUBLICID
    };
    /**
     * sessionId is read only for TRIPES and httpSession only for HTTPSESSION. The other types
     * ignore both, so null is fine for them.
     */
    public static SessionValues newInstance( String sessionId, StoreType storeType, HttpSession httpSession) {
        SessionValues result = null;
        switch (storeType) {
            case DEFAULT:
                result = new MapSessionValues(new ConcurrentHashMap<String, Serializable>());
                break;
            case MAP:
                result = new MapSessionValues(new ConcurrentHashMap<String, Serializable>());
                break;
            case HTTPSESSION:
                if (httpSession == null) {
                    result = new MapSessionValues(new ConcurrentHashMap<String, Serializable>() );
                } else {
                    result = new HttpSessionValues( httpSession );
                }
                break;
            case TRIPES:
                result = new TripesSessionValues( sessionId );
                break;
            case NONPUBLICID:
                result = new NonPublicIdSessionValues();
                break;
            default:
                throw new IllegalArgumentException("store type= '" + storeType +"' not supported!");
        }
        return result;
    }
}
