/*
 * Keeps a name-keyed table of hot deployment points, each pairing its registry configuration with
 * a URLClassLoader over the point's files, and creates objects from the active points on request.
 * start builds the table from the registry, deploying a point only once its parent is in the
 * table, so that a child's loader can use the parent's loader as its parent; stop closes every
 * loader. deploy rebuilds one point and the points below it, and a HOTDEPLOYMENT cluster
 * notification can trigger it or ask for a point's file status. Changes to the table are
 * synchronized on the factory, while object creation works on a copy of the active points taken
 * under that lock.
 */
package com.weldero.deliveryserver.hotdeploy.api;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.HotDeploymentNotification;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.hotdeploy.model.DeploymentFileBean;
import com.weldero.deliveryserver.hotdeploy.model.DeploymentStatusBean;
import com.weldero.deliveryserver.hotdeploy.model.HotDeploymentConfig;

import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.hotdeploy.HotdeployUtils;
import de.elvotec.idea.hotdeploy.XLetUtils;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The hot deployment service (XLETFACTORY): reads the deployment points below
 * "reddot.idea.hotdeploy" and creates the iolets, weblets and other classes they provide, each
 * point with its own class loader over its files.
 */
public class XLetFactory extends DefaultService implements MessageListener {

    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.HOTDEPLOYMENT);

    /** The deployed points by name, parents before children. */
    private final Map<String, DeployedPoint> deploymentPoints = new TreeMap<String, DeployedPoint>();

    /**
     * Taken from the service context in config; start and stop skip the listener registration and
     * removal while it is null.
     */
    private ClusterCommunicationService clusterCommunicationService;

    /**
     * Read from reddot.cluster.hotdeploy.active on config and reconfig; when false, DEPLOY
     * notifications from the cluster are ignored, while GETSTATUS requests are still answered.
     */
    private boolean clusterDeployActive;

    /**
     * A deployed point: its configuration and class loader.
     */
    private static final class DeployedPoint {
        /**
         * The configuration the point was deployed with; deploy reuses these to deploy the points
         * below a redeployed one again.
         */
        private final HotDeploymentConfig config;
        /**
         * Closed by close when the point is purged; each child point uses it as its parent loader.
         */
        private final URLClassLoader classLoader;

        DeployedPoint(HotDeploymentConfig config, URLClassLoader classLoader) {
            this.config = config;
            this.classLoader = classLoader;
        }
    }

    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);
        // XLetUtils is configured here, before start calls buildDeploymentPoints, which reaches
        // XLetUtils.files through registerDeploymentPoint.
        XLetUtils.config(context);
        clusterCommunicationService = context.getService(DSClusterCommunicationService.class);
        internConfig(context);
    }

    @Override
    public void reconfig(ServiceConfiguration context) {
        super.reconfig(context);
        internConfig(context);
    }

    private void internConfig(ServiceConfiguration context) {
        // With the property missing, the default "true" keeps cluster deploys on.
        clusterDeployActive = StringUtils.isPositive(context.getProperty("reddot.cluster.hotdeploy.active", "true"));
    }

    @Override
    public void start() {
        super.start();
        // The points are built before the listener is registered, so cluster notifications only
        // arrive once the startup table exists.
        buildDeploymentPoints();
        if (clusterCommunicationService != null) {
            clusterCommunicationService.registerMessageListener(this);
        }
    }

    @Override
    public void stop() {
        // The listener is removed first so that no DEPLOY notification creates points again while
        // they are being purged.
        if (clusterCommunicationService != null) {
            clusterCommunicationService.unregisterMessageListener(this);
        }
        purgeAllDeploymentPoints();
        super.stop();
    }

    /**
     * Deploys every point of the registry whose parent is deployed, round by round, until a
     * round deploys nothing.
     */
    private synchronized void buildDeploymentPoints() {
        // Any previous table is purged, closing its loaders, so a repeated build starts empty.
        purgeAllDeploymentPoints();
        ParameterHandler handler = RegistryUtils.getParameterHandler(HotDeployConstants.ROOT);
        // A copy, because names are removed from it while iterating once they are deployed.
        List<String> children = new ArrayList<String>(handler.getChildren(""));
        // Starting at 1 lets the first round run. Example: A without parent, B with parent C, C
        // with parent A, visited in that order: round 1 deploys A, skips B because C is not yet
        // deployed, then deploys C (count 2); round 2 deploys B; the list is empty and the loop
        // ends. A point whose parent is never deployed, because it is missing or in a cycle, ends
        // with a round of count 0 and stays in the list.
        int count = 1;
        while (count > 0 && !children.isEmpty()) {
            count = 0;
            for (java.util.Iterator<String> iterator = children.iterator(); iterator.hasNext();) {
                String child = iterator.next();
                // The configuration is read again in every round in which the point is still
                // waiting.
                HotDeploymentConfig config = HotdeployUtils.newHotDeploymentConfig(child, SubTreeParameterHandler.newInstance(handler, child));
                if (isParentResolved(config.getParent())) {
                    registerDeploymentPoint(config);
                    iterator.remove();
                    count++;
                }
            }
        }
        // What remains could not be deployed and is only logged; those points stay out of the
        // table.
        if (!children.isEmpty()) {
            logger.error("XLetFactory: can not resolve parent dependency for hotdeployment points: {}", children);
        }
    }

    /**
     * An empty parent and the "#default#" marker both mean the point hangs directly below the
     * factory's own class loader.
     */
    private boolean isParentResolved(String parent) {
        return StringUtils.isEmptyString(parent) || HotDeployConstants.DEFAULT_PARENT.equals(parent) || isRegistered(parent);
    }

    /**
     * Deploys the point with a class loader over its files; the class loader of the parent point
     * is the parent loader.
     *
     * @param config the configuration of the point
     */
    public synchronized void registerDeploymentPoint(HotDeploymentConfig config) {
        // Files whose URL cannot be formed are logged and left off the class path; the point is
        // still deployed with the rest.
        List<URL> urls = new ArrayList<URL>();
        for (DeploymentFileBean fileBean : XLetUtils.files(config.getName())) {
            try {
                urls.add(fileBean.getFile().toURI().toURL());
            } catch (MalformedURLException ex) {
                logger.warn("XLetFactory.registerDeploymentPoint: deploy={} file={}", ex, config.getName(), fileBean.getFile());
            }
        }
        // Without a deployed parent point, classes are resolved through the loader that loaded the
        // factory.
        ClassLoader parentLoader = XLetFactory.class.getClassLoader();
        String parent = config.getParent();
        if (!StringUtils.isEmptyString(parent) && !HotDeployConstants.DEFAULT_PARENT.equals(parent)) {
            DeployedPoint parentPoint = deploymentPoints.get(parent);
            if (parentPoint != null) {
                // A named parent that is not in the table also falls back to the factory's loader;
                // the callers in this class only get here once the parent is registered.
                parentLoader = parentPoint.classLoader;
            }
        }
        URLClassLoader classLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]), parentLoader);
        // buildDeploymentPoints and deploy purge first, so an earlier point of this name has its
        // loader closed before this put.
        deploymentPoints.put(config.getName(), new DeployedPoint(config, classLoader));
        logger.info("XLetFactory.registerDeploymentPoint: deploy={} urls={}", config.getName(), urls);
    }

    /**
     * Deploys the point again with the configuration of the registry.
     *
     * @param deploymentName the name of the point
     */
    public synchronized void deploy(String deploymentName) {
        // Configurations of all points are kept before the purge so that the points below the
        // redeployed one can be deployed again afterwards with their old configurations.
        List<HotDeploymentConfig> previous = new ArrayList<HotDeploymentConfig>();
        for (DeployedPoint point : deploymentPoints.values()) {
            previous.add(point.config);
        }
        // Removes the point and, recursively, every point below it, closing their loaders.
        purgeDeploymentPoint(deploymentName);
        // Only the redeployed point itself is read fresh from the registry.
        HotDeploymentConfig config = HotdeployUtils.newHotDeploymentConfig(deploymentName);
        // If the new parent is not deployed, the point and every point below it stay removed.
        if (isParentResolved(config.getParent())) {
            registerDeploymentPoint(config);
            // Kept configurations of points still in the table are skipped there, so only the
            // purged points below come back.
            registerPurgedPoints(previous);
        }
    }

    private void registerPurgedPoints(List<HotDeploymentConfig> configs) {
        boolean added = true;
        // Repeats passes until one deploys nothing, since a grandchild may come before its parent
        // in the list. Example: redeploying A with B below A and C below B: the first pass deploys
        // B, and C too if it comes after B; otherwise a second pass deploys C, and a last pass
        // adds nothing.
        while (added) {
            added = false;
            for (HotDeploymentConfig config : configs) {
                // The name test comes first, so only points missing from the table reach the
                // parent lookup; those are the purged points, each carrying the name of the parent
                // it had in the table.
                if (!isRegistered(config.getName()) && isRegistered(config.getParent())) {
                    registerDeploymentPoint(config);
                    added = true;
                }
            }
        }
    }

    /**
     * Removes the point and the points below it.
     *
     * @param deploymentName the name of the point
     */
    public synchronized void purgeDeploymentPoint(String deploymentName) {
        // A name not in the table makes this a no-op.
        DeployedPoint point = deploymentPoints.remove(deploymentName);
        if (point != null) {
            close(point);
            // Iterates a copy of the keys because the recursive calls remove entries; a child
            // already removed by an earlier recursion reads as null and is skipped.
            for (String child : new ArrayList<String>(deploymentPoints.keySet())) {
                DeployedPoint childPoint = deploymentPoints.get(child);
                if (childPoint != null && deploymentName.equals(childPoint.config.getParent())) {
                    purgeDeploymentPoint(child);
                }
            }
        }
    }

    /**
     * Removes all points.
     */
    public synchronized void purgeAllDeploymentPoints() {
        for (DeployedPoint point : deploymentPoints.values()) {
            close(point);
        }
        deploymentPoints.clear();
    }

    /**
     * An IOException from closing is only logged, so purging goes on with the next point.
     */
    private static void close(DeployedPoint point) {
        try {
            point.classLoader.close();
        } catch (java.io.IOException ex) {
            logger.warn("XLetFactory: close class loader of {}", ex, point.config.getName());
        }
    }

    /**
     * @return the names of the deployed points
     */
    public synchronized Collection<String> getDeploymentPoints() {
        return new ArrayList<String>(deploymentPoints.keySet());
    }

    /**
     * @return the configuration of the deployed point, or null
     */
    public synchronized HotDeploymentConfig getDeploymentConfig(String deploymentName) {
        DeployedPoint point = deploymentPoints.get(deploymentName);
        return point == null ? null : point.config;
    }

    public synchronized boolean isRegistered(String deploymentName) {
        return deploymentPoints.containsKey(deploymentName);
    }

    /**
     * Copies the active points under the lock, so the creation methods below load classes and run
     * constructors without holding the factory's lock; the copy follows the table's name order.
     */
    private synchronized List<DeployedPoint> activePoints() {
        List<DeployedPoint> result = new ArrayList<DeployedPoint>();
        for (DeployedPoint point : deploymentPoints.values()) {
            if (point.config.isActive()) {
                result.add(point);
            }
        }
        return result;
    }

    /**
     * @param alias an iolet or weblet alias
     * @param type IOLET or WEBLET
     * @return true if an active point registers the alias
     */
    public boolean containsAlias(String alias, HotDeployConstants.ObjectType type) {
        boolean result = false;
        for (DeployedPoint point : activePoints()) {
            // With HotDeploymentConfigImpl only IOLET and WEBLET have alias maps, so other types
            // answer false here.
            if (point.config.getClassName(type, alias) != null) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Creates an object of an active point: for IOLET and WEBLET the name is an alias, for the
     * other types a class name.
     *
     * @param name the alias or class name
     * @param type the kind of object
     * @return a new instance, or null if no active point provides it
     */
    @SuppressWarnings("unchecked")
    public <T> T getInstance(String name, HotDeployConstants.ObjectType type) {
        T result = null;
        for (DeployedPoint point : activePoints()) {
            String className = null;
            // IOLET and WEBLET resolve the alias through the point's map; JSONCONVERTER,
            // PORTALAPPLICATIONFILTER and UNSPECIFIED try the name as a class name in every active
            // point; the other types only try points that list the class for that type.
            switch (type) {
                case IOLET:
                case WEBLET:
                    className = point.config.getClassName(type, name);
                    break;
                case JSONCONVERTER:
                case PORTALAPPLICATIONFILTER:
                case UNSPECIFIED:
                    className = name;
                    break;
                default:
                    if (point.config.contains(name, type)) {
                        className = name;
                    }
                    break;
            }
            if (className != null) {
                // A point that yields no instance, for example because its loader cannot find the
                // class, lets the search go on to the next active point; the first instance
                // created is returned.
                result = (T) newInstance(point, className);
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Creates one object of each class the active points register for the type.
     *
     * @param type the kind of object
     * @return the new instances
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getInstances(HotDeployConstants.ObjectType type) {
        List<T> result = new ArrayList<T>();
        for (DeployedPoint point : activePoints()) {
            // A class listed by several active points gives one instance per point, each loaded
            // through that point's loader.
            for (String className : point.config.classnames(type)) {
                Object instance = newInstance(point, className);
                if (instance != null) {
                    result.add((T) instance);
                }
            }
        }
        return result;
    }

    private static Object newInstance(DeployedPoint point, String className) {
        Object result = null;
        try {
            // The point's loader finds classes in its own files and, through the parent chain, in
            // parent points and the factory's loader; passing true runs static initializers on
            // loading.
            Class<?> clazz = Class.forName(className, true, point.classLoader);
            result = clazz.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException ex) {
            logger.debug("XLetFactory.newInstance: deploy={} class={} not found", point.config.getName(), className);
        } catch (ReflectiveOperationException | LinkageError ex) {
            logger.warn("XLetFactory.newInstance: deploy={} class={}", ex, point.config.getName(), className);
        }
        return result;
    }

    @Override
    public NotificationResult handleNotification(Notification notification) {
        // Notifications of other types, and deployment types other than DEPLOY and GETSTATUS, get
        // the ignore result.
        NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;
        if (notification.getType() == Notification.NotificationType.HOTDEPLOYMENT) {
            HotDeploymentNotification deploymentNotification = (HotDeploymentNotification) notification;
            String name = deploymentNotification.getDeploymentName();
            switch (deploymentNotification.getDeploymentType()) {
                case DEPLOY:
                    // DEPLOY reads the point from this node's registry and redeploys it, unless
                    // cluster deploys are switched off.
                    if (clusterDeployActive) {
                        deploy(name);
                    }
                    break;
                case GETSTATUS:
                    Map<String, DeploymentStatusBean> beans = Collections.emptyMap();
                    // A point not in the table is answered with an empty map rather than null, so
                    // the sender gets a result for GETSTATUS.
                    if (isRegistered(name)) {
                        beans = XLetUtils.buildStatusBeans(name);
                    }
                    result = new NotificationResult((Serializable) beans);
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    @Override
    public Priority getPriority() {
        return Priority.XLETFACTORY;
    }
}
