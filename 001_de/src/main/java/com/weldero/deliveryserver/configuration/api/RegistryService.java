package com.weldero.deliveryserver.configuration.api;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.api.RequirementListener;
import com.weldero.deliveryserver.clustercommunication.model.Action;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.DefaultNotification;
import com.weldero.deliveryserver.clustercommunication.model.HotDeploymentNotification;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.clustercommunication.model.StringAction;
import com.weldero.deliveryserver.configuration.model.RegistryAction;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.manager.ConfigurationManager;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.AttributesParameterHandler;
import de.elvotec.idea.bb.attr.CookieHandler;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.logging.systemevent.SystemEventLogger;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.SingletonEnum;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Service class for the central registry. Handles the loading and the
 * modification of the registry.
 */
@RevisionInfo(revision = "$Revision: 1.23 $", name = "$Name: 11.0.0.329_201201102318 $")
public class RegistryService extends DefaultService implements MessageListener, RequirementListener {

	private static final Logger logger = LoggerFactory.getLogger(BasicLoggerConstants.CLUSTERING);

	private final static String VERSIONKEY = "reddot.idea.registry.version";

	/**
	 * Object wich is used for the synchronization between the threads while
	 * reading and writing the registry. Every time a write access has been
	 * performed to the registry, a registry update notification is dispatched
	 * to the cluster.
	 */
	private static class RegistryMonitor {
	}

	private final RegistryMonitor registryMonitor = new RegistryMonitor();

	/**
	 * Holds the derived attributes.
	 */
	private final AtomicReference<Attributes> attributes;

	/**
	 * Reference to the cluster communication service.
	 */
	private ClusterCommunicationService clusterCommunicationService;

	/**
	 * Reference to the data store for the registry.
	 */
	private RegistryDataStore registryDataStore;

	/**
	 * Attributes with parameter handler implementation.
	 */
	private final AttributesParameterHandler attributesParameterHandler;

	/**
	 * Holds the current version of the registry.
	 */
	private long currentVersion;

	public RegistryService() {
		this.attributes = new AtomicReference<Attributes>();
		this.attributesParameterHandler = new AttributesParameterHandler(null, AttributeConstants.Source.REGISTRY);
	}

	public void config(ServiceConfigContext context) {
		super.config(context);
		this.registryDataStore = new RegistryDataStore(context);
		RegistryUtils.config(context);
		this.clusterCommunicationService = (ClusterCommunicationService) context.getService(SingletonEnum.DSCLUSTERCOMMUNICATION);
		// Loads the registry during configuration, so reads work before start registers the
		// cluster listeners.
		readConfiguration();
	}

	public void start() {
		super.start();
		this.clusterCommunicationService.registerMessageListener(this);
		this.clusterCommunicationService.getClusterCommunicationHandler().registerRequirementListener(this);
	}

	public void stop() {
		// Unregisters in the reverse order of start before the base class stops.
		this.clusterCommunicationService.getClusterCommunicationHandler().unregisterRequirementListener(this);
		this.clusterCommunicationService.unregisterMessageListener(this);
		super.stop();
	}

	/**
	 * Reads the configuration only.
	 */
	public void readConfiguration() {
		SystemEventLogger.info("registry.read: time={}", System.currentTimeMillis());
		ConfigurationManager configManager = ManagerService.getConfigurationManager();
		// The attributes reference is replaced as a whole, so readers calling getAttributes see
		// either the old or the new snapshot.
		this.attributes.set(configManager.getConfigurationForReadOnly(DBIdent.RDEMASTER, null, 0));
		this.attributesParameterHandler.setAttributes(attributes.get());
		// A missing or non-numeric version key yields -1, so any positive version sent by another
		// node is treated as newer.
		this.currentVersion = StringUtils.toLong(this.attributesParameterHandler.getParameter(VERSIONKEY), -1L);
	}

	/**
	 * Returns the current attributes.
	 * 
	 * @return the current attributes.
	 * @see #getAttribute(String)
	 * @deprecated use a {@link ParameterHandler} for central read access.
	 */
	@Deprecated
	public Attributes getAttributes() {
		return this.attributes.get();
	}

	/**
	 * Returns the connector attribute.
	 * 
	 * @param aPath
	 *            the registry path that references the attribute.
	 * @return the connector attribute.
	 * @see #getAttributes()
	 * @deprecated use a {@link ParameterHandler} for central read access.
	 */
	@Deprecated
	public Attribute getAttribute(String aPath) {
		Attribute result = null;
		// A null snapshot or an empty path returns null instead of looking anything up.
		if (attributes.get() != null && !StringUtils.isEmptyString(aPath)) {
			result = BAO.Attributes().getAttributeByNameNoEx(this.attributes.get(), aPath);
		}
		return result;
	}

