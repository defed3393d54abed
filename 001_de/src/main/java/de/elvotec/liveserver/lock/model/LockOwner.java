/*
 * Records which user and session hold a lock and, when set, the alias of the remote server that
 * granted it.
 */
package de.elvotec.liveserver.lock.model;

import java.io.Serializable;

/**
 * Who holds a lock: user, session and, for a lock of another cluster node, its alias.
 */
public class LockOwner implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String userId;
    private final String sessionId;
    private final String remoteServerAlias;

    public LockOwner(String userId, String sessionId, String remoteServerAlias) {
        this.userId = userId;
        this.sessionId = sessionId;
        this.remoteServerAlias = remoteServerAlias;
    }

    public String getUserId() {
        return userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getRemoteServerAlias() {
        return remoteServerAlias;
    }

    @Override
    public String toString() {
        // Example: user u1, session s1 and no alias give "user=u1, session=s1"; with alias n2 ",
        // server=n2" is appended.
        return "user=" + userId + ", session=" + sessionId + (remoteServerAlias != null ? ", server=" + remoteServerAlias : "");
    }
}
