/*
 * Builds configuration objects from registry parameter trees on demand and caches each one in an
 * enum-keyed map until it is cleared. get checks the map, and on a miss it locks on the requested
 * constant, checks again and calls fetch, whose switch picks the builder for that constant. Most
 * builders walk the children of one registry subtree and create a configuration object per child,
 * scoped through SubTreeParameterHandler. Servers for task queues are narrowed to the local or
 * started cluster nodes. Date formats are assembled per locale from the language tags.
 */
package com.weldero.deliveryserver.configuration.api;

import com.weldero.deliveryserver.authentication.external.ExternalAuthenticationConfiguration;
import com.weldero.deliveryserver.authentication.socialauth.SocialAuthenticationConfiguration;
import com.weldero.deliveryserver.constraints.ConstraintsController;
import com.weldero.deliveryserver.taskqueue.api.TaskQueueConfigurationUtils;
import com.weldero.deliveryserver.taskqueue.api.TaskQueueService;
import com.weldero.deliveryserver.taskqueue.api.TaskQueueUtils;
import com.weldero.deliveryserver.taskqueue.model.TaskQueueConfiguration;
import com.weldero.deliveryserver.taskqueue.model.TaskQueueConfigurationHandler;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.MemoryManager;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.common.util.SynchronizedSimpleDateFormat;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.cluster.ClusterNodeManager;
import de.elvotec.idea.bb.attr.CookieConfiguration;
import de.elvotec.idea.bb.attr.CookieHandler;
import de.elvotec.idea.bb.server.ServerInfoImpl;
import de.elvotec.idea.bb.server.ServerLicenses;
import de.elvotec.idea.hotdeploy.HotDeployConstants;
import de.elvotec.idea.hotdeploy.XLetFactory;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.locale.LocaleTag;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.LangVersion;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;
import de.elvotec.liveserver.tagging.impl.TaggingConfiguration;
import de.elvotec.liveserver.tagging.impl.TaggingConfigurationImpl;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.searchengine.SearchEngineConfigurationUtils;
import de.elvotec.xmaps.searchengine.indexingconnector.IndexingConnectors;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.brickred.socialauth.SocialAuthConfig;

/**
 * Caches data built from the registry configuration until it is cleared.
 */
@RevisionInfo(revision = "$Revision: 1.62 $", name = "$Name: 11.0.0.329_201201102318 $")
public class RegistryDataStore {
    /**
     * Used only to log a social authentication connector whose configuration fails to load.
     */
    private static final Logger logger = LoggerFactory.getLogger(BasicLoggerConstants.CLUSTERING);

    /**
     * Each constant selects exactly one case in fetch and is also the cache key and the lock
     * object for its entry.
     */
    public enum RegistryData {
        SOCIALAUTH,
        SWAPPATH,
        PROJECT,
        TASKQUEUE,
        AVAILABLE_LOCALE_KEYS,
        LANGVERSION,
        TAGGINGCONFIGURATION,
        COOKIECONFIGURATION,
        EXTERNALAUTHENTICATION,
        WEBLETFILTER,
        COACLUSTERLISTENER,
        DATEGUESS
    }

    /**
     * Holds at most one built object per constant; a null value counts as not built, so get
     * rebuilds it on the next call.
     */
    private final Map<RegistryData, Object> store;

    private XLetFactory xletfactory;

    private RegistryService registryService;

    private TaskQueueService taskQueueService;

    private ServerLicenses serverLicenses;

    private ServerInfoImpl serverInfo;

    /**
     * Construct the RegistryDataStore with the necessary dependencies
     */
    public RegistryDataStore(ServiceConfigContext context) {
        // The five services are looked up by enum key and cast directly, so a service of another
        // type fails here with a ClassCastException.
        registryService = (RegistryService) context.getService(SingletonEnum.REGISTRYSERVICE);
        taskQueueService = (TaskQueueService) context.getService(SingletonEnum.TASKQUEUESERVICE);
        serverLicenses = (ServerLicenses) context.getService(SingletonEnum.SERVERLICENSES);
        serverInfo = (ServerInfoImpl) context.getService(SingletonEnum.SERVERINFO);
        xletfactory = (XLetFactory) context.getService(SingletonEnum.XLETFACTORY);
        // The store is created after the services and is registered with MemoryManager under a
        // fixed name; the map that register returns is the one kept.
        store = MemoryManager.register("RegistryDataStore.store", new EnumMap<RegistryData, Object>(RegistryData.class));
    }