	/**
	 * Returns the current {@link ParameterHandler} from the registry. When the
	 * attributes are null, then an empty {@link ParameterHandler} will be
	 * returned.
	 * 
	 * @return the current {@link ParameterHandler} that reflects the current
	 *         connector attributes, or an empty possibly empty
	 *         {@link ParameterHandler}.
	 */
	public ParameterHandler getParameterHandler() {
		ParameterHandler result = this.attributesParameterHandler;
		// to ensure that a ParameterHandler is returned in all cases we return
		// an empty ParameterHandler just in case.
		if (this.attributes.get() == null) {
			// Built on each call while no attributes are loaded, so callers never receive null.
			result = new MapParameterHandler();
		}
		return result;
	}

	/**
	 * Returns the {@link ParameterHandler} from the registry located at the
	 * specified {@code path}. When the attributes are null, then an empty
	 * {@link ParameterHandler} will be returned.
	 * 
	 * @param path
	 *            the path to the registry section to be mapped as
	 *            {@link ParameterHandler} object.
	 * @return the current {@link ParameterHandler} that reflects the current
	 *         connector attributes or an empty possibly empty
	 *         {@link ParameterHandler}.
	 */
	public ParameterHandler getParameterHandler(String path) {
		ParameterHandler result = new SubTreeParameterHandler(getParameterHandler(), path);
		return result;
	}

	public NotificationResult handleNotification(Notification notification) {
		// Always returns the ignore result, whatever actions were processed.
		NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;
		switch (notification.getType()) {
		case NOTIFICATION: {
			ActionNotification actionNotification = ActionNotification.class.cast(notification);
			for (Action action : actionNotification) {
				switch (action.getActionType()) {
				case LICENCE:
					// A licence action drops only the task queue cache, while the
					// "se-indexing-connector" string action below clears every cached entry.
					this.registryDataStore.clear(RegistryDataStore.RegistryData.TASKQUEUE);
					continue;
				case STRING:
					StringAction stringAction = StringAction.class.cast(action);
					if ("se-indexing-connector".equals(stringAction.getActionKey())) {
						registryDataStore.clear();
					}
					continue;
				case REGISTRY:
					RegistryAction registryAction = (RegistryAction) action;
					// Held while comparing and reloading so the version check and currentVersion
					// stay consistent with concurrent writers and waitForRequirement.
					synchronized (this.registryMonitor) {
						// Only a strictly newer version triggers a reload; equal or older versions
						// are logged and skipped, so a node that sent the notification does not
						// reload its own change twice.
						if (registryAction.getVersion() > this.currentVersion) {
							long previousVersion = currentVersion;
							loadRegistry();
							logger.info(
								"RegistryService.handleNotification: read registry previous version={}, current version={}",
								previousVersion, currentVersion);
						} else {
							logger.info(
								"RegistryService.handleNotification: required version={} is older as current version={}",
								registryAction.getVersion(), currentVersion);
						}
					}
					continue;
				default:
					continue;
				}
			}
			break;
		}
		// A DEPLOY clears only the webletfilter and cluster listener caches; other deployment
		// types change nothing here. This case has no break, so it falls through to default.
		case HOTDEPLOYMENT: {
			HotDeploymentNotification deploymentNotification = (HotDeploymentNotification) HotDeploymentNotification.class.cast(notification);
			switch (deploymentNotification.getDeploymentType()) {
			case DEPLOY:
				this.registryDataStore.clear(RegistryDataStore.RegistryData.WEBLETFILTER);
				this.registryDataStore.clear(RegistryDataStore.RegistryData.COACLUSTERLISTENER);
			}
		}
		default:
			break;
		}
		return result;
	}

	/**
	 * Loads the current connector registry definitions from the database and
	 * clears the dependent caches.
	 */
	private void loadRegistry() {
		// load the common config
		readConfiguration();
		// clear the cookie handler cache (if available)
		try {
			// The cookie handler may be absent from the classpath; NoClassDefFoundError is caught
			// so a reload still clears the remaining caches.
			if (CookieHandler.getInstance() != null) {
				CookieHandler.getInstance().clearCache();
			}
		} catch (NoClassDefFoundError ex) {
			ex.printStackTrace(Console.ignore);
		}
		// clear the controller caches
		ControllerFactory.clear();
		this.registryDataStore.clear(); // the rest of the caches
	}

