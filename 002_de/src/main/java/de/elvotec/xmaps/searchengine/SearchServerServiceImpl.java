/*
 * Starts, looks up, counts and removes search server instances, each provided by a search-service
 * extension point factory and keyed by a configuration alias. The lifecycle methods fetch the
 * collaborating services in config, register for cluster messages in start, and hand startup of
 * the configured servers to a reactivation worker. startSearchServer turns a registry parameter
 * handler into a configuration bean, limits indexing to servers listed in the task queue
 * configuration, and then starts or deletes the instance. Cluster notifications either push a
 * collection to matching running servers or start and stop servers when a connector configuration
 * changes. start and stop rely on the services fetched in config.
 */
package de.elvotec.xmaps.searchengine;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.Action;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.configuration.api.DBDataStore;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.ConnectorConfigurationAction;
import com.weldero.deliveryserver.integration.common.api.ExtensionPointFactory;
import com.weldero.deliveryserver.integration.common.api.ExtensionPointFactoryService;
import com.weldero.deliveryserver.integration.common.impl.ExtensionPoints;
import com.weldero.deliveryserver.searchservice.api.SearchServer;
import com.weldero.deliveryserver.searchservice.api.SearchServerConfiguration;
import com.weldero.deliveryserver.searchservice.api.SearchServerResponse;
import com.weldero.deliveryserver.searchservice.api.SearchServiceFactory;
import com.weldero.deliveryserver.searchservice.api.commands.AddCollectionCommand;
import com.weldero.deliveryserver.searchservice.api.exception.CommandException;
import com.weldero.deliveryserver.searchservice.api.exception.SearchServerException;
import com.weldero.deliveryserver.searchservice.base.SearchserverPassword;
import com.weldero.deliveryserver.searchservice.base.net.HttpDebugConfiguration;
import com.weldero.deliveryserver.taskqueue.api.TaskQueueConfigurationHandler;
import com.weldero.deliveryserver.taskqueue.api.TaskQueueUtils;
import com.weldero.deliveryserver.taskqueue.model.TaskQueueConfiguration;
import com.weldero.deliveryserver.util.bean.BeanSerializer;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.logging.TimerLogger;
import de.elvotec.liveserver.worker.WorkerService;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.xmaps.ui.GenericServiceConfigurationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Search server service that is also a cluster message listener; the service fields are null until
 * config runs and are read by nearly every method.
 */
