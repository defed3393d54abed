/*
 * Keeps a map of named deployment points, each built from a hot-deploy configuration, and hands
 * out instances of the classes they load. Points form a parent tree: a point is registered only
 * once its parent is registered, and redeploy and purge act on a point together with every
 * descendant found in the map. config wires the services and the DeploymentPoint class, start
 * rebuilds all points from the registry and then listens for cluster messages, and stop undoes
 * that. Cluster notifications trigger deploys, registry reference rebuilds and status replies.
 * Whenever the set of classes changes, the iolet and weblet caches and two naming-service bindings
 * are dropped.
 */
package de.elvotec.idea.hotdeploy;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.ClusterFileTransferUtils;
import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.impl.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.model.Action;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.ContentAction;
import com.weldero.deliveryserver.clustercommunication.model.FileTransferMessage;
import com.weldero.deliveryserver.clustercommunication.model.HotDeploymentNotification;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.cache.Cache;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryManager;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.idea.bb.client.Weblet;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.InlineFunctionManager;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.util.discovery.SingletonEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lombok.Data;
import lombok.NonNull;

import org.apache.commons.collections.set.ListOrderedSet;

/**
 * Two locks are in play: the factory's own monitor serializes structural changes such as register,
 * reset, purge and hot deploy, while the deploymentPoints monitor guards each single read or write
 * of the map.
 */
@RevisionInfo(revision = "$Revision: 1.53.2.1 $", name = "$Name: 11.0.0.329_201201102318 $")
public class XLetFactory extends DefaultService implements MessageListener {

    private static Logger hotdeploymentLogger = LoggerFactory.getLogger(BasicLoggerConstants.HOTDEPLOYMENT);
    private static Logger logLogger = LoggerFactory.getLogger(BasicLoggerConstants.LOG);
    /**
     * Fallback class name used by config when the loader property is not set.
     */
    public static final String DEFAULT_CLASSLOADER_CLASS = "de.elvotec.idea.hotdeploy.DeploymentPoint";
    public static final String SYSPROP_DEPLOYMENT_LOADER = "de.elvotec.idea.hotdeploy.DeploymentLoader";
    /**
     * TreeMap keyed by point name, so every snapshot from deploymentPoints() is in name order, and
     * that order decides which point wins in the first-match lookups below.
     */
    private final Map<String, DeploymentPoint> deploymentPoints = MemoryManager.register(this.getClass().getName(), new TreeMap<String, DeploymentPoint>());
    /**
     * Loaded reflectively in config; registerDeploymentPoint creates one new instance of it per
     * configuration.
     */
    private Class<DeploymentPoint> deploymentPointClass;
    private InlineFunctionManager inlineFunctionManager;
    private ClusterCommunicationService clusterCommunicationService;
    private ObjectNamingService objectNamingService;
    private RegistryService registryService;
    /**
     * Refreshed by config and reconfig; while false, deploy() does nothing and file-transfer
     * requests are left ignored.
     */
    private boolean clusterDeployActive;
    private IoletCache ioletCache = new IoletCache();
    private WebletCache webletCache = new WebletCache();

    @Override
    public void init(ServiceInitContext initcontext) {
        super.init(initcontext);
        // The caches need the same init context as the service itself before their first lookup.
        ioletCache.init(initcontext);
        webletCache.init(initcontext);
    }

    /**
     * Returns a copy taken under the map lock, so callers can iterate while points are added or
     * removed.
     */
    public Collection<String> getDeploymentPoints() {
        synchronized (deploymentPoints) {
            return new HashSet<String>(deploymentPoints.keySet());
        }
    }

    /**
     * Snapshot in the map's name order; later changes to the map do not affect the returned list.
     */
    public Collection<DeploymentPoint> deploymentPoints() {
        synchronized (deploymentPoints) {
            return new ArrayList<DeploymentPoint>(deploymentPoints.values());
        }
    }

    /**
     * Wraps a single configuration as the pending set for the dependency-resolving overload.
     */
    public void registerDeploymentPoint(HotDeploymentConfig config) {
        Map<String, HotDeploymentConfig> undeployable = new HashMap<String, HotDeploymentConfig>();
        undeployable.put(config.getName(), config);
        registerDeploymentPoint(config, undeployable);
    }

