/*
 * Holds one ParameterHandlerList per context key and runs as a discovery service and cluster
 * message listener. The lifecycle order is init, which sets the static instance and an empty
 * store, then config, which looks up the cluster communication service, then start, which
 * registers the listener, then stop and destroy. Handlers are created lazily on lookup, and the
 * first lookup of a key also binds a cleanup resource through the key's init; that resource later
 * calls remove. On an initial replication request, every stored SESSION and REQUEST handler
 * becomes cluster modifications.
 */
package de.elvotec.liveserver.parameterhandler.context;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.ClusterNotification;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.clustercommunication.replication.api.ClusterReplicationUtils;
import com.weldero.deliveryserver.clustercommunication.replication.model.ClusterReplicationKey;
import com.weldero.deliveryserver.clustercommunication.replication.model.Modification;
import com.weldero.deliveryserver.util.TwoLevelStore;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.SessionUtils;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerList;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceInitContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RevisionInfo(revision = "$Revision: 68595 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ParameterHandlerContextManager extends DefaultService implements MessageListener {

    private static ParameterHandlerContextManager instance;

    public static ParameterHandlerContextManager getInstance() {
        return instance;
    }

    /**
     * A private lock type. Its instance below guards every access to the store, either directly
     * or, for buildModifications, through the caller.
     */
    private static class StoreMonitor {
    }

    private final StoreMonitor storeMonitor = new StoreMonitor();
    private ClusterCommunicationService clusterCommunicationService;
    /**
     * Keyed by the major and minor parts of a context key.
     */
    private TwoLevelStore<String, String, ParameterHandlerList> store;

    @Override
    public void init(ServiceInitContext initcontext) {
        super.init(initcontext);
        // Assigns the static field, so getInstance returns this service from init until destroy
        // clears it.
        this.instance = this;
        store = new TwoLevelStore<>();
    }

    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);
        ParameterHandlerContextUtils.config(context);
        // Must run before start, which registers this listener with that service.
        clusterCommunicationService = (ClusterCommunicationService) context.getService(DSClusterCommunicationService.class);
    }

    @Override
    public void start() {
        super.start();
        clusterCommunicationService.registerMessageListener(this);
    }

    @Override
    public void stop() {
        clusterCommunicationService.unregisterMessageListener(this);
        super.stop();
    }

    @Override
    public void destroy() {
        this.instance = null;
        super.destroy();
    }

    /**
     * Get-or-create: the list for the key and the handler for nameBean are each created on the
     * first request and kept, so later calls with the same arguments reach the same stored
     * handler.
     */
    public ParameterHandler get(Session session, ParameterHandlerContextKey parameterHandlerContextKey, NameBean nameBean) {
        ParameterHandler result = null;
        synchronized (storeMonitor) {
            ParameterHandlerList parameterHandlers = store.get(parameterHandlerContextKey);
            if (parameterHandlers == null) {
                parameterHandlers = new ParameterHandlerList();
                store.put(parameterHandlerContextKey, parameterHandlers);
                // Runs only when the key's list is first created and binds the resource whose
                // unbind calls remove. After a remove, the next get creates a fresh list and binds
                // again.
                parameterHandlerContextKey.init();
            }
            result = parameterHandlers.get(nameBean);
            if (result == null) {
                result = new MapParameterHandler();
                parameterHandlers.set(result, nameBean);
            }
        }
        // decorate if the session is replicated in the cluster
        if (SessionUtils.isClusterReplicatable(session)) {
            // Built outside the lock. The minor part is the source name, a colon and the context
            // minor key, so source SESSION with minor key abc gives SESSION:abc. The store keeps
            // the undecorated handler, and each call wraps it anew.
            ClusterReplicationKey clusterReplicationKey = new ClusterReplicationKey(parameterHandlerContextKey.getMajorKey(), nameBean.getSource().name() + ":" + parameterHandlerContextKey.getMinorKey());
            result = ClusterReplicationUtils.decorate(clusterReplicationKey, result);
        }
        return result;
    }

    /**
     * A read-only lookup that never creates a list. It returns an empty list for an unknown key,
     * otherwise the stored list itself, which the caller then iterates outside the lock.
     */
    public Iterable<ParameterHandler> get(ParameterHandlerContextKey parameterHandlerContextKey) {
        Iterable<ParameterHandler> handlers = Collections.emptyList();
        synchronized (storeMonitor) {
            ParameterHandlerList parameterHandlers = store.get(parameterHandlerContextKey);
            if (parameterHandlers != null) {
                handlers = parameterHandlers;
            }
        }
        return handlers;
    }

    public void remove(ParameterHandlerContextKey parameterHandlerContextKey) {
        synchronized (storeMonitor) {
            store.remove(parameterHandlerContextKey);
        }
    }

    @Override
    public NotificationResult handleNotification(Notification notification) {
        // Any notification other than a CLUSTER notification of type INITREPLICATE returns this
        // ignore result.
        NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;
        switch (notification.getType()) {
            case CLUSTER:
                ClusterNotification clusterNotification = (ClusterNotification) notification;
                switch (clusterNotification.getClusterNotificationType()) {
                    case INITREPLICATE:
                        List<Modification> list = new ArrayList<>();
                        // The whole store is walked under the lock so the modifications reflect
                        // one consistent state of all keys.
                        synchronized (storeMonitor) {
                            for (String majorKey : store.getKeys()) {
                                buildModifications(majorKey, list);
                            }
                        }
                        result = new NotificationResult(list);
                        break;
                }
                break;
        }
        return result;
    }

    @Override
    public MessageListener.Priority getPriority() {
        return MessageListener.Priority.PARAMETERHANDLERCONTEXTMANAGER;
    }

    /**
     * Takes no lock itself; handleNotification calls it while holding storeMonitor. For each minor
     * key, the SESSION modifications are added before the REQUEST ones.
     */
    public void buildModifications(String majorKey, List<Modification> modifications) {
        for (String minorKey : store.getKeys(majorKey)) {
            ParameterHandlerList handlerList = store.get(majorKey, minorKey);
            handleSourceModifications(handlerList, majorKey, minorKey, AttributeConstants.Source.SESSION, modifications);
            handleSourceModifications(handlerList, majorKey, minorKey, AttributeConstants.Source.REQUEST, modifications);
        }
    }

    /**
     * Sums the value hashcodes of the SESSION and REQUEST handlers under every minor key, so the
     * result does not depend on iteration order and wraps on int overflow. With no handlers
     * present the result is 0.
     */
    public int buildModificationHashCode(String majorKey) {
        int result = 0;
        synchronized (storeMonitor) {
            for (String minorKey : store.getKeys(majorKey)) {
                ParameterHandlerList handlerList = store.get(majorKey, minorKey);
                ParameterHandler parameterHandler = handlerList.get(AttributeConstants.Source.SESSION);
                if (parameterHandler != null) {
                    result = result + ClusterReplicationUtils.buildValuesHashcode(parameterHandler, Collections.emptySet());
                }
                parameterHandler = handlerList.get(AttributeConstants.Source.REQUEST);
                if (parameterHandler != null) {
                    result = result + ClusterReplicationUtils.buildValuesHashcode(parameterHandler, Collections.emptySet());
                }
            }
        }
        return result;
    }

    private void handleSourceModifications( ParameterHandlerList handlerList, String majorKey, String minorKey, AttributeConstants.Source source,
            List<Modification> list) {
        ParameterHandler parameterHandler = handlerList.get(source);
        if (parameterHandler != null) {
            ClusterReplicationKey clusterReplicationKey = new ClusterReplicationKey(majorKey, ClusterReplicationUtils.buildContextMinorKey(source, minorKey));
            // A fresh, empty exclusion set is passed for each source.
            Set<String> excludeKeys = new HashSet<>();
            List<Modification> modifications = ClusterReplicationUtils.buildModifications(clusterReplicationKey, parameterHandler, excludeKeys);
            list.addAll(modifications);
        }
    }

}
