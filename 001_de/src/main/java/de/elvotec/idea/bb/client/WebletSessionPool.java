package de.elvotec.idea.bb.client;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.impl.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.model.Action;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.ClusterNotification;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.clustercommunication.model.SessionAction;
import com.weldero.deliveryserver.clustercommunication.replication.api.ClusterReplicationService;
import com.weldero.deliveryserver.clustercommunication.replication.api.ClusterReplicationUtils;
import com.weldero.deliveryserver.clustercommunication.replication.model.Modification;
import com.weldero.deliveryserver.clustercommunication.replication.model.SessionReplicationData;
import com.weldero.deliveryserver.clustercommunication.replication.model.SessionReplicationInfoBean;
import com.weldero.deliveryserver.clustercommunication.replication.model.SessionReplicationMessage;
import com.weldero.deliveryserver.clustercommunication.replication.model.StoreModification;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.util.TwoLevelStore;
import com.weldero.deliveryserver.ws.EventWebService;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryManager;
import de.elvotec.common.util.ReflectionMarker;
import de.elvotec.common.util.WeakValueMap;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.utils.UserUpdateUtils;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.attr.CookieWrapper;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.SessionCacheUserData;
import de.elvotec.idea.bb.base.SessionUserData;
import de.elvotec.idea.bb.cache.CacheEntry;
import de.elvotec.idea.bb.cache.ons.CacheSizeAware;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.idea.bb.event.Event;
import de.elvotec.idea.bb.event.EventContext;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.server.ServerInfoImpl;
import de.elvotec.idea.bb.server.ServerLicenses;
import de.elvotec.idea.bb.user.CacheUserParameterHandler;
import de.elvotec.idea.bb.weblet.support.WebletRequestImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.task.TaskConstants;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandlerConstants;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.logging.TimerLogger;
import de.elvotec.liveserver.parameterhandler.CacheEntryValue;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerUtils;
import de.elvotec.liveserver.parameterhandler.operation.FlushOperation;
import de.elvotec.liveserver.uuid.UUIDFactory;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.Requestor;
import de.elvotec.util.RequestorImpl;
import de.elvotec.util.bind.MonitorResource;
import de.elvotec.util.bind.ResourceBinder;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.project.CommonProjectConstants;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;