    /**
     * Fixed-point loop: each pass registers every pending configuration whose parent is empty, the
     * default marker, or already registered, and repeats until a pass registers nothing. E.g.
     * pending {child(parent=base), base}: if child is visited first it waits, base registers, and
     * the next pass registers child. Configurations whose parent never appears stay unregistered
     * without a message. Returns at once if the given name is already registered, and any
     * throwable stops the remaining work and is logged.
     */
    private synchronized void registerDeploymentPoint(HotDeploymentConfig config, Map<String, HotDeploymentConfig> undeployable) {
        if (isRegistered(config.getName())) {
            return;
        }
        try {
            int deployCount;
            do {
                deployCount = 0;
                for (Iterator<HotDeploymentConfig> iterator = undeployable.values().iterator(); iterator.hasNext();) {
                    boolean deployable = true;
                    HotDeploymentConfig cfg = iterator.next();
                    // The class path is checked for each pending configuration on every pass,
                    // before its parent is tested.
                    XLetUtils.checkClasspath(cfg);
                    String parent = cfg.getParent();
                    if (!BasicStringTool.isEmptyString(parent) && !"#default#".equals(parent)) {
                        deployable = isRegistered(parent);
                    }
                    if (deployable) {
                        deployCount++;
                        // Removing through the iterator keeps the values view usable while the
                        // pass continues.
                        iterator.remove();
                        DeploymentPoint dp = deploymentPointClass.newInstance();
                        dp.init(null, this, cfg);
                        // The map key is the name the initialized point reports.
                        String name = dp.getName();
                        synchronized (deploymentPoints) {
                            deploymentPoints.put(name, dp);
                        }
                        // Inline-function instances of the new point go to the manager right away;
                        // getInstances yields an empty list when the point is inactive.
                        List<Object> objects = getInstances(name, HotDeployConstants.ObjectType.INLINEFUNCTION);
                        for (Object object : objects) {
                            inlineFunctionManager.addObject(name, object, false);
                        }
                    }
                }
            } while (deployCount > 0);
        } catch (Throwable th) {
            logLogger.log("", th);
        }
    }

    public DeploymentPoint getDeploymentPoint(String deploymentName) {
        DeploymentPoint result = null;
        synchronized (deploymentPoints) {
            result = deploymentPoints.get(deploymentName);
        }
        return result;
    }

    /**
     * Redeploys the point and every point beneath it. The handler is applied only to the first
     * name visited, which is the requested point because it was added first, and the rest are just
     * redeployed. Because the set is a ListOrderedSet, parents are visited before their children.
     */
    public synchronized void resetDeploymentPoint(String deploymentName, ParameterHandler handler) throws Throwable {
        DeploymentPoint dp = getDeploymentPoint(deploymentName);
        if (dp != null) {
            // The requested point's cached inline-function objects are cleared before any redeploy
            // starts.
            inlineFunctionManager.clearObjectCache(deploymentName);
            Set<String> dependencyTree = new ListOrderedSet();
            dependencyTree.add(dp.getName());
            collectDependencyTree(dependencyTree);
            for (String name : dependencyTree) {
                dp = getDeploymentPoint(name);
                if (handler != null) {
                    dp.resetConfiguration(null, handler, true);
                    handler = null;
                } else {
                    dp.redeploy(null, true);
                }
                inlineFunctionManager.clearObjectCache(name);
            }
            // Runs once after the whole tree is redeployed, so later lookups build fresh instances
            // from the new classes.
            resetHotDeploymentClasses();
        }
    }