    /**
     * get the instance of a data object for given type
     * <p/>
     * The object is built on first access while synchronized on the given type
     *
     * @param registryData the data you want to get
     * @return the data object of given type
     */
    public <T> T get(RegistryData registryData) {
        // First, unlocked read: a hit returns at once without synchronizing.
        T result = ReflectionHelper.<T>cast(store.get(registryData));
        // The lock is the enum constant itself, which the JVM shares, so every instance of this
        // class building the same key waits on the same monitor, while different keys build in
        // parallel.
        if (result == null) synchronized (registryData) {
            // Second read under the lock, so a thread that waited while another built the value
            // reuses it instead of building it again.
            result = ReflectionHelper.<T>cast(store.get(registryData));
            if (result == null) {
                // The build runs while the lock is held; a clear(data) for the same key waits
                // until the value has been stored.
                result = this.fetch(registryData);
                store.put(registryData, result);
            }
        }
        return result;
    }

    /**
     * Remove every value
     */
    public void clear() {
        // Empties the map without taking any of the per-key locks.
        store.clear();
    }

    /**
     * Remove given value
     *
     * @param data value that should be removed
     */
    public void clear(RegistryData data) {
        // Takes the same per-constant lock as get, so removal cannot fall between another thread's
        // build and its put.
        synchronized (data) {
            store.remove(data);
        }
    }

