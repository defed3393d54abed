/*
 * Serializable summary of one server's sessions: counts of logged in, anonymous, locked, extern
 * and total sessions, plus the server's address object and the names of the servers it replicates
 * to. The values are only stored and returned, and toString prints all of them.
 */
package de.elvotec.idea.sis;

import com.weldero.deliveryserver.clustercommunication.model.ServerIpObject;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;
import java.util.Collection;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SessionServerInfoBean implements Serializable {
    /**
     * Fixed so that serialized summaries stay readable while the field layout remains compatible.
     */
    private static final long serialVersionUID = -6050268319290304962L;

    private int                         loggedInCounter;                // number of logged in sessions
    private int                         anonymousCounter;               // number of anonymous sessions
    private int                         lockedCounter;                  // number of locked sessions
    private int                         externCounter;                  // number of extern sessions

    /**
     * Set on its own; nothing here checks that it equals the sum of the four category counters.
     */
    private int                         totalCounter;

    private ServerIpObject              serverIpObject;
    /**
     * Holds the caller's collection reference, so later changes to it show up here and in
     * toString.
     */
    private Collection<String>          replicationServers;


    public Collection<String> getReplicationServers()
    {
        return replicationServers;
    }

    public void setReplicationServers(Collection<String> replicationServers)
    {
        this.replicationServers = replicationServers;
    }

    public ServerIpObject getServerIpObject() {
        return serverIpObject;
    }

    public void setServerIpObject(ServerIpObject serverIpObject) {
        this.serverIpObject = serverIpObject;
    }

    public int getAnonymousCounter() {
        return anonymousCounter;
    }

    public void setAnonymousCounter(int anonymousCounter) {
        this.anonymousCounter = anonymousCounter;
    }

    public int getExternCounter() {
        return externCounter;
    }

    public void setExternCounter(int externCounter) {
        this.externCounter = externCounter;
    }

    public int getLockedCounter() {
        return lockedCounter;
    }

    public void setLockedCounter(int lockedCounter) {
        this.lockedCounter = lockedCounter;
    }

    public int getLoggedInCounter() {
        return loggedInCounter;
    }

    public void setLoggedInCounter(int loggedInCounter) {
        this.loggedInCounter = loggedInCounter;
    }

    public int getTotalCounter() {
        return totalCounter;
    }

    public void setTotalCounter(int totalCounter) {
        this.totalCounter = totalCounter;
    }

    @Override
    public String toString() {
        // Reads through the getters, and string concatenation prints null references as "null".
        // Example: a fresh bean gives all counters as 0 and ends with "serverIpObject=null,
        // replicationServers=null)".
        return "SessionServerInfoBean("
         + "loggedInCounter=" + getLoggedInCounter() + ", anonymousCounter=" + getAnonymousCounter() + ", lockedCounter=" + getLockedCounter() + ", externCounter=" + getExternCounter() + ", totalCounter="
         + getTotalCounter()
         + ", serverIpObject=" + getServerIpObject() + ", replicationServers=" + getReplicationServers()
         + ")";
    }

}