    /**
     * Reads each child of the hot-deploy registry subtree as a configuration. A pass registers
     * every child whose parent is resolved, and passes repeat while at least one child was
     * registered and some remain.
     */
    private synchronized void buildDeploymentPoints() {
        ParameterHandler handler = RegistryUtils.getParameterHandler("reddot.idea.hotdeploy");
        List<String> children = handler.getChildren("");
        int count = 1;
        while (count > 0 && !children.isEmpty()) {
            count = 0;
            Collection<String> toRemove = new HashSet<String>();
            for (String child : children) {
                HotDeploymentConfig config = new HotDeploymentConfig(child, SubTreeParameterHandler.newInstance(handler, child));
                String parent = config.getParent();

                if (isParentResolved(parent)) {
                    registerDeploymentPoint(config);
                    toRemove.add(child);
                    count++;
                }
            }
            // Removal happens after the loop so the list is not changed while it is being
            // iterated.
            children.removeAll(toRemove);
            if (!children.isEmpty()) {
                // Lists, by configuration name, every child still unresolved after this pass.
                StringBuilder error = new StringBuilder("can not resolve parent dependency for hotdeployment points:");
                for (String child : children) {
                    HotDeploymentConfig config = new HotDeploymentConfig(child, SubTreeParameterHandler.newInstance(handler, child));
                    error.append(config.getName());
                    error.append(",");
                }
                hotdeploymentLogger.error("Dependency Error {}", error);
            }
        }
    }

    /**
     * Adds the transitive descendants of the names already in the set. Each pass scans a fresh
     * snapshot and adds any point whose parent is in the set, until a pass adds nothing, so a name
     * always enters after its parent. E.g. start {a}, points b(parent a) and c(parent b): in name
     * order b and then c are both added in the first pass, and the second pass adds none.
     */
    private void collectDependencyTree(Set<String> dependencyTree) {
        int added;
        do {
            added = 0;
            for (DeploymentPoint dp : deploymentPoints()) {
                if (!dependencyTree.contains(dp.getName()) && dependencyTree.contains(dp.getParent())) {
                    dependencyTree.add(dp.getName());
                    added++;
                }
            }
        } while (added > 0);
    }

    /**
     * Drops the cached classes first, then removes the point and all its descendants from the map
     * and calls cleanup on each.
     */
    public synchronized void purgeDeploymentPoint(String deploymentName) {
        DeploymentPoint dp = getDeploymentPoint(deploymentName);
        if (dp != null) {
            resetHotDeploymentClasses();
            inlineFunctionManager.clearObjectCache(deploymentName);
            Set<String> dependencyTree = new ListOrderedSet();
            dependencyTree.add(dp.getName());
            collectDependencyTree(dependencyTree);
            synchronized (deploymentPoints) {
                for (String name : dependencyTree) {
                    dp = deploymentPoints.remove(name);
                    dp.cleanup();
                    inlineFunctionManager.clearObjectCache(name);
                }
            }
        }
    }

    /**
     * For a registered point, the current configurations of the point and its descendants are
     * captured, everything is purged, and the fixed-point registration brings the tree back parent
     * first. An unregistered name is simply registered with the new configuration.
     */
    public synchronized void performHotDeploy(HotDeploymentConfig config) {
        Map<String, HotDeploymentConfig> undeployable = new HashMap<String, HotDeploymentConfig>();
        if (isRegistered(config.getName())) {
            Set<String> dependencyTree = new ListOrderedSet();
            dependencyTree.add(config.getName());
            collectDependencyTree(dependencyTree);
            for (String dpName : dependencyTree) {
                DeploymentPoint dp = getDeploymentPoint(dpName);
                if (dp != null) {
                    undeployable.put(dpName, dp.getConfig());
                }
            }
            // Written after the loop so the point itself comes back with the incoming
            // configuration instead of its old one.
            undeployable.put(config.getName(), config);
            // After the purge the name is no longer registered, so the isRegistered guard in
            // registerDeploymentPoint does not stop the re-registration.
            purgeDeploymentPoint(config.getName());
        } else {
            undeployable.put(config.getName(), config);
        }
        registerDeploymentPoint(config, undeployable);
    }

    /**
     * Works on a snapshot and removes only the names it cleaned up, so a point registered in the
     * meantime stays in the map.
     */
    public void purgeAllDeploymentPoints() {
        Set<String> toRemove = new HashSet<String>();
        for (DeploymentPoint dp : deploymentPoints()) {
            dp.cleanup();
            toRemove.add(dp.getName());
            inlineFunctionManager.clearObjectCache(dp.getName());
        }
        synchronized (deploymentPoints) {
            deploymentPoints.keySet().removeAll(toRemove);
        }
        resetHotDeploymentClasses();
    }