    /**
     * Builds a fresh object for one constant, reading the registry each time; every constant has a
     * case, so only a constant without one reaches default and yields null.
     */
    private <T> T fetch(RegistryData data) {
        Object result = null;

        switch (data) {
            case SOCIALAUTH:
                result = setupSocialAuthPropertiesObj();
                break;

            case SWAPPATH:
                final ParameterHandler parameterHandler =
                        registryService.getParameterHandler("reddot.idea.configuration.pathproperty.swapping");
                // Building the map from the subtree is delegated completely to
                // ProjectPropertyUtils.
                result = ProjectPropertyUtils.buildSwapPathDataMap(parameterHandler);
                break;

            case PROJECT:
                final Map<String, Project> projects = new HashMap<String, Project>();

                {
                    final ParameterHandler ph = registryService.getParameterHandler("reddot.xmaps.projects");
                    String path = "";
                    // One Project per direct child of the projects root, keyed by child name and
                    // initialized with a handler scoped to that child.
                    for (String child : ph.getChildren(path)) {
                        final Project project = new Project();
                        project.init(child, SubTreeParameterHandler.newInstance(ph, child));
                        projects.put(child, project);
                    }
                }
                result = projects;
                break;

            case TASKQUEUE:
                final TaskQueueConfigurationHandler handler = new TaskQueueConfigurationHandler();

                // Task queues come from three sources added in this order: the fixed connector
                // when active, then each active generic connector, then the license-gated indexing
                // connectors.
                if (SearchEngineConfigurationUtils.isVerityActive()) {
                    ParameterHandler tqParameterHandler = registryService.getParameterHandler("reddot.idea.configuration.verity");

                    final TaskQueueConfiguration taskQueueConfiguration = new TaskQueueConfiguration();
                    taskQueueConfiguration.setConnectorName("verity");
                    String[] servers = serversDefault(tqParameterHandler.getParameterValues("servers"));
                    taskQueueConfiguration.setServers(servers);
                    taskQueueConfiguration.setTaskQueueType(TaskQueueConfiguration.TaskQueueType.VERITY);

                    // This connector always gets the full generic project list.
                    List<String> projectList = TaskQueueConfigurationUtils.getGenericProjects();
                    taskQueueConfiguration.setProjects(projectList);

                    handler.addTaskQueueConfiguration(taskQueueConfiguration);
                }
                // API TaskQueue for all API connectors
                {
                    ParameterHandler tqParameterHandler =
                            registryService.getParameterHandler("reddot.idea.generic.search_engine");
                    // Connectors that are not active are skipped entirely and add no
                    // configuration.
                    for (String connectorName : tqParameterHandler.getChildren("")) {
                        if (SearchEngineConfigurationUtils.isConnectorActive(connectorName)) {
                            final TaskQueueConfiguration taskQueueConfiguration = new TaskQueueConfiguration();
                            final String[] servers = serversDefault(
                                    tqParameterHandler.getParameterValues(connectorName + "." + "servers"));
                            taskQueueConfiguration.setServers(servers);
                            // The type becomes APIOT7 only when gen_quelle equals this exact
                            // literal; a missing or different value gives API.
                            if ("OTCSSE".equals(tqParameterHandler.getParameter(connectorName + ".gen_quelle"))) {
                                taskQueueConfiguration.setTaskQueueType(TaskQueueConfiguration.TaskQueueType.APIOT7);
                            } else {
                                taskQueueConfiguration.setTaskQueueType(TaskQueueConfiguration.TaskQueueType.API);
                            }
                            String projectsString = tqParameterHandler.getParameter(connectorName + ".projects");
                            taskQueueConfiguration.setConnectorName(connectorName);

                            final List<String> genericProjects = TaskQueueConfigurationUtils.getGenericProjects();
                            // A projects value is split on commas and semicolons and kept only
                            // where it names a generic project; for "a;b,c" with generic projects
                            // [a, c] the list is [a, c]. If every name is dropped the list is
                            // empty, not the generic list.
                            if (!BasicStringTool.isEmptyString(projectsString)) {
                                List<String> list = new ArrayList<String>();
                                final StringTokenizer stringTokenizer =
                                        new StringTokenizer(projectsString, ",;");
                                while (stringTokenizer.hasMoreTokens()) {
                                    final String s = stringTokenizer.nextToken();
                                    if (genericProjects.contains(s))
                                        list.add(s);
                                }

                                taskQueueConfiguration.setProjects(list);
                            } else
                                taskQueueConfiguration.setProjects(genericProjects);

                            handler.addTaskQueueConfiguration(taskQueueConfiguration);
                        }
                    }
                }
                // Configurations from IndexingConnectors are added only when the server license
                // contains this module.
                if (serverLicenses.hasLicenseModule("SEIT")) {
                    final List<TaskQueueConfiguration> taskQueueConfigurations = IndexingConnectors.getInstanceFromONS().getTaskQueueConfiguration();
                    for (TaskQueueConfiguration taskQueueConfiguration : taskQueueConfigurations) {
                        handler.addTaskQueueConfiguration(taskQueueConfiguration);
                    }
                }
                // The handler is initialized with the task queue service only after all
                // configurations are added.
                handler.init(taskQueueService);
                result = handler;
                break;

            case AVAILABLE_LOCALE_KEYS:
                result = getAvailableLocaleTags();
                break;

            case LANGVERSION:
                // Reads the language version subtree into a new LangVersion.
                final ParameterHandler ph = registryService.getParameterHandler("reddot.langversion");
                LangVersion langVersion = new LangVersion();
                langVersion.init(ph);
                result = langVersion;
                break;

            case TAGGINGCONFIGURATION:
                // Maps project name to a map of tagging name to configuration; every project gets
                // an entry even when it has no taggings.
                Map<String, Map<String, TaggingConfiguration>> resultMap = new HashMap<String, Map<String, TaggingConfiguration>>();
                final ParameterHandler taggingHandlerPH = registryService.getParameterHandler("reddot.xmaps.projects");
                for (String project : taggingHandlerPH.getChildren("")) {
                    final Map<String, TaggingConfiguration> map = new HashMap<String, TaggingConfiguration>();
                    resultMap.put(project, map);
                    final ParameterHandler taggingHandler = SubTreeParameterHandler.newInstance(taggingHandlerPH, project + "." + "taggings");

                    for (String key : taggingHandler.getChildren("")) {
                        TaggingConfigurationImpl taggingConfiguration = new TaggingConfigurationImpl(project);
                        taggingConfiguration.init(SubTreeParameterHandler.newInstance(taggingHandler, key));
                        // Keyed by the configuration's own name, not the registry child key, so
                        // two children with the same name leave only the last one.
                        map.put(taggingConfiguration.getName(), taggingConfiguration);
                    }
                }
                result = resultMap;
                break;

            case COOKIECONFIGURATION:
                ParameterHandler parameterHandler1;

                Map<String, CookieConfiguration> projectCookieConfigurationCache = new HashMap<String, CookieConfiguration>();

                // PROJECT
                {
                    final ParameterHandler ph1 = registryService.getParameterHandler("reddot.xmaps.projects");
                    String path = "";
                    for (String project : ph1.getChildren(path)) {
                        // Create Handler
                        parameterHandler1 = SubTreeParameterHandler.newInstance(ph1, project);
                        // Keys come from CookieHandler so lookups there match the keys stored
                        // here.
                        String key = CookieHandler.getCookieConfigurationCacheKey(project);
                        CookieConfiguration configuration = new CookieConfiguration(project, parameterHandler1);
                        projectCookieConfigurationCache.put(key, configuration);
                    }
                }
                // GLOBAL
                {
                    // The global entry uses a null project and is put last, so if its key ever
                    // equals a project key the global configuration wins.
                    String key = CookieHandler.getCookieConfigurationCacheKey(null);
                    parameterHandler1 = registryService.getParameterHandler(CookieHandler.getRegistryAttributePrefix(null));
                    CookieConfiguration configuration = new CookieConfiguration(null, parameterHandler1);
                    projectCookieConfigurationCache.put(key, configuration);
                }

                result = projectCookieConfigurationCache;
                break;

            case EXTERNALAUTHENTICATION:
                Collection<ExternalAuthenticationConfiguration> externalAuthenticationConfigurations = new ArrayList<ExternalAuthenticationConfiguration>();

                {
                    final ParameterHandler authParameterHandler =
                            registryService.getParameterHandler("reddot.idea.auth.externalauthentication");
                    String path = "";

                    for (String child : authParameterHandler.getChildren(path)) {
                        final ParameterHandler pHandler = SubTreeParameterHandler.newInstance(authParameterHandler, child);
                        ExternalAuthenticationConfiguration externalAuthenticationConfigurationImpl = new ExternalAuthenticationConfiguration(pHandler);
                        // Only active configurations are kept, in the order the children are
                        // listed.
                        if (externalAuthenticationConfigurationImpl.isActive()) {
                            externalAuthenticationConfigurations.add(externalAuthenticationConfigurationImpl);
                        }
                    }
                }
                result = externalAuthenticationConfigurations;
                break;

            case WEBLETFILTER:
                // Both hot-deploy cases return whatever instances XLetFactory holds for the type
                // at build time.
                result = xletfactory.getInstances(HotDeployConstants.ObjectType.WEBLETFILTER);
                break;

            case COACLUSTERLISTENER:
                result = xletfactory.getInstances(HotDeployConstants.ObjectType.COACLUSTERLISTENER);
                break;

            case DATEGUESS:
                // Date formats are built per locale; see buildDateFormats.
                result = buildDateFormats();
                break;
            default:
                break;
        }

        return ReflectionHelper.<T>cast(result);
    }