	public Priority getPriority() {
		return Priority.REGISTRYSERVICE;
	}

	private void dispatchRegistryUpdateNotification(Collection<String> modifiedAttributePaths) {
		// Reloads the local registry first so currentVersion reflects what was just committed,
		// then announces that version with the modified paths. Receivers compare it against their
		// own version in handleNotification.
		synchronized (this.registryMonitor) {
			loadRegistry();
			ActionNotification actionNotification = new ActionNotification("notification");
			actionNotification.add(new RegistryAction(modifiedAttributePaths, this.currentVersion));
			actionNotification.setAsynchron(true);
			this.clusterCommunicationService.dispatchNotification(actionNotification);
		}
	}

	/**
	 * Identifies modified attributes and triggers the reload of the registry
	 * across the cluster.
	 * 
	 * @param path
	 *            the path to 'path' argument to be set. 'path' may be null or
	 *            zero-length in which case 'attribute' will be stored at the
	 *            root level.
	 * @param attribute
	 *            the 'attribute' to be set.
	 * @see de.elvotec.dbaccess.manager.ConfigurationManager#setAttribute(String,
	 *      de.elvotec.dbaccess.idea.bb.attr.Attribute, Set)
	 * @deprecated use {@link #beginModification()} and
	 *             {@link #commitModifcation(RegistryModificationBlock)}
	 */
	@Deprecated
	public void setAttribute(String path, Attribute attribute) {
		synchronized (this.registryMonitor) {
			ConfigurationManager configurationManager = ManagerService.getConfigurationManager();
			Set<String> modifiedPaths = new HashSet<String>();
			configurationManager.setAttribute(path, attribute, modifiedPaths);
			incVersion(modifiedPaths);
		}
	}

	/**
	 * Identifies modified attributes and triggers the reload of the registry
	 * across the cluster.
	 * 
	 * @param path
	 *            The 'path' argument to find the parent attribute from. 'path'
	 *            may be null or zero-length, in which case 'name' will be
	 *            searched on the root level.
	 * @param name
	 *            the name of the attribute that has to be deleted.
	 * @see de.elvotec.dbaccess.manager.ConfigurationManager#deleteAttribute(String,
	 *      String, Set)
	 * @deprecated use {@link #beginModification()} and
	 *             {@link #commitModifcation(RegistryModificationBlock)}
	 */
	@Deprecated
	public void deleteAttribute(String path, String name) {
		synchronized (this.registryMonitor) {
			ConfigurationManager configurationManager = ManagerService.getConfigurationManager();
			Set<String> modifiedPaths = new HashSet<String>();
			configurationManager.deleteAttribute(path, name, modifiedPaths);
			incVersion(modifiedPaths);
		}
	}

	/**
	 * Replaces all current connector attributes with the new attributes.
	 * 
	 * @param newConfig
	 *            the new attributes.
	 */
	public void updateConfiguration(Attributes newConfig) {
		synchronized (this.registryMonitor) {
			// The version is written into the new configuration through a new handler,
			// before the new configuration is stored.
			ParameterHandler handler = new AttributesParameterHandler(newConfig, AttributeConstants.Source.REGISTRY);
			this.currentVersion++;
			handler.setParameter(VERSIONKEY, Long.toString(this.currentVersion));
			ConfigurationManager configurationManager = ManagerService.getConfigurationManager();
			Collection<String> modifiedAttributePaths = configurationManager.updateConfiguration(newConfig);
			dispatchRegistryUpdateNotification(modifiedAttributePaths);
		}
	}

