/*
 * Serializable holder for the details of one session: its server, client address, login, locale
 * and language, authentication state, access and request counters, lifetime, cluster replication
 * data, pool type and a security flag. It has only a no-argument constructor and getter/setter
 * pairs, with no checks and no derived values. Every field starts at null, 0 or false until a
 * setter fills it.
 */
package de.elvotec.idea.sis;

import com.weldero.deliveryserver.clustercommunication.model.ServerIpObject;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.client.WebletSessionPoolType;

import java.io.Serializable;
import java.util.Locale;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SessionInfoBean implements Serializable {
    /**
     * Fixed so that serialized beans stay readable while the field layout remains compatible.
     */
    private static final long serialVersionUID = -5547182781636703886L;

    /**
     * No field is transient, so this ServerIpObject, the pool type and the linked bean are written
     * out with the bean and must be serializable themselves.
     */
    private ServerIpObject            serverIpObject;
    /**
     * Another bean of the same type; it is serialized along with this one, so a chain of linked
     * beans is written out as a whole.
     */
    private SessionInfoBean           previewSessionInfoBean;
    private String                    remoteIP;
    private String                    login;
    private Locale                    locale;
    private String                    language;
    private int                       authState;
    private long                      lastAcces;
    private int                       threads;
    private long                      requests;
    private long                      invalidationMark;
    private String                    sessionId;
    private long                      ttl;
    private long                      creationTime;
    private boolean                   clusterReplicatable;
    /**
     * Only stored. The class does not override equals or hashCode, so beans compare by identity
     * whatever this value is.
     */
    private int                       clusterReplicationHashCode;
    private WebletSessionPoolType     sessionPoolType;
    private boolean                   securityIncident;

    /**
     * Leaves every field at its Java default: null references, 0 for numbers, false for flags.
     */
    public SessionInfoBean() {
        super();
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public ServerIpObject getServerIpObject() {
        return serverIpObject;
    }

    public void setServerIpObject(ServerIpObject serverIpObject) {
        this.serverIpObject = serverIpObject;
    }

    public SessionInfoBean getPreviewSessionInfoBean() {
        return previewSessionInfoBean;
    }

    /**
     * Stores the reference as given, without copying.
     */
    public void setPreviewSessionInfoBean(SessionInfoBean previewSessionInfoBean) {
        this.previewSessionInfoBean = previewSessionInfoBean;
    }

    public int getAuthState() {
        return authState;
    }

    public void setAuthState(int authState) {
        this.authState = authState;
    }

    public long getInvalidationMark() {
        return invalidationMark;
    }

    public void setInvalidationMark(long invalidationMark) {
        this.invalidationMark = invalidationMark;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public long getLastAcces() {
        return lastAcces;
    }

    public void setLastAcces(long lastAcces) {
        this.lastAcces = lastAcces;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getRemoteIP() {
        return remoteIP;
    }

    public void setRemoteIP(String remoteIP) {
        this.remoteIP = remoteIP;
    }

    public long getRequests() {
        return requests;
    }

    public void setRequests(long requests) {
        this.requests = requests;
    }

    public int getThreads() {
        return threads;
    }

    public void setThreads(int threads) {
        this.threads = threads;
    }

    public long getTtl() {
        return ttl;
    }

    public void setTtl(long ttl) {
        this.ttl = ttl;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public boolean isClusterReplicatable() {
        return clusterReplicatable;
    }

    public void setClusterReplicatable(boolean clusterReplicatable) {
        this.clusterReplicatable = clusterReplicatable;
    }

    public int getClusterReplicationHashCode() {
        return clusterReplicationHashCode;
    }

    public void setClusterReplicationHashCode(int clusterReplicationHashCode) {
        this.clusterReplicationHashCode = clusterReplicationHashCode;
    }

    public WebletSessionPoolType getSessionPoolType()
    {
        return sessionPoolType;
    }

    public void setSessionPoolType(WebletSessionPoolType sessionPoolType)
    {
        this.sessionPoolType = sessionPoolType;
    }

    public boolean isSecurityIncident()
    {
        return securityIncident;
    }

    public void setSecurityIncident(boolean securityIncident)
    {
        this.securityIncident = securityIncident;
    }

}