@RevisionInfo(revision = "$Revision: 1.194 $", name = "$Name: 11.0.0.329_201201102318 $")
public class WebletSessionPool extends DefaultService implements TaskConstants, CacheSizeAware, CommonProjectConstants, MessageListener,
			WebletSessionPoolMBean {

	/**
	 * Selects which of two independent session namespaces a session lives in; an id is unique only
	 * within its type, and createWebletSession sets the requestor type to IDEA for IDEA and to
	 * XMAPS for anything else.
	 */
	public enum WebletSessionPoolType {
		IDEA, XMAPS
	};

	private static Logger logger = LoggerFactory.getLogger(BasicLoggerConstants.SESSION);

	/**
	 * Only the value "on", in any case, makes initSessionProperties take the locale from the
	 * Accept-Language header; config falls back to "OFF" when the property is not set.
	 */
	private static final String SYSPROP_LOCALEOVERRIDE = "reddot.idea.masterservlet.localeoverride";

	/** max sessions with developer license */
	private static final int MAX_SESSIONS_DEVELPOER_LICENSE = 10;

	/**
	 * Set in config; start registers this pool as a listener on it and stop unregisters, so config
	 * must have run before start.
	 */
	private DSClusterCommunicationService dsClusterCommunicationService;
	/**
	 * Its isActive flag gates the paths in changeSessionId, handleNotification,
	 * checkWebletSessions and getOrCreateWebletSession that push sessions to or fetch them from
	 * other nodes.
	 */
	private ClusterReplicationService clusterReplicationService;
	/**
	 * Used by handleNotification to bind a monitor under a "flushUser:" name while a cache-backed
	 * user session is invalidated.
	 */
	private ResourceBinder resourceBinder;

	/**
	 * Source of candidate ids for generateSessionId; it stays null until config runs, so no
	 * session can be created before then.
	 */
	private UUIDFactory uuidFactory;
	/**
	 * Tells invalidateSession whether a thread still works with a session id, and registers the
	 * current thread as requestor during teardown and in createSession.
	 */
	private ThreadCenter threadCenter;

	/**
	 * One lock per pool type, filled in the constructor and never replaced. Every read or write of
	 * webletSessions for a type holds that type's lock, and code needing both takes IDEA before
	 * XMAPS and coqIds last, as checkWebletSessions does.
	 */
	private final Map<WebletSessionPoolType, Object> webletSessionsMonitors = new EnumMap<WebletSessionPoolType, Object>(
				WebletSessionPoolType.class);

	/**
	 * Sessions keyed first by pool type and then by session id; the same id may exist under both
	 * types, which is why most lookups take the type.
	 */
	private TwoLevelStore<WebletSessionPoolType, String, WebletSession> webletSessions;

	/**
	 * Maps each COQ id to the id of the session that owns it; the owning session keeps its own
	 * list, which invalidateSession uses to drop its entries. Guarded by synchronizing on the map
	 * itself.
	 */
	private final Map<String, String> coqIds;

	/**
	 * Per-address session limit from config; 0 or less disables both the check in
	 * createWebletSession and the counting in ipToSessionCount.
	 */
	private int maxSessionPerRemoteIp;

	/**
	 * Live session count per remote address, kept only while maxSessionPerRemoteIp is positive.
	 * Increments in createWebletSession and decrements in invalidateSession run under that same
	 * condition, so the counts balance only if the limit is not switched between creation and
	 * teardown.
	 */
	private final Map<String, IntegerVar> ipToSessionCount;

	/**
	 * Per-type session limit; 0 disables it. With a limited developer license config replaces it
	 * with 10.
	 */
	private int maxSessions;

	/**
	 * Notified in freeReferencedRessources of each freed session id; when null the notification is
	 * skipped.
	 */
	private EventWebService eventService;

	/**
	 * Weblet names whose requests share one session; config adds them from a semicolon-separated
	 * property.
	 */
	private Set<String> singleSessionWeblet;
	/**
	 * Shared session per weblet name, held in a WeakValueMap built in the constructor;
	 * getOrCreateWebletSpecificSession recreates any entry that is missing or marked invalid.
	 */
	private final Map<String, WebletSession> webletSpecificSessions;

	private static WebletSessionPool INSTANCE;
	private String localeOverride;

	/*
	 * ============ public api ============================================================================================================
	 */
	public static WebletSessionPool getInstance() {
		// Returns the pool published by init; null before init and after destroy.
		return INSTANCE;
	}

	// webletsessions are only unique in their type, but not globally
	public WebletSession getWebletSession(WebletSessionPoolType cacheType, final String aSessionId) {
		// Convenience overload that also refreshes the last-accessed time, so the session does not
		// look idle to checkWebletSessions.
		return getWebletSession(cacheType, aSessionId, true);
	}

	// webletsessions are only unique in their type, but not globally
	public WebletSession getWebletSession(WebletSessionPoolType cacheType, final String aSessionId, boolean updateLastAccessedTime) {
		// Returns null unless the id is non-null and the session exists under this type, is not
		// marked invalid, has a broker and still has an iolet session; only such a session gets
		// its access time refreshed. The store read happens under the type's lock, the checks
		// after releasing it.
		WebletSession session = null;

		if (aSessionId != null) {
			synchronized (getMonitor(cacheType)) {
				session = webletSessions.get(cacheType, aSessionId);
			}
		}

		if (session != null) {
			// With this flag fixed at false, a session marked invalid is always reported as
			// absent.
			boolean getInvalidatedToo = false;
			if (getInvalidatedToo || !session.isMarkedAsInvalid()) {
				if (session.hasBroker() && session.getIoletSession() != null) {
					if (updateLastAccessedTime) {
						session.updateLastAccessedTime();
					}
				} else {
					session = null;
				}
			} else {
				session = null;
			}
		}
		return session;
	}

	public WebletSession getWebletSession(final String aSessionId) {
		// Searches both pool types in enum order, IDEA first, and returns the first hit without
		// the validity checks or access-time update of the typed lookup, so it can return sessions
		// already marked invalid. Each type's lock is held only for its own lookup.
		WebletSession result = null;
		for (WebletSessionPoolType cacheType : WebletSessionPoolType.values()) {
			synchronized (getMonitor(cacheType)) {
				result = webletSessions.get(cacheType, aSessionId);
				if (result != null) {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * The per-type limit applies unless ignoreSessionMaximum is set and there is no limited
	 * developer license; the per-address limit applies whenever a request is given. Example:
	 * maxSessions 100 with 100 sessions of this type throws TooManySessionsException, while
	 * ignoreSessionMaximum true without a developer license lets the 101st through. The session is
	 * put into the pool before its locale, user and requestor type are set, so other threads can
	 * find it by id before this method ends.
	 */
	public WebletSession createWebletSession(WebletSessionPoolType cacheType, HttpServletRequest req, String sid, boolean ignoreSessionMaximum)
				throws TooManySessionsException {
		// the session maximum may only be ignored without a developer license
		if ((!ignoreSessionMaximum || checkDeveloperLicense()) && maxSessions > 0 && webletSessions.size(cacheType) >= maxSessions) {
			logger.info("WebletSessionPool.createWebletSession: throw a TooManySessionsException (Nr of Sessions={})", new Object[] {
						webletSessions.size(cacheType) });
			throw new TooManySessionsException();
		}

		if (maxSessionPerRemoteIp > 0) {
			if (req != null) {
				// Example: maxSessionPerRemoteIp 3 with three live sessions from one address
				// rejects the fourth; a null request skips the address check and the counting.
				int count = getSessionCountFromIp(req.getRemoteAddr());
				if (count >= maxSessionPerRemoteIp) {
					throw new TooManySessionsException();
				}
			}
		}
		final ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(new Object[] { "WebletSessionPool.createWebletSession" });

		logger.info("WebletSessionPool.createWebletSession: (Nr of Sessions={}) type={}", new Object[] { webletSessions.size(cacheType),
					cacheType });
		WebletSession session = null;
		// The id is generated and inserted under the same type lock, so no other creation of this
		// type can take it in between; a null or empty sid gets a generated id, otherwise the
		// caller's sid is used as given.
		synchronized (getMonitor(cacheType)) {
			if (BasicStringTool.isEmptyString(sid)) {
				sid = generateSessionId();
			}
			session = WebletSession.newInstance(cacheType, sid, null);
			webletSessions.put(cacheType, sid, session);
		}

		if (req != null) {
			initSessionProperties(session, req);
		}

		// Every new session starts with the anonymous user, whatever its pool type.
		WebletSessionUtils.setAnonymousUser(session);

		if (cacheType == WebletSessionPoolType.IDEA) {
			session.getSessionUserData().setRequestorType(Requestor.RequestorType.IDEA);
		} else {
			session.getSessionUserData().setRequestorType(Requestor.RequestorType.XMAPS);
		}

		// The address is stored as the session's counter key, so invalidateSession decrements the
		// same entry it was counted under.
		if (req != null) {
			session.setRemoteAddrKey(req.getRemoteAddr());
			if (maxSessionPerRemoteIp > 0) {
				increaseSessionPerIp(session.getRemoteAddrKey());
			}
		}
		ResponseTimer.endTransaction(rtt);

		return session;
	}

	private boolean checkDeveloperLicense() {
		// When true, config caps maxSessions at 10 and createWebletSession never lets callers skip
		// that cap.
		return ServerLicenses.getInstance().hasLimitedDeveloperLicense();
	}

	private void initSessionProperties(WebletSession session, HttpServletRequest req) {
		// Uses the raw Accept-Language header only when the override is "on" and the header is
		// present; otherwise the default locale. Requires config to have set localeOverride, since
		// it is dereferenced directly.
		if (localeOverride.equalsIgnoreCase("on") && req.getHeader("Accept-Language") != null) {
			String reqLocale = req.getHeader("Accept-Language");
			session.setLocale(LocaleHelper.getInstance().toLocale(reqLocale));
		} else {
			session.setLocale(LocaleHelper.getInstance().getDefaultLocale());
		}

		// getSession(true) creates a servlet session when the request has none, so every
		// request-based session is bound to one; invalidateSession invalidates it when
		// terminating.
		session.setHttpSession(req.getSession(true));

		// A missing User-Agent header is stored as "Unknown UserAgent" rather than null.
		session.setAttribute("rde-rd:idea.masterservlet.useragent", (req.getHeader("User-Agent") == null) ? "Unknown UserAgent"
					: req.getHeader("User-Agent"));
		session.setAttribute("rde-rd:idea.masterservlet.remoteaddr", req.getRemoteAddr());
	}

	public boolean changeSessionId(WebletSessionPoolType cacheType, String newId, String oldId) {
		// Returns false and changes nothing when oldId is null, equals newId, or is not in the
		// pool. Removal, renaming and reinsertion happen under one lock, so no lookup sees the
		// session missing under both ids.
		if (oldId != null && !oldId.equals(newId)) {
			WebletSession session;
			synchronized (getMonitor(cacheType)) {
				session = webletSessions.remove(cacheType, oldId);
				if (session == null) {
					return false;
				}
				session.setId(newId);
				webletSessions.put(cacheType, session.getId(), session);
			}

			// For replicatable sessions with replication active, an INVALIDATE for the session's
			// current id, which is newId by now, is queued ahead of the full modification list;
			// replicated() follows the queuing, as on every path here that queues a session's
			// list.
			if (clusterReplicationService.isActive() && session.isClusterReplicatable()) {
				StoreModification storeModification = new StoreModification();
				storeModification.setStoreModificationType(StoreModification.StoreModificationType.INVALIDATE);
				storeModification.setMajorKey(session.getId());
				ClusterReplicationUtils.addModitification(storeModification);

				List<Modification> list = new ArrayList<Modification>();
				WebletSessionUtils.appendModificationList(session, list);
				ClusterReplicationUtils.addModitification(list);
				session.replicated();
			}

			return true;
		}
		return false;
	}

	public NotificationResult handleNotification(Notification notification) {
		// Dispatches on the notification type; only the replication info and data queries can
		// replace the ignore result with data.
		NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;

		switch (notification.getType()) {
		case NOTIFICATION:
			final ActionNotification actionNotification = (ActionNotification) notification;
			for (Action action : actionNotification) {
				switch (action.getActionType()) {
				case SESSION:
					final SessionAction sessionAction = (SessionAction) action;
					WebletSession webletSession;
					switch (sessionAction.getSessionActionType()) {
					// A plain INVALIDATE action is ignored here.
					case INVALIDATE:
						break;

					// getOrCreateWebletSession sends MOVE after rebuilding a session from another
					// node's replies, so a node receiving it invalidates its own copy, found by id
					// in either type.
					case MOVE:
						webletSession = getWebletSession(sessionAction.getKey());
						if (webletSession != null) {
							invalidateSession(webletSession);
						}
						break;
					}
				}
			}
			break;
		case SESSIONMULITPLICITY:
			final ActionNotification actionNotification2 = (ActionNotification) notification;
			for (Action action : actionNotification2) {
				switch (action.getActionType()) {
				case SESSION:
					final SessionAction sessionAction = (SessionAction) action;
					WebletSession webletSession;
					switch (sessionAction.getSessionActionType()) {
					case INVALIDATE:
						// Here the key is a login: the first XMAPS session logged in under it,
						// service sessions excluded, is invalidated.
						webletSession = getSessionFromLogin(WebletSessionPoolType.XMAPS, sessionAction.getKey(), true, null);
						if (webletSession != null) {
							// For cache-backed user data a fresh monitor is bound under
							// "flushUser:" plus the fetcher key, and this thread invalidates the
							// session and then waits on it for at most 15000 ms; whoever notifies
							// that monitor ends the wait early. Because invalidation runs while
							// holding the monitor, a notifier can only enter once wait() releases
							// it. An interrupt is printed to the ignore console and processing
							// continues.
							if (webletSession.getSessionUserData().getType() == SessionUserData.SessionUserDataType.CACHE) {
								SessionCacheUserData sessionCacheUserData = (SessionCacheUserData) webletSession.getSessionUserData();
								Object monitor = new Object();
								resourceBinder.bind("flushUser:" + sessionCacheUserData.getFetcherKey(), new MonitorResource(monitor));

								synchronized (monitor) {
									invalidateSession(webletSession);
									try {
										monitor.wait(15000);
									} catch (InterruptedException ex) {
										ex.printStackTrace(Console.ignore);
									}
								}
							} else {
								invalidateSession(webletSession);
							}
						}
						break;
					}
				}
			}
			break;
		case CLUSTER:
			ClusterNotification clusterNotification = (ClusterNotification) notification;
			switch (clusterNotification.getClusterNotificationType()) {
			case JOIN:
				// A join starts replication only if at least one joining alias is among this
				// node's replication servers; then every session of both types is marked, and
				// sending is left to code such as checkWebletSessions that pushes sessions whose
				// doReplicate returns true.
				boolean replicate = false;
				for (String serverAlias : clusterNotification.getServerAliases()) {
					if (clusterReplicationService.getClusterReplicationServer().getReplicationServers().contains(serverAlias)) {
						replicate = true;
						break;
					}
				}

				if (replicate) {
					logger.info("WebletSessionPool.handleNotification: start session replication. {}", new Object[] { notification });
					for (WebletSessionPoolType cacheType : WebletSessionPoolType.values()) {
						synchronized (getMonitor(cacheType)) {
							for (WebletSession session : webletSessions.get(cacheType)) {
								session.markToReplicate();
							}
						}
					}
				}
				break;
			}
			break;
		case SESSIONREPLICATION:
			SessionReplicationMessage sessionReplicationMessage = (SessionReplicationMessage) notification;

			switch (sessionReplicationMessage.getSessionReplicationType()) {
			case REPLICATIONINFOS:

				// check if this infos are inteded for this server
				if (sessionReplicationMessage.getServerIpObject() != null) {
					// A message carrying a server IP object is answered only when that object's
					// alias equals the target server; messages without one are answered by every
					// node.
					if (!sessionReplicationMessage.getServerIpObject().getServerAlias().equals(sessionReplicationMessage.getTargetServer())) {
						return result;
					}
				}
				// Beans from all sessions of both types are gathered into one map; a message
				// without a server IP object gets a list of its values, one with it gets the map,
				// and an empty map leaves the ignore result.
				Map<String, SessionReplicationInfoBean> sessionReplicationInfoBeans = new HashMap<String, SessionReplicationInfoBean>();
				for (WebletSessionPoolType cacheType : WebletSessionPoolType.values()) {
					synchronized (getMonitor(cacheType)) {
						for (WebletSession webletSession : webletSessions.get(cacheType)) {
							WebletSessionUtils.appendSessionReplicationBeans(webletSession, sessionReplicationInfoBeans);
						}
					}
				}
				if (!sessionReplicationInfoBeans.isEmpty()) {
					if (sessionReplicationMessage.getServerIpObject() == null) {
						List<SessionReplicationInfoBean> beans = new ArrayList<SessionReplicationInfoBean>(
									sessionReplicationInfoBeans.values());
						result = new NotificationResult(beans);
					} else {
						result = new NotificationResult(sessionReplicationInfoBeans);
					}
				}
				break;
			case REPLICATIONDATA:
				// Answered only for a replicatable session found by id in either type; the untyped
				// lookup does not filter out sessions marked invalid.
				WebletSession webletSession = getWebletSession(sessionReplicationMessage.getSessionId());
				if (webletSession != null && webletSession.isClusterReplicatable()) {
					SessionReplicationData sessionReplicationData = WebletSessionUtils.buildSessionReplicationData(webletSession);
					result = new NotificationResult(sessionReplicationData);
				}
				break;
			}
			break;
		}
		return result;
	}

	public List<WebletSession> getSessionTableCopy() {
		// Each type is copied under its own lock, IDEA first, so the list is not atomic across
		// types, and later pool changes do not show in it.
		List<WebletSession> result = new ArrayList<WebletSession>();
		for (WebletSessionPoolType cacheType : WebletSessionPoolType.values()) {
			synchronized (getMonitor(cacheType)) {
				result.addAll(webletSessions.subMap(cacheType).values());
			}
		}
		return result;
	}

	/**
	 * use the following methods only with caution
	 */
	public int getWebletSessionsHashtableSize(WebletSessionPoolType cacheType) {
		// Reads the size without taking the type's lock and returns 0 while the store is null.
		if (webletSessions == null) {
			return 0;
		} else {
			return webletSessions.size(cacheType);
		}
	}

	public int getSessionCount() {
		// Sum of both per-type sizes, each read under its own lock.
		int result = 0;
		for (WebletSessionPoolType cacheType : WebletSessionPoolType.values()) {
			synchronized (getMonitor(cacheType)) {
				result += webletSessions.size(cacheType);
			}
		}
		return result;
	}

	protected boolean checkWebletSessions() {

		// Classifies every session under its type's lock and only collects the ones to drop;
		// invalidation runs after the loop, and the result tells whether any candidate was found.
		boolean result = false;

		List<WebletSession> candidates = new ArrayList<WebletSession>();

		long currentTime = System.currentTimeMillis();
		// Cutoff for the default lock timeout; sessionLockTimeout is subtracted directly from the
		// current millisecond time.
		long lockTimeoutTime = currentTime - WebletSession.sessionLockTimeout;

		logger.info("total number of sessions on {} [{}]: {} hashCode={}", new Object[] {
					ServerInfoImpl.getInstance().getHostName(), ServerInfoImpl.getInstance().getHostAddress(), getSessionCount(),
					System.identityHashCode(webletSessions) });

		for (WebletSessionPoolType cacheType : WebletSessionPoolType.values()) {
			synchronized (getMonitor(cacheType)) {
				for (WebletSession aSession : webletSessions.get(cacheType)) {
					// A session without an iolet session is marked here, which also keeps it out
					// of the timeout block below that dereferences the iolet session, and makes it
					// a candidate.
					if (aSession.getIoletSession() == null) {
						aSession.markAsInvalid();
					}
					if (!aSession.isMarkedAsInvalid()) {
						try {
							long lastAccessed = aSession.getLastAccessedTime();
							// An access time of -1 falls back to the creation time.
							if (lastAccessed == -1) {
								lastAccessed = aSession.getCreationTime();
							}

							// The cutoff is the later of now minus the session timeout and the
							// iolet session's last access, so a session is a candidate only when
							// its iolet side is also older than the timeout. Example: timeout 30
							// min and now 10,000,000 ms give 8,200,000; iolet access 8,000,000 and
							// weblet access 7,900,000 make a candidate, while iolet access
							// 8,500,000 lifts the cutoff to 8,500,000, the iolet check fails and
							// the session stays.
							long totalTimeoutTime = Math.max(getSessionTotalTimeoutTime(aSession, currentTime), aSession.getIoletSession()
										.getLastAccessedTime());
							long ioletLastAccessed = aSession.getIoletSession().getLastAccessedTime();

							if (lastAccessed < totalTimeoutTime && ioletLastAccessed < totalTimeoutTime) {
								logger.info(
											"WebletSessionPool.checkWebletSession: Session invalidate candidate "
														+ " id={} lastAccess={} < total={} diff={} user timeOut ={}(min) invalidationMark={}",
											new Object[] {
														aSession.getId(),
														lastAccessed,
														totalTimeoutTime,
														totalTimeoutTime - lastAccessed,
														(currentTime - totalTimeoutTime) / (60 * 1000),
														aSession.getInvalidationMarkTime() });
								aSession.markAsInvalid();
							} else {
								// For IDEA requestors with a user, a per-user lock timeout in
								// minutes replaces the default unless it is -1; an idle session
								// whose user has auth status 3 gets status 5. Example: a lock
								// timeout of 15 sets the cutoff at now minus 900,000 ms.
								if (aSession.getRequestorType().isIdea()) {
									User user = aSession.getSessionUserData().getUser();
									if (user != null) {
										if (lastAccessed < ((user.getSessionLockTimeOut() != -1) ? (currentTime - (user.getSessionLockTimeOut() * 60 * 1000))
													: lockTimeoutTime)) {
											if (BAO.User().getAuthStatus(user) == 3) {
												logger.info(
															"WebletSessionPool.checkWebletSession: Session lock"
																		+ " authorization status {} lastAccess={} < total={}, diff={}", new Object[] {
																		aSession.getId(), lastAccessed, lockTimeoutTime,
																		lockTimeoutTime - lastAccessed });
												BAO.User().setAuthStatus(user, 5);
											}
										}
									}
								}

								// With replication active, replicatable sessions whose doReplicate
								// is true queue their modification list, others only recheck their
								// serializable hash codes, and non-replicatable sessions queue an
								// INVALIDATE for their id on every sweep.
								if (clusterReplicationService.isActive()) {
									if (aSession.isClusterReplicatable()) {
										if (aSession.doReplicate()) {
											TimerLogger.TimerBlock block = TimerLogger.enterInfo(logger,
														"WebletSessionPool.checkWebletSessions", "replicate sid={}", new Object[] { aSession
																	.getId() });
											try {
												List<Modification> list = new ArrayList<Modification>();
												WebletSessionUtils.appendModificationList(aSession, list);
												ClusterReplicationUtils.addModitification(list);
												aSession.replicated();
											} finally {
												TimerLogger.exit(block, "");
											}
										} else {
											// check if the classification and
											// session user data
											// still matches
											aSession.getSessionUserData().checkSerializableHashCodes(aSession);
										}
									} else {
										StoreModification storeModification = new StoreModification();
										storeModification.setStoreModificationType(StoreModification.StoreModificationType.INVALIDATE);
										storeModification.setMajorKey(aSession.getId());
										ClusterReplicationUtils.addModitification(storeModification);
									}
								}
							}
						} catch (Throwable t) {
							logger.warn("WebletSessionPool.checkWebletSession: Session invalidate"
										+ " problem classifying session={}", t, new Object[] { aSession.getId() });
						}
					}
					// Sessions without a broker or marked invalid are only collected here;
					// invalidateSession takes the type lock itself and does much work, so it runs
					// after the loop.
					if (!aSession.hasBroker() || aSession.isMarkedAsInvalid()) {
						logger.info("WebletSessionPool.checkWebletSession: Session mark as invalid; id={}", new Object[] { aSession.getId() });
						candidates.add(aSession);
					}
				}
			}
		}
		// Lock order IDEA, XMAPS, then coqIds, the same order createCoqId uses for XMAPS and
		// coqIds.
		synchronized (getMonitor(WebletSessionPoolType.IDEA)) {
			synchronized (getMonitor(WebletSessionPoolType.XMAPS)) {
				synchronized (coqIds) {
					// Drops COQ ids whose session is gone from both pool types; the map is shared
					// by both types, so it is checked against the session ids of either.
					Set<String> liveSessionIds = new HashSet<String>(webletSessions.getKeys(WebletSessionPoolType.IDEA));
					liveSessionIds.addAll(webletSessions.getKeys(WebletSessionPoolType.XMAPS));
					coqIds.values().retainAll(liveSessionIds);
				}
			}
		}
		for (WebletSession aSession : candidates) {
			try {
				// The result turns true as soon as any candidate exists, even if its invalidation
				// fails; each failure is logged on its own so the remaining candidates are still
				// processed.
				result = true;
				invalidateSession(aSession);
			} catch (Throwable t) {
				logger.warn("WebletSessionPool.checkWebletSession: Session invalidate"
							+ " problem invalidating session={}", t, new Object[] { aSession.getId() });
			}
		}
		return result;
	}

	public void anonymizeSession(WebletSession aSession) {
		// Mode 3 lacks the terminate bit 4, so user and resources are cleared and destroy(3) runs,
		// but the session stays in the pool under its id.
		invalidateSession(aSession, 3);
	}

	private void invalidateSession(WebletSession aSession) {
		// Mode 4 terminates: unless a thread still works on the session, it is removed from the
		// pool and its servlet session invalidated.
		invalidateSession(aSession, 4);
	}

	/**
	 * clears the session; in terminating mode it is also removed from the pool
	 */
	private void invalidateSession(WebletSession aSession, int mode) {

		// A null id makes the whole call a no-op.
		String sessionId = aSession.getId();

		if (sessionId != null) {
			try {
				User user = aSession.getSessionUserData().getUser();
				aSession.getSessionThreadValues();
				String logText;
				logText = "call invalidateSession" + " sid=" + sessionId + " mode=" + WebletSession.getSessionHandlingModeName(mode) + " user="
							+ ((user == null) ? "none"
										: (user.getLogin() + " changed=" + ((BAO.User().getAttributes(user) != null) ? BAO.Attributes()
													.getChanged(user.getAttributes()) : "--")))
							+ " invalidated=" + aSession.getInvalidationMarkTime() + " threads=" + aSession.getSessionThreadValues().getThreadSize();

				logger.info("WebletSessionPool.invalidateSession: {}", new Object[] { logText });

				// Only bit 4 selects termination. A terminating call on a session some thread
				// still uses does nothing but log "not processed", leaving the session in the pool
				// for a later call.
				boolean shallTerminate = (mode & 4) > 0;
				boolean doProceed = true;
				if (shallTerminate) {
					if (threadCenter.findThreadWithSID(aSession.getId()) == null) {
						aSession.markAsInvalid();
					} else {
						doProceed = false;
					}
				}

				if (doProceed) {

					// Teardown holds the session's own lock. If the current thread is already
					// registered, only its requestor is switched and the local is nulled so
					// finally does not unregister it; otherwise a MESSAGE entry is registered for
					// this call and removed in finally.
					synchronized (aSession) {

						ThreadInfo threadInfo = threadCenter.getThreadInfo();
						if (threadInfo != null) {
							threadInfo.setRequestor(aSession);
							// not ours
							threadInfo = null;
						} else {
							threadInfo = threadCenter.registerThread(ThreadInfo.EntryPoint.MESSAGE, aSession);
						}
						try {
							HttpSession httpSession = aSession.getHttpSession();

							aSession.setProcessInfos(null);

							// Cleanup order: floating-list entry, user close or close event,
							// resource release, app server session, then destroy(mode); the
							// terminate steps come only after destroy.
							if (aSession.getFloatingSessionKey() != null) {
								removeSessionFromFloatingSessions(aSession);
							}

							// Service sessions skip closeSessionUser, so no user data is flushed,
							// but still fire the close event.
							if (!aSession.isServiceSession()) {
								closeSessionUser(aSession);
							} else {
								fireOnSessionCloseEvent(aSession, aSession.getSessionUserData().getUser());
							}

							freeReferencedRessources(aSession);

							aSession.destroyAppServerSession();

							aSession.destroy(mode);

							// Terminate steps: queue a cluster INVALIDATE, remove the session from
							// the pool under its type lock, invalidate the servlet session (an
							// already invalidated one only logs), drop the session's COQ ids, and
							// lower the per-address count.
							if (shallTerminate) {
								if (ClusterReplicationUtils.isActive()) {
									StoreModification storeModification = new StoreModification();
									storeModification.setStoreModificationType(StoreModification.StoreModificationType.INVALIDATE);
									storeModification.setMajorKey(sessionId);
									ClusterReplicationUtils.addModitification(storeModification);
								}

								synchronized (getMonitor(aSession.getCacheType())) {
									webletSessions.remove(aSession.getCacheType(), sessionId);
								}

								if (httpSession != null) {
									try {
										httpSession.invalidate();
									} catch (IllegalStateException ex) {
										logger.info("WebletSessionPool.invalidateSession: {}", ex, new Object[] { httpSession });
									}
								}

								List sessionCoqIds = aSession.getCoqIds();
								synchronized (coqIds) {
									coqIds.keySet().removeAll(sessionCoqIds);
								}

								if (maxSessionPerRemoteIp > 0) {
									decreaseSessionPerIp(aSession.getRemoteAddrKey());
								}

							}
						} finally {
							if (threadInfo != null) {
								threadCenter.unregisterThread();
							}
						}

					}
				}
				logText = ((!doProceed) ? "not processed (session used)" : (shallTerminate ? "removed" : "cleared")) + ": invalidateSession sid="
							+ sessionId;

				logger.info("WebletSessionPool.invalidateSession: {}", new Object[] { logText });
			} catch (Throwable ex) {
				logger.warn("WebletSessionPool.invalidateSession: throwable occurs {}", ex, new Object[] { ex });
				synchronized (getMonitor(aSession.getCacheType())) {
					webletSessions.remove(aSession.getCacheType(), sessionId);
				}
			}
		}
	}

	public void closeSessionUser(WebletSession aSession) {
		// With no user nothing is done. Otherwise the close event fires first, and logins other
		// than empty or "anonymous" flush portal application cookies to the user before the user
		// data is persisted.
		String sessionId = aSession.getId();

		User user = aSession.getSessionUserData().getUser();
		if (user == null) {
			return;
		}

		logger.info("WebletSessionPool.closeSessionUser: SID={} user={} status={}", new Object[] { sessionId, user.getLogin(),
					BAO.User().getAuthenticationStatusDescription(user) });

		fireOnSessionCloseEvent(aSession, user);

		if (user.getLogin().length() > 0 && !"anonymous".equals(user.getLogin())) {
			aSession.getSessionUserData().getSessionPortalApplicationData().flushPortalApplicationCookiesToSessionUser();
		}

		// For cache-backed user data the session is removed from the shared user parameter
		// handler, a FlushOperation is queued with false when no session remains on it and true
		// otherwise, and awake() is then called on its parameter handler cache service.
		if (aSession.getSessionUserData().getType() == SessionUserData.SessionUserDataType.CACHE) {
			SessionCacheUserData sessionCacheUserData = (SessionCacheUserData) aSession.getSessionUserData();
			CacheEntryValue cacheEntryValue = sessionCacheUserData.get();
			CacheUserParameterHandler cacheUserParameterHandler = (CacheUserParameterHandler) ParameterHandlerUtils.getWrappedParameterHandler(
						ParameterHandlerConstants.ParameterHandlerType.USER, cacheEntryValue);

			cacheUserParameterHandler.removeSession(aSession);
			if (cacheUserParameterHandler.sessionSize() == 0) {
				cacheEntryValue.addOperation(new FlushOperation(false));
			} else {
				cacheEntryValue.addOperation(new FlushOperation(true));
			}
			sessionCacheUserData.getParameterHandlerCacheService().awake();
		} else {
			// send the UpdateUser Iolet once more, to be sure to persist the
			// user attribute
			// data
			IoletRequestImpl req = new IoletRequestImpl("", "UpdateUser", user);
			// The guarded write flag is set before doUpdateUser; any exception is logged at info
			// level so the close continues.
			req.setValue("iuser.write.user.attr.guarded", "yes");
			try {
				UserUpdateUtils.doUpdateUser(aSession, req);
			} catch (Exception ex) {
				logger.info(
							"WebletSessionPool.closeSessionUser session SID={}: warning: problem updating user {} while closing a session", ex,
							new Object[] { sessionId, user.getName() });
			}
		}
	}

	public boolean isUserLoggedIn(WebletSessionPoolType cacheType, String login) throws Exception {
		// Same as the three-argument form with service sessions counted as logged in.
		return isUserLoggedIn(cacheType, login, false);
	}

	public boolean isUserLoggedIn(WebletSessionPoolType cacheType, String login, boolean ignoreServiceSessions) {
		// True when getSessionFromLogin finds a match; see there for the matching rules.
		return getSessionIdFromLogin(cacheType, login, ignoreServiceSessions, null) != null;
	}

	public String getSessionIdFromLogin(WebletSessionPoolType cacheType, String login, boolean ignoreServiceSessions, String ignoreSessionId) {
		String result = null;
		Session session = getSessionFromLogin(cacheType, login, ignoreServiceSessions, ignoreSessionId);
		if (session != null) {
			result = session.getId();
		}
		return result;
	}

	public WebletSession getSessionFromLogin(WebletSessionPoolType cacheType, String login, boolean ignoreServiceSessions, String ignoreSessionId) {
		// A null login returns null without locking. Otherwise a scan of one type under its lock
		// returns the first session, in store order, that is not marked invalid, is not
		// ignoreSessionId, is not a service session when those are ignored, and whose user has
		// this login and is logged in or has auth status 5.
		WebletSession result = null;
		if (login != null) {
			synchronized (getMonitor(cacheType)) {
				for (WebletSession session : webletSessions.get(cacheType)) {
					if (!session.isMarkedAsInvalid() && (ignoreSessionId == null || !session.getId().equals(ignoreSessionId))
								&& (!ignoreServiceSessions || !session.isServiceSession())) {
						User user = session.getSessionUserData().getUser();
						if (user != null
									&& (BAO.User().isLoggedIn(user) || user.getAuthenticationStatus() == 5)
									&& login.equals(user.getLogin())) {
							result = session;
							break;
						}
					}
				}
			}
		}
		return result;
	}

	public long getSessionTotalTimeoutTime(WebletSession aSession, long currentTime) {
		// Converts the session timeout from minutes to a millisecond cutoff. Example: timeout 20
		// and currentTime 5,000,000 give 5,000,000 minus 1,200,000, which is 3,800,000; timeout 0
		// gives currentTime itself.
		return currentTime - (1000 * 60 * aSession.getTimeout());
	}

	public String getReadableBestId() {
		// Label built from this object's hash code and the current total session count.
		return "WebletSessionPool" + hashCode() + " [size=" + getSessionCount() + "]";
	}

	/**
	 * Thrown by createWebletSession when the per-type or per-address limit is reached; it carries
	 * no message.
	 */
	@RevisionInfo(revision = "$Revision: 1.194 $", name = "$Name: 11.0.0.329_201201102318 $")
	public static class TooManySessionsException extends Exception {
		private static final long serialVersionUID = 6554006226130351907L;
	}

	/**
	 * Mutable counter, so the per-address count changes in place instead of re-putting a boxed
	 * value.
	 */
	@RevisionInfo(revision = "$Revision: 1.194 $", name = "$Name: 11.0.0.329_201201102318 $")
	private static class IntegerVar {
		public int value;

	}

	private void increaseSessionPerIp(String ip) {
		// Null addresses are not counted; the first session from an address creates its counter.
		if (ip == null) {
			return;
		}
		synchronized (ipToSessionCount) {
			IntegerVar value = ipToSessionCount.get(ip);
			if (value == null) {
				value = new IntegerVar();
				ipToSessionCount.put(ip, value);
			}
			value.value++;
		}
	}

	private void decreaseSessionPerIp(String ip) {
		// Unknown or null addresses are ignored; the entry is removed once the count falls below
		// 1, so the map holds only addresses with live sessions. Example: 1 becomes 0, the entry
		// is removed, and getSessionCountFromIp reports 0.
		if (ip == null) {
			return;
		}
		synchronized (ipToSessionCount) {
			IntegerVar value = ipToSessionCount.get(ip);
			if (value != null) {
				value.value--;
				if (value.value < 1) {
					ipToSessionCount.remove(ip);
				}
			}
		}
	}

	private int getSessionCountFromIp(String ip) {
		// Returns 0 for a null or unknown address.
		int result = 0;
		if (ip != null) {
			IntegerVar value = ipToSessionCount.get(ip);
			if (value != null) {
				result = value.value;
			}
		}
		return result;
	}

	public void replaceWebletSession(WebletSession webletSession) {
		// Puts the session under its type and current id with no limit check, address counting or
		// replication.
		synchronized (getMonitor(webletSession.getCacheType())) {
			webletSessions.put(webletSession.getCacheType(), webletSession.getId(), webletSession);
		}
	}

	public void removeWebletSession(WebletSessionPoolType cacheType, String sessionId) {
		// Removes only the pool entry and queues a cluster INVALIDATE when replication is active;
		// none of invalidateSession's teardown runs.
		synchronized (getMonitor(cacheType)) {
			webletSessions.remove(cacheType, sessionId);
		}
		if (ClusterReplicationUtils.isActive()) {
			StoreModification storeModification = new StoreModification();
			storeModification.setStoreModificationType(StoreModification.StoreModificationType.INVALIDATE);
			storeModification.setMajorKey(sessionId);
			ClusterReplicationUtils.addModitification(storeModification);
		}
	}

	public void freeReferencedRessources(WebletSession aSession) {
		// Clears portal application instances, unbinds whatever ResourceBinder holds under the
		// session id, and reports the invalidation to the event service when one is configured.
		aSession.getSessionUserData().getSessionPortalApplicationData().clearPortalApplicationInstances(aSession);
		ResourceBinder.getInstance().unbind(aSession.getId());

		if (eventService != null) {
			eventService.addSessionInvalidationEvent(aSession.getId());
		}
	}

	public long getCacheSize(CacheEntry entry) {
		// Fixed weights of 13 per address entry and 19 per COQ id plus each session's own
		// estimate. Example: 4 addresses and 10 COQ ids give 52 plus 190, which is 242, before the
		// sessions are added.
		long result = 0;

		result += (ipToSessionCount == null) ? 0 : ipToSessionCount.size() * 13;
		result += coqIds.size() * 19;

		for (WebletSessionPoolType cacheType : WebletSessionPoolType.values()) {
			synchronized (getMonitor(cacheType)) {
				for (WebletSession session : webletSessions.get(cacheType)) {
					result += session.getCacheSize(entry);
				}
			}
		}
		return result;
	}

	private void fireOnSessionCloseEvent(WebletSession session, User user) {
		// The closed session and, when non-empty, the default project id go into the user's event
		// context before the close event fires; the user must be non-null, since its context is
		// read directly.
		String prjId = (String) session.getAttribute("rdeDefaultProjectId");

		EventContext eventCtx = user.getEventContext();
		eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ClosedSession", session);

		if (prjId != null && prjId.length() != 0) {
			eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ProjectId", prjId);
		}
		Event.fireEvent(null, "de.elvotec.idea.bb.event.OnSessionCloseEvent", eventCtx);
	}

	/**
	 * @param cacheType
	 * @param sid
	 * @param req
	 * @param ignoreSessionMaximum
	 * @throws TooManySessionsException
	 */
	public WebletSession getOrCreateWebletSession(WebletSessionPoolType cacheType, String sid, WebletRequestImpl req, boolean ignoreSessionMaximum)
				throws TooManySessionsException {
		// Same as the five-argument form with floating sessions not considered.
		return getOrCreateWebletSession(cacheType, sid, req, ignoreSessionMaximum, false);
	}

	/**
	 * @param cacheType
	 * @param sid
	 * @param req
	 * @param ignoreSessionMaximum
	 * @param checkFloatingSessions
	 * @throws TooManySessionsException
	 * @return WebletSession
	 */
	public WebletSession getOrCreateWebletSession(WebletSessionPoolType cacheType, String sid, WebletRequestImpl req, boolean ignoreSessionMaximum,
				boolean checkFloatingSessions) throws TooManySessionsException {
		// Attempts in order: an existing session for sid; for IDEA the literal ids "sid-de" or
		// "sid-en"; for XMAPS a session pulled from another node; with no sid, a floating session;
		// a shared per-weblet session; and finally a new one. A non-empty rdeSessionLocale
		// parameter is then applied.
		WebletSession session = null;

		// Try to get the corresponding session
		if (sid != null) {
			// The whole sid lookup, cluster messaging included, runs while holding the type's
			// lock; the nested calls to getWebletSession and createWebletSession take the same
			// lock again, which Java monitors allow.
			synchronized (getMonitor(cacheType)) {
				session = getWebletSession(cacheType, sid);

				if (session == null) {
					if (cacheType == WebletSessionPoolType.IDEA) {
						// These two ids, compared ignoring case, get a session created under
						// exactly that id with the maximum ignored (unless a developer license
						// applies), the SID requestor type, no address key and no cluster
						// replication; the request's session id is cleared.
						if ("sid-de".equalsIgnoreCase(sid) || "sid-en".equalsIgnoreCase(sid)) {
							session = createWebletSession(cacheType, req.getHttpServletRequest(), sid, true);
							session.getSessionUserData().setRequestorType(Requestor.RequestorType.SID);
							session.setRemoteAddrKey(null);
							req.setSessionId(null);
							WebletSessionUtils.setNonClusterReplicatable(session);
						}
					} else {
						// fetch the session from another cluster node
						if (clusterReplicationService.isActive()) {
							// Other nodes are asked for the session and it is rebuilt from their
							// replies; on success a MOVE action, flagged not to be handled
							// locally, is broadcast so the previous holder drops its copy through
							// handleNotification, and the full state is queued for replication
							// under the same sid.
							List<NotificationResult> notificationResults = ClusterReplicationUtils.sendSearchSessionNotification(sid);

							session = WebletSessionUtils.buildWebletSession(cacheType, sid, notificationResults, req.getHttpServletRequest());

							if (session != null) {
								SessionAction sessionAction = new SessionAction(SessionAction.SessionActionType.MOVE, sid);
								ActionNotification actionNotification = ClusterCommunicationUtils.createActionNotification();
								actionNotification.add(sessionAction);
								actionNotification.setHandleLocal(false);
								ClusterCommunicationUtils.dispatchStandardNotification(actionNotification);

								session.setId(sid);

								List<Modification> list = new ArrayList<Modification>();
								WebletSessionUtils.appendModificationList(session, list);
								ClusterReplicationUtils.addModitification(list);

								session.replicated();
							}
						}
					}
				}
			}
		}

		// Create a new session if no session was found
		if (session == null) {
			boolean useFloatingSession = false;
			String floatingSessionKey = null;
			Attribute ruleAttr = null;

			// Floating sessions are tried only for requests without a sid and only when the caller
			// asks; any exception here is logged and creation continues on the normal path.
			if (sid == null && checkFloatingSessions) {
				try {
					ruleAttr = getSessionruleAttributeFromRegistry(req);
					if (ruleAttr != null) {
						// Check whether floating sessions are allowed by
						// configuration
						useFloatingSession = isFloatingSessionAllowed(req, ruleAttr);
						if (useFloatingSession) {
							floatingSessionKey = getFloatingSessionKey(req, ruleAttr);

							// Determine whether the session can be reused or
							// not
							if (floatingSessionKey != null) {
								Map<String, List<String>> floatingSessions = forceFloatingSessions();

								// Get session from the list of floating
								// sessions
								session = getMatchingLiveServerSession(cacheType, ruleAttr, floatingSessions, floatingSessionKey);

								// Found a floating session, initialize it
								if (session != null) {
									// Initialize sessions as anonymous
									Attribute propertyAttr = BAO.Attribute().getAttributeByNameNoEx(ruleAttr, "sessionrules-initialize-anonymous");
									// A reused floating session gets the anonymous user only when
									// "sessionrules-initialize-anonymous" is positive; it then
									// takes locale and servlet session data from this request and
									// is tagged with its key.
									if (propertyAttr != null && BasicStringTool.isPositive(propertyAttr.getValue())) {
										WebletSessionUtils.setAnonymousUser(session);
									}

									// Session properties initialization
									initSessionProperties(session, req.getHttpServletRequest());

									// Mark session as floating
									session.putValue("rdeFloatingSessionKey", floatingSessionKey);
									if (logger.isInfoEnabled()) {
										logger.info("Use Floating session sid={}", new Object[] { session.getId() });
									}
								}
							}
						}
					}
				} catch (Exception ex) {
					logger.warn("Exception during Floating session determination", ex, new Object[] {});
				}
			}

			// No floating session found
			if (session == null) {
				// A shared per-weblet session takes precedence over a brand-new one; a new session
				// with the caller's ignoreSessionMaximum is created only when the weblet is not
				// configured for sharing.
				session = getOrCreateWebletSpecificSession(cacheType, req);

				if (session == null) {
					session = createWebletSession(cacheType, req.getHttpServletRequest(), null, ignoreSessionMaximum);

					// A new replicatable session queues its full modification list right away.
					if (session.isClusterReplicatable()) {
						List<Modification> list = new ArrayList<Modification>();
						WebletSessionUtils.appendModificationList(session, list);
						ClusterReplicationUtils.addModitification(list);

						session.replicated();
					}

					// A new floating session is listed for reuse under its key unless
					// "floating-sessions-noparallelrequest" is positive, and it is tagged with the
					// key either way; with that flag, getMatchingLiveServerSession also removes a
					// matched id from the list, and addSessionToFloatingSessions is what lists an
					// id again.
					if (useFloatingSession) {
						if (floatingSessionKey != null) {
							if (ruleAttr != null) {
								Attribute propertyAttr = BAO.Attribute().getAttributeByNameNoEx(ruleAttr, "floating-sessions-noparallelrequest");
								if (propertyAttr == null || !BasicStringTool.isPositive(propertyAttr.getValue())) {
									addSessionToFloatingSessions(floatingSessionKey, session.getId());
								}
							}
							// Mark session as floating
							session.putValue("rdeFloatingSessionKey", floatingSessionKey);
						}
					}
				}
			}
		}

		// set session locale for current request
		if (session != null && req != null) {
			// Applied on every call, whichever path produced the session.
			String rdeSessionLocaleAttr = req.getParameter("rdeSessionLocale");
			if (rdeSessionLocaleAttr != null && rdeSessionLocaleAttr.length() > 0) {
				session.setAttribute("rdeSessionLocale", rdeSessionLocaleAttr);
			}
		}

		return session;
	}

	private WebletSession getOrCreateWebletSpecificSession(WebletSessionPoolType cacheType, WebletRequestImpl req)
				throws TooManySessionsException {
		// Returns null for weblets not in singleSessionWeblet. Otherwise the map lock makes
		// concurrent requests for one weblet share a session; a missing or invalid entry is
		// replaced by a new SINGLE, non-replicatable session that respects the maximum. Touching
		// the access time keeps it from timing out while in use.
		WebletSession result = null;

		// weblets configured for a single shared session
		if (useWebletSpecificSession(req.getWebletName())) {
			synchronized (webletSpecificSessions) {
				result = webletSpecificSessions.get(req.getWebletName());
				if (result == null || result.isMarkedAsInvalid()) {
					result = createWebletSession(cacheType, req.getHttpServletRequest(), null, false);
					result.getSessionUserData().setRequestorType(Requestor.RequestorType.SINGLE);
					WebletSessionUtils.setNonClusterReplicatable(result);
					webletSpecificSessions.put(req.getWebletName(), result);
				}
			}
			result.updateLastAccessedTime();
		}
		return result;
	}

	private boolean useWebletSpecificSession(String webletName) {
		// Exact, case-sensitive match against the names config split from its property.
		boolean result = singleSessionWeblet.contains(webletName);

		return result;
	}

	private WebletSession getMatchingLiveServerSession(WebletSessionPoolType cacheType, Attribute ruleAttr,
				Map<String, List<String>> floatingSessions, String floatingSessionKey) {
		// Scans the ids for the key from the end of the list backwards and returns the first live
		// session whose own floating key still equals the key; ids of missing, invalid or retagged
		// sessions are skipped but not removed. When "floating-sessions-noparallelrequest" is
		// positive the matched id is removed, so no other request gets it. The lookup refreshes
		// the session's access time.
		WebletSession session = null;

		List<String> floatingSessionIds = floatingSessions.get(floatingSessionKey);

		String floatingSessionId = null;
		if (floatingSessionIds != null && !floatingSessionIds.isEmpty()) {
			boolean doRemoveMatchingSession = false;

			Attribute propertyAttr = BAO.Attribute().getAttributeByNameNoEx(ruleAttr, "floating-sessions-noparallelrequest");
			if (propertyAttr != null && BasicStringTool.isPositive(propertyAttr.getValue())) {
				doRemoveMatchingSession = true;
			}
			synchronized (floatingSessionIds) {
				for (int i = floatingSessionIds.size() - 1; i >= 0; i--) {
					floatingSessionId = floatingSessionIds.get(i);

					if (floatingSessionId != null) {
						session = getWebletSession(cacheType, floatingSessionId);
						if (session != null) {
							if (floatingSessionKey.equals(session.getFloatingSessionKey())) {
								if (doRemoveMatchingSession) {
									floatingSessionIds.remove(i);
								}
								break;
							} else {
								session = null;
							}
						}
					}
				}
			}
		}

		return session;
	}

	private Attribute getSessionruleAttributeFromRegistry(WebletRequestImpl req) {
		// Returns null when the registry has no attributes. A project entry named after the
		// rdeProjectID parameter wins unless it sets "floating-sessions-inheritfromsystem"; a
		// missing entry or that flag falls back to the system request configuration.
		Attribute ruleAttr = null;
		Attributes attrs = RegistryUtils.getAttributes();

		if (attrs != null) {
			boolean useSystemConfigurationRuleAttr = true;
			String projectName = req.getParameter("rdeProjectID");
			if (projectName != null && projectName.trim().length() > 0) {
				ruleAttr = BAO.Attributes().getAttributeByNameNoEx(attrs, "reddot.xmaps.projects." + projectName);
				if (ruleAttr != null) {
					Attribute propertyAttr = BAO.Attribute().getAttributeByNameNoEx(ruleAttr, "floating-sessions-inheritfromsystem");
					if (propertyAttr == null || !BasicStringTool.isPositive(propertyAttr.getValue())) {
						useSystemConfigurationRuleAttr = false;
					}
				}
			}
			if (useSystemConfigurationRuleAttr) {
				ruleAttr = BAO.Attributes().getAttributeByNameNoEx(attrs, "reddot.idea.configuration.request");
			}
		}
		return ruleAttr;
	}

	private boolean isFloatingSessionAllowed(WebletRequestImpl req, Attribute ruleAttr) {
		// Requires "floating-sessions-allow". A request with no requested session id and no
		// existing servlet session (getSession(false) creates none) also needs
		// "floating-sessions-allowwithjsessionid". The weblet name must then equal some
		// "weblet-sel-webletname" under "weblet-sel-entry"; a null name or an absent list gives
		// false.
		boolean result = false;
		Attribute propertyAttr = BAO.Attribute().getAttributeByNameNoEx(ruleAttr, "floating-sessions-allow");

		if (propertyAttr != null && BasicStringTool.isPositive(propertyAttr.getValue())) {
			if (req.getHttpServletRequest().getRequestedSessionId() == null
						&& (req.getHttpServletRequest().getSession(false) == null || req.getHttpServletRequest().getSession(false).getId() == null)) {
				propertyAttr = BAO.Attribute().getAttributeByNameNoEx(ruleAttr, "floating-sessions-allowwithjsessionid");
				if (propertyAttr != null && BasicStringTool.isPositive(propertyAttr.getValue())) {
					result = true;
				}
			} else {
				result = true;
			}

			if (result) {
				result = false;
				// Check whether floating sessions are allowed by webletname
				String webletAlias = req.getWebletName();

				if (webletAlias != null) {
					Attribute webletsAttr = BAO.Attribute().getAttributeByNameNoEx(ruleAttr, "weblet-sel-entry");
					if (webletsAttr != null && !webletsAttr.childsIsEmpty()) {
						for (int i = 0; i < webletsAttr.childsSize(); i++) {
							Attribute webletItemAttr = webletsAttr.childsGet(i);
							if (webletItemAttr != null) {
								propertyAttr = BAO.Attribute().getAttributeByNameNoEx(webletItemAttr, "weblet-sel-webletname");
								if (propertyAttr != null) {
									if (webletAlias.equals(propertyAttr.getValue())) {
										result = true;
										break;
									}
								}
							}
						}
					}
				}
			}
		}

		return result;
	}

	private String getFloatingSessionKey(WebletRequestImpl req, Attribute ruleAttr) {
		String result = null;
		Attribute propertyAttr;
		StringBuilder key = new StringBuilder("");

		// Request properties based key
		propertyAttr = BAO.Attribute().getAttributeByNameNoEx(ruleAttr, "sessionrules-criterion-ip");
		if (propertyAttr != null && BasicStringTool.isPositive(propertyAttr.getValue())) {
			key.append(req.getHttpServletRequest().getRemoteAddr());
			key.append("##");
		}
		Attribute listAttr;
		listAttr = BAO.Attribute().getAttributeByNameNoEx(ruleAttr, "header-sel-entry");
		if (listAttr != null && !listAttr.childsIsEmpty()) {
			for (int i = 0; i < listAttr.childsSize(); i++) {
				Attribute itemAttr = listAttr.childsGet(i);
				if (itemAttr != null) {
					propertyAttr = BAO.Attribute().getAttributeByNameNoEx(itemAttr, "header-sel-headername");
					if (propertyAttr != null) {
						String value = propertyAttr.getValue();
						key.append(req.getHeader(value));
						key.append("##");
					}
				}
			}
		}
		listAttr = BAO.Attribute().getAttributeByNameNoEx(ruleAttr, "cookie-sel-entry");
		if (listAttr != null && !listAttr.childsIsEmpty()) {
			for (int i = 0; i < listAttr.childsSize(); i++) {
				Attribute itemAttr = listAttr.childsGet(i);
				if (itemAttr != null) {
					propertyAttr = BAO.Attribute().getAttributeByNameNoEx(itemAttr, "cookie-sel-cookiename");
					if (propertyAttr != null) {
						String value = propertyAttr.getValue();

						// get the value of the cookies.
						final List cookieNameList = (List) req.getCookieMap().get(value);
						if (cookieNameList != null) {
							for (int j = 0; j < cookieNameList.size(); j++) {
								final CookieWrapper cookieWrapper = (CookieWrapper) cookieNameList.get(j);
								if (cookieWrapper != null) {
									// append the value of the cookie.
									key.append(cookieWrapper.getValue());
									key.append("#");
								}
							}
							key.append("##");
						}
					}
				}
			}
		}
		listAttr = BAO.Attribute().getAttributeByNameNoEx(ruleAttr, "requestparam-sel-entry");
		if (listAttr != null && !listAttr.childsIsEmpty()) {
			for (int i = 0; i < listAttr.childsSize(); i++) {
				Attribute itemAttr = listAttr.childsGet(i);
				if (itemAttr != null) {
					propertyAttr = BAO.Attribute().getAttributeByNameNoEx(itemAttr, "requestparam-sel-requestparamname");
					if (propertyAttr != null) {
						String value = propertyAttr.getValue();
						key.append(req.getParameter(value));
						key.append("##");
					}
				}
			}
		}
		listAttr = BAO.Attribute().getAttributeByNameNoEx(ruleAttr, "servletsession-sel-entry");
		if (listAttr != null) {
			// Once an attribute list exists, getSession() creates a servlet session if the request
			// has none, even when the list is empty; an attribute that is missing still adds "##".
			HttpSession httpSession = req.getHttpServletRequest().getSession();
			if (!listAttr.childsIsEmpty()) {
				for (int i = 0; i < listAttr.childsSize(); i++) {
					Attribute itemAttr = listAttr.childsGet(i);
					if (itemAttr != null) {
						propertyAttr = BAO.Attribute().getAttributeByNameNoEx(itemAttr, "servletsession-sel-servletsessionname");
						if (propertyAttr != null) {
							if (httpSession != null) {
								String value = propertyAttr.getValue();
								Object o = httpSession.getAttribute(value);
								if (o != null) {
									key.append(o.toString());
								}
							}
							key.append("##");
						}
					}
				}
			}
		}

		propertyAttr = BAO.Attribute().getAttributeByNameNoEx(ruleAttr, "sessionrules-criterion-jsessionid");
		if (propertyAttr != null && BasicStringTool.isPositive(propertyAttr.getValue())) {
			String sid = null;
			String sidRequested = req.getHttpServletRequest().getRequestedSessionId();

			HttpSession httpSession = req.getHttpServletRequest().getSession();
			if (httpSession != null) {
				sid = httpSession.getId();
			}

			// When the client asked for an id other than the current servlet session's, the key
			// ends with the current id, and the list stored under the key for the requested id is
			// also put under the new key; both keys then share one list object, so earlier
			// floating sessions stay findable. Otherwise the current id, or "null", is appended.
			if (sidRequested != null && !sidRequested.equals(sid) && (sid != null)) {
				String resultRequested = key.toString();

				result = resultRequested + sid;
				resultRequested = resultRequested + sidRequested;
				Map<String, List<String>> floatingSessions = forceFloatingSessions();
				synchronized (floatingSessions) {
					List<String> entries = floatingSessions.get(resultRequested);
					if (entries != null) {
						floatingSessions.put(result, entries);
					}
				}
			} else {
				key.append(sid);
			}
		}

		if (result == null) {
			result = key.toString();
		}

		logger.info("WebletSessionPool.getFloatingSessionKey: Floating session determination key={}", new Object[] { result });

		return result;
	}

	/*
	 * ================== COQ special methods ==================================================================================
	 */

	/** add a coqId for the specified session */
	public String createCoqId(WebletSession session) {
		// Draws the COQ id from the same generator as session ids, so at generation time it
		// clashes with no session id or other COQ id; it is then mapped to the session and
		// recorded on it for removal in invalidateSession. Locks XMAPS before coqIds, matching
		// checkWebletSessions.
		String result = null;
		synchronized (getMonitor(WebletSessionPoolType.XMAPS)) {
			result = generateSessionId();
			synchronized (coqIds) {
				coqIds.put(result, session.getId());
			}
		}
		session.addCoqId(result);
		return result;
	}

	/** remove a coqId for the specified session */
	public String removeCoqId(String coqId) {
		// Returns the owning session id, or null when unknown; the session's own COQ list is left
		// unchanged.
		String result = null;
		synchronized (coqIds) {
			result = coqIds.remove(coqId);
		}
		return result;
	}

	/** returns a Map with all coqids and session ids */
	public Map getCoqIds() {
		// Returns the live map, not a copy; code using it must synchronize on it as this class
		// does.
		return coqIds;
	}

	/*
	 * ================== floating sessions methods ==================================================================================
	 */

	public Map<String, List<String>> getFloatingSessions() {
		// The floating-session map lives in the ObjectNamingService under a fixed key and maps a
		// floating key to a list of session ids, newest at the end; null until
		// forceFloatingSessions binds one.
		Map<String, List<String>> result = (Map<String, List<String>>) ObjectNamingService.getInstance().lookup(
					"cps.ons.key.floatingsessions");

		return result;
	}

	public Map<String, List<String>> forceFloatingSessions() {
		// Binds a new empty map when none exists; paths that add entries call this, while removal
		// only reads.
		Map<String, List<String>> result = getFloatingSessions();
		if (result == null) {
			result = new HashMap<String, List<String>>();
			ObjectNamingService.getInstance().bind("cps.ons.key.floatingsessions", result);
		}
		return result;
	}

	public void removeSessionFromFloatingSessions(WebletSession session) {
		// Removes every occurrence of the id, scanning backwards so removals do not shift
		// unvisited indices. An emptied list is dropped under the map lock after re-reading it, so
		// a list refilled in the meantime is kept.
		if (session != null && session.getId() != null) {
			Map<String, List<String>> floatingSessions = getFloatingSessions();
			if (floatingSessions != null && session.getFloatingSessionKey() != null) {
				List<String> floatingSessionIds;
				floatingSessionIds = floatingSessions.get(session.getFloatingSessionKey());
				if (floatingSessionIds == null) {
					// No need to remove session from missing list
				} else {
					synchronized (floatingSessionIds) {
						String sid = session.getId();
						for (int index = floatingSessionIds.size() - 1; index >= 0; index--) {
							if (sid.equals(floatingSessionIds.get(index))) {
								floatingSessionIds.remove(index);
							}
						}
					}
					floatingSessionIds = floatingSessions.get(session.getFloatingSessionKey());
					if (floatingSessionIds != null && floatingSessionIds.isEmpty()) {
						synchronized (floatingSessions) {
							floatingSessionIds = floatingSessions.get(session.getFloatingSessionKey());
							if ((floatingSessionIds != null) && floatingSessionIds.isEmpty()) {
								floatingSessions.remove(session.getFloatingSessionKey());
							}
						}
					}
				}
			}
		}

	}

	public void addSessionToFloatingSessions(WebletSession session, WebletRequestImpl req) {
		if (session != null) {
			Attribute ruleAttr;
			boolean addIt = true;
			// Sessions with no user or the "anonymous" login are always listed; a logged-in
			// session is listed unless "sessionrules-anonymous-only" is positive, in which case it
			// is removed from the list. The session's own floating key is used, and a null key
			// makes the add do nothing.
			if (session.getSessionUserData().getUser() == null || "anonymous".equals(session.getSessionUserData().getUser().getLogin())) {
				// anonymous session
			} else {
				// a logged in session
				ruleAttr = getSessionruleAttributeFromRegistry(req);
				if (ruleAttr != null) {
					Attribute propertyAttr = BAO.Attribute().getAttributeByNameNoEx(ruleAttr, "sessionrules-anonymous-only");
					if (propertyAttr != null && BasicStringTool.isPositive(propertyAttr.getValue())) {
						addIt = false;
					}
				}
			}
			if (addIt) {
				addSessionToFloatingSessions(session.getFloatingSessionKey(), session.getId());
			} else {
				removeSessionFromFloatingSessions(session);
			}
		}
	}

	public void addSessionToFloatingSessions(String key, String sid) {
		// A null key or sid does nothing; a missing list is created under the map lock, and an id
		// already present is not added twice.
		if (key != null && sid != null) {
			Map<String, List<String>> floatingSessions = forceFloatingSessions();
			if (floatingSessions != null) {
				List<String> floatingSessionIds = floatingSessions.get(key);
				if (floatingSessionIds == null) {
					synchronized (floatingSessions) {
						floatingSessionIds = new ArrayList<String>();
						floatingSessions.put(key, floatingSessionIds);
					}
				}
				synchronized (floatingSessionIds) {
					if (!floatingSessionIds.contains(sid)) {
						floatingSessionIds.add(sid);
					}
				}
			}
		}

	}

	@Override
	public void init(ServiceInitContext initcontext) {
		// Resets the per-weblet state, adds the worker and publishes this pool as the instance;
		// collaborators and limits arrive only with config.
		super.init(initcontext);
		singleSessionWeblet = new HashSet<String>();
		webletSpecificSessions.clear();
		add(initcontext, new WebletSessionPoolWorker(this));
		INSTANCE = this;
	}

	@Override
	public void config(ServiceConfigContext context) {
		super.config(context);
		// Collaborators, the single-session weblet names and the limits are read here; the default
		// weblet property splits on ";" into four names.
		clusterReplicationService = (ClusterReplicationService) context.getService(SingletonEnum.CLUSTERREPLICATIONSERVICE);
		uuidFactory = (UUIDFactory) context.getService(SingletonEnum.UUIDFACTORY);
		threadCenter = (ThreadCenter) context.getService(SingletonEnum.THREADCENTER);
		resourceBinder = (ResourceBinder) context.getService(SingletonEnum.RESOURCE_BINDER);

		WebletSessionUtils.config(context);

		String singleSessionWebletNames = context.getProperty("reddot.singleSessionWeblets", "xfeed;xsearchengine;xcluster;xblogimage");
		CollectionUtils.addAll(singleSessionWeblet, singleSessionWebletNames.split("\\;"));

		webletSpecificSessions.clear();
		dsClusterCommunicationService = (DSClusterCommunicationService) context.getService(SingletonEnum.DSCLUSTERCOMMUNICATION);
		maxSessions = context.getInt("reddot.idea.masterservlet.sessions.max", 0);
		// A limited developer license always sets the per-type maximum to 10, even when the
		// property gives 0 or a larger number.
		if (checkDeveloperLicense()) {
			maxSessions = MAX_SESSIONS_DEVELPOER_LICENSE;
		}
		maxSessionPerRemoteIp = context.getInt("reddot.idea.masterservlet.sessions.maxperremoteip", 0);
		localeOverride = context.getProperty(SYSPROP_LOCALEOVERRIDE, "OFF");

		eventService = (EventWebService) context.getService(SingletonEnum.EVENTWEBSERVICE);
	}

	@Override
	public void start() {
		super.start();
		// Uses the service fetched in config, so start before config would fail.
		dsClusterCommunicationService.registerMessageListener(this);
	}

	@Override
	public void stop() {
		super.stop();
		// The null check lets stop run even when config never set the service.
		if (dsClusterCommunicationService != null) {
			dsClusterCommunicationService.unregisterMessageListener(this);
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		// Clears the address counters and COQ ids and unpublishes the instance; sessions in the
		// pool are left as they are.
		ipToSessionCount.clear();
		coqIds.clear();
		INSTANCE = null;
	}

	public WebletSessionPool() {
		// Both monitors are created here and never changed, so getMonitor returns non-null for
		// either type; the two maps are registered with MemoryManager under class-based names.
		webletSessionsMonitors.put(WebletSessionPoolType.IDEA, new Object());
		webletSessionsMonitors.put(WebletSessionPoolType.XMAPS, new Object());

		webletSessions = new TwoLevelStore<WebletSessionPoolType, String, WebletSession>("WebletSessionPool");
		coqIds = MemoryManager.register(getClass().getName() + ":coqIds", new HashMap<String, String>());
		ipToSessionCount = MemoryManager.register(getClass().getName() + ":ipToSessionCount", new HashMap<String, IntegerVar>());
		webletSpecificSessions = new WeakValueMap();
	}

	public String generateSessionId() {
		// Draws ids until one is unused as an IDEA id, an XMAPS id and a COQ id; the check runs
		// under this object's lock, and callers insert the id under their own locks afterwards.
		final ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(new Object[] { "WebletSessionPool.generateSessionId", "" });
		String result = uuidFactory.nextSessionId();
		synchronized (this) {
			while (webletSessions.getKeys(WebletSessionPoolType.IDEA).contains(result)
						|| webletSessions.getKeys(WebletSessionPoolType.XMAPS).contains(result) || coqIds.containsKey(result)) {
				result = uuidFactory.nextSessionId();
			}
		}
		ResponseTimer.endTransaction(rtt);
		return result;
	}

	@Override
	public Priority getPriority() {
		// Returns the fixed priority constant under which this pool registers as a cluster message
		// listener.
		return MessageListener.Priority.WEBLETSESSIONPOOL;
	}

	/** create a session for API access */
	@Override
	@ReflectionMarker(caller = "LoadTest")
	public String createSession() throws TooManySessionsException {
		// For API callers without a request: registers a temporary thread entry when the caller
		// has none and removes it afterwards, then creates an XMAPS session with the maximum
		// ignored (unless a developer license applies) and no address counting.
		String result = null;

		ThreadInfo threadInfo = threadCenter.getThreadInfo(Thread.currentThread(), false);

		if (threadInfo == null) {
			threadInfo = threadCenter.registerThread(ThreadInfo.EntryPoint.MESSAGE, new RequestorImpl("SID-SESSION", "createSession",
						Requestor.RequestorType.TEMP));
			// going to be cleanup
		} else {
			// alread exists
			threadInfo = null;
		}
		try {
			WebletSession session = createWebletSession(WebletSessionPoolType.XMAPS, null, null, true);
			result = session.getId();
		} finally {
			if (threadInfo != null) {
				threadCenter.unregisterThread();
			}
		}
		return result;
	}

	public Object getMonitor(WebletSessionPoolType poolType) {
		// Returns the per-type lock that every access to webletSessions for that type synchronizes
		// on.
		Object result = webletSessionsMonitors.get(poolType);
		return result;
	}

	public void forceRemove(WebletSessionPoolType poolType, String sid) {
		// Removes the pool entry only, with no teardown and no cluster message, unlike
		// removeWebletSession.
		synchronized (getMonitor(poolType)) {
			webletSessions.remove(poolType, sid);
		}
	}

}
