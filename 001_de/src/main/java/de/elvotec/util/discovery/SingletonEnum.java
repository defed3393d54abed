package de.elvotec.util.discovery;

/**
 * The service list of the server: each constant names the class of one service (fully qualified,
 * loaded by name) and the start level at which it is started. Levels are started in ascending
 * order; within a level in the order of the constants. A service whose class can't be loaded or
 * created is left out of the start.
 * <p>
 * Constants of level {@link #LEVEL_X} are not created by the framework: their instance is handed
 * over at run time with {@code Startup.startUp(SingletonEnum, Service)}.
 */
public enum SingletonEnum {

	// level 0: services without dependencies
	SERVICEMBEANSERVER("de.elvotec.util.discovery.ServiceMBeanServerImpl", 0),
	/**
	 * Class names are resolved at run time, so a constant may name a class that isn't on the class
	 * path; that service is then left out of the start.
	 */
	MONITORINGSERVICE("com.weldero.deliveryserver.monitoring.api.MonitoringService", 0),
	LOGGINGSERVICECONFIGURATION("de.elvotec.liveserver.logging.LoggingServiceConfigurationServiceImpl", 0),
	DSIOMONITORSERVICE("com.weldero.deliveryserver.util.DSIOMonitorService", 0),
	UUIDFACTORY("de.elvotec.liveserver.uuid.UUIDFactory", 0),
	RESOURCE_BINDER("de.elvotec.util.bind.ResourceBinder", 0),
	BEANSERIALIZERSERVICE("de.elvotec.liveserver.util.bean.BeanSerializerService", 0),

	// level 1: cluster communication, scheduling, workers, URNs, locks, transactions
	DSCLUSTERCOMMUNICATION("com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationService", 1),
	/**
	 * Position within a level sets the start order, so moving a constant changes when its service
	 * starts relative to its neighbours.
	 */
	SERVERSCHEDULER("de.elvotec.liveserver.utils.scheduler.ServerSchedulerImpl", 1),
	WORKERSERVICE("de.elvotec.liveserver.worker.WorkerService", 1),
	URN_STRATEGY_FACTORY("de.elvotec.idea.urn.impl.URNStrategyFactoryImpl", 1),
	URN_SERVICE_FACTORY("de.elvotec.idea.urn.impl.URNServiceFactoryImpl", 1),
	LOCKSERVICE("de.elvotec.liveserver.lock.api.DSLockService", 1),
	TRANSACTIONINFOMANAGER("de.elvotec.dbaccess.utils.TransactionInfoManagerImpl", 1),

	// level 2: server information and database access
	SERVERINFO("de.elvotec.idea.bb.server.ServerInfoImpl", 2),
	/**
	 * Level 2 starts only after all of level 1, so the scheduler, workers, locks and transaction
	 * info are already running here.
	 */
	DBACCESSSERVICE("de.elvotec.dbaccess.utils.DbAccessService", 2),

	// level 3: system configuration (switches the configuration to the system properties) and registry
	STARTUPSERVICE("de.elvotec.idea.bb.div.StartupService", 3),
	/**
	 * Listed after STARTUPSERVICE, so if that service replaces the configuration during config,
	 * this one reads the replaced configuration.
	 */
	REGISTRYSERVICE("com.weldero.deliveryserver.configuration.impl.RegistryServiceImpl", 3),
	CLUSTERREPLICATIONSERVICE("com.weldero.deliveryserver.clustercommunication.replication.api.ClusterReplicationService", 3),
	CLUSTERTRANSFERSERVICE("com.weldero.deliveryserver.clustercommunication.transfer.api.ClusterTransferService", 3),
	CLUSTERFILETRANSFERSERVICE("com.weldero.deliveryserver.clustercommunication.transfer.api.ClusterFileTransferService", 3),
	CIPHERMANAGERSERVICE("de.elvotec.liveserver.security.crypto.api.CipherManagerService", 3),