    /**
     * Rebuilds the configuration from the registry entry for this name and marks it corrupt, so
     * its class path is checked again on every later instance lookup.
     */
    private void deploy(String name) {
        if (clusterDeployActive) {
            ParameterHandler parameterHandler = RegistryUtils.getParameterHandler("reddot.idea.hotdeploy." + name);
            HotDeploymentConfig hotDeploymentConfig = new HotDeploymentConfig(name, parameterHandler);
            hotDeploymentConfig.setCorrupt(true);
            performHotDeploy(hotDeploymentConfig);
        }
    }

    /**
     * Configurations not marked corrupt are passed through without a check.
     */
    private void handleCorruptDeploymentPoint(DeploymentPoint deploymentPoint) {
        if (deploymentPoint.getConfig().isCorrupt()) {
            XLetUtils.checkClasspath(deploymentPoint.getConfig());
        }
    }

    /**
     * Concatenates the lists of every registered point; the names come from a HashSet, so the
     * order of the result is not fixed.
     */
    public <T> List<T> getInstances(HotDeployConstants.ObjectType type) {
        List<T> result = new ArrayList<T>();
        for (String deploymentPoint : getDeploymentPoints()) {
            List<T> listT = getInstances(deploymentPoint, type);
            result.addAll(listT);
        }
        return result;
    }

