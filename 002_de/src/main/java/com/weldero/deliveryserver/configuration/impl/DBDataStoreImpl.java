/*
 * Caches one configuration object per DBStoreEntry type and loads each one lazily through a
 * fetcher registered for that type. Cluster notifications then drop cached objects so that the
 * next read reloads them. config gets the services and fills the fetcher map, which sets the
 * supported types, and start and stop then register and unregister this store as a cluster message
 * listener. get returns the cached object, or fetches and caches it. When a fetcher returns null,
 * get stores a shared placeholder so the lookup is not repeated. handleNotification lets each
 * cached entry react to a notification or remove itself, then clears chosen types by notification
 * kind, and passes RPC messages on to methods of this class.
 */
package com.weldero.deliveryserver.configuration.impl;

import com.weldero.deliveryserver.authentication.api.ExternalAuthenticationConfigurations;
import com.weldero.deliveryserver.authentication.api.OtdsAuthenticationConfiguration;
import com.weldero.deliveryserver.authentication.socialauth.SocialAuthenticationConfigurations;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.Action;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.HotDeploymentNotification;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.clustercommunication.model.RPCMessage;
import com.weldero.deliveryserver.clustercommunication.model.StringAction;
import com.weldero.deliveryserver.configuration.api.DBDataStore;
import com.weldero.deliveryserver.configuration.api.DBStoreEntry;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.impl.fetcher.AliasGroupMappingStoreEntryFetcher;
import com.weldero.deliveryserver.configuration.impl.fetcher.ClusterListenerConfigurationFetcher;
import com.weldero.deliveryserver.configuration.impl.fetcher.CookieConfigurationsFetcher;
import com.weldero.deliveryserver.configuration.impl.fetcher.DBStoreEntryFetcher;
import com.weldero.deliveryserver.configuration.impl.fetcher.DateGuessDateFormatsFetcher;
import com.weldero.deliveryserver.configuration.impl.fetcher.DynamentSecurityStoreEntryFetcher;
import com.weldero.deliveryserver.configuration.impl.fetcher.ExternalAuthenticationConfigurationsFetcher;
import com.weldero.deliveryserver.configuration.impl.fetcher.IndexingConnectorsFetcher;
import com.weldero.deliveryserver.configuration.impl.fetcher.JavaMethodActionHelperFetcher;
import com.weldero.deliveryserver.configuration.impl.fetcher.LocaleTagsFetcher;
import com.weldero.deliveryserver.configuration.impl.fetcher.OtdsAuthenticationConfigurationFetcher;
import com.weldero.deliveryserver.configuration.impl.fetcher.PipeOperationsFetcher;
import com.weldero.deliveryserver.configuration.impl.fetcher.PortletAbbreviationConfigurationFetcher;
import com.weldero.deliveryserver.configuration.impl.fetcher.ProjectsFetcher;
import com.weldero.deliveryserver.configuration.impl.fetcher.ReportConnectorsFetcher;
import com.weldero.deliveryserver.configuration.impl.fetcher.SessionValidationStoreEntryFetcher;
import com.weldero.deliveryserver.configuration.impl.fetcher.SocialAuthenticationConfigurationsFetcher;
import com.weldero.deliveryserver.configuration.impl.fetcher.SwapPathBeansFetcher;
import com.weldero.deliveryserver.configuration.impl.fetcher.TaggingConfigurationsFetcher;
import com.weldero.deliveryserver.configuration.impl.fetcher.TargetIndexMapsStoreEntryFetcher;
import com.weldero.deliveryserver.configuration.impl.fetcher.TaskQueueConfigurationHandlerFetcher;
import com.weldero.deliveryserver.configuration.impl.fetcher.UrlMappingStoreEntryFetcher;
import com.weldero.deliveryserver.configuration.impl.fetcher.UserTargetIndexsStoreEntryFetcher;
import com.weldero.deliveryserver.configuration.impl.fetcher.UserTrackingStoreEntryFetcher;
import com.weldero.deliveryserver.configuration.impl.fetcher.WebletFilterConfigurationFetcher;
import com.weldero.deliveryserver.configuration.impl.fetcher.XXEConfigurationFetcher;
import com.weldero.deliveryserver.configuration.impl.fetcher.XsrfContentStoreEntryFetcher;
import com.weldero.deliveryserver.configuration.model.SessionValidationStoreEntry;
import com.weldero.deliveryserver.configuration.model.UserTrackingStoreEntry;
import com.weldero.deliveryserver.configuration.model.XsrfContentStoreEntry;
import com.weldero.deliveryserver.hotdeploy.api.XLetFactory;
import com.weldero.deliveryserver.searchservice.base.DateGuessDateFormats;
import com.weldero.deliveryserver.taskqueue.api.TaskQueueConfigurationHandler;
import com.weldero.deliveryserver.taskqueue.api.TaskQueueService;

