/*
 * Builds cluster replication data for weblet sessions and swaps the user data attached to a
 * session, with helpers for action paths and URL prefixes. Session values and user parameters
 * become either incremental modifications or a full SessionReplicationData snapshot, both leaving
 * out the keys in excludeKeys. Session values must also appear among the session user data's
 * serializable names. setSessionUserData first detaches the session from a cache-backed user
 * parameter handler, then sets the new data and attaches it, and finally queues replication
 * modifications. config must run before any method that reads serverInfo.
 */
package de.elvotec.idea.bb.client;

import com.weldero.deliveryserver.clustercommunication.replication.api.ClusterReplicationUtils;
import com.weldero.deliveryserver.clustercommunication.replication.model.ClusterReplicationKey;
import com.weldero.deliveryserver.clustercommunication.replication.model.Modification;
import com.weldero.deliveryserver.clustercommunication.replication.model.ParameterModification;
import com.weldero.deliveryserver.clustercommunication.replication.model.SessionReplicationData;
import com.weldero.deliveryserver.clustercommunication.replication.model.SessionReplicationInfoBean;
import com.weldero.deliveryserver.clustercommunication.replication.model.StoreModification;
import com.weldero.deliveryserver.clustercommunication.replication.model.UserModification;
import com.weldero.deliveryserver.clustercommunication.replication.model.pool.ClusterReplicationSerializablePoolEntry;
import com.weldero.deliveryserver.clustercommunication.replication.model.pool.ClusterReplicationSessionBean;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.SessionCacheUserData;
import de.elvotec.idea.bb.base.SessionFixUserData;
import de.elvotec.idea.bb.base.SessionUserData;
import de.elvotec.idea.bb.base.SessionUtils;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.bb.user.CacheUserParameterHandler;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.CacheEntryValue;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerUtils;
import de.elvotec.liveserver.parameterhandler.operation.FlushOperation;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RevisionInfo(revision = "$Revision: 68595 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebletSessionHelperImpl implements WebletSessionHelper {

    /**
     * Keys never replicated, fixed at construction; ClusterReplicationUtils.isExcluded decides
     * whether a given key matches them.
     */
    private final Set<String> excludeKeys = new HashSet<String>();

    /**
     * Set by config and null until then, so appendSessionReplicationBeans, setAnonymousUser and
     * buildUrlSuffix need config to have run.
     */
    private ServerInfo serverInfo;

    public WebletSessionHelperImpl() {
        excludeKeys.add("rde-fields");
        excludeKeys.add("rde-groups");
        excludeKeys.add("rde-roles");
        excludeKeys.add("rde-userguid");
        excludeKeys.add("rdeAuthenticationCookieMap");
    }

    public void config(ServiceConfigContext context) {
        serverInfo = context.getService(ServerInfo.class);
    }

    @Override
    public void appendModificationList(WebletSession session, List<Modification> modifications) {
        // Sessions that are not replicatable leave the list unchanged. Otherwise two groups are
        // appended: session values under the SESSION source, then user parameters under USER
        // followed by a UserModification carrying the login under a key with a null source.
        if (SessionUtils.isClusterReplicatable(session)) {
            ClusterReplicationKey clusterReplicationKey = new ClusterReplicationKey(session.getId(), AttributeConstants.Source.SESSION.name());
            List<Modification> list = ClusterReplicationUtils.buildModifications(clusterReplicationKey, session.getValues(), excludeKeys, session.getSessionUserData().serializableNames());
            modifications.addAll(list);

            clusterReplicationKey = new ClusterReplicationKey(session.getId(), AttributeConstants.Source.USER.name());
            list = ClusterReplicationUtils.buildModifications(clusterReplicationKey, session.getUserParameterHandler(), excludeKeys);
            UserModification userModification = new UserModification(new ClusterReplicationKey(session.getId(), null));
            userModification.setLogin(session.getLogin());
            list.add(userModification);
            modifications.addAll(list);
        }
    }

    @Override
    public void appendSessionReplicationBeans(WebletSession session, Map<String, SessionReplicationInfoBean> sessionReplicationInfoBeans) {
        if (SessionUtils.isClusterReplicatable(session)) {
            // The bean records the server alias, login, session id and the hash code of a snapshot
            // built from the session's current state; keying the map by session id replaces any
            // earlier bean for the same session.
            SessionReplicationInfoBean sessionReplicationInfoBean = new SessionReplicationInfoBean();
            sessionReplicationInfoBean.setStoreType(SessionReplicationInfoBean.StoreType.WEBLETSESSIONPOOL);
            sessionReplicationInfoBean.setServerAlias(serverInfo.getServerBean().getKey());
            sessionReplicationInfoBean.setLogin(session.getLogin());
            sessionReplicationInfoBean.setMajorKey(session.getId());
            sessionReplicationInfoBean.setHashCode(buildSessionReplicationData(session).hashCode());
            sessionReplicationInfoBeans.put(session.getId(), sessionReplicationInfoBean);
        }
    }

    @Override
    public SessionReplicationData buildSessionReplicationData(WebletSession webletSession) {
        Map<String, ClusterReplicationSerializablePoolEntry> sessionMap = new HashMap<String, ClusterReplicationSerializablePoolEntry>();

        // Works on a copy, so removing keys leaves the session's own values alone. A key survives
        // only if it is not excluded and is listed as serializable; for example "rde-roles" is
        // dropped even when serializable, and an unlisted key is dropped too.
        Map<String, Serializable> values = new HashMap<String, Serializable>(webletSession.getValues());
        Set<String> toRemove = new HashSet<String>();
        Collection<String> serializableNames = webletSession.getSessionUserData().serializableNames();
        for (String key : values.keySet()) {
            if (!ClusterReplicationUtils.isExcluded(key, excludeKeys) && serializableNames.contains(key)) {
                continue;
            }
            toRemove.add(key);
        }
        // Keys are collected first and removed after the loop, because removing during iteration
        // over keySet would throw ConcurrentModificationException.
        values.keySet().removeAll(toRemove);
        sessionMap.put(AttributeConstants.Source.SESSION.name(), new ClusterReplicationSerializablePoolEntry(values));

        Map<String, ParameterHandler> parameters = new HashMap<String, ParameterHandler>();
        ParameterHandler userParameterHandler = new MapParameterHandler();
        // Iterates the handler's parameter names and copies every value list except excluded keys;
        // the USER entry is added only when something was copied, so a snapshot may lack it.
        for (String key : webletSession.getUserParameterHandler()) {
            if (!ClusterReplicationUtils.isExcluded(key, excludeKeys)) {
                userParameterHandler.setParameter(key, webletSession.getUserParameterHandler().getParameterValues(key));
            }
        }
        if (!userParameterHandler.getParameters().isEmpty()) {
            parameters.put(AttributeConstants.Source.USER.name(), userParameterHandler);
        }

        ClusterReplicationSessionBean clusterReplicationSessionBean = new ClusterReplicationSessionBean();
        clusterReplicationSessionBean.setLogin(webletSession.getLogin());
        SessionReplicationData result = new SessionReplicationData(parameters, sessionMap, clusterReplicationSessionBean);
        return result;
    }

    public void setSessionUserData(WebletSession webletSession, SessionUserData sessionUserData) {
        // Before switching, a cache-backed session is removed from its handler, and a flush is
        // queued whose flag is whether the handler had any sessions, counted before this one is
        // removed.
        if (webletSession.getSessionUserData().getType() == SessionUserData.SessionUserDataType.CACHE) {
            SessionCacheUserData cacheUserData = (SessionCacheUserData) webletSession.getSessionUserData();
            CacheEntryValue cacheEntryValue = cacheUserData.get();
            CacheUserParameterHandler cacheUserParameterHandler = ParameterHandlerUtils.unwrapParameterHandler(cacheEntryValue, CacheUserParameterHandler.class);
            if (cacheUserParameterHandler != null) {
                cacheEntryValue.addOperation(new FlushOperation(cacheUserParameterHandler.sessionSize() > 0));
                cacheUserParameterHandler.removeSession(webletSession);
            }
        }
        // set
        webletSession.setSessionUserData(sessionUserData);
        // cache user data? register the session
        if (webletSession.getSessionUserData().getType() == SessionUserData.SessionUserDataType.CACHE) {
            // After switching, a cache-backed session is registered with the new handler, a flush
            // is queued and the cache service is woken.
            SessionCacheUserData cacheUserData = (SessionCacheUserData) webletSession.getSessionUserData();
            CacheEntryValue cacheEntryValue = cacheUserData.get();
            CacheUserParameterHandler cacheUserParameterHandler = ParameterHandlerUtils.unwrapParameterHandler(cacheEntryValue, CacheUserParameterHandler.class);
            if (cacheUserParameterHandler != null) {
                cacheUserParameterHandler.addSession(webletSession);
                cacheEntryValue.addOperation(new FlushOperation(true));
                cacheUserData.getParameterHandlerCacheService().awake();
            }
        }

        // fire if active
        if (SessionUtils.isClusterReplicatable(webletSession)) {
            // Three modifications are queued in this order: remove all USER parameters, set the
            // new login, then add the current user parameters minus excludeKeys.
            ParameterModification parameterModification = new ParameterModification(new ClusterReplicationKey(webletSession.getId(), AttributeConstants.Source.USER.name()), ParameterModification.ParameterType.REMOVEALL, null, null);
            ClusterReplicationUtils.addModitification(parameterModification);
            UserModification userModification = new UserModification(new ClusterReplicationKey(webletSession.getId(), null));
            userModification.setLogin(sessionUserData.getUser().getLogin());
            ClusterReplicationUtils.addModitification(userModification);
            ClusterReplicationKey clusterReplicationKey = new ClusterReplicationKey(webletSession.getId(), AttributeConstants.Source.USER.name());
            List<Modification> list = ClusterReplicationUtils.buildModifications(clusterReplicationKey, webletSession.getUserParameterHandler(), excludeKeys);
            ClusterReplicationUtils.addModitification(list);
        }
    }

    @Override
    public void setAnonymousUser(WebletSession session) {
        // The anonymous user is copied through defaultReplicate, and the session's previous user
        // data is handed to the new SessionFixUserData.
        User user = DBReplicationVisitor.defaultReplicate(serverInfo.getAnonymousUser());
        setSessionUserData(session, new SessionFixUserData(user, session.getSessionUserData()));
    }

    @Override
    public void setNonClusterReplicatable(WebletSession webletSession) {
        // Only when replication is active: queues an INVALIDATE store modification for this
        // session id, and the session itself is not changed here.
        if (ClusterReplicationUtils.isActive()) {
            StoreModification storeModification = new StoreModification();
            storeModification.setStoreModificationType(StoreModification.StoreModificationType.INVALIDATE);
            storeModification.setMajorKey(webletSession.getId());
            ClusterReplicationUtils.addModitification(storeModification);
        }
    }

    /**
     * Example: prj "p" and xsl "s" in a project that is not unique give "p/s/", then the separator
     * and "/", then the encoded content name. An empty xsl skips both the xsl part and the
     * separator.
     */
    public String buildAction(String prj, String xsl, String xml) {
        StringBuilder result = new StringBuilder();
        result.append(prj).append("/");
        if (!BasicStringTool.isEmptyString(xsl)) {
            result.append(xsl).append("/");
            if (!ProjectPropertyUtils.getProjectUniquess(prj))
                result.append(ProjectPropertyUtils.getXslXmlSeparator()).append("/");
        }
        ProjectPropertyUtils.appendEncodedContentName(result, prj, xml);
        return result.toString();
    }

    public void buildUrlSuffix(WebletSession session, StringBuilder url, String webletName, boolean withSID) {
        // An empty weblet name falls back to the server's default weblet.
        if (BasicStringTool.isEmptyString(webletName)) {
            webletName = serverInfo.getDefaultWebletName();
        }

        WebletInterface.WebletType webletType = WebletCache.getWebletType(webletName);
        // IDEA weblets use the IDEA prefix and never get a session id. Others use the RDE prefix;
        // for example weblet "w", session "abc", withSID true and a valid session give the RDE
        // prefix plus "/w/abc".
        if (webletType == WebletInterface.WebletType.IDEA) {
            url.append(serverInfo.getIdeaAbsolutePrefix());
            withSID = false;
        } else {
            url.append(serverInfo.getRdeAbsolutePrefix());
        }

        url.append("/");
        url.append(webletName);

        if (session != null && session.getId() != null && withSID && !session.isMarkedAsInvalid()) {
            url.append("/");
            url.append(session.getId());
        }
    }
}