    /**
     * Process the server list
     *
     * @param servers the servers from configuration
     * @return the processed servers
     */
    private String[] serversDefault(String[] servers) {
        // Narrows the configured servers to those this node can reach and falls back to a single
        // default entry when nothing is left.
        final ClusterNodeManager clusterNodeManager = ManagerFactory.getClusterNodeManager();
        final Collection<String> clusterNodes = clusterNodeManager.listStarted();
        String[] result = servers;

        // The local alias is the key of this server's bean, compared against the alias extracted
        // from each configured server string.
        String localAlias = serverInfo.getServerBean().getKey();
        if (result != null && result.length > 0) {
            List<String> serverList = new ArrayList<String>(result.length);
            for (String serverName : result) {
                String alias = TaskQueueUtils.extractServerAliasFromServer(serverName);
                // Local Server or Server in Cluster
                if (localAlias.equals(alias) || clusterNodes.contains(alias)) {
                    serverList.add(serverName);
                }
            }
            // A new array is built only when something was dropped; otherwise the input array
            // itself is returned.
            if (serverList.size() != result.length)
                result = serverList.toArray(new String[serverList.size()]);
        }

        // If no value specified, just use the local server, or the first node in the cluster
        if (result == null || result.length == 0) {
            // With no started nodes the fallback names the local server; otherwise it names
            // whichever started node the collection's iterator returns first.
            if (clusterNodes.isEmpty())
                result = new String[]{"1-" + localAlias};
            else
                result = new String[]{"1-" + clusterNodes.iterator().next()};
        }
        return result;
    }