@RevisionInfo(revision = "$Revision: 66193 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SearchServerServiceImpl extends DefaultService implements MessageListener, SearchServerService {
    private ExtensionPointFactoryService extensionPointFactoryService;
    private ClusterCommunicationService clusterCommunicationService;
    /**
     * Created and registered in init; startSearchServers only wakes it through the worker service,
     * so servers are started by the worker and not by the call itself.
     */
    private ReactivationWorker reactivationWorker;
    private WorkerService workerService;
    private RegistryService registryService;
    private DBDataStore dataStore;
    private ServerInfo serverInfo;

    /**
     * Only this property is copied into additionalConfigurationProps, and only when the
     * configuration defines it.
     */
    private static final String COLLECTION_LOOKUP_INTERVAL_KEY = "reddot.searchengine.collection.lookup.interval";

    /**
     * Replaced on every config and reconfig, so a property that has been removed from the
     * configuration no longer answers later lookups.
     */
    private Properties additionalConfigurationProps;
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.FULLTEXTSEARCH);

    @Override
    public void init(ServiceInitContext context) {
        super.init(context);
        // The worker is created once per init; config and reconfig leave it in place.
        reactivationWorker = new ReactivationWorker();
        add(context, reactivationWorker);
    }

    /**
     * Inject services which are needed
     *
     * @param context
     */
    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);

        // Search engine configuration handling runs before the services are fetched; internConfig
        // runs last and uses only the context properties.
        SearchEngineConfigurationUtils.config(context);
        extensionPointFactoryService = context.getService(ExtensionPointFactoryService.class);
        clusterCommunicationService = context.getService(DSClusterCommunicationService.class);
        registryService = context.getService(RegistryService.class);
        dataStore = context.getService(DBDataStore.class);
        serverInfo = context.getService(ServerInfo.class);
        workerService = context.getService(WorkerService.class);
        internConfig(context);
    }

    private void internConfig(ServiceConfiguration context) {
        // The debug property defaults to "false"; when it is set, HTTP debug output gets a
        // "searchservice" folder in the daily log directory, otherwise the directory is reset to
        // null.
        if (StringUtils.isPositive(context.getProperty("reddot.searchengine.service.debug", "false"))) {
            // Logdirectory for Searchserverservice
            File logDirectory = new File(FileNames.getDailyLogDir(), "searchservice");
            //noinspection ResultOfMethodCallIgnored
            logDirectory.mkdirs();

            HttpDebugConfiguration.setLogDirectory(logDirectory);
        } else {
            HttpDebugConfiguration.setLogDirectory(null);
        }
        // A fresh Properties object, so a lookup interval from an earlier configuration does not
        // survive when the property is missing now.
        additionalConfigurationProps = new Properties();
        String collectionLookupInterval = context.getProperty(COLLECTION_LOOKUP_INTERVAL_KEY, null);
        if (collectionLookupInterval != null) {
            additionalConfigurationProps.put(COLLECTION_LOOKUP_INTERVAL_KEY, collectionLookupInterval);
        }
    }

    @Override
    public void reconfig(ServiceConfiguration context) {
        super.reconfig(context);
        // Reconfiguration reruns the property handling only; the injected services fetched in
        // config are kept.
        SearchEngineConfigurationUtils.reconfig(context);
        internConfig(context);
    }

    /**
     * start all activated searchservers
     */
    public void startSearchServers() {
        logger.info("startSearchServers");
        // Returns once the worker has been woken; it does not wait for any server to reach
        // RUNNING.
        workerService.awake(reactivationWorker);
    }

    /**
     * Start a new SearchServer.
     *
     * @param paramHandler       Parameters
     * @param configurationAlias
     */
    public void startSearchServer(ParameterHandler paramHandler, String configurationAlias) {
        // The service id comes from the "gen_quelle" parameter; failures are logged as errors.
        String serviceId = paramHandler.getParameter("gen_quelle");
        startSearchServer(serviceId, configurationAlias, paramHandler, true);
    }

    /**
     * Start a new SearchServer.
     *
     * @param paramHandler Parameters
     */
    public void startSearchServer(ParameterHandler paramHandler) {
        String serviceId = paramHandler.getParameter("gen_quelle");
        // The handler's own name serves as the configuration alias.
        String configurationAlias = paramHandler.getName();
        startSearchServer(serviceId, configurationAlias, paramHandler, true);
    }

    /**
     * SearchServer starten.
     *
     * @param serviceId          ServiceID
     * @param configurationAlias Alias-Key
     * @param paramHandler       Parameters
     * @param logThrowable       whether the throwable should be logged with error
     */
    public void startSearchServer(String serviceId, String configurationAlias, ParameterHandler paramHandler, boolean logThrowable) {
        // The timer block is closed by try-with-resources and always receives the alias as its
        // result, including when no factory exists or startup fails.
        try (TimerLogger.TimerBlock block = TimerLogger.enterDebug(logger, "SearchServerService.startSearchServer", " Start Search Server, server={}", configurationAlias)) {
            // All three OpenText ids get the same label; the two legacy ids are also forced
            // inactive and mapped to "OTCSSE". Example: "ot7" sets activeStatus "false" and
            // becomes "OTCSSE", so unless the alias ends in ".tmp" the server is deleted rather
            // than started.
            if ("OT7HTTP".equalsIgnoreCase(serviceId) || "OT7".equalsIgnoreCase(serviceId) || "OTCSSE".equalsIgnoreCase(serviceId)) {
                // add label
                paramHandler.setParameter("gen_label", "OpenText Search Engine");
                if ("OT7HTTP".equalsIgnoreCase(serviceId) || "OT7".equalsIgnoreCase(serviceId)) {
                    // legacy search engine ids start deactivated
                    paramHandler.setParameter("activeStatus", "false");
                    // map legacy ids to the current service id
                    serviceId = "OTCSSE";
                }
            }
            logger.info("startSearchServers serviceId '{}' alias '{}'", serviceId, configurationAlias);
            // With no factory for the id, nothing is started or logged beyond the info line.
            SearchServiceFactory<SearchServerConfiguration> factory = getSearchServiceFactory(serviceId);
            if (factory != null) {
                try {
                    logger.debug("startSearchServers configuration.newInstance");
                    // A fresh configuration bean is created reflectively; any reflection failure
                    // is caught by the Throwable handler below.
                    SearchServerConfiguration configuration = factory.getUiConfigurationClass().newInstance();
                    BeanSerializer beanSerializer = new BeanSerializer();
                    beanSerializer.setRootPath("");
                    logger.debug("startSearchServers deserialize configuration");
                    // Ensure that attributes linked to configuration entities for the configured search server type are handled properly
                    GenericServiceConfigurationUtils.handleTabulatorAttributes(paramHandler, configuration.getClass());
                    // Both custom serializers must be registered before deserialize, so that
                    // password and string attributes are converted on the way into the bean.
                    beanSerializer.addSerializer(SearchserverPassword.class, new SearchserverPasswordSerializer());
                    beanSerializer.addSerializer(String.class, new InlineFunctionSerializer());
                    beanSerializer.deserialize(paramHandler, configuration);

                    // An alias ending in ".tmp" starts even when the configuration is inactive;
                    // for example "news.tmp" with activeStatus false still reaches startService.
                    if (configuration.getActiveStatus() || configurationAlias.endsWith(".tmp")) {
                        logger.debug("startSearchServer startService={}/{}", serviceId, configurationAlias);
                        // Indexing stays allowed only if this server's alias, or "testconnector",
                        // appears among the task queue servers; with no task queue configuration
                        // for the alias the flag is left as deserialized.
                        if (configuration.getIndexingAllowed()) {
                            boolean localIndexingAllowed = false;
                            // get a valid indexqueue server
                            final String serverAlias = serverInfo.getServerBean().getKey();
                            TaskQueueConfigurationHandler configurationHandler = dataStore.get(TaskQueueConfigurationHandler.class);
                            TaskQueueConfiguration taskQueueConfiguration = configurationHandler.getTaskQueueConfiguration(configurationAlias);
                            if (taskQueueConfiguration != null) {
                                for (String server : taskQueueConfiguration.getServers()) {
                                    String connectorServerAlias = TaskQueueUtils.extractServerAliasFromServer(server);
                                    if (connectorServerAlias.equals(serverAlias) ||
                                            // don't reset indexing state for unit testing
                                            "testconnector".equals(connectorServerAlias)) {
                                        localIndexingAllowed = true;
                                        break;
                                    }
                                }
                                if (!localIndexingAllowed) {
                                    configuration.setIndexingAllowed(false);
                                }
                            }
                        }
                        // Only the configuration adjusted above, possibly with indexing switched
                        // off, is passed to the factory.
                        factory.startService(configurationAlias, configuration);
                    } else {
                        logger.debug("startSearchServer stopService={}/{}", serviceId, configurationAlias);
                        // An inactive configuration removes any running instance under this alias;
                        // deleting an alias that was never started does nothing.
                        deleteSearchServer(serviceId, configurationAlias);
                    }
                } catch (Throwable ex) {
                    if (logThrowable) {
                        logger.error("cannot start search server - serviceId '{}' alias '{}'", ex, serviceId, configurationAlias);
                    } else {
                        logger.warn("cannot start search server - serviceId '{}' alias '{}' reason: {}", serviceId, configurationAlias, ex);
                    }
                }
            }
            block.setResult(configurationAlias);
        }
    }

    /**
     * Search for a specific searchservercinfiguration.
     *
     * @param serviceId          ServiceID
     * @param configurationAlias configuration alias
     * @return SearchServer
     */
    public SearchServer getSearchServer(String serviceId, String configurationAlias) {
        // Defaults to returning only servers whose status is "RUNNING".
        return getSearchServer(serviceId, configurationAlias, true);
    }

    public SearchServer getSearchServer(String serviceId, String configurationAlias, boolean runningOnly) {
        SearchServiceFactory<SearchServerConfiguration> factory = getSearchServiceFactory(serviceId);
        SearchServer result = null;
        if (factory != null) {
            result = factory.getService(configurationAlias);
            // A server that exists but is not "RUNNING" is reported as null when runningOnly is
            // set.
            if (result != null && runningOnly &&
                    !"RUNNING".equals(result.getStatus())) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Returns null when the extension point service has not been injected yet or no factory has
     * this id; the cast to the raw type is unchecked.
     */
    public SearchServiceFactory<SearchServerConfiguration> getSearchServiceFactory(String serviceId) {
        SearchServiceFactory<SearchServerConfiguration> factory = null;
        if (extensionPointFactoryService != null) {
            factory = (SearchServiceFactory) extensionPointFactoryService.getExtensionPointFactoryByID(ExtensionPoints.SEARCHSERVICE, serviceId);
        }
        return factory;
    }

    public SearchServer getSearchServer(String configurationAlias) {
        return getSearchServer(configurationAlias, true);
    }

    public SearchServer getSearchServer(String configurationAlias, boolean runningOnly) {
        SearchServer result = null;
        // Without a service id, every search-service factory is asked in the order the extension
        // point service returns them, and the first one holding the alias wins.
        for (final ExtensionPointFactory<?, ?> epf : extensionPointFactoryService.getExtensionPointFactories(ExtensionPoints.SEARCHSERVICE)) {
            SearchServiceFactory<?> factory = (SearchServiceFactory<?>) epf;
            result = factory.getService(configurationAlias);
            if (result != null) {
                break;
            }
        }
        // The running check applies to the first match only; a later factory with the same alias
        // is not considered.
        if (result != null && runningOnly &&
                !"RUNNING".equals(result.getStatus())) {
            result = null;
        }
        return result;
    }

    /**
     * Delete a searchserver.
     *
     * @param serviceId          ServiceID
     * @param configurationAlias Alias-Key
     * @throws SearchServerException if deletion not works
     */
    public void deleteSearchServer(String serviceId, String configurationAlias)
            throws SearchServerException {
        // Deletion is skipped silently when the factory or the alias is unknown.
        SearchServiceFactory<SearchServerConfiguration> factory = getSearchServiceFactory(serviceId);
        if (factory != null) {
            final SearchServer searchServer = factory.getService(configurationAlias);
            if (searchServer != null) {
                factory.deleteService(configurationAlias);
            }
        }
    }

    public List<SearchServer> getAllSearchServers(boolean activeOnly) {
        final List<SearchServer> result = new ArrayList<>();
        // loop over all SearchServiceFactories
        for (final ExtensionPointFactory<?, ?> epf : extensionPointFactoryService.getExtensionPointFactories(ExtensionPoints.SEARCHSERVICE)) {
            final SearchServiceFactory<?> factory = (SearchServiceFactory<?>) epf;
            // Alle Aliase durchgehen
            final Iterator<String> iter = factory.getServiceAliases();
            // loop over all search servers
            while (iter.hasNext()) {
                final String serviceAlias = iter.next();
                final SearchServer searchServer = factory.getService(serviceAlias);
                // Only "RUNNING" servers are collected; activeOnly additionally requires an active
                // configuration.
                if ("RUNNING".equals(searchServer.getStatus()) &&
                        (!activeOnly || searchServer.getConfiguration().getActiveStatus())) {
                    // The server is fetched a second time by alias, so the list holds what the
                    // factory returns at this moment.
                    result.add(factory.getService(serviceAlias));
                }
            }
        }
        return result;
    }

    /**
     * @return number of running search servers
     */
    public int getSearchServersCount() {
        // Counts servers in "RUNNING" state across all factories, whatever their active status.
        int result = 0;
        // loop over all SearchServiceFactories
        for (final ExtensionPointFactory<?, ?> epf : extensionPointFactoryService.getExtensionPointFactories(ExtensionPoints.SEARCHSERVICE)) {
            SearchServiceFactory<?> factory = (SearchServiceFactory<?>) epf;
            // Alle Aliase durchgehen
            Iterator<String> serverIter = factory.getServiceAliases();
            // iterate over all search servers
            while (serverIter.hasNext()) {
                SearchServer server = factory.getService(serverIter.next());
                if ("RUNNING".equals(server.getStatus())) {
                    result++;
                }
            }
        }
        return result;
    }

    /**
     * Are we on a server which runs the indexqueue.
     *
     * @param connectorConfig connector configuration
     * @return true if we are on the indexing hub server
     */
    public boolean isIndexQueueServer(ParameterHandler connectorConfig) {
        boolean isIndexQueueServer = false;
        // Entries in "servers" are split at their first "-" and the remainder is compared with the
        // local server key without regard to case; for example "q-Node1" matches a local key
        // "node1".
        final String serverAlias = serverInfo.getServerBean().getKey();
        // is local server stored as indexingserver in config ?
        String[] servers = connectorConfig.getParameterValues("servers");
        for (String indexServerAliasValue : servers) {
            String alias = org.apache.commons.lang.StringUtils.substringAfter(indexServerAliasValue, "-");
            if (serverAlias.equalsIgnoreCase(alias)) {
                isIndexQueueServer = true;
                break;
            }
        }
        return isIndexQueueServer;
    }

    @SuppressWarnings({"unchecked",})
    @Override
    public void start() {
        // The listener is registered before the servers are started, so that notifications sent
        // while startup runs are delivered to handleNotification.
        super.start();

        clusterCommunicationService.registerMessageListener(this);

        startSearchServers();
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public void stop() {
        // Each factory is destroyed before the listener is removed and the base service stops.
        for (final ExtensionPointFactory<?, ?> epf : extensionPointFactoryService.getExtensionPointFactories(ExtensionPoints.SEARCHSERVICE)) {
            epf.destroy();
        }
        clusterCommunicationService.unregisterMessageListener(this);
        super.stop();
    }

    /**
     * Message priority for searchserver service.
     */
    public Priority getPriority() {
        // Priority with which this listener is ordered among cluster message listeners.
        return Priority.SEARCHSERVERSERVICE;
    }

    @Override
    public String getConfigurationProperty(String key, String defaultValue) {
        // Only the collection lookup interval can be present; every other key returns
        // defaultValue.
        final String val = additionalConfigurationProps.getProperty(key, defaultValue);
        return val;
    }

    public NotificationResult handleNotification(Notification notification) {
        // The ignore result is returned in every case, including when actions were carried out.
        NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;

        // Only NOTIFICATION messages are handled; any other type is ignored.
        switch (notification.getType()) {
            case NOTIFICATION:
                @SuppressWarnings("unchecked")
                ActionNotification actionNotification = ActionNotification.class.cast(notification);
                // Actions are processed in order; a failure on one server does not stop the
                // remaining actions.
                for (Action action : actionNotification) {
                    switch (action.getActionType()) {
                        case SEARCHENGINECOLLECTION:
                            SearchEngineCollectionAction collectionAction = (SearchEngineCollectionAction) action;
                            for (final ExtensionPointFactory<?, ?> epf : extensionPointFactoryService.getExtensionPointFactories(ExtensionPoints.SEARCHSERVICE)) {
                                SearchServiceFactory<?> factory = (SearchServiceFactory<?>) epf;
                                // Alle Aliase durchgehen
                                final Iterator<String> iter = factory.getServiceAliases();
                                while (iter.hasNext()) {
                                    final String serviceAlias = iter.next();
                                    final SearchServer searchServer = factory.getService(serviceAlias);
                                    try {
                                        // A collection is added only to servers that are running,
                                        // active, have a product name equal to the action's
                                        // implementation name, and support AddCollectionCommand.
                                        if ("RUNNING".equals(searchServer.getStatus()) &&
                                                searchServer.getConfiguration().getActiveStatus() &&
                                                searchServer.getProductname().equals(collectionAction.getImplName()) &&
                                                searchServer.supportsCommand(AddCollectionCommand.class)) {
                                            AddCollectionCommand addCollectionCommand = searchServer.getCommand(AddCollectionCommand.class);
                                            addCollectionCommand.setCollection(collectionAction.getCollection());
                                            SearchServerResponse updateCollectionResponse = addCollectionCommand.execute();
                                            // An error response is only logged, wrapped in a
                                            // SearchServerException carrying the response
                                            // exception as cause; the collection is not retried.
                                            if (updateCollectionResponse.getException() != null || updateCollectionResponse.hasError()) {
                                                SearchServerException updateCollectionException = new SearchServerException("");
                                                updateCollectionException.initCause(updateCollectionResponse.getException());
                                                logger.warn("handleNotification updateCollection action={},searchserver={},error={}", updateCollectionException, collectionAction, searchServer, updateCollectionResponse.getError());
                                            }
                                        }
                                    } catch (CommandException e) {
                                        // Caught per server so that the remaining aliases and
                                        // factories are still processed.
                                        logger.warn("handleNotification updateCollection action={},searchserver={}", e, collectionAction, searchServer);
                                    }
                                }
                            }
                            break;
                        case CONNECTORCONFIGURATION:
                            ConnectorConfigurationAction configurationAction = (ConnectorConfigurationAction) action;
                            // Only connector changes for search servers are handled; other
                            // connector types are ignored.
                            if (configurationAction.getConnectorType() == ConnectorConfigurationAction.ConnectorType.SEARCHSERVER) {
                                if (configurationAction.isStarting()) {
                                    // Clears what the data store holds for the task queue
                                    // configuration handler before startSearchServer fetches it
                                    // again for the indexing check.
                                    dataStore.clear(TaskQueueConfigurationHandler.class);
                                    // The parameters are read from the registry under the generic
                                    // search engine prefix followed by the action's name, which
                                    // also serves as the alias.
                                    ParameterHandler handler = registryService.getParameterHandler("reddot.idea.generic.search_engine." + configurationAction.getName());
                                    // With no service id in the action, the overload that reads
                                    // "gen_quelle" from the parameters is used.
                                    if (configurationAction.getServiceId() != null) {
                                        startSearchServer(configurationAction.getServiceId(), configurationAction.getName(),
                                                handler, true);
                                    } else {
                                        startSearchServer(handler, configurationAction.getName());
                                    }
                                } else {
                                    try {
                                        // A stop removes the server; a failing deletion is logged
                                        // as a warning and not passed on.
                                        deleteSearchServer(configurationAction.getServiceId(), configurationAction.getName());
                                    } catch (SearchServerException ex) {
                                        logger.warn("handleNotification stopService {}", ex, configurationAction);
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }

        return result;
    }
}