	// level 4: static settings, licences, helpers and basic services
	STATICINITIALIZE("de.elvotec.liveserver.util.StaticInitializeService", 4),
	DSHELPERPROVIDER("com.weldero.deliveryserver.dshelper.impl.DSHelperProviderService", 4),
	SERVERLICENSES("de.elvotec.idea.bb.server.ServerLicensesImpl", 4),
	MESSAGESERVICE("de.elvotec.idea.message.MessageServiceImpl", 4),
	PROJECTMONITORSERVICE("com.weldero.deliveryserver.project.ProjectMonitorServiceImpl", 4),
	TASKQUEUESERVICE("com.weldero.deliveryserver.taskqueue.api.TaskQueueService", 4),
	XLETFACTORY("com.weldero.deliveryserver.hotdeploy.api.XLetFactory", 4),
	EVENTWEBSERVICE("com.weldero.deliveryserver.ws.EventWebService", 4),
	HTTPSERVICESTORE("com.weldero.deliveryserver.http.service.api.HttpServiceStore", 4),
	RDEIDSERVICE("com.weldero.deliveryserver.util.rdeid.api.RdeIdService", 4),
	PORTLETIDABBREVIATIONSERVICE("de.elvotec.liveserver.portlet.PortletIdAbbreviationService", 4),
	IPAUTHENTICATIONSERVICE("de.elvotec.idea.bb.ipauthentication.IpAuthenticationService", 4),
	CHUNKEDBLOBSTREAMCONTROLLER("de.elvotec.idea.bb.cache.blob.ChunkedBlobStreamControllerImpl", 4),
	TAGGINGSERVICEFACTORY("de.elvotec.liveserver.tagging.api.TaggingServiceFactory", 4),
	CONTROLLERFACTORY("de.elvotec.gui.controller.ControllerFactory", 4),
	RESPONSETIMER("de.elvotec.idea.timing.ResponseTimerSerivce", 4),

	// level 5: weblet settings, data store, declarations, caches, dynaments, transport
	LEVEL5STATICINITIALIZE("de.elvotec.liveserver.util.Level5StaticInitializeService", 5),
	DBDATASTORE("com.weldero.deliveryserver.configuration.impl.DBDataStoreImpl", 5),
	EXTENSIONPOINTFACTORYSERVICE("com.weldero.deliveryserver.integration.common.impl.ExtensionPointFactoryServiceImpl", 5),
	PERMISSIONGROUPSERVICE("com.weldero.deliveryserver.permissiongroup.impl.PermissionGroupServiceImpl", 5),
	ATTRIBUTEDECLARATIONSERVICE("de.elvotec.idea.bb.attrdecl.AttributeDeclarationServiceImpl", 5),
	DECLARATIONSTORESERVICE("de.elvotec.idea.bb.declaration.DeclarationStoreServiceImpl", 5),
	CACHEWATCHDOG("de.elvotec.liveserver.cache.impl.watch.CacheWatchDog", 5),
	OBJECTNAMINGSERVICE("de.elvotec.idea.bb.cache.ons.ObjectNamingService", 5),
	CONSTRAINTEXPRESSIONCACHE("de.elvotec.xmaps.constraints.expressions.cache.ConstraintExpressionCacheImpl", 5),
	CONSTRAINTSHOLDERCACHE("de.elvotec.liveserver.cache.api.ConstraintsHolderCache", 5),
	PARAMETERHANDLERCACHE("de.elvotec.liveserver.parameterhandler.ParameterHandlerCacheServiceImpl", 5),
	PARAMETERHANDLERCONTEXTMANAGER("de.elvotec.liveserver.parameterhandler.context.ParameterHandlerContextManager", 5),
	RENDEREDSITECACHE("de.elvotec.xmaps.cache.RenderedSiteCache", 5),
	SEARCHENGINERESULTCACHE("de.elvotec.xmaps.cache.SearchEngineResultCache", 5),
	XSLENGINECACHE("de.elvotec.mlsupport.xslEngines.XslEngineCache", 5),
	INLINEFUNCTIONMANAGER("de.elvotec.liveserver.inlinefunction.InlineFunctionManagerExt", 5),
	XMLDYNAMENTFACTORY("de.elvotec.xmaps.dynament.support.XmlDynamentFactoryImpl", 5),
	TRANSPORT_ITEM_ZIP_ARCHIVE_STRATEGY_FACTORY("de.elvotec.xmaps.transport.ZipArchiveStrategyFactory", 5),
	TRANSPORTITEMFACTORY("de.elvotec.xmaps.transport.TransportItemFactory", 5),