    /**
     * Setup Social Authentication Configuration
     */
    public Map<String, SocialAuthenticationConfiguration> setupSocialAuthPropertiesObj() {
        // Public and also reached through the SOCIALAUTH case; the result maps connector name to
        // its configuration and holds only connectors whose active flag is positive.
        Map<String, SocialAuthenticationConfiguration> result = new HashMap<String, SocialAuthenticationConfiguration>();

        // collect all connectors which are active
        final ParameterHandler ph = registryService.getParameterHandler("reddot.idea.auth.socialauthentication");
        for (String connectorName : ph.getChildren("")) {
            // Each connector gets its own Properties, filled only from its providers whose
            // AuthProviderActive flag is positive.
            final Properties prop = new Properties();

            final ParameterHandler pHandler = SubTreeParameterHandler.newInstance(ph, connectorName);
            pHandler.getParameter("description");
            String connectorActive = pHandler.getParameter("active");

            if (BasicStringTool.isPositive(connectorActive)) {

                // now we add every provider found in the configuration
                for (String providerNetwork : pHandler.getChildren("provider")) {
                    ParameterHandler paramHandler = SubTreeParameterHandler.newInstance(pHandler, "provider" + "." + providerNetwork);
                    String isActive = paramHandler.getParameter("AuthProviderActive");
                    if (BasicStringTool.isPositive(isActive)) {
                        String serviceNetwork = paramHandler.getParameter("AuthServiceNetwork");
                        // Empty or missing key, secret and permission values fall back to
                        // "default" so setProperty, which rejects null values, always gets a
                        // string.
                        String oauth_key = StringUtils.defaultIfEmpty(paramHandler.getParameter("SelectionAuthOauthK"), "default");
                        String oauth_secret = StringUtils.defaultIfEmpty(paramHandler.getParameter("SelectionAuthOauthS"), "default");
                        String permission = StringUtils.defaultIfEmpty(paramHandler.getParameter("SelectionOauthPerms"), "default");
                        String successUrl = paramHandler.getParameter("SuccessURL");

                        // sets the key,secret,permission and successUrl properties in configuration
                        prop.setProperty(serviceNetwork + ".consumer_key", oauth_key);
                        prop.setProperty(serviceNetwork + ".consumer_secret", oauth_secret);
                        prop.setProperty(serviceNetwork + ".consumer_perms", permission);
                        // The success URL has no default and is set only when present, since a
                        // null value would make setProperty throw.
                        if (successUrl != null)
                            prop.setProperty(serviceNetwork + ".successurl", successUrl);
                    }
                }

                // A failure while loading the properties or building the constraints is logged and
                // skips only this connector; the others are still added.
                try {
                    final SocialAuthConfig config = new SocialAuthConfig();
                    config.load(prop);
                    // Constraints come from the connector's ds-constraints subtree.
                    final ConstraintsController constraintsController = ConstraintsController.newInstance(new SubTreeParameterHandler(pHandler, "ds-constraints"));
                    result.put(connectorName, new SocialAuthenticationConfiguration(config, constraintsController));
                } catch (Exception e) {
                    logger.error(
                            "RegistryDataStore.setupSocialAuthPropertiesObj - could not load social auth configuration properties",
                            e);
                }
            }
        }
        return result;
    }

    /**
     * Makes one SimpleDateFormat per pattern for the given locale; an invalid pattern throws
     * IllegalArgumentException, which aborts the whole DATEGUESS build so nothing is cached.
     */
    private Collection<SynchronizedSimpleDateFormat> buildDateFormats(String[] strings, Locale locale) {
        Collection<SynchronizedSimpleDateFormat> localeBasedDateFormats = new ArrayList<SynchronizedSimpleDateFormat>();
        for (String key : strings)
            localeBasedDateFormats.add(new SynchronizedSimpleDateFormat(new SimpleDateFormat(key, locale)));
        return localeBasedDateFormats;
    }

    /**
     * Adds the locale's built-in date formats for the four styles from SHORT to FULL, skipping any
     * style for which no instance is returned.
     */
    private Collection<SynchronizedSimpleDateFormat> buildDefaultLocaleDateFormats(Locale locale) {
        Collection<SynchronizedSimpleDateFormat> localeBasedDateFormats = new ArrayList<SynchronizedSimpleDateFormat>();
        for (int style : new int[]{DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG, DateFormat.FULL}) {
            DateFormat dateFormat = DateFormat.getDateInstance(style, locale);
            if (dateFormat != null)
                localeBasedDateFormats.add(new SynchronizedSimpleDateFormat(dateFormat));
        }
        return localeBasedDateFormats;
    }

