/*
 * Extends UserParameterHandler for one user with a registry of that user's web sessions and a flag
 * for whether authentication data is written. Sessions are held as weak keys in a synchronized
 * map, so a session dropped elsewhere can disappear without removeSession being called. Attributes
 * are read through BAO on each call and are not kept in this object.
 */
package de.elvotec.idea.bb.user;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.bb.weblet.support.WebletSession;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;

@RevisionInfo(revision = "$Revision: 67742 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CacheUserParameterHandler extends UserParameterHandler {
    private static final long serialVersionUID = 1L;
    // sessions of this user, weakly held as keys; values are unused
    private final transient Map<WebletSession, WebletSession> sessions = Collections.synchronizedMap(new WeakHashMap<WebletSession, WebletSession>());
    private boolean writeAuthenticationData = true;

    public CacheUserParameterHandler(User user) {
        super(user);
    }

    public Attributes getAttributes() {
        return BAO.User().getAttributes(getUser());
    }

    public void addSession(WebletSession session) {
        sessions.put(session, null);
    }

    public void removeSession(WebletSession session) {
        sessions.remove(session);
    }

    public Iterable<WebletSession> sessions() {
        // Copies the keys while holding the map's lock, because iterating the key set of a
        // synchronized map needs that lock. Callers get a snapshot they can iterate while sessions
        // are added or removed.
        synchronized (sessions) {
            return new HashSet<>(sessions.keySet());
        }
    }

    public int sessionSize(){
        return sessions.size();
    }

    @Override
    public String toString() {
        return "CacheUserParameterHandler{" +
                "sessions=" + sessions.size() +
                ", super=" + super.toString() +
                '}';
    }

    public boolean isWriteAuthenticationData() {
        return writeAuthenticationData;
    }

    public void setWriteAuthenticationData(boolean writeAuthenticationData) {
        this.writeAuthenticationData = writeAuthenticationData;
    }
}