    /**
     * Returns an immutable empty list when the alias is unknown or inactive, or when the type is
     * not one of the six listed (IOLET and WEBLET included), so callers must not add to it.
     */
    public <T> List<T> getInstances(String alias, HotDeployConstants.ObjectType type) {
        List<T> result = Collections.emptyList();
        DeploymentPoint deploymentPoint = getDeploymentPoint(alias);
        if (deploymentPoint != null && deploymentPoint.isActive()) {
            handleCorruptDeploymentPoint(deploymentPoint);
            switch (type) {
                case CONTENTCHECKER:
                case PIPEOPERATION:
                case INLINEFUNCTION:
                case JAVAMETHODACTION:
                case COACLUSTERLISTENER:
                case WEBLETFILTER:
                    result = deploymentPoint.getInstances(type);
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public <T> T getInstance(String classname, Class[] signature, Object[] parameters) {
        T result = null;
        for (DeploymentPoint deploymentPoint : this.deploymentPoints()) {
            handleCorruptDeploymentPoint(deploymentPoint);
            result = (T) deploymentPoint.getInstance(classname, signature, parameters);
            if (result != null) {
                break;
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public <T> T getInstance(String classname, HotDeployConstants.ObjectType type) {
        T result = null;
        switch (type) {
            case CONTENTCHECKER:
            case PIPEOPERATION:
            case INLINEFUNCTION:
            case JAVAMETHODACTION:
                for (DeploymentPoint deploymentPoint : this.deploymentPoints()) {
                    if (!deploymentPoint.isActive()) {
                        continue;
                    }

                    if (!deploymentPoint.contains(classname, type)) {
                        continue;
                    }

                    handleCorruptDeploymentPoint(deploymentPoint);
                    result = (T) deploymentPoint.getInstance(classname, type);

                    break;  // found classname in hotdeployment, stop

                }
                break;
            case IOLET:
                // The key pairs class name and type; ioletCache's fetch override scans the points,
                // and resetHotDeploymentClasses empties the cache.
                BaseIolet iolet = ioletCache.lookup(new XLetCacheKey(classname, type));
                result = ReflectionHelper.cast(iolet);
                break;
            case WEBLET:
                Weblet weblet = webletCache.lookup(new XLetCacheKey(classname, type));
                result = ReflectionHelper.cast(weblet);
                break;
            default:
                break;
        }
        return result;
    }

    public boolean isRegistered(String deploymentPoint) {
        synchronized (deploymentPoints) {
            return deploymentPoints.containsKey(deploymentPoint);
        }
    }

    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);
        XLetUtils.config(context);
        inlineFunctionManager = (InlineFunctionManager)context.getService(SingletonEnum.INLINEFUNCTIONMANAGER);
        objectNamingService = (ObjectNamingService)context.getService(SingletonEnum.OBJECTNAMINGSERVICE);
        registryService = (RegistryService)context.getService(SingletonEnum.REGISTRYSERVICE);
        try {
            deploymentPointClass = ReflectionHelper.forName("XLetFactory.config",
                    context.getProperty(SYSPROP_DEPLOYMENT_LOADER,
                    DEFAULT_CLASSLOADER_CLASS));
        } catch (ClassNotFoundException ex) {
            hotdeploymentLogger.error("XLetFactory.config",ex);
        }
        clusterCommunicationService = (ClusterCommunicationService)context.getService(SingletonEnum.DSCLUSTERCOMMUNICATION);
        internConfig(context);
    }

    @Override
    public void reconfig(ServiceConfiguration context) {
        super.reconfig(context);
        internConfig(context);
    }

    public void internConfig(ServiceConfiguration context) {
        // The property defaults to "true", so cluster hot deploy is on unless the property says
        // otherwise.
        clusterDeployActive = BasicStringTool.isPositive(context.getProperty("reddot.cluster.hotdeploy.active", "true"));
    }

    @Override
    public void start() {
        super.start();
        // Clears the map before rebuilding, and the listener is registered last, so notifications
        // arrive only after the initial points exist.
        deploymentPoints.clear();
        buildDeploymentPoints();
        clusterCommunicationService.registerMessageListener(this);
    }

    private boolean isParentResolved(String parent) {
        // Same rule as in registerDeploymentPoint: an empty parent or the default marker counts as
        // resolved.
        boolean result = BasicStringTool.isEmptyString(parent) || "#default#".equals(parent);
        if (!result) {
            synchronized (deploymentPoints) {
                result = deploymentPoints.containsKey(parent);
            }
        }
        return result;
    }

    @Override
    public void stop() {
        super.stop();
        // The listener is removed before the map is cleared; points are not cleaned up here.
        clusterCommunicationService.unregisterMessageListener(this);
        deploymentPoints.clear();
    }

    /**
     * Unbinds the two cached naming-service entries and empties both caches so later lookups
     * rebuild from the current points.
     */
    private void resetHotDeploymentClasses() {
        objectNamingService.unbind("PipeOperationList");
        objectNamingService.unbind("evt:MethodActionHelper");
        webletCache.clearCache();
        ioletCache.clearCache();
    }

    public NotificationResult handleNotification(Notification notification) {
        // Unless a case below sets a result, the notification is answered as ignored.
        NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;
        switch (notification.getType()) {
            case FILETRANSFER:
                FileTransferMessage fileTransferMessage = FileTransferMessage.class.cast(notification);
                if (fileTransferMessage.getFileTransferType() == FileTransferMessage.FileTransferType.HOTDEPLOYMENT) {
                    String name = fileTransferMessage.getName();
                    DeploymentPoint deploymentPoint = getDeploymentPoint(name);
                    // A download URL is offered only for a known point, with cluster deploy active
                    // and its files passing the check.
                    if (deploymentPoint != null && clusterDeployActive && XLetUtils.checkFiles(name, deploymentPoint.getConfig())) {
                        result = new NotificationResult(ClusterFileTransferUtils.buildHotdeploymentpointUrl(name));
                    }
                }
                break;
            case HOTDEPLOYMENT:
                HotDeploymentNotification deploymentNotification = HotDeploymentNotification.class.cast(notification);
                switch (deploymentNotification.getDeploymentType()) {
                    case DEPLOY:
                        deploy(deploymentNotification.getDeploymentName());
                        break;
                    case SENDDEPLOY:
                        RegistryModificationBlock block = registryService.beginModification();
                        // A flag instead of a catch: any exception or error leaves it false, so
                        // finally cancels the block and the failure still propagates.
                        boolean commit=false;
                        try{
                            ParameterHandler handler = block.getParameterHandler("reddot.idea.hotdeploy." + deploymentNotification.getDeploymentName());
                            XLetUtils.buildReferences(deploymentNotification.getDeploymentName(), handler);
                            commit = true;
                        } finally {
                            if(commit){
                                registryService.commitModifcation(block);
                            } else {
                                registryService.cancelModification(block);
                            }
                        }
                        // Only a committed registry change is announced, and only while cluster
                        // deploy is active.
                        if (commit && clusterDeployActive) {
                            HotDeploymentNotification sendDeployNotification = new HotDeploymentNotification();
                            // The version is read after the commit, so it includes the references
                            // just built.
                            sendDeployNotification.setRequiredRegistryVersion(registryService.getVersion());
                            sendDeployNotification.setDeploymentName(deploymentNotification.getDeploymentName());
                            sendDeployNotification.setDeploymentType(HotDeploymentNotification.DeploymentType.DEPLOY);
                            ClusterCommunicationUtils.sendScheduledNotification(sendDeployNotification);
                        }
                        break;
                    case GETSTATUS:
                        // An unknown point or one without a configuration still yields a map, an
                        // empty one.
                        Map<String, DeploymentStatusBean> beans = Collections.emptyMap();
                        DeploymentPoint deploymentPoint = getDeploymentPoint(deploymentNotification.getDeploymentName());
                        if (deploymentPoint != null && deploymentPoint.getConfig() != null) {
                            beans = XLetUtils.buildStatusBeans(deploymentPoint.getConfig());
                        }
                        result = new NotificationResult(beans);
                        break;
                    default:
                        break;
                }
                break;
            case NOTIFICATION:
                {
                    ActionNotification actionNotification = ActionNotification.class.cast(notification);
                    // only the first action of the notification is evaluated
                    for (Action action : actionNotification) {
                        switch (action.getActionType()) {
                            case CONTENT:
                                {
                                    ContentAction contentAction = (ContentAction) action;
                                    if ("#name#".equals(contentAction.getProject()) && contentAction.getContentId().startsWith("coa:rdehotdeploy-")) {
                                        // The name is whatever follows the prefix; e.g. the prefix
                                        // followed by "shop" deploys "shop".
                                        String name = contentAction.getContentId().substring("coa:rdehotdeploy-".length());
                                        deploy(name);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                }
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public MessageListener.Priority getPriority() {
        return MessageListener.Priority.XLETFACTORY;
    }

    @RevisionInfo(revision = "$Revision: 1.53.2.1 $", name = "$Name: 11.0.0.329_201201102318 $")
    @Data
    private static class XLetCacheKey {

        private final @NonNull
        String classname;
        private final @NonNull
        HotDeployConstants.ObjectType type;
    }

    /**
     * Inner class so fetch can use the factory's point snapshot. The first point in name order
     * that returns an instance wins, init() runs on it before it is returned, and the result is
     * null when no point has the class; activity is not checked.
     */
    @RevisionInfo(revision = "$Revision: 1.53.2.1 $", name = "$Name: 11.0.0.329_201201102318 $")
    private class IoletCache extends Cache<XLetCacheKey, BaseIolet> {

        @Override
        protected BaseIolet fetch(XLetCacheKey key) {
            BaseIolet result = null;
            for (DeploymentPoint deploymentPoint : deploymentPoints()) {
                handleCorruptDeploymentPoint(deploymentPoint);
                result = (BaseIolet) deploymentPoint.getInstance(key.getClassname(), key.getType());
                if (result != null) {
                    result.init();
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Same lookup as IoletCache for weblets: the first point in name order that yields an instance
     * wins, and init() runs on it before it is returned.
     */
    @RevisionInfo(revision = "$Revision: 1.53.2.1 $", name = "$Name: 11.0.0.329_201201102318 $")
    private class WebletCache extends Cache<XLetCacheKey, Weblet> {
        @Override
        protected Weblet fetch(XLetCacheKey key) {
            Weblet result = null;
            for (DeploymentPoint deploymentPoint : deploymentPoints()) {
                handleCorruptDeploymentPoint(deploymentPoint);
                result = (Weblet) deploymentPoint.getInstance(key.getClassname(), key.getType());
                if (result != null) {
                    result.init();
                    break;
                }
            }
            return result;
        }
    }
}