	// level 6: sessions, authentication, search, background services
	CLIENTINFOSERVICE("de.elvotec.idea.bb.client.ClientInfoService", 6),
	WEBLETSESSIONPOOL("de.elvotec.idea.bb.client.WebletSessionPoolImpl", 6),
	COOKIEHANDLER("de.elvotec.idea.bb.attr.CookieHandler", 6),
	AUTHENTICATORSERVICE("com.weldero.deliveryserver.authentication.impl.AuthenticatorServiceImpl", 6),
	SEARCH_SERVER_SERVICE("de.elvotec.xmaps.searchengine.SearchServerServiceImpl", 6),
	PREFETCHRENEWALCACHEBUILDER("de.elvotec.xmaps.rendering.PrefetchRenewalCacheBuilderService", 6),
	VIGNETTESERVICE("com.weldero.deliveryserver.socialmedia.vignette.VignetteService", 6),
	ASYNCHRONOUSSERVICE("de.elvotec.idea.asynch.AsynchronousService", 6),
	RDBCONNECTIONPOOLSERVICE("de.elvotec.idea.rdb.RDBConnectionPoolService", 6),
	TASKLISTENERADAPTERSERVICE("de.elvotec.idea.task.TaskListenerAdapterService", 6),
	URLMODIFIER("de.elvotec.idea.bb.weblet.UrlModifier", 6),
	REPOSITORY_CONNECTOR_SERVICE("de.elvotec.idea.repository.RepositoryConnectorService", 6),
	REPOSITORYBRIDGEFACTORY("de.elvotec.idea.repository.RepositoryBridgeFactory", 6),
	REPORTINGSERVICE("de.elvotec.idea.report.ReportingService", 6),
	ONLINEREPORTACTIONFACTORY("de.elvotec.idea.report.OnlineReportActionFactory", 6),
	/**
	 * Last service of level 6; every constant listed above is started before level 7 begins.
	 */
	TRANSPORTITEMSTRATEGYABSTRACTFACTORY("de.elvotec.xmaps.transport.TransportItemStrategyAbstractFactory", 6),

	// level 7: everything is up (attribute declarations are checked from here on)
	STARTUPLEVEL7("de.elvotec.idea.bb.div.StartupLevel7Service", 7),

	// handed over at run time by the static resources filter
	STATICRESOURCEFILTER("de.elvotec.servlet.filter.StaticResourcesFilter$StaticResourceFilterService", SingletonEnum.LEVEL_X);

	/** Level of the services that are handed over at run time instead of being created. */
	public static final int LEVEL_X = -1;

	private final String className;

	/**
	 * 0 to 7 for services in the list, or LEVEL_X (-1) for those handed over at run time; a
	 * negative value can't clash with a real level.
	 */
	private final int level;

	private SingletonEnum(String className, int level) {
		// The class is loaded by this string, so a renamed or moved class must be changed here
		// too, or it is left out of the start.
		this.className = className;
		this.level = level;
	}

	/**
	 * @return the fully qualified name of the class implementing the service
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * @return the start level, or {@link #LEVEL_X}
	 */
	public int getLevel() {
		return level;
	}
}
