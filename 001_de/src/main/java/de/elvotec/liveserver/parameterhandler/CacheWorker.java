/*
 * Writes pending changes held in the parameter handler cache back to the database, and refreshes
 * cached entries when content attributes change elsewhere in the cluster. Each process pass scans
 * the cache for entries with queued operations and groups their keys by handler type and key
 * prefix. It hands the groups to the cache's invalid-entry handler, then flushes each group:
 * content under a write lock and transaction, aggregation rules through the entry itself, and
 * users through an UpdateUser iolet request. A content flush that changed something is broadcast
 * to the cluster with this worker as originator. handleNotification ignores notifications carrying
 * that originator and resets cached content entries for attribute changes from other originators.
 */
package de.elvotec.liveserver.parameterhandler;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.Action;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.ContentAction;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.taskqueue.model.SearchEngineTaskAction;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.manager.NoSuchObjectException;
import de.elvotec.db.access.manager.NonUniqueException;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.BAOBase;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.user.DecorateUser;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.utils.ContentManagerHelper;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.dbaccess.utils.UserUpdateUtils;
import de.elvotec.dbaccess.xmaps.content.ContentParameterHandlerFetcher;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.cache.CacheEntry;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.user.CacheUserParameterHandler;
import de.elvotec.idea.util.ParameterHandlerConstants;
import de.elvotec.liveserver.lock.api.DSLockService;
import de.elvotec.liveserver.lock.api.LockNotGrantedException;
import de.elvotec.liveserver.lock.api.LockService;
import de.elvotec.liveserver.lock.api.LockType;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.operation.FlushOperation;
import de.elvotec.liveserver.parameterhandler.operation.Operation;
import de.elvotec.liveserver.parameterhandler.operation.OperationConstants;
import de.elvotec.liveserver.tagging.impl.db.AggregationRulesCacheEntry;
import de.elvotec.liveserver.utils.KeyPrefixIterator;
import de.elvotec.liveserver.worker.DefaultWorker;
import de.elvotec.liveserver.worker.WorkerProcessContext;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.MaintenanceSessionPoolHelper;
import de.elvotec.util.Requestor;
import de.elvotec.util.RequestorImpl;
import de.elvotec.util.bind.ResourceBinder;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.xmaps.content.ContentParameterHandler;
import de.elvotec.xmaps.content.ContentParameterHandlerFactory;
import de.elvotec.xmaps.content.StandardContentURN;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.searchengine.SearchEngineUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
$Revision: 65647 $
$Name: 16.0.0.687_201612052302 $
*/
@RevisionInfo(revision = "$Revision: 65647 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CacheWorker extends DefaultWorker implements MessageListener, CacheWorkerMBean {
	/**
	 * Log category shared with the rest of cache management, so flush failures and pass summaries
	 * appear with other cache messages.
	 */
	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.CACHE_MANAGEMENT);

	/**
	 * Pause between passes in milliseconds, set by internConfig from a value configured in
	 * seconds.
	 */
	private long sleepingTime;
	/**
	 * Cache that every flush, reset and delete in this class reads and changes; it also owns the
	 * invalid-entry handler that each pass feeds.
	 */
	private final ParameterHandlerCacheService parameterHandlerCache;
	/**
	 * Used only to unbind the per-user markers once a user entry has been written back.
	 */
	private ResourceBinder resourceBinder;
	/**
	 * Supplies the cluster-wide write lock on a final content that flushContentParameterHandler
	 * holds while writing it.
	 */
	private LockService lockService;
	/**
	 * Registered in start and unregistered in stop; also sends the notification after a content
	 * flush that changed something.
	 */
	private ClusterCommunicationService dsClusterCommunicationService;
	private ContentManagerHelper contentManagerHelper;
	/**
	 * Counters exposed through the MBean getters; each increments once per content flush that
	 * changed data or per aggregation entry flushed.
	 */
	private long flushContentCount;
	private long flushAggregationRulesCount;
	/**
	 * Lends the IDEA iolet sessions used for flushes and notification handling; every session
	 * taken is returned in a finally block.
	 */
	private final MaintenanceSessionPoolHelper sessionPoolHelper;
	private final de.elvotec.xmaps.content.ContentParameterHandlerFactory contentParameterHandlerFactory;

	/**
	 * Resolves the helpers at construction, while the services that need a config context are
	 * fetched later in config.
	 */
	public CacheWorker(ParameterHandlerCacheService parameterHandlerCache) {
		this.parameterHandlerCache = parameterHandlerCache;
		sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class);
		contentParameterHandlerFactory = DSHelperProvider.get(ContentParameterHandlerFactory.class);
	}

	/**
	 * Name of the worker thread, also used as the requestor name when another thread borrows the
	 * worker's identity.
	 */
	public String getThreadName() {
		return "ParameterHandlerPoolWorker";
	}

	public Logger getLogger() {
		return logger;
	}

	public long getSleepingTime() {
		return sleepingTime;
	}

	/**
	 * Takes milliseconds; a later config or reconfig call overwrites this value.
	 */
	public void setSleepingTime(long sleepingTime) {
		this.sleepingTime = sleepingTime;
	}

	/**
	 * some entries has some flush operations (OperationList). Every entry for project/
	 * content on the operation list will executed and the entry will reset with a new instance of the
	 * corresponding parameterhandler.
	 */
	public void process(WorkerProcessContext context) {
		// One key map per handler type, each mapping a key prefix to the cache keys sharing it, so
		// one database load and lock serve all entries of the same project and content.
		Map<ParameterHandlerConstants.ParameterHandlerType, Map<String, List<String>>> keyPrefixs = new EnumMap<ParameterHandlerConstants.ParameterHandlerType, Map<String, List<String>>>(
								ParameterHandlerConstants.ParameterHandlerType.class);
		keyPrefixs.put(ParameterHandlerConstants.ParameterHandlerType.CONTENT, new HashMap<String, List<String>>());
		keyPrefixs.put(ParameterHandlerConstants.ParameterHandlerType.TAGAGGREGATION,
								new HashMap<String, List<String>>());
		keyPrefixs.put(ParameterHandlerConstants.ParameterHandlerType.USER, new HashMap<String, List<String>>());
		// Total of queued operations over all entries, only used for the summary log line.
		long opertionCount = 0;

		Iterator<String> iterator = parameterHandlerCache.getCache().keyIterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			// The false argument is passed on every lookup in this class; the entries read here
			// are the ones later grouped and flushed.
			CacheEntryValue handler = parameterHandlerCache.get(key, CacheEntryValue.class, false);
			if (handler != null && handler.getOperationSize() > 0) {
				opertionCount += handler.getOperationSize();

				// Marks the pass as having done work only when at least one entry has queued
				// operations.
				context.setProcessed(true);
				String keyPrefix = null;
				switch (handler.getParameterHandler().getType()) {
					case CONTENT:
						ContentParameterHandler contentParameterHandler = (ContentParameterHandler) handler
								.getParameterHandler();
						// For content, the prefix is built from project and content with a null
						// third part, so entries of one content that differ only in that part, for
						// example two locales, end up in one group and are flushed together.
						keyPrefix = ParameterHandlerUtils.generatePoolKey(contentParameterHandler.getProjectName(),
								contentParameterHandler.getContentName(), null);
						break;
					case TAGAGGREGATION:
						AggregationRulesCacheEntry entry = (AggregationRulesCacheEntry) handler.getParameterHandler();
						keyPrefix = entry.getKeyPrefix();
						break;
					case USER:
						// A user entry's prefix is its own full key, so each user is flushed on
						// its own.
						keyPrefix = handler.getKey();
					default:
						break;
				}

				Map<String, List<String>> keyList = keyPrefixs.get(handler.getParameterHandler().getType());
				List<String> keys = keyList.get(keyPrefix);
				if (keys == null) {
					keys = new ArrayList<String>();
					keyList.put(keyPrefix, keys);
				}
				// The entry's full key is recorded under its prefix; the prefix picks the group,
				// the keys pick the entries to execute.
				keys.add(handler.getKey());
			}
		}

		for (Map.Entry<ParameterHandlerConstants.ParameterHandlerType, Map<String, List<String>>> entry : keyPrefixs
								.entrySet()) {
			// The invalid-entry handler receives all key groups before any flush starts;
			// flushContentParameterHandler later asks it to execute for a prefix.
			parameterHandlerCache.getInvalidEntryHandler().addKeyMap(entry.getValue(), entry.getKey());
		}

		// One session is shared by all content and user flushes of this pass and returned in the
		// finally block, even if a flush throws past the inner catches.
		IoletSession session = sessionPoolHelper.getIoletSession(WebletSessionPoolType.IDEA);
		int prefixSize = 0;
		try {
			for (Map.Entry<String, List<String>> entry : keyPrefixs
									.get(ParameterHandlerConstants.ParameterHandlerType.CONTENT).entrySet()) {
				// Counts groups of all three types, although the summary logs it as content count.
				prefixSize++;
				// Each group has its own try block, so a failing group is logged and the remaining
				// groups are still flushed.
				try {
					String keyPrefix = entry.getKey();
					List<String> keys = entry.getValue();
					flushContentParameterHandler(session, keyPrefix, keys);
				}
				catch (Exception exception) {
					logger.critical("CacheWorker.process:", exception);
				}
			}

			for (Map.Entry<String, List<String>> entry : keyPrefixs
									.get(ParameterHandlerConstants.ParameterHandlerType.TAGAGGREGATION).entrySet()) {
				prefixSize++;
				try {
					List<String> keys = entry.getValue();
					flushAggregationRulesCacheEntry(keys);
				}
				catch (Exception exception) {
					logger.critical("CacheWorker.process:", exception);
				}
			}

			for (Map.Entry<String, List<String>> entry : keyPrefixs
									.get(ParameterHandlerConstants.ParameterHandlerType.USER).entrySet()) {
				prefixSize++;
				try {
					String key = entry.getKey();
					flushUserCacheEntry(session, key);
				}
				catch (Exception exception) {
					logger.critical("CacheWorker.process:", exception);
				}
			}
		}
		finally {
			sessionPoolHelper.returnIoletSession(session);
		}

		// Runs after all groups were flushed and the session was returned.
		parameterHandlerCache.getInvalidEntryHandler().process();

		logger.info("CacheWorker.process: size={}, operation count={}, content count={}", parameterHandlerCache
								.getCache().getEntrySize(), opertionCount, prefixSize);
	}

	/**
	 * Writes one cached user to the database while holding the entry's monitor, then evaluates its
	 * flush operations and clears its queue. The queue is cleared even when the update threw,
	 * since the catch only logs.
	 */
	private void flushUserCacheEntry(Session session, String key) {
		CacheEntry<CacheEntryValue> entry = parameterHandlerCache.getCache().lookupEntry(key);
		if (entry != null) {
			CacheEntryValue cacheEntryValue = entry.getValue();
			if (cacheEntryValue != null) {
				synchronized (cacheEntryValue.getMonitor()) {
					CacheUserParameterHandler cacheUserParameterHandler = ParameterHandlerUtils.unwrapParameterHandler(
									cacheEntryValue, CacheUserParameterHandler.class);

					User user = cacheUserParameterHandler.getUser();
					try {
						// The request carries the undecorated user; the iuser alias and UpdateUser
						// name select the update that UserUpdateUtils.doUpdateUser performs with
						// the given session.
						IoletRequest req = new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "UpdateUser",
								user.undecorate());
						req.setParameter("iuser.write.user.attr.guarded", "yes");
						req.setParameter("writeAuthenticationData",
								Boolean.toString(cacheUserParameterHandler.isWriteAuthenticationData()));
						// Empty decorated user passed as dbResult; after the update it holds the
						// user as stored, which is read below.
						final DecorateUser dbResultUser = (DecorateUser) DecorateUser.wrap(BAO.User().newUser(), null);
						req.setParameter("dbResult", dbResultUser);
						UserUpdateUtils.doUpdateUser(session, req);
						// Authentication data is written at most once per requested write; the
						// flag is cleared only after the update returned without throwing.
						cacheUserParameterHandler.setWriteAuthenticationData(false);
						resourceBinder.unbind("flushuserdata:" + user.getLogin());

						// Only when the update produced a stored user with a non-empty login is
						// the decorated cache copy brought up to date.
						if ((dbResultUser.getUser() != null && dbResultUser.getUser().getLogin().isEmpty() == false)
												&& user instanceof DecorateUser) {
							// The db layer gets the stored user, then the after layer drops its
							// automatic reserved attributes and has its automatized attributes
							// initialized again.
							DecorateUser dbUser = (DecorateUser) DecorateUser.unwrap(user, "db");
							if (dbUser != null) {
								dbUser.setUser(dbResultUser.getUser());
								dbUser = (DecorateUser) DecorateUser.unwrap(user, "after");
								if (dbUser != null) {
									BAO.Attributes().removeAllAutomaticReserved(dbUser.getAttributes());
									BAOBase.User().initializeAutomatizedAttributes(dbUser);
								}
							}
						}
					}
					catch (Exception ex) {
						logger.warn("CacheWorker.flushUserCacheEntry: user={}", ex, user);
					}

					// Any FlushOperation reporting itself invalid marks the whole cache entry
					// invalid; valid ones leave the entry as it is.
					for (Operation operation : cacheEntryValue.getOperationList("flush")) {
						if (operation.getType() == OperationConstants.OperationType.FLUSH) {
							FlushOperation flushOperation = (FlushOperation) operation;
							if (!flushOperation.isValid()) {
								entry.setValid(false);
							}
						}
					}

					// Clears the queue after the write so the next pass does not pick this user up
					// again.
					cacheEntryValue.getOperations().clear();
					resourceBinder.unbind("flushUser:" + key);
				}
			}
		}
	}

	/**
	 * Flushes each aggregation rules entry under its own monitor; keys whose entry is no longer in
	 * the cache are skipped and not counted.
	 */
	private void flushAggregationRulesCacheEntry(Collection<String> keys) {
		for (String key : keys) {
			CacheEntryValue cacheEntryValue = parameterHandlerCache.get(key, CacheEntryValue.class, false);
			if (cacheEntryValue != null) {
				synchronized (cacheEntryValue.getMonitor()) {
					AggregationRulesCacheEntry entry = (AggregationRulesCacheEntry) cacheEntryValue
											.getParameterHandler();
					entry.flush(cacheEntryValue);
					flushAggregationRulesCount++;
				}
			}
		}
	}

	/**
	 * Calls super.config first, then looks up the cluster, binder and lock services; start uses
	 * the cluster service, so config has to run before start.
	 */
	public void config(ServiceConfigContext context) {
		super.config(context);

		dsClusterCommunicationService = context.getService(DSClusterCommunicationService.class);
		resourceBinder = context.getService(ResourceBinder.class);
		lockService = context.getService(DSLockService.class);
		contentManagerHelper = DSHelperProvider.get(ContentManagerHelper.class);
		internConfig(context);
	}

	private void internConfig(ServiceConfiguration context) {
		// The configured value is in seconds with a default of 60, so the default pause is 60 *
		// 1000 = 60000 ms.
		sleepingTime = context.getLong("reddot.xmaps.attributeproxy.sleepingtime", 60L) * 1000L;
	}

	/**
	 * Reapplies only the pause; the services fetched in config are kept.
	 */
	public void reconfig(ServiceConfiguration context) {
		super.reconfig(context);
		internConfig(context);
	}

	/**
	 * The listener is registered after the worker itself has started, so notifications only arrive
	 * once it runs.
	 */
	@Override
	public void start() {
		super.start();
		dsClusterCommunicationService.registerMessageListener(this);
	}

	/**
	 * Unregisters first, so no notification is handled while or after the worker stops.
	 */
	@Override
	public void stop() {
		dsClusterCommunicationService.unregisterMessageListener(this);
		super.stop();
	}

	/**
	 * The requestor set for the final pass is restored in the finally block even if process
	 * throws, and super.destroy runs after it.
	 */
	public void destroy() {
		WorkerProcessContext context = new WorkerProcessContext();
		// One last pass flushes any operations still pending before the worker is destroyed. It
		// runs in the thread that shuts the services down.
		Requestor previousRequestor = setWorkerRequestor();
		try {
			process(context);
		} finally {
			ThreadCenter.getThreadInfo().setRequestor(previousRequestor);
		}

		super.destroy();
	}

	/**
	 * Lets a thread without requestor (the threads that shut down or deliver notifications) work
	 * under the worker's requestor, as the worker's own thread does: the maintenance session is
	 * bound to the requestor of the thread.
	 *
	 * @return the previous requestor of the thread, to be set again afterwards
	 */
	private Requestor setWorkerRequestor() {
		// Keeps an existing requestor and only fills in the worker's own when the thread has none.
		ThreadInfo threadInfo = ThreadCenter.getThreadInfo();
		Requestor result = threadInfo.getRequestor();
		if (result == null) {
			threadInfo.setRequestor(new RequestorImpl(getThreadName(), getThreadName(), Requestor.RequestorType.SERVICE));
		}
		// May return null; the callers then set null again afterwards, removing the requestor that
		// was added here.
		return result;
	}

	/**
	 * Always answers with the ignore result, whatever was done. The originator check drops
	 * notifications sent by a flushContentParameterHandler call, which is what keeps a flush from
	 * resetting the entries it just wrote.
	 */
	public NotificationResult handleNotification(Notification notification) {
		NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;

		if (notification.getType() == Notification.NotificationType.NOTIFICATION) {
			ActionNotification actionNotification = (ActionNotification) notification;
			if (!"parameterHandlerCacheWorker".equals(actionNotification.getOriginator())) {
				// Binds a requestor and takes a session for the whole loop; both are given back in
				// the finally block in reverse order.
				Requestor previousRequestor = setWorkerRequestor();
				IoletSession session = sessionPoolHelper.getIoletSession(WebletSessionPoolType.IDEA);

				try {
					for (Action action : actionNotification) {
						if (action.getActionType() == Action.ActionType.CONTENT) {
							ContentAction contentAction = (ContentAction) action;

							if (contentAction.isAttributeChanged()) {
								String contentName = contentAction.getContentId();
								String projectId = contentAction.getProject();

								logger.debug("CacheWorker.handleNotification: reset ContentAttribute {}:{}:", new Object[] { projectId,
								                contentName });
								// The notification's creation time is passed as reset time, while
								// a flush resets with 0.
								reset(projectId, contentName, notification.getCreationTime());
							}
						}
					}
				}
				finally {
					sessionPoolHelper.returnIoletSession(session);
					ThreadCenter.getThreadInfo().setRequestor(previousRequestor);
				}
			}
		}

		return result;
	}

	/**
	 * Adds this instance's hashCode, so two workers in one process get different listener ids.
	 */
	public String getReadableBestId() {
		return "ParameterHandlerCacheWorker" + hashCode();
	}

	public int getListenerPriority() {
		// The literal is Integer.MIN_VALUE, the lowest int value.
		return 0x80000000;
	}

	/**
	 * Flushes one content on request: it collects all cache keys under that content's prefix and
	 * flushes them like a group of a pass, holding the caller's session.
	 */
	public void flush(CoaSession session, String projectId, String contentId) {
		String keyPrefix = ParameterHandlerUtils.generatePoolKey(projectId, contentId, null);
		Collection<String> keys = getKeyPrefixList(keyPrefix);
		flushContentParameterHandler(session, keyPrefix, keys);
	}

	/**
	 * The key is built with a null value and 0 as its last two parts only to obtain the prefix
	 * shared by all entries of that rule.
	 */
	public void flushTagging(String configurationProject, String configurationName, String ruleName) {
		AggregationRulesCacheEntry.AggregationRulesCacheEntryKey key = new AggregationRulesCacheEntry.AggregationRulesCacheEntryKey(
								configurationProject, configurationName, ruleName,
								null, 0L);
		String keyPrefix = key.getPrefix();
		Collection<String> keys = getKeyPrefixList(keyPrefix);
		flushAggregationRulesCacheEntry(keys);
	}

	/**
	 * Refreshes the cached entries of one content from the database without executing their queued
	 * operations and without taking the content lock. If the project or the final content no
	 * longer exists the entries are deleted; if no key matches nothing happens.
	 */
	private void reset(String projectId, String contentId, long resetTime) {
		String keyPrefix = ParameterHandlerUtils.generatePoolKey(projectId, contentId, null);
		Collection<String> keys = getKeyPrefixList(keyPrefix);

		logger.debug("CacheWorker.reset: {}", new Object[] { keyPrefix });
		if (!keys.isEmpty()) {
			// Project and content are read back from the generated prefix, so later steps use the
			// same values the prefix encodes.
			String[] projectContent = ParameterHandlerUtils.projectContentFromPoolKey(keyPrefix);
			projectId = projectContent[0];
			contentId = projectContent[1];
			DBIdent dbIdent = DBIdent.getProject(projectId);
			if (ProjectPropertyUtils.projectExists(projectId)) {
				StandardContent dbContent = contentManagerHelper.selectFinalContentByID(dbIdent, null,
								contentId);
				if (dbContent == null) {
					deleteEntries(keyPrefix, keys);
				}
				else {
					// A replicated copy with cleared locvalues feeds the fetcher, so the entries
					// are rebuilt from that copy rather than from the row just selected.
					StandardContent content = DBReplicationVisitor.replicate(dbContent, 15);
					if (content.getLocvalues() != null) {
						content.getLocvalues().locvaluesClear();
					}

					ContentParameterHandlerFetcher fetcher = new ContentParameterHandlerFetcher(content, null);

					for (String key : keys) {
						CacheEntryValue cacheEntryValue = parameterHandlerCache.get(key, CacheEntryValue.class,
										false);
						if (cacheEntryValue != null) {
							synchronized (cacheEntryValue.getMonitor()) {
								ContentParameterHandlerInformation contentParameterHandlerInformation = (ContentParameterHandlerInformation) cacheEntryValue
										.getAdditionalInformation();

								// The fetcher is shared by all keys, so its locale is set to each
								// entry's locale right before that entry is reset.
								fetcher.setLocale(contentParameterHandlerInformation.getLocale());
								cacheEntryValue.reset(null, fetcher, resetTime);
							}
						}
					}
				}
			}
			else {
				deleteEntries(keyPrefix, keys);
			}
		}
		else {
			logger.trace("CacheWorker.reset: keys.isEmpty=true {} ", new Object[] { keyPrefix });
		}
	}

	/**
	 * Returns initiallyChanged or true if any entry had queued operations. Those operations run
	 * first on the database handler, which persists them, then on a fresh handler from the
	 * fetcher; every entry found is then reset from the fetcher, with or without operations.
	 */
	private boolean executeEntries(ContentParameterHandler contentParameterHandler, Collection<String> keys,
					ContentParameterHandlerFetcher fetcher, boolean initiallyChanged) {
		boolean changed = initiallyChanged;

		for (String key : keys) {
			CacheEntryValue cacheEntryValue = parameterHandlerCache.get(key, CacheEntryValue.class, false);

			if (cacheEntryValue != null) {
				synchronized (cacheEntryValue.getMonitor()) {
					ContentParameterHandlerInformation contentParameterHandlerInformation = (ContentParameterHandlerInformation) cacheEntryValue.getAdditionalInformation();
					fetcher.setLocale(contentParameterHandlerInformation.getLocale());

					if (cacheEntryValue.getOperationSize() > 0) {
						// The database handler is switched to the entry's locale before executing,
						// so operations of entries with different locales land in their own
						// locale.
						contentParameterHandler.setLocale(contentParameterHandlerInformation.getLocale());
						cacheEntryValue.execute(contentParameterHandler, 0L);
						cacheEntryValue.execute(fetcher.create(null, null), 0L);

						logger.debug("CacheWorker.flushContentParameterHandler: {}", cacheEntryValue.getKey());
						changed = true;
					}

					cacheEntryValue.reset(null, fetcher, 0L);
				}
			}
		}

		return changed;
	}

	/**
	 * Writes the queued changes of one content to the database inside a transaction while holding
	 * a write lock on its final version. Afterwards every cache entry under the prefix is rebuilt;
	 * if the project or content is gone, the entries are deleted instead. A denied lock is logged
	 * and ends the flush without change; other exceptions reach the caller after the cleanup in
	 * finally.
	 */
	private void flushContentParameterHandler(CoaSession session, String keyPrefix, Collection<String> keys)
					throws NoSuchObjectException, NonUniqueException, LockNotGrantedException {

		logger.debug("CacheWorker.flushContentParameterHandler: {}", new Object[] { keyPrefix });

		String[] projectContent = ParameterHandlerUtils.projectContentFromPoolKey(keyPrefix);
		String projectId = projectContent[0];
		String contentId = projectContent[1];
		// Type sent in the notification unless a change reads the real type from the content
		// below.
		short contentType = 2;
		DBIdent dbIdent = DBIdent.getProject(projectId);
		if (ProjectPropertyUtils.projectExists(projectId)) {
			TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
			boolean changed = false;
			StandardContentURN standardContentURN = new StandardContentURN(dbIdent.getProjectId(), contentId,
							ContentStatus.FINALONLY);
			// These values are filled from the loaded content and used in finally to build the
			// notification and the search engine task.
			boolean sendSETask = false;
			int swapType = -1;
			String fullPath = null;
			boolean requiresXsrf = false;
			try {
				// The lock is taken before the transaction begins and released last in finally,
				// after the notification has been dispatched.
				lockService.lock(standardContentURN, LockType.WRITE);
				tha.beginIfFirst();
				StandardContent dbContent = contentManagerHelper.selectFinalContentByID(dbIdent, tha,
								contentId);
				if (dbContent == null) {
					deleteEntries(keyPrefix, keys);
				}
				else {
					String originalContentName = dbContent.getName();
					// A search engine metadata update is queued afterwards only for full-text
					// content.
					sendSETask = dbContent.getFullText();
					ContentParameterHandler contentParameterHandler = contentParameterHandlerFactory
											.newInstance(dbContent, true);
					contentParameterHandler.init(session, dbContent, true);
					// Invalid entries recorded for this prefix are applied to the same handler
					// first; their result starts the changed flag.
					changed = parameterHandlerCache.getInvalidEntryHandler().execute(contentParameterHandler, keyPrefix, changed);

					StandardContent content = DBReplicationVisitor.replicate(dbContent, 15);
					if (content.getLocvalues() != null) {
						content.getLocvalues().locvaluesClear();
					}
					// Captured from the copy now, since they are needed in finally where the
					// content is out of scope.
					swapType = content.getSwapType();
					requiresXsrf = content.getRequiresValidXsrfToken();
					fullPath = BAO.StandardContent().getFullPath(content);

					ContentParameterHandlerFetcher fetcher = new ContentParameterHandlerFetcher(content, null);

					changed = executeEntries(contentParameterHandler, keys, fetcher, changed);

					// Both the loaded content and its copy get their original name back after the
					// operations ran, before the handler is finished and createFAttr may write the
					// content.
					dbContent.setName(originalContentName);
					content.setName(originalContentName);
					contentParameterHandler.done();
					if (changed) {
						flushContentCount++;
						contentType = dbContent.getType();
						BAO.StandardContent().createFAttr(dbContent, false);
					}
				}
			}
			catch (LockNotGrantedException lockNotGrantedException) {
				logger.info("Lock not granted: project={}, content={}, ex={}", new Object[] { projectId, contentId,
								lockNotGrantedException });
			}
			finally {
				if (tha != null) {
					// The changed flag is passed to the transaction cleanup, and the notification
					// is sent only when changed and the handler recorded no exception.
					tha.cleanup(changed);

					Throwable logException = tha.getException();
					if (changed && logException == null) {
						ActionNotification actionNotification = ClusterCommunicationUtils.createActionNotification();
						// This originator makes handleNotification skip the notification on every
						// node that receives it, this one included.
						actionNotification.setOriginator("parameterHandlerCacheWorker");
						actionNotification.add(new ContentAction(projectId, contentId,
								contentType, -1, swapType, fullPath, requiresXsrf));
						dsClusterCommunicationService.dispatchNotification(actionNotification);

						if (sendSETask) {
							SearchEngineUtils.insertContentTask(projectId, contentId,
											SearchEngineTaskAction.Action.UPDATEMETADATA);
						}
					}
				}
				lockService.unlock(standardContentURN);
			}
		}
		else {
			deleteEntries(keyPrefix, keys);
		}
	}

	/**
	 * Removes what the invalid-entry handler holds for the prefix, then unbinds every given key
	 * from the cache.
	 */
	private void deleteEntries(String keyPrefix, Collection<String> keys) {
		parameterHandlerCache.getInvalidEntryHandler().removeEntries(keyPrefix);

		for (String key : keys) {
			parameterHandlerCache.getCache().unbind(key);
		}
	}

	/**
	 * Copies the matching keys into a new list before returning it, so callers loop over this list
	 * and not over the cache's live key iterator while entries are changed or unbound.
	 */
	private List<String> getKeyPrefixList(String keyPrefix) {
		List<String> result = new ArrayList<String>();
		KeyPrefixIterator iterator = new KeyPrefixIterator(parameterHandlerCache.getCache().keyIterator(), keyPrefix);
		while (iterator.hasNext()) {
			result.add(iterator.next());
		}

		return result;
	}

	/**
	 * Priority reported to the worker framework for this worker.
	 */
	public Priority getPriority() {
		return Priority.CACHEWORKER;
	}

	/**
	 * Number of aggregation rules entries flushed since the worker was created; the count is not
	 * reset.
	 */
	public long getFlushAggregationRulesCount() {
		return flushAggregationRulesCount;
	}

	/**
	 * Number of content flushes that changed data since the worker was created.
	 */
	public long getFlushContentCount() {
		return flushContentCount;
	}

}