import de.elvotec.api.common.util.ClusterListenerConfiguration;
import de.elvotec.api.web.weblet.WebletFilterConfiguration;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryManager;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.common.util.ReflectionMarker;
import de.elvotec.db.access.controller.urlmapping.UrlMappingStoreEntry;
import de.elvotec.idea.bb.attr.CookieConfigurations;
import de.elvotec.idea.bb.event.JavaMethodActionHelper;
import de.elvotec.idea.bb.operations.PipeOperations;
import de.elvotec.idea.bb.server.ServerLicenses;
import de.elvotec.idea.bb.user.UserTargetIndexsStoreEntry;
import de.elvotec.idea.locale.LocaleTags;
import de.elvotec.idea.report.ReportConnectors;
import de.elvotec.idea.util.XXEConfiguration;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.portlet.PortletAbbreviationConfiguration;
import de.elvotec.liveserver.tagging.impl.TaggingConfigurations;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.dynament.TargetIndexMapsStoreEntry;
import de.elvotec.xmaps.dynament.security.DynamentSecurityStoreEntry;
import de.elvotec.xmaps.project.AliasGroupMappingStoreEntry;
import de.elvotec.xmaps.project.Projects;
import de.elvotec.xmaps.project.SwapPathBeans;
import de.elvotec.xmaps.searchengine.indexingconnector.IndexingConnectors;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RevisionInfo(revision = "$Revision: 68389 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DBDataStoreImpl extends DefaultService implements DBDataStore,
        MessageListener {

    /**
     * Used only when handleNotification invokes RPC messages.
     */
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.CACHE_MANAGEMENT);
    /**
     * Map that stores the DBStoreEntrys for each supported DBStoreEntry type
     */
    private final Map<Class<? extends DBStoreEntry>, DBStoreEntry> entryStore = MemoryManager.register("DBDataStoreImpl.store", new ConcurrentHashMap<Class<? extends DBStoreEntry>, DBStoreEntry>());
    /**
     * Map that holds the Helpers which are responsible to fetch the Objects which have to be stored. The map definies
     * (and restricts) the supported types for this DBDataStore
     */
    private final Map<Class<? extends DBStoreEntry>, DBStoreEntryFetcher> entryFetcher = MemoryManager.register("DBDataStoreImpl.store", new HashMap<Class<? extends DBStoreEntry>, DBStoreEntryFetcher>());

    /**
     * These services are resolved in config and handed to the fetchers as they are built, so the
     * assignments must come before the fetcher map is filled.
     */
    private XLetFactory xletfactory;
    private RegistryService registryService;
    private TaskQueueService taskQueueService;
    private ServerLicenses serverLicenses;
    private ClusterCommunicationService clusterCommunicationService;
    /**
     * Placeholder cached when a fetcher returns null, so a missing value is remembered until its
     * type is cleared; get turns it back into null. Both of its methods throw, so
     * handleNotification skips it before calling either one.
     */
    private static final DBStoreEntry NULLENTRY = new DBStoreEntry() {
        @Override
        public NotificationResult handleNotification(Notification notification) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public boolean removeFromStore(Notification notification) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    };

    public DBDataStoreImpl() {
    }

    /**
     * Registers one fetcher per supported type; a type without a fetcher here makes fetch throw
     * IllegalArgumentException on its first get.
     */
    @Override
    public void config(final ServiceConfigContext context) {
        super.config(context);
        registryService = context.getService(RegistryService.class);
        taskQueueService = context.getService(TaskQueueService.class);
        serverLicenses = context.getService(ServerLicenses.class);
        xletfactory = context.getService(XLetFactory.class);
        // The lookup uses the DSClusterCommunicationService key, but the result is held as
        // ClusterCommunicationService, which start and stop use to register this listener.
        clusterCommunicationService = (ClusterCommunicationService) context.getService(DSClusterCommunicationService.class);
        entryFetcher.put(ClusterListenerConfiguration.class, new ClusterListenerConfigurationFetcher(xletfactory));
        entryFetcher.put(CookieConfigurations.class, new CookieConfigurationsFetcher(registryService));
        entryFetcher.put(DateGuessDateFormats.class, new DateGuessDateFormatsFetcher(registryService));
        entryFetcher.put(DynamentSecurityStoreEntry.class, new DynamentSecurityStoreEntryFetcher(registryService));
        entryFetcher.put(ExternalAuthenticationConfigurations.class, new ExternalAuthenticationConfigurationsFetcher(registryService));
        entryFetcher.put(IndexingConnectors.class, new IndexingConnectorsFetcher());
        entryFetcher.put(JavaMethodActionHelper.class, new JavaMethodActionHelperFetcher(xletfactory));
        entryFetcher.put(LocaleTags.class, new LocaleTagsFetcher(registryService));
        entryFetcher.put(OtdsAuthenticationConfiguration.class, new OtdsAuthenticationConfigurationFetcher(registryService));
        entryFetcher.put(PipeOperations.class, new PipeOperationsFetcher(registryService, xletfactory));
        entryFetcher.put(PortletAbbreviationConfiguration.class, new PortletAbbreviationConfigurationFetcher(registryService));
        entryFetcher.put(Projects.class, new ProjectsFetcher(registryService));
        entryFetcher.put(ReportConnectors.class, new ReportConnectorsFetcher());
        entryFetcher.put(SessionValidationStoreEntry.class, new SessionValidationStoreEntryFetcher(registryService));
        entryFetcher.put(SocialAuthenticationConfigurations.class, new SocialAuthenticationConfigurationsFetcher(registryService));
        entryFetcher.put(SwapPathBeans.class, new SwapPathBeansFetcher(registryService));
        entryFetcher.put(TaggingConfigurations.class, new TaggingConfigurationsFetcher(registryService));
        entryFetcher.put(TargetIndexMapsStoreEntry.class, new TargetIndexMapsStoreEntryFetcher(registryService));
        // This fetcher is given the store itself along with the task queue service and the server
        // licenses; a LICENCE action later evicts its cached value.
        entryFetcher.put(TaskQueueConfigurationHandler.class, new TaskQueueConfigurationHandlerFetcher(registryService, taskQueueService, serverLicenses, this));
        entryFetcher.put(UrlMappingStoreEntry.class, new UrlMappingStoreEntryFetcher());
        entryFetcher.put(UserTargetIndexsStoreEntry.class, new UserTargetIndexsStoreEntryFetcher(registryService));
        entryFetcher.put(UserTrackingStoreEntry.class, new UserTrackingStoreEntryFetcher(registryService));
        entryFetcher.put(WebletFilterConfiguration.class, new WebletFilterConfigurationFetcher(xletfactory));
        entryFetcher.put(XXEConfiguration.class, new XXEConfigurationFetcher(registryService));
        entryFetcher.put(XsrfContentStoreEntry.class, new XsrfContentStoreEntryFetcher());
        entryFetcher.put(AliasGroupMappingStoreEntry.class, new AliasGroupMappingStoreEntryFetcher());
    }

    @Override
    public MessageListener.Priority getPriority() {
        // Identifies this listener to cluster communication with the DBDATASTORE priority level.
        return MessageListener.Priority.DBDATASTORE;
    }

    @Override
    public void start() {
        super.start();
        // Registration comes after super.start(), and in stop unregistration comes before
        // super.stop(), so notifications are delivered only while the service is started.
        this.clusterCommunicationService.registerMessageListener(this);
    }

    @Override
    public void stop() {
        this.clusterCommunicationService.unregisterMessageListener(this);
        super.stop();
    }

    @Override
    public NotificationResult handleNotification(Notification notification) {
        // Stays the ignore result unless the notification is an RPC message, in which case the
        // invocation result is returned instead.
        NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;

        /**
         * First Step -> Lets process the Notifications by the DBStoreEntrys.
         */
        for (Class<? extends DBStoreEntry> key : entryFetcher.keySet()) {
            // Walks the supported types rather than the cached ones, and locks on each type's
            // Class object; clear(Class) and the loading step in get lock on the same object, so
            // removal and loading of one type do not interleave.
            synchronized (key) {
                DBStoreEntry entry = entryStore.get(key);
                // Types never loaded, or loaded as the placeholder, are skipped, because the
                // placeholder's methods throw.
                if (entry == null || entry == NULLENTRY) {
                    continue;
                }
                // Remove the cached entry if it asks to be removed
                if (entry.removeFromStore(notification)) {
                    // An entry that asks to be removed is not also passed to handleNotification;
                    // the next get for its type reloads it through the fetcher.
                    entryStore.remove(key);
                } else {
                    entry.handleNotification(notification);
                }
            }
        }

        /**
         * Second Step -> Lets analyze the Notification and delete some Caches
         */
        switch (notification.getType()) {
            case NOTIFICATION:
                // An action notification carries a series of actions, and each action may clear
                // one type or the whole store.
                ActionNotification actionNotification = ActionNotification.class.cast(notification);
                for (Action action : actionNotification) {
                    switch (action.getActionType()) {
                        case LICENCE:
                            // A licence change evicts the task queue configuration, whose fetcher
                            // was built with the server licenses.
                            clear(TaskQueueConfigurationHandler.class);
                            break;
                        case OTDSAUTHCONFIGURATION:
                            // Evicts only the OtdsAuthenticationConfiguration entry, so its
                            // fetcher runs again on the next get.
                            clear(OtdsAuthenticationConfiguration.class);
                            break;
                        case STRING:
                            StringAction stringAction = StringAction.class.cast(action);
                            // Of all string actions, only the key se-indexing-connector has an
                            // effect, and it clears the entire store rather than only
                            // IndexingConnectors; other keys change nothing.
                            if ("se-indexing-connector".equals(stringAction.getActionKey())) {
                                clear();
                            }
                            break;
                    }
                }
                break;
            case HOTDEPLOYMENT:
                HotDeploymentNotification deploymentNotification = HotDeploymentNotification.class.cast(notification);
                // Only DEPLOY evicts the weblet filter and cluster listener configurations, both
                // of which are fetched through the XLet factory; other deployment types leave the
                // cache as it is.
                switch (deploymentNotification.getDeploymentType()) {
                    case DEPLOY:
                        clear(WebletFilterConfiguration.class);
                        clear(ClusterListenerConfiguration.class);
                        break;
                }

                break;
            case RPC:
                RPCMessage rCPMessage = (RPCMessage) notification;
                // The message is invoked against this object; for example clearAllCaches is marked
                // as a reflective target of RPCMessage.invoke, and the invocation result becomes
                // this method's result.
                result = ClusterCommunicationUtils.invoke(rCPMessage, this, logger);
                break;
        }
        return result;
    }

    @Override
    public void clear() {
        // Empties the whole cache without taking any per-type lock, but the fetchers stay
        // registered, so every type reloads on its next get.
        this.entryStore.clear();
    }

    @SuppressWarnings("unchecked")
    private <T extends DBStoreEntry> T fetch(Class<T> key) {
        // Checking the cache again here, inside get's lock, lets a thread that waited for the lock
        // reuse the value another thread has just stored, instead of fetching it a second time.
        Object result = entryStore.get(key);
        if (result == null) {
            DBStoreEntryFetcher fetcher = entryFetcher.get(key);
            if (fetcher == null) {
                // Raised for any type that config did not register, which keeps get limited to the
                // supported types.
                throw new IllegalArgumentException("Unsupportet dbstore entry: " + key);
            }
            result = fetcher.fetch();
            if (result == null) {
                result = (T) NULLENTRY;
            }
        }
        return (T) result;
    }

    @ReflectionMarker(caller = "RPCMessage.invoke")
    public void clearAllCaches() {
        clear(JavaMethodActionHelper.class);
    }

    @Override
    public void clear(Class<? extends DBStoreEntry> entry) {
        // Locks on the type so that the removal does not interleave with a load of the same type
        // in get, or with notification handling for it.
        synchronized (entry) {
            this.entryStore.remove(entry);
        }
    }

    /**
     * Reads the cache first without locking; only on a miss does it lock the type, load through
     * fetch and store the result, which is never null because fetch puts the placeholder in its
     * place.
     */
    public <T extends DBStoreEntry> T get(Class<T> entry) {
        T result = ReflectionHelper.cast(this.entryStore.get(entry));
        if (result == null) {
            synchronized (entry) {
                result = fetch(entry);
                // Putting the value again after a cache hit inside fetch stores the same object,
                // so a waiting thread leaves the cache as it was.
                this.entryStore.put(entry, result);
            }
        }
        // The identity check against the shared placeholder turns it back into null, so callers
        // see null both on the first load and on later cache hits when the fetcher found nothing.
        if (NULLENTRY == result) {
            result = null;
        }
        return result;
    }
}