    /**
     * Build up Date formats for better search relevance of searches of dates
     *
     * @return date formats mapped by locale
     */
    private Map<Locale, Collection<SynchronizedSimpleDateFormat>> buildDateFormats() {
        // Maps each locale to the formats to try; Locale.ROOT holds only the generic patterns from
        // the dateguess parameter.
        Map<Locale, Collection<SynchronizedSimpleDateFormat>> formats = new HashMap<Locale, Collection<SynchronizedSimpleDateFormat>>();
        final ParameterHandler parameterHandler = registryService.getParameterHandler("reddot.idea.searchservice");
        String[] values = parameterHandler.getParameterValues("dateguess");
        Collection<SynchronizedSimpleDateFormat> allLocales = new ArrayList<SynchronizedSimpleDateFormat>();
        if (values != null)
            allLocales.addAll(buildDateFormats(values, Locale.ROOT));
        // The root entry is added even when no generic patterns are configured, in which case its
        // list is empty.
        formats.put(Locale.ROOT, allLocales);

        // Reads the language tags straight from the registry rather than through the
        // AVAILABLE_LOCALE_KEYS cache entry.
        Map<String, LocaleTag> availableLocaleTags = getAvailableLocaleTags();
        for (final Iterator<String> localeTagIt = availableLocaleTags.keySet().iterator(); localeTagIt.hasNext(); ) {
            final String localeStr = localeTagIt.next();
            final Locale locale = LocaleHelper.getInstance().toLocale(localeStr);
            Collection<SynchronizedSimpleDateFormat> dateFormats = new ArrayList<SynchronizedSimpleDateFormat>();
            // If two tags map to the same Locale, the later one in iteration order replaces the
            // earlier entry.
            formats.put(locale, dateFormats);

            // Each locale's list is ordered by priority: its own patterns from dateguess.<tag>
            // when that child exists, then the four default styles, then the generic patterns; one
            // own pattern and two generic ones give 1 + 4 + 2 = 7 formats.
            if (parameterHandler.getChildren("dateguess").contains(localeStr)) {
                values = parameterHandler.getParameterValues("dateguess." + localeStr);
                if (values != null)
                    dateFormats.addAll(buildDateFormats(values, locale));
            }
            dateFormats.addAll(buildDefaultLocaleDateFormats(locale));
            // Only the references are copied, so the generic format objects are shared between the
            // root list and every locale list.
            dateFormats.addAll(allLocales);
        }
        return formats;
    }

    /**
     * Build up map of available language tags.
     *
     * @return map of LocaleTags mapped by their language tag
     */
    private Map<String, LocaleTag> getAvailableLocaleTags() {

        // Maps each language tag to its LocaleTag; children without a language value are skipped.
        Map<String, LocaleTag> availableLocaleTags = new HashMap<String, LocaleTag>();

        final ParameterHandler handler = registryService.getParameterHandler("reddot.idea.configuration.pathproperty.languages");

        String path = "";
        for (String child : handler.getChildren(path)) {
            final String tag = handler.getParameter(child + "." + "language");
            if (!de.elvotec.common.util.StringUtils.isEmptyString(tag)) {
                final LocaleTag localeTag = new LocaleTag(tag, handler.getParameter(child + "." + "def_display_name"));
                // A later child with the same language tag replaces the earlier LocaleTag.
                availableLocaleTags.put(tag, localeTag);
                Map<Locale, String> localeMap = localeTag.getDisplayMap();
                for (String names : handler.getChildren(child + "." + "locale_names")) {
                    // Display names go into the map returned by getDisplayMap, keyed by the locale
                    // parsed from local_language and holding local_name as the value.
                    final Locale locale = LocaleUtils.toLocale(handler.getParameter(child + "." + "locale_names" + "." + names + "." + "local_language"));
                    localeMap.put(locale, handler.getParameter(child + "." + "locale_names" + "." + names + "." + "local_name"));
                }
            }
        }
        return availableLocaleTags;
    }
}