	/**
	 * Prepares a {@link RegistryModificationBlock} that needs to be used when
	 * modification in the database are performed.
	 * 
	 * @return a prepared {@link RegistryModificationBlock}.
	 * @see RegistryModificationBlock#getAttributes()
	 * @see #commitModifcation(RegistryModificationBlock)
	 * @see #cancelModification(RegistryModificationBlock)
	 */
	public RegistryModificationBlock beginModification() {
		RegistryModificationBlock result = new RegistryModificationBlock();
		ConfigurationManager configManager = ManagerService.getConfigurationManager();
		TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEMASTER);
		tha.beginIfFirst();
		// The loaded attributes belong to the transaction tha; changes made through the block are
		// only written by commitModifcation and are discarded by cancelModification. Each call
		// must end with exactly one of them so the transaction is cleaned up.
		Attributes attributesDB = configManager.getConfigurationForUpdate(DBIdent.RDEMASTER, tha, 4);
		// A missing configuration is turned into a DatabaseException, so a returned block always
		// holds attributes and a transaction.
		if (attributesDB == null) {
			DatabaseException.throwAsDatabaseException("[runtime]", "RegistryService.beginModification: can not load configuration", null);
		}
		result.setAttributes(attributesDB);
		result.setTransactionHandler(tha);
		return result;
	}

	/**
	 * Commits the modifications held by the given
	 * {@link RegistryModificationBlock}.
	 * 
	 * @param registryModificationBlock
	 *            the prepared block.
	 * @see #beginModification()
	 * @see #cancelModification(RegistryModificationBlock)
	 */
	public void commitModifcation(RegistryModificationBlock registryModificationBlock) {
		synchronized (this.registryMonitor) {
			// The incremented version is written into the block before the commit, so the stored
			// registry carries the same number that is dispatched to the cluster. Example:
			// currentVersion 7 becomes 8, VERSIONKEY is stored as "8", and the RegistryAction
			// carries 8.
			this.currentVersion++;
			registryModificationBlock.getParameterHandler().setParameter(VERSIONKEY, Long.toString(this.currentVersion));
			TransactionHandlerUtils.cleanup(registryModificationBlock.getTransactionHandler(), true);
			dispatchRegistryUpdateNotification(registryModificationBlock.getModifiedAttributePaths());
		}
	}

	/**
	 * Cancels the modification of the {@link Attributes}.
	 * 
	 * @param registryModificationBlock
	 *            the prepared block.
	 * @see #beginModification()
	 * @see #commitModifcation(RegistryModificationBlock)
	 */
	public void cancelModification(RegistryModificationBlock registryModificationBlock) {
		TransactionHandlerUtils.cleanup(registryModificationBlock.getTransactionHandler(), false);
	}

	public RegistryDataStore getRegistryDataStore() {
		return this.registryDataStore;
	}

	public long getVersion() {
		return this.currentVersion;
	}

	/**
	 * Increments the registry version, stores it and triggers the reload of
	 * the registry across the cluster.
	 * 
	 * @param modifiedAttributePaths
	 *            the paths of the modified attributes.
	 */
	private void incVersion(Collection<String> modifiedAttributePaths) {
		// Each step here also increments the version, once here and once more in
		// commitModifcation, so one call raises it by two; e.g. 7 becomes 9.
		RegistryModificationBlock block = beginModification();
		this.currentVersion++;
		block.getParameterHandler().setParameter(VERSIONKEY, Long.toString(this.currentVersion));
		block.getModifiedAttributePaths().addAll(modifiedAttributePaths);
		commitModifcation(block);
	}

	public void waitForRequirement(Notification notification) {
		if (notification instanceof DefaultNotification) {
			DefaultNotification defaultNotification = (DefaultNotification) notification;
			// A required version of -1 or lower means the notification carries no registry
			// requirement, and nothing is waited for.
			if (defaultNotification.getRequiredRegistryVersion() > -1L) {
				synchronized (this.registryMonitor) {
					if (this.currentVersion < defaultNotification.getRequiredRegistryVersion()) {
						long previousVersion = this.currentVersion;
						int loops = 0;
						// Reloads from the database until the local version reaches the required
						// one, waiting up to 10 seconds between attempts on the monitor, which
						// releases it so writers can proceed. After more than five failed reloads
						// it gives up and continues with whatever version it has, so the caller is
						// not blocked indefinitely.
						while (this.currentVersion < defaultNotification.getRequiredRegistryVersion()) {
							loadRegistry();
							loops++;
							// Once the reload reached the required version, continue re-tests the
							// loop condition, which is now false, so the loop ends without
							// waiting.
							if (this.currentVersion >= defaultNotification.getRequiredRegistryVersion()) {
								continue;
							}
							try {
								this.registryMonitor.wait(10000L);
							} catch (InterruptedException ex) {
								// ignore notification interruption
								logger.ignore("RegistryService.waitForRequirement", ex);
							}
							if (loops > 5) {
								break;
							}
						}
						logger.info(
							"RegistryService.waitForRequirement: read registry required version={}, previous version={}, current version={}",
							defaultNotification.getRequiredRegistryVersion(), previousVersion, this.currentVersion);
					}
				}
			}
		}
	}

}
