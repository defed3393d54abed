/*
 * Keeps live weblet sessions in a two-level store keyed by pool type (IDEA or XMAPS) and session
 * id, with one lock object per pool type. handleRequest resolves a request's weblet and gets its
 * session from getOrCreateWebletSession. That method tries a local session, then for XMAPS one
 * pulled from another cluster node, a matching floating session, a shared per-weblet session, and
 * finally a new one within the limits. checkWebletSessions sweeps both pools, queues replication
 * changes and hands invalid sessions to invalidateSession. handleNotification drops, replicates or
 * reports sessions on cluster messages. init, then config, must run first: they create and wire
 * what the rest uses.
 */
package de.elvotec.idea.bb.client;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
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
import com.weldero.deliveryserver.clustercommunication.replication.model.pool.ClusterReplicationSerializablePoolEntry;
import com.weldero.deliveryserver.clustercommunication.replication.model.pool.ClusterReplicationSessionBean;
import com.weldero.deliveryserver.clustercommunication.transfer.api.ClusterTransferService;
import com.weldero.deliveryserver.clustercommunication.transfer.model.Parcel;
import com.weldero.deliveryserver.configuration.api.DBDataStore;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.configuration.model.SessionValidationStoreEntry;
import com.weldero.deliveryserver.configuration.model.UserTrackingStoreEntry;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.util.TwoLevelStore;
import com.weldero.deliveryserver.ws.EventWebService;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.MemoryManager;
import de.elvotec.common.util.ReflectionMarker;
import de.elvotec.common.util.WeakValueMap;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.utils.UserUpdateUtils;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.CookieWrapper;
import de.elvotec.idea.bb.base.AbstractSessionUserData;
import de.elvotec.idea.bb.base.SessionCacheUserData;
import de.elvotec.idea.bb.base.SessionImpl;
import de.elvotec.idea.bb.base.SessionUserData;
import de.elvotec.idea.bb.base.SessionUtils;
import de.elvotec.idea.bb.cache.CacheEntry;
import de.elvotec.idea.bb.cache.ons.CacheSizeAware;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.event.FireEventUtils;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.bb.server.ServerLicenses;
import de.elvotec.idea.bb.user.CacheUserParameterHandler;
import de.elvotec.idea.bb.weblet.HttpServletUtils;
import de.elvotec.idea.bb.weblet.MasterWeblet;
import de.elvotec.idea.bb.weblet.UrlModifier;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.DSWebletResponseImpl;
import de.elvotec.idea.bb.weblet.support.WebletRequestUtils;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.WebletSessionImpl;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.report.ReportConnectorConstants;
import de.elvotec.idea.task.TaskConstants;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.logging.TimerLogger;
import de.elvotec.liveserver.parameterhandler.CacheEntryValue;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerUtils;
import de.elvotec.liveserver.parameterhandler.operation.FlushOperation;
import de.elvotec.liveserver.uuid.UUIDFactory;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.Requestor;
import de.elvotec.util.RequestorImpl;
import de.elvotec.util.UniqueIntService;
import de.elvotec.util.bind.InterruptResource;
import de.elvotec.util.bind.ResourceBinder;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.PublicElement;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.project.CommonProjectConstants;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;

@PublicElement
@RevisionInfo(
   revision = "$Revision: 68956 $",
   name = "$Name: 16.0.0.687_201612052302 $"
)
public class WebletSessionPoolImpl extends DefaultService implements TaskConstants, CacheSizeAware, CommonProjectConstants, MessageListener, WebletSessionPool, WebletSessionPoolImplMBean, MasterServlet.RequestHandler {
   /**
    * Assigned once in the static block at the end of the class, with the session logger category.
    */
   private static final Logger logger;
   private static final String SYSPROP_LOCALEOVERRIDE = "reddot.idea.masterservlet.localeoverride";
   /**
    * The value 10 is also what internConfig writes into maxSessions when the server holds a
    * limited developer license.
    */
   private static final int MAX_SESSIONS_DEVELPOER_LICENSE = 10;
   private DBDataStore dataStore;
   private ClientInfoService clientInfoService;
   private ClusterCommunicationService dsClusterCommunicationService;
   private ClusterReplicationService clusterReplicationService;
   private ClusterTransferService clusterTransferService;
   private ServerInfo serverInfo;
   private ResourceBinder resourceBinder;
   private UUIDFactory uuidFactory;
   private ThreadCenter threadCenter;
   private WebletSessionHelper webletSessionHelper;
   /**
    * One plain lock object per pool type, put into the EnumMap by the constructor and handed out
    * by getMonitor. Reads and writes of the matching level of webletSessions synchronize on it, so
    * the two pool types never block each other.
    */
   private final Map<WebletSessionPoolType, Object> webletSessionsMonitors;
   /**
    * First key is the pool type, second key the session id. Methods that iterate or change one
    * level hold that type's monitor while doing so.
    */
   private final TwoLevelStore<WebletSessionPoolType, String, WebletSession> webletSessions;
   /**
    * Maps each coq id to the id of the session that owns it. Every access in this class
    * synchronizes on the map itself. The sweep drops entries whose owner is gone, and
    * invalidateSession drops a terminated session's own ids.
    */
   private final Map<String, String> coqIds;
   /**
    * Per-remote-address session limit; 0 or less turns both the check in createWebletSession and
    * the counting in ipToSessionCount off.
    */
   private int maxSessionPerRemoteIp;
   /**
    * Remote address key to number of sessions opened from it. It is only kept up to date while
    * maxSessionPerRemoteIp is above 0, and it is guarded by synchronizing on the map.
    */
   private final Map<String, IntegerVar> ipToSessionCount;
   /**
    * Per-pool-type session limit from configuration; 0 means no limit. It is forced to 10 under a
    * limited developer license.
    */
   private int maxSessions;
   private EventWebService eventService;
   /**
    * Weblet names whose requests share one service session per pool type. The set is created in
    * init and filled in config from a semicolon-separated property.
    */
   private Set<String> singleSessionWeblet;
   /**
    * Shared service sessions keyed by pool type and weblet name joined with a colon, for example
    * "XMAPS:xfeed". Access is synchronized on the map.
    */
   private final Map<String, WebletSession> webletSpecificSessions;
   /**
    * These three counters are only written at the end of checkWebletSessions, so they describe the
    * state of the last sweep.
    */
   private int activeSessionCount;
   private int invalideSessionCount;
   private int anonymousSessionCount;
   /**
    * Default idle time in milliseconds after which the sweep moves a logged-in IDEA user's
    * authentication status from 3 to 5. The user's own lock timeout takes precedence over it.
    */
   private long sessionLockTimeout;
   /**
    * Floating session key (built from request criteria) to the ids of sessions registered under
    * it. Ids are appended at the end, lookups go from newest to oldest, and all access
    * synchronizes on the map.
    */
   private final Map<String, List<String>> floatingSessions;
   private ServerLicenses serverLicenses;
   /**
    * When "on" in any letter case, new sessions take their locale from the Accept-Language header
    * instead of the default locale.
    */
   private String localeOverride;

   public WebletSessionPoolImpl() {
      this.webletSessionsMonitors = new EnumMap(WebletSessionPoolType.class);
      this.floatingSessions = new HashMap();
      this.webletSessionsMonitors.put(WebletSessionPoolType.IDEA, new WebletSessionPoolImpl.IdeaWebletSessionPoolMonitor());
      this.webletSessionsMonitors.put(WebletSessionPoolType.XMAPS, new WebletSessionPoolImpl.XmapsWebletSessionPoolMonitor());
      this.webletSessions = new TwoLevelStore("WebletSessionPool");
      // The map stored is the one MemoryManager.register returns, registered under the class name
      // plus a suffix, so it can be found per pool instance.
      this.coqIds = (Map)MemoryManager.register(this.getClass().getName() + ":coqIds", new HashMap());
      this.ipToSessionCount = (Map)MemoryManager.register(this.getClass().getName() + ":ipToSessionCount", new HashMap());
      this.webletSpecificSessions = new WeakValueMap();
   }

   /**
    * Same lookup as the three-argument variant, always refreshing the last access time of a found
    * session.
    */
   public WebletSession getWebletSession(WebletSessionPoolType cacheType, String aSessionId) {
      return this.getWebletSession(cacheType, aSessionId, true);
   }

   /**
    * Returns null for a null id, an unknown id, a session marked invalid or one without an iolet
    * session. Only the store read runs under the pool monitor; the validity checks and the access
    * time update run after it is released.
    */
   public WebletSession getWebletSession(WebletSessionPoolType cacheType, String aSessionId, boolean updateLastAccessedTime) {
      WebletSession session = null;
      if (aSessionId != null) {
         synchronized(this.getMonitor(cacheType)) {
            session = this.webletSessions.get(cacheType, aSessionId);
         }
      }

      if (session != null) {
         if (session.isMarkedAsInvalid()) {
            session = null;
         } else if (session.getIoletSession() == null) {
            session = null;
         } else if (updateLastAccessedTime) {
            session.updateLastAccessedTime();
         }
      }

      return session;
   }

   /**
    * Searches every pool type in enum order and returns the first session with this id. Unlike the
    * typed lookup, it does not skip invalid sessions and leaves the last access time unchanged.
    */
   public WebletSession getWebletSession(String aSessionId) {
      WebletSession result = null;
      for(WebletSessionPoolType cacheType : WebletSessionPoolType.values()) {
         synchronized(this.getMonitor(cacheType)) {
            result = this.webletSessions.get(cacheType, aSessionId);
            if (result != null) {
               return result;
            }
         }
      }

      return result;
   }

   /**
    * Throws TooManySessionsException when a session limit would be exceeded. Otherwise it stores a
    * new session (under sid, or under a fresh id when sid is empty), gives it the anonymous user
    * and the requestor type of its pool, and counts it for its remote address. req may be null, as
    * from createSession; then the locale, servlet session and address steps are skipped.
    */
   public WebletSession createWebletSession(WebletSessionPoolType cacheType, HttpServletRequest req, String sid, boolean ignoreSessionMaximum) throws TooManySessionsException {
      // The size limit counts only sessions of this pool type. It is skipped when the caller asks
      // to ignore it, unless the limited developer license is active. Example: maxSessions 10 with
      // 10 XMAPS sessions throws, even for a caller passing ignoreSessionMaximum true under that
      // license.
      if ((!ignoreSessionMaximum || this.checkDeveloperLicense()) && this.maxSessions > 0 && this.webletSessions.size(cacheType) >= this.maxSessions) {
         logger.info("WebletSessionPool.createWebletSession: throw a TooManySessionsException (Nr of Sessions={})", this.webletSessions.size(cacheType));
         throw new TooManySessionsException();
      } else {
         // With a per-address limit of 3, a fourth session from the same remote address is refused
         // before anything is created.
         if (this.maxSessionPerRemoteIp > 0 && req != null) {
            int count = this.getSessionCountFromIp(HttpServletUtils.getRemoteAddressFromRequest(req).toString());
            if (count >= this.maxSessionPerRemoteIp) {
               throw new TooManySessionsException();
            }
         }

         ResponseTimeTransaction rtt = ResponseTimer.beginTransaction("WebletSessionPool.createWebletSession");
         logger.info("WebletSessionPool.createWebletSession: (Nr of Sessions={}) type={}", this.webletSessions.size(cacheType), cacheType);
         WebletSession session;
         // Generating the id and storing the session happen under one monitor, so no other
         // creation in this pool type can claim the same id in between.
         synchronized(this.getMonitor(cacheType)) {
            if (BasicStringTool.isEmptyString(sid)) {
               sid = this.generateSessionId();
            }

            session = WebletSessionImpl.newInstance(cacheType, sid);
            this.webletSessions.put(cacheType, sid, session);
         }

         if (req != null) {
            this.initSessionProperties(session, req);
         }

         // Every new session starts as anonymous; login and floating-session handling may change
         // the user later.
         this.webletSessionHelper.setAnonymousUser(session);
         if (cacheType == WebletSessionPoolType.IDEA) {
            session.getSessionUserData().setRequestorType(Requestor.RequestorType.IDEA);
         } else {
            session.getSessionUserData().setRequestorType(Requestor.RequestorType.XMAPS);
         }

         if (req != null) {
            // The same address string is stored on the session so invalidateSession can decrement
            // exactly the counter that was incremented here.
            session.setRemoteAddrKey(HttpServletUtils.getRemoteAddressFromRequest(req).toString());
            if (this.maxSessionPerRemoteIp > 0) {
               this.increaseSessionPerIp(session.getRemoteAddrKey());
            }
         }

         ResponseTimer.endTransaction(rtt);
         return session;
      }
   }

   private boolean checkDeveloperLicense() {
      return this.serverLicenses.hasLimitedDeveloperLicense();
   }

   /**
    * Sets the session locale, attaches the servlet session (req.getSession(true) creates one if
    * the request has none) and records the user agent and remote address as attributes.
    * localeOverride must already be set by internConfig.
    */
   private void initSessionProperties(WebletSession session, HttpServletRequest req) {
      if (this.localeOverride.equalsIgnoreCase("on") && req.getHeader("Accept-Language") != null) {
         String reqLocale = req.getHeader("Accept-Language");
         session.setSessionLocale(LocaleHelper.getInstance().toLocale(reqLocale));
      } else {
         session.setSessionLocale(LocaleHelper.getInstance().getDefaultLocale());
      }

      session.setHttpSession(req.getSession(true));
      // A request without a User-Agent header is recorded as "Unknown UserAgent", so the attribute
      // is never null.
      session.setAttribute("rde-rd:idea.masterservlet.useragent", req.getHeader("User-Agent") == null ? "Unknown UserAgent" : req.getHeader("User-Agent"));
      session.setAttribute("rde-rd:idea.masterservlet.remoteaddr", HttpServletUtils.getRemoteAddressFromRequest(req).toString());
   }

   /**
    * Dispatches on the notification type and, within it, on the action or sub-type; anything not
    * matched falls through and returns the IGNORE result. Only the replication sub-types build a
    * real result, which carries either a parcel reference or session replication data.
    */
   public NotificationResult handleNotification(Notification notification) {
      NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;
      switch(notification.getType()) {
      case NOTIFICATION: {
         ActionNotification actionNotification = (ActionNotification)notification;
         for(Action action : actionNotification) {
            switch(action.getActionType()) {
            case SESSION: {
               SessionAction sessionAction = (SessionAction)action;
               switch(sessionAction.getSessionActionType()) {
               case MOVE: {
                  // the session has moved to another cluster node
                  WebletSession webletSession = this.getWebletSession(sessionAction.getKey());
                  if (webletSession != null) {
                     this.invalidateSession(webletSession);
                  }
                  break;
               }
               default:
                  break;
               }
               break;
            }
            default:
               break;
            }
         }
         break;
      }
      case SESSIONMULITPLICITY: {
         ActionNotification actionNotification = (ActionNotification)notification;
         for(Action action : actionNotification) {
            switch(action.getActionType()) {
            case SESSION: {
               SessionAction sessionAction = (SessionAction)action;
               switch(sessionAction.getSessionActionType()) {
               case INVALIDATE: {
                  // Looks for a logged-in XMAPS session of the login carried as the action key,
                  // ignoring service sessions. Only the first match is invalidated per action.
                  WebletSession session = this.getSessionFromLogin(WebletSessionPoolType.XMAPS, sessionAction.getKey(), true, null);
                  if (session != null) {
                     // Sessions backed by cache user data first bind an InterruptResource holding
                     // the current thread under "flushUser:" plus the fetcher key. The binding
                     // happens while both the pool monitor and the cache entry monitor are held.
                     // The session is then terminated, and the thread sleeps 15000 ms; an
                     // interrupt ends the sleep early and is only traced.
                     if (session.getSessionUserData().getType() == SessionUserData.SessionUserDataType.CACHE) {
                        synchronized(this.getMonitor(session.getCacheType())) {
                           SessionCacheUserData sessionCacheUserData = (SessionCacheUserData)session.getSessionUserData();
                           synchronized(sessionCacheUserData.get().getMonitor()) {
                              this.resourceBinder.bind("flushUser:" + sessionCacheUserData.getFetcherKey(), new InterruptResource(Thread.currentThread()));
                           }
                        }

                        this.invalidateSession(session);

                        try {
                           Thread.sleep(15000L);
                        } catch (InterruptedException ex) {
                           logger.trace("", ex, new Object[0]);
                        }
                     } else {
                        this.invalidateSession(session);
                     }
                  }
                  break;
               }
               default:
                  break;
               }
               break;
            }
            default:
               break;
            }
         }
         break;
      }
      case CLUSTER: {
         ClusterNotification clusterNotification = (ClusterNotification)notification;
         switch(clusterNotification.getClusterNotificationType()) {
         // Replication is triggered as soon as one joining server alias is among the configured
         // replication servers. Every session in both pools is then marked, so the next sweep
         // queues its modification list through the doReplicate branch.
         case JOIN: {
            boolean replicate = false;
            for(String serverAlias : clusterNotification.getServerAliasInfos().keySet()) {
               if (this.clusterReplicationService.getClusterReplicationServer().getReplicationServers().contains(serverAlias)) {
                  replicate = true;
                  break;
               }
            }

            if (replicate) {
               logger.info("WebletSessionPool.handleNotification: start session replication. {}", notification);
               for(WebletSessionPoolType cacheType : WebletSessionPoolType.values()) {
                  synchronized(this.getMonitor(cacheType)) {
                     for(WebletSession session : this.webletSessions.get(cacheType)) {
                        session.markToReplicate();
                     }
                  }
               }
            }
            break;
         }
         default:
            break;
         }
         break;
      }
      case SESSIONREPLICATION: {
         SessionReplicationMessage sessionReplicationMessage = (SessionReplicationMessage)notification;
         switch(sessionReplicationMessage.getSessionReplicationType()) {
         // Answered only when the message names no server IP object, or when that object's alias
         // equals the target server. Info beans of all sessions in both pools are collected under
         // each pool's monitor.
         case REPLICATIONINFOS:
            if (sessionReplicationMessage.getServerIpObject() == null || sessionReplicationMessage.getServerIpObject().getServerAlias().equals(sessionReplicationMessage.getTargetServer())) {
               Map<String, SessionReplicationInfoBean> sessionReplicationInfoBeans = new HashMap();
               for(WebletSessionPoolType cacheType : WebletSessionPoolType.values()) {
                  synchronized(this.getMonitor(cacheType)) {
                     for(WebletSession session : this.webletSessions.get(cacheType)) {
                        this.webletSessionHelper.appendSessionReplicationBeans(session, sessionReplicationInfoBeans);
                     }
                  }
               }

               // Nothing is sent for an empty bean map, leaving the IGNORE result. The parcel
               // holds a list of the beans when there is no server IP object and the keyed map
               // otherwise; its name gets a unique number so parcels do not collide.
               if (!sessionReplicationInfoBeans.isEmpty()) {
                  Parcel parcel;
                  if (sessionReplicationMessage.getServerIpObject() == null) {
                     List<SessionReplicationInfoBean> beans = new ArrayList(sessionReplicationInfoBeans.values());
                     parcel = new Parcel("session.replication" + UniqueIntService.next(), beans);
                  } else {
                     parcel = new Parcel("session.replication" + UniqueIntService.next(), sessionReplicationInfoBeans);
                  }

                  result = new NotificationResult(this.clusterTransferService.provideParcel(parcel));
               }
            }
            break;
         case REPLICATIONDATA: {
            // The session is looked up in any pool type and is answered with its full replication
            // data only if it may be replicated; otherwise the IGNORE result stays.
            WebletSession webletSession = this.getWebletSession(sessionReplicationMessage.getSessionId());
            if (webletSession != null && SessionUtils.isClusterReplicatable(webletSession)) {
               SessionReplicationData sessionReplicationData = this.webletSessionHelper.buildSessionReplicationData(webletSession);
               result = new NotificationResult(sessionReplicationData);
            }
            break;
         }
         default:
            break;
         }
         break;
      }
      default:
         break;
      }

      return result;
   }

   /**
    * Each pool type is copied under its own monitor, one after the other, so the list is not an
    * atomic snapshot of both pools. Changes to the returned list do not affect the store.
    */
   public List<WebletSession> getSessionTableCopy() {
      List<WebletSession> result = new ArrayList();
      for(WebletSessionPoolType cacheType : WebletSessionPoolType.values()) {
         synchronized(this.getMonitor(cacheType)) {
            result.addAll(this.webletSessions.subMap(cacheType).values());
         }
      }

      return result;
   }

   /**
    * Sums the sizes of both pool types, each read under its own monitor; invalid sessions still
    * stored are counted too.
    */
   public int getSessionCount() {
      int result = 0;
      for(WebletSessionPoolType cacheType : WebletSessionPoolType.values()) {
         synchronized(this.getMonitor(cacheType)) {
            result += this.webletSessions.size(cacheType);
         }
      }

      return result;
   }

   /**
    * Runs one sweep over both pools. It marks sessions without an iolet session or past their
    * total timeout, and locks idle IDEA users. When replication is active it queues modifications,
    * and it collects every session marked invalid. It then prunes orphaned coq ids, stores fresh
    * counters and terminates the collected sessions. Returns true if at least one session was
    * handed to invalidateSession.
    */
   public boolean checkWebletSessions() {
      boolean result = false;
      List<WebletSession> candidates = new ArrayList();
      long currentTime = System.currentTimeMillis();
      // Example: now 1,000,000,000 ms with the default 15 minutes (900,000 ms) gives 999,100,000;
      // sessions last used before that are idle enough for the lock step.
      long lockTimeoutTime = currentTime - this.sessionLockTimeout;
      int newAnonymousSessionCount = 0;
      int newActiveSessionCount = 0;
      logger.info("total number of sessions on {} [{}]: {} hashCode={}", new Object[]{this.serverInfo.getServerIpAddress().getHostName(), this.serverInfo.getServerIpAddress().getHostAddress(), this.getSessionCount(), System.identityHashCode(this.webletSessions)});

      for(WebletSessionPoolType cacheType : WebletSessionPoolType.values()) {
         synchronized(this.getMonitor(cacheType)) {
            // The whole pass over one pool type holds that type's monitor, so lookups and
            // creations in that type wait for it.
            for(WebletSession aSession : this.webletSessions.get(cacheType)) {
               if (aSession.getIoletSession() == null) {
                  aSession.invalidate();
               }

               if (!aSession.isMarkedAsInvalid()) {
                  try {
                     long lastAccessed = aSession.getLastAccessedTime();
                     // -1 marks a session never accessed; its creation time is used instead.
                     if (lastAccessed == -1L) {
                        lastAccessed = aSession.getCreationTime();
                     }

                     // The cutoff is the later of the computed total timeout time and the iolet's
                     // last access, so a session is only a candidate if both accesses lie strictly
                     // before it. Example: computed 1000, iolet 800, weblet 700 gives cutoff 1000
                     // and invalidation. With iolet 1200 the cutoff becomes 1200, and 1200 < 1200
                     // fails, so the session is kept.
                     long totalTimeoutTime = Math.max(WebletSessionUtils.getSessionTotalTimeoutTime(aSession, currentTime), aSession.getIoletSession().getLastAccessedTime());
                     long ioletLastAccessed = aSession.getIoletSession().getLastAccessedTime();
                     if (lastAccessed < totalTimeoutTime && ioletLastAccessed < totalTimeoutTime) {
                        logger.info("WebletSessionPool.checkWebletSession: Session invalidate candidate  id={} lastAccess={} < total={} diff={} user timeOut ={}(min) invalidationMark={}", new Object[]{aSession.getId(), lastAccessed, totalTimeoutTime, totalTimeoutTime - lastAccessed, (currentTime - totalTimeoutTime) / 60000L, aSession.getInvalidationMarkTime()});
                        aSession.invalidate();
                     } else {
                        if (aSession.getCacheType() == WebletSessionPoolType.IDEA) {
                           User user = aSession.getSessionUserData().getUser();
                           // the user's own lock timeout is given in minutes
                           if (user != null && lastAccessed < (user.getSessionLockTimeOut() != -1 ? currentTime - user.getSessionLockTimeOut() * 60000 : lockTimeoutTime) && BAO.User().getAuthStatus(user) == 3 && !aSession.getWithinLogin() && !aSession.getWithinStartupFrames()) {
                              logger.info("WebletSessionPool.checkWebletSession: Session lock authorization status {} lastAccess={} < total={}, diff={}", new Object[]{aSession.getId(), lastAccessed, lockTimeoutTime, lockTimeoutTime - lastAccessed});
                              BAO.User().setAuthStatus(user, 5);
                           }
                        }

                        // With replication active, a replicatable session marked for replication
                        // sends its modification list and is flagged as replicated; otherwise only
                        // its serializable hash codes are checked. A session that may not be
                        // replicated gets an INVALIDATE store modification on every sweep.
                        if (this.clusterReplicationService.isActive()) {
                           if (SessionUtils.isClusterReplicatable(aSession)) {
                              if (aSession.doReplicate()) {
                                 try (TimerLogger.TimerBlock block = TimerLogger.enterInfo(logger, "WebletSessionPool.checkWebletSessions", "replicate sid={}", new Object[]{aSession.getId()})) {
                                    List<Modification> list = new ArrayList();
                                    this.webletSessionHelper.appendModificationList(aSession, list);
                                    ClusterReplicationUtils.addModitification(list);
                                    aSession.replicated();
                                 }
                              } else {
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
                     logger.warn("WebletSessionPool.checkWebletSession: Session invalidate problem classifying session={}", t, new Object[]{aSession.getId()});
                  }
               }

               // A session marked invalid, whether before this sweep or during it, becomes a
               // candidate. The others are counted as anonymous or active by their user's login.
               if (aSession.isMarkedAsInvalid()) {
                  logger.info("WebletSessionPool.checkWebletSession: Session mark as invalid; id={}", aSession.getId());
                  candidates.add(aSession);
               } else {
                  User user = aSession.getSessionUserData().getUser();
                  String login = user.getLogin();
                  if ("anonymous".equals(login)) {
                     ++newAnonymousSessionCount;
                  } else {
                     ++newActiveSessionCount;
                  }
               }
            }
         }
      }

      // Locks are taken in the order IDEA monitor, XMAPS monitor, then coqIds. createCoqId takes
      // the XMAPS monitor before coqIds, which keeps the same relative order.
      synchronized(this.getMonitor(WebletSessionPoolType.IDEA)) {
         synchronized(this.getMonitor(WebletSessionPoolType.XMAPS)) {
            // Drops coq ids whose owning session id is in neither pool type; the map is shared by
            // both types, so it is checked against the session ids of either.
            synchronized(this.coqIds) {
               Set<String> liveSessionIds = new HashSet<>(this.webletSessions.getKeys(WebletSessionPoolType.IDEA));
               liveSessionIds.addAll(this.webletSessions.getKeys(WebletSessionPoolType.XMAPS));
               // Removing through the values view drops each entry whose owning session id is not
               // live. Example: a coq id owned by a session that no longer exists is removed,
               // while one owned by an IDEA session stays.
               this.coqIds.values().retainAll(liveSessionIds);
            }
         }
      }

      // The counters are replaced together after the pass. The invalid count is the number of
      // candidates, not the number whose termination succeeds.
      this.anonymousSessionCount = newAnonymousSessionCount;
      this.activeSessionCount = newActiveSessionCount;
      this.invalideSessionCount = candidates.size();

      // Termination runs after all pool monitors are released. result turns true before each call,
      // so it is true even if every invalidation throws.
      for(WebletSession aSession : candidates) {
         try {
            result = true;
            this.invalidateSession(aSession);
         } catch (Throwable t) {
            logger.warn("WebletSessionPool.checkWebletSession: Session invalidate problem invalidating session={}", t, new Object[]{aSession.getId()});
         }
      }

      return result;
   }

   /**
    * Resets the session to the anonymous user with mode 2 (no termination) and then puts its old
    * values back. The authentication cookie and OTDS ticket entries are left out, so the session
    * stays in the pool with its other data but without the login proof.
    */
   public void anonymizeSession(WebletSession aSession) {
      Map<String, Serializable> backup = new HashMap(aSession.getValues());
      this.invalidateSession(aSession, 2);
      backup.remove("rdeUserAuthenticationCookie");
      backup.remove("sso.connector.otdsticket");
      aSession.putAllValues(backup);
   }

   /**
    * Mode 4 terminates the session and removes it from the pool.
    */
   private void invalidateSession(WebletSession aSession) {
      this.invalidateSession(aSession, 4);
   }

   // mode bit 2 resets the session to the anonymous user, bit 4 terminates it
   private void invalidateSession(WebletSession aSession, int mode) {
      String sessionId = aSession.getId();
      // A session without an id is ignored entirely.
      if (sessionId != null) {
         WebletSessionPoolType poolType = aSession.getCacheType();

         try {
            if (logger.isInfoEnabled()) {
               User user = aSession.getSessionUserData().getUser();
               String logText = "call invalidateSession sid=" + sessionId + " mode=" + this.getSessionHandlingModeName(mode) + " user=" + (user == null ? "none" : user.getLogin() + " changed=" + (BAO.User().getAttributes(user) != null ? BAO.Attributes().getChanged(user.getAttributes()) : "--")) + " invalidated=" + aSession.getInvalidationMarkTime() + " threads=" + aSession.getSessionThreadValues().getThreadSize();
               logger.info("WebletSessionPool.invalidateSession: {}", logText);
            }

            // Only with bit 4 set is the session marked invalid, removed from the store, cleared
            // from the cluster, stripped of its coq ids and uncounted from its address. With bit 2
            // alone it is only cleaned up and destroyed in that mode, and it stays stored.
            boolean immediate = (mode & 4) > 0;
            boolean doProceed = true;
            if (immediate) {
               // a session still used by a running thread is left alone
               if (this.threadCenter.findThreadWithSID(aSession.getId()) == null) {
                  aSession.invalidate();
               } else {
                  // The call ends here without changing the session; a later sweep or notification
                  // may try again.
                  doProceed = false;
               }
            }

            if (doProceed) {
               // The session object itself is the lock, so two invalidations of the same session
               // run one after the other. The current thread acts as requestor for the close
               // events; the local threadInfo is only non-null when this call registered it.
               synchronized(aSession) {
                  ThreadInfo threadInfo = ThreadCenter.getThreadInfo();
                  if (threadInfo != null) {
                     threadInfo.setRequestor(aSession);
                     threadInfo = null;
                  } else {
                     // registered here, so unregistered again below
                     threadInfo = this.threadCenter.registerThread(ThreadInfo.EntryPoint.MESSAGE, aSession);
                  }

                  try {
                     HttpSession httpSession = aSession.getHttpSession();
                     aSession.setProcessInfos(null);
                     // The floating session list must lose the id before the session is destroyed,
                     // since removal reads the session's id and floating key.
                     if (aSession.getFloatingSessionKey() != null) {
                        this.removeSessionFromFloatingSessions(aSession);
                     }

                     // Service sessions only fire the close event; user sessions go through
                     // closeSessionUser, which also fires it and then writes the user back.
                     if (SessionUtils.isServiceSession(aSession)) {
                        this.fireOnSessionCloseEvent(aSession, aSession.getSessionUserData().getUser());
                     } else {
                        this.closeSessionUser(aSession);
                     }

                     this.freeReferencedRessources(aSession);
                     aSession.destroyAppServerSession();
                     aSession.destroy(mode);
                     if (immediate) {
                        if (ClusterReplicationUtils.isActive()) {
                           StoreModification storeModification = new StoreModification();
                           storeModification.setStoreModificationType(StoreModification.StoreModificationType.INVALIDATE);
                           storeModification.setMajorKey(sessionId);
                           ClusterReplicationUtils.addModitification(storeModification);
                        }

                        // Only the store entry is removed here; the session object has already
                        // been destroyed in the given mode.
                        synchronized(this.getMonitor(poolType)) {
                           this.webletSessions.remove(poolType, sessionId);
                        }

                        if (httpSession != null) {
                           try {
                              // Invalidating a servlet session that is already invalid throws
                              // IllegalStateException, which is logged at info and ignored.
                              httpSession.invalidate();
                           } catch (IllegalStateException ex) {
                              logger.info("WebletSessionPool.invalidateSession: {}", ex, httpSession);
                           }
                        }

                        List<String> sessionCoqIds = aSession.getCoqIds();
                        synchronized(this.coqIds) {
                           // Removes the coq ids this session registered through createCoqId, so
                           // later lookups do not resolve them.
                           this.coqIds.keySet().removeAll(sessionCoqIds);
                        }

                        if (this.maxSessionPerRemoteIp > 0) {
                           this.decreaseSessionPerIp(aSession.getRemoteAddrKey());
                        }
                     }
                  } finally {
                     if (threadInfo != null) {
                        this.threadCenter.unregisterThread();
                     }

                  }
               }
            }

            if (logger.isInfoEnabled()) {
               logger.info("WebletSessionPool.invalidateSession: {}", (!doProceed ? "not processed (session used)" : (immediate ? "removed" : "cleared")) + ": invalidateSession sid=" + sessionId);
            }
         } catch (Throwable ex) {
            logger.warn("WebletSessionPool.invalidateSession: throwable occurs {}", ex, ex);
            synchronized(this.getMonitor(poolType)) {
               this.webletSessions.remove(poolType, sessionId);
            }
         }
      }

   }

   /**
    * Does nothing if the session has no user. Otherwise it fires the close event, flushes portal
    * application cookies for a named non-anonymous login and hands the user back. Cache-backed
    * user data is detached from its cache entry; other user data is written with an UpdateUser
    * iolet request. A failure of that update is only logged.
    */
   public void closeSessionUser(WebletSession aSession) {
      String sessionId = aSession.getId();
      User user = aSession.getSessionUserData().getUser();
      if (user != null) {
         logger.info("WebletSessionPool.closeSessionUser: SID={} user={} status={}", new Object[]{sessionId, user.getLogin(), BAO.User().getAuthenticationStatusDescription(user)});
         this.fireOnSessionCloseEvent(aSession, user);
         if (user.getLogin().length() > 0 && !"anonymous".equals(user.getLogin())) {
            ((AbstractSessionUserData)aSession.getSessionUserData()).getSessionPortalApplicationData().flushPortalApplicationCookiesToSessionUser();
         }

         IoletRequest req;
         if (aSession.getSessionUserData().getType() == SessionUserData.SessionUserDataType.CACHE) {
            SessionCacheUserData sessionCacheUserData = (SessionCacheUserData)aSession.getSessionUserData();
            CacheEntryValue cacheEntryValue = sessionCacheUserData.get();
            synchronized(cacheEntryValue.getMonitor()) {
               CacheUserParameterHandler cacheUserParameterHandler = ParameterHandlerUtils.unwrapParameterHandler(cacheEntryValue, CacheUserParameterHandler.class);
               cacheUserParameterHandler.removeSession(aSession);
               // FlushOperation gets false when this was the last session on the cached user's
               // parameter handler, and true while other sessions still use it. The cache service
               // is then woken to process the queued operation.
               if (cacheUserParameterHandler.sessionSize() == 0) {
                  cacheEntryValue.addOperation(new FlushOperation(false));
               } else {
                  cacheEntryValue.addOperation(new FlushOperation(true));
               }
            }

            sessionCacheUserData.getParameterHandlerCacheService().awake();
         } else {
            req = IoletRequestImpl.newInstance("", "UpdateUser", user);
            // The guarded flag is set on every close so UpdateUser writes the user's attributes in
            // its guarded way.
            req.setParameter("iuser.write.user.attr.guarded", "yes");

            try {
               UserUpdateUtils.doUpdateUser(aSession, req);
            } catch (Exception ex) {
               logger.info("WebletSessionPool.closeSessionUser session SID={}: warning: problem updating user {} while closing a session", ex, new Object[]{sessionId, user.getName()});
            }
         }

      }
   }

   public boolean isUserLoggedIn(WebletSessionPoolType cacheType, String login) throws Exception {
      return this.isUserLoggedIn(cacheType, login, false);
   }

   /**
    * True when getSessionIdFromLogin finds a live session of that login in the given pool type.
    */
   public boolean isUserLoggedIn(WebletSessionPoolType cacheType, String login, boolean ignoreServiceSessions) {
      return this.getSessionIdFromLogin(cacheType, login, ignoreServiceSessions, null) != null;
   }

   public String getSessionIdFromLogin(WebletSessionPoolType cacheType, String login, boolean ignoreServiceSessions, String ignoreSessionId) {
      String result = null;
      WebletSession session = this.getSessionFromLogin(cacheType, login, ignoreServiceSessions, ignoreSessionId);
      if (session != null) {
         result = session.getId();
      }

      return result;
   }

   /**
    * Returns the first session in store order whose user has the given login and is logged in or
    * has authentication status 5, the status the sweep sets when locking. Invalid sessions, the
    * session with ignoreSessionId and, on request, service sessions are skipped. A null login
    * returns null.
    */
   public WebletSession getSessionFromLogin(WebletSessionPoolType cacheType, String login, boolean ignoreServiceSessions, String ignoreSessionId) {
      WebletSession result = null;
      if (login != null) {
         synchronized(this.getMonitor(cacheType)) {
            for(WebletSession session : this.webletSessions.get(cacheType)) {
               if (session.isMarkedAsInvalid() || ignoreSessionId != null && session.getId().equals(ignoreSessionId) || ignoreServiceSessions && SessionUtils.isServiceSession(session)) {
                  continue;
               }

               User user = session.getSessionUserData().getUser();
               if (user != null && (BAO.User().isLoggedIn(user) || user.getAuthenticationStatus() == 5) && login.equals(user.getLogin())) {
                  result = session;
                  break;
               }
            }

            return result;
         }
      }

      return result;
   }

   /**
    * Creates the counter at 0 on first use and increments it in place; a null address is not
    * counted.
    */
   private void increaseSessionPerIp(String ip) {
      if (ip != null) {
         synchronized(this.ipToSessionCount) {
            WebletSessionPoolImpl.IntegerVar value = this.ipToSessionCount.get(ip);
            if (value == null) {
               value = new WebletSessionPoolImpl.IntegerVar();
               this.ipToSessionCount.put(ip, value);
            }

            ++value.value;
         }
      }

   }

   /**
    * Removes the address when its count drops below 1, so the map only holds addresses with open
    * sessions. Unknown or null addresses are ignored.
    */
   private void decreaseSessionPerIp(String ip) {
      if (ip != null) {
         synchronized(this.ipToSessionCount) {
            WebletSessionPoolImpl.IntegerVar value = this.ipToSessionCount.get(ip);
            if (value != null) {
               --value.value;
               if (value.value < 1) {
                  this.ipToSessionCount.remove(ip);
               }
            }

         }
      }
   }

   /**
    * Returns 0 for a null or unknown address. It reads the map without taking its lock.
    */
   private int getSessionCountFromIp(String ip) {
      int result = 0;
      if (ip != null) {
         WebletSessionPoolImpl.IntegerVar value = this.ipToSessionCount.get(ip);
         if (value != null) {
            result = value.value;
         }
      }

      return result;
   }

   /**
    * Stores the session under its own pool type and id, replacing any session held under that id.
    */
   public void replaceWebletSession(WebletSession webletSession) {
      synchronized(this.getMonitor(webletSession.getCacheType())) {
         this.webletSessions.put(webletSession.getCacheType(), webletSession.getId(), webletSession);
      }
   }

   /**
    * Removes the session from the store and, when replication is active, tells the cluster with an
    * INVALIDATE store modification. forceRemove does the first step only.
    */
   public void removeWebletSession(WebletSessionPoolType cacheType, String sessionId) {
      synchronized(this.getMonitor(cacheType)) {
         this.webletSessions.remove(cacheType, sessionId);
      }

      if (ClusterReplicationUtils.isActive()) {
         StoreModification storeModification = new StoreModification();
         storeModification.setStoreModificationType(StoreModification.StoreModificationType.INVALIDATE);
         storeModification.setMajorKey(sessionId);
         ClusterReplicationUtils.addModitification(storeModification);
      }

   }

   /**
    * Clears the session's portal application instances, unbinds every resource bound under the
    * session id and, if an event service is wired, reports the invalidation to it.
    */
   public void freeReferencedRessources(WebletSession aSession) {
      ((AbstractSessionUserData)aSession.getSessionUserData()).getSessionPortalApplicationData().clearPortalApplicationInstances(aSession);
      this.resourceBinder.unbind(aSession.getId());
      if (this.eventService != null) {
         this.eventService.addSessionInvalidationEvent(aSession.getId());
      }

   }

   /**
    * Estimates memory use as 13 per address counter plus 19 per coq id plus each session's own
    * size. Example: 4 addresses and 10 coq ids give 52 + 190 = 242 before the sessions are added.
    */
   public long getCacheSize(CacheEntry<?> entry) {
      long result = 0L;
      result += (long)(this.ipToSessionCount == null ? 0 : this.ipToSessionCount.size() * 13);
      result += (long)(this.coqIds.size() * 19);
      for(WebletSessionPoolType cacheType : WebletSessionPoolType.values()) {
         synchronized(this.getMonitor(cacheType)) {
            for(WebletSession session : this.webletSessions.get(cacheType)) {
               result += session.getCacheSize();
            }
         }
      }

      return result;
   }

   /**
    * Puts the closed session, and a non-empty default project id, into the user's event context
    * before firing OnSessionCloseEvent, so listeners read both from the context.
    */
   private void fireOnSessionCloseEvent(WebletSession session, User user) {
      String prjId = (String)session.getAttribute("rdeDefaultProjectId");
      EventContext eventCtx = user.getEventContext();
      eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ClosedSession", session);
      if (prjId != null && prjId.length() != 0) {
         eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ProjectId", prjId);
      }

      FireEventUtils.fireEvent(null, "de.elvotec.idea.bb.event.OnSessionCloseEvent", eventCtx);
   }

   /**
    * The order is: a live session under sid; for non-IDEA pools with replication active, a session
    * fetched from another node; a floating session when no sid was given; a shared per-weblet
    * session; and finally a new session. A rdeSessionLocale request parameter is then copied onto
    * whichever session resulted.
    */
   public WebletSession getOrCreateWebletSession(WebletSessionPoolType cacheType, String sid, WebletRequest req, boolean ignoreSessionMaximum, boolean checkFloatingSessions) throws TooManySessionsException {
      WebletSession session = null;
      if (sid != null) {
         synchronized(this.getMonitor(cacheType)) {
            session = this.getWebletSession(cacheType, sid, true);
            // The cluster search and takeover run while this pool type's monitor is held. Other
            // lookups and creations in the pool wait until the remote answer is handled. req must
            // be non-null here.
            if (session == null && cacheType != WebletSessionPoolType.IDEA && this.clusterReplicationService.isActive()) {
               // fetch the session from another cluster node and take it over
               List<NotificationResult> notificationResults = ClusterReplicationUtils.sendSearchSessionNotification(sid);
               session = this.buildWebletSession(cacheType, sid, notificationResults, req.getHttpServletRequest());
               if (session != null) {
                  // A MOVE action is sent to the other nodes only, not handled locally, so the
                  // nodes that had the session invalidate their copy through handleNotification.
                  // The rebuilt session is then replicated at once from this node.
                  SessionAction sessionAction = new SessionAction(SessionAction.SessionActionType.MOVE, sid);
                  ActionNotification actionNotification = ClusterCommunicationUtils.createActionNotification();
                  actionNotification.add(sessionAction);
                  actionNotification.setHandleLocal(false);
                  ClusterCommunicationUtils.dispatchStandardNotification(actionNotification);
                  session.setId(sid);
                  List<Modification> list = new ArrayList();
                  this.webletSessionHelper.appendModificationList(session, list);
                  ClusterReplicationUtils.addModitification(list);
                  session.replicated();
               }
            }
         }
      }

      if (session == null) {
         boolean useFloatingSession = false;
         String floatingSessionKey = null;
         Attribute ruleAttr = null;
         // Floating sessions are only considered for requests without a session id and when the
         // caller asks for them. Any failure in this block is logged, and the method falls through
         // to the remaining steps.
         if (sid == null && checkFloatingSessions) {
            try {
               ruleAttr = this.getSessionruleAttributeFromRegistry(req);
               if (ruleAttr != null) {
                  useFloatingSession = this.isFloatingSessionAllowed(req, ruleAttr);
                  if (useFloatingSession) {
                     floatingSessionKey = this.getFloatingSessionKey(req, ruleAttr);
                     if (floatingSessionKey != null) {
                        session = this.getMatchingLiveServerSession(cacheType, ruleAttr, floatingSessionKey);
                        if (session != null) {
                           // With "sessionrules-initialize-anonymous" positive, a reused floating
                           // session is reset to the anonymous user. Locale and request attributes
                           // are refreshed from the current request either way.
                           Attribute propertyAttr = BAO.Attribute().getAttributeByNameNoEx(ruleAttr, "sessionrules-initialize-anonymous");
                           if (propertyAttr != null && BasicStringTool.isPositive(propertyAttr.getValue())) {
                              this.webletSessionHelper.setAnonymousUser(session);
                           }

                           this.initSessionProperties(session, req.getHttpServletRequest());
                           session.setFloatingSessionKey(floatingSessionKey);
                           if (logger.isInfoEnabled()) {
                              logger.info("Use Floating session sid={}", session.getId());
                           }
                        }
                     }
                  }
               }
            } catch (Exception ex) {
               logger.warn("Exception during Floating session determination", ex, new Object[0]);
            }
         }

         if (session == null) {
            // Weblets configured for a single session, and threads without a public id, get the
            // shared service session here and never a new one.
            session = this.getOrCreateWebletSpecificSession(cacheType, req);
            if (session == null) {
               session = this.createWebletSession(cacheType, req.getHttpServletRequest(), null, ignoreSessionMaximum);
               // A new replicatable session is sent to the cluster right away rather than waiting
               // for the next sweep.
               if (SessionUtils.isClusterReplicatable(session)) {
                  List<Modification> list = new ArrayList();
                  this.webletSessionHelper.appendModificationList(session, list);
                  ClusterReplicationUtils.addModitification(list);
                  session.replicated();
               }

               if (useFloatingSession && floatingSessionKey != null) {
                  if (ruleAttr != null) {
                     Attribute propertyAttr = BAO.Attribute().getAttributeByNameNoEx(ruleAttr, "floating-sessions-noparallelrequest");
                     // With "floating-sessions-noparallelrequest" positive, the new session is not
                     // added to the floating list here. It still records the key, so
                     // removeSessionFromFloatingSessions and addSessionToFloatingSessions can
                     // handle it later.
                     if (propertyAttr == null || !BasicStringTool.isPositive(propertyAttr.getValue())) {
                        this.addSessionToFloatingSessions(floatingSessionKey, session.getId());
                     }
                  }

                  session.setFloatingSessionKey(floatingSessionKey);
               }
            }
         }
      }

      if (req != null) {
         String rdeSessionLocaleAttr = req.getParameter("rdeSessionLocale");
         if (rdeSessionLocaleAttr != null && rdeSessionLocaleAttr.length() > 0) {
            session.setAttribute("rdeSessionLocale", rdeSessionLocaleAttr);
         }
      }

      return session;
   }

   /**
    * Returns null unless the weblet is listed in singleSessionWeblet or the current thread's info
    * has no public id; ThreadCenter.getThreadInfo() must be non-null. A stored session marked
    * invalid is dropped and replaced. A new one is created ignoring the size limit (but not the
    * developer license), marked non-public, a service session and non-replicatable.
    */
   private WebletSession getOrCreateWebletSpecificSession(WebletSessionPoolType cacheType, WebletRequest reqApi) throws TooManySessionsException {
      WebletSession result = null;
      DSWebletRequest req = (DSWebletRequest)reqApi;
      if (this.useWebletSpecificSession(req.getWebletName()) || !ThreadCenter.getThreadInfo().isPublicId()) {
         synchronized(this.webletSpecificSessions) {
            result = this.webletSpecificSessions.get(cacheType + ":" + req.getWebletName());
            if (result != null && result.isMarkedAsInvalid()) {
               this.webletSpecificSessions.remove(cacheType + ":" + req.getWebletName());
               result = null;
            }

            if (result == null) {
               result = this.createWebletSession(cacheType, req.getHttpServletRequest(), null, true);
               result.setPublicId(false);
               SessionUtils.setServiceSession(result, true);
               if (cacheType == WebletSessionPoolType.IDEA) {
                  result.getSessionUserData().setRequestorType(Requestor.RequestorType.IDEA);
               } else {
                  result.getSessionUserData().setRequestorType(Requestor.RequestorType.SINGLE);
               }

               this.webletSessionHelper.setNonClusterReplicatable(result);
               this.webletSpecificSessions.put(cacheType + ":" + req.getWebletName(), result);
            }
         }

         result.updateLastAccessedTime();
      }

      return result;
   }

   private boolean useWebletSpecificSession(String webletName) {
      boolean result = this.singleSessionWeblet.contains(webletName);
      return result;
   }

   /**
    * Walks the ids of the key from newest to oldest and returns the first one that is a live
    * session still carrying the same floating key. Example: [s1, s2, s3] with s3 invalid and s2
    * matching returns s2. With "floating-sessions-noparallelrequest" the list becomes [s1, s3], so
    * later lookups skip s2 until it is added again.
    */
   private WebletSession getMatchingLiveServerSession(WebletSessionPoolType cacheType, Attribute ruleAttr, String floatingSessionKey) {
      WebletSession session = null;
      synchronized(this.floatingSessions) {
         List<String> floatingSessionIds = this.floatingSessions.get(floatingSessionKey);
         if (floatingSessionIds != null && !floatingSessionIds.isEmpty()) {
            boolean doRemoveMatchingSession = false;
            Attribute propertyAttr = BAO.Attribute().getAttributeByNameNoEx(ruleAttr, "floating-sessions-noparallelrequest");
            if (propertyAttr != null && BasicStringTool.isPositive(propertyAttr.getValue())) {
               doRemoveMatchingSession = true;
            }

            for(int i = floatingSessionIds.size() - 1; i >= 0; --i) {
               String floatingSessionId = floatingSessionIds.get(i);
               if (floatingSessionId != null) {
                  session = this.getWebletSession(cacheType, floatingSessionId, true);
                  if (session != null) {
                     if (floatingSessionKey.equals(session.getFloatingSessionKey())) {
                        if (doRemoveMatchingSession) {
                           floatingSessionIds.remove(i);
                        }
                        break;
                     }

                     session = null;
                  }
               }
            }
         }

         return session;
      }
   }

   /**
    * A non-blank rdeProjectID picks the project's registry attribute, unless that attribute is
    * missing or "floating-sessions-inheritfromsystem" is positive. In those cases the system
    * request configuration is used. Example: project "shop" without the inherit flag uses its own
    * rules, and with the flag set uses the system ones.
    */
   private Attribute getSessionruleAttributeFromRegistry(WebletRequest req) {
      Attribute ruleAttr = null;
      boolean useSystemConfigurationRuleAttr = true;
      String projectName = req.getParameter("rdeProjectID");
      if (projectName != null && projectName.trim().length() > 0) {
         ruleAttr = RegistryUtils.getAttribute("reddot.xmaps.projects." + projectName);
         if (ruleAttr != null) {
            Attribute propertyAttr = BAO.Attribute().getAttributeByNameNoEx(ruleAttr, "floating-sessions-inheritfromsystem");
            if (propertyAttr == null || !BasicStringTool.isPositive(propertyAttr.getValue())) {
               useSystemConfigurationRuleAttr = false;
            }
         }
      }

      if (useSystemConfigurationRuleAttr) {
         ruleAttr = RegistryUtils.getAttribute("reddot.idea.configuration.request");
      }

      return ruleAttr;
   }

   private boolean isFloatingSessionAllowed(WebletRequest reqApi, Attribute ruleAttr) {
      boolean result = false;
      DSWebletRequest req = (DSWebletRequest)reqApi;
      Attribute propertyAttr = BAO.Attribute().getAttributeByNameNoEx(ruleAttr, "floating-sessions-allow");
      if (propertyAttr != null && BasicStringTool.isPositive(propertyAttr.getValue())) {
         // A request that names a servlet session id or already has a servlet session is allowed.
         // Without one, "floating-sessions-allowwithjsessionid" must be positive.
         if (req.getHttpServletRequest().getRequestedSessionId() != null || req.getHttpServletRequest().getSession(false) != null && req.getHttpServletRequest().getSession(false).getId() != null) {
            result = true;
         } else {
            propertyAttr = BAO.Attribute().getAttributeByNameNoEx(ruleAttr, "floating-sessions-allowwithjsessionid");
            if (propertyAttr != null && BasicStringTool.isPositive(propertyAttr.getValue())) {
               result = true;
            }
         }

         if (result) {
            // floating sessions are only used for the configured weblets
            result = false;
            String webletAlias = req.getWebletName();
            if (webletAlias != null) {
               Attribute webletsAttr = BAO.Attribute().getAttributeByNameNoEx(ruleAttr, "weblet-sel-entry");
               if (webletsAttr != null && !webletsAttr.childsIsEmpty()) {
                  for(int i = 0; i < webletsAttr.childsSize(); ++i) {
                     Attribute webletItemAttr = webletsAttr.childsGet(i);
                     if (webletItemAttr != null) {
                        propertyAttr = BAO.Attribute().getAttributeByNameNoEx(webletItemAttr, "weblet-sel-webletname");
                        if (propertyAttr != null && webletAlias.equals(propertyAttr.getValue())) {
                           result = true;
                           break;
                        }
                     }
                  }
               }
            }
         }
      }

      return result;
   }

   private String getFloatingSessionKey(WebletRequest reqApi, Attribute ruleAttr) {
      String result = null;
      StringBuilder key = new StringBuilder("");
      DSWebletRequest req = (DSWebletRequest)reqApi;
      Attribute propertyAttr = BAO.Attribute().getAttributeByNameNoEx(ruleAttr, "sessionrules-criterion-ip");
      if (propertyAttr != null && BasicStringTool.isPositive(propertyAttr.getValue())) {
         key.append(req.getRemoteAddr().getHostAddress());
         key.append("##");
      }

      Attribute listAttr = BAO.Attribute().getAttributeByNameNoEx(ruleAttr, "header-sel-entry");
      Attribute itemAttr;
      int i;
      String value;
      if (listAttr != null && !listAttr.childsIsEmpty()) {
         for(i = 0; i < listAttr.childsSize(); ++i) {
            itemAttr = listAttr.childsGet(i);
            if (itemAttr != null) {
               propertyAttr = BAO.Attribute().getAttributeByNameNoEx(itemAttr, "header-sel-headername");
               if (propertyAttr != null) {
                  value = propertyAttr.getValue();
                  key.append(req.getHeader(value));
                  key.append("##");
               }
            }
         }
      }

      listAttr = BAO.Attribute().getAttributeByNameNoEx(ruleAttr, "cookie-sel-entry");
      if (listAttr != null && !listAttr.childsIsEmpty()) {
         for(i = 0; i < listAttr.childsSize(); ++i) {
            itemAttr = listAttr.childsGet(i);
            if (itemAttr != null) {
               propertyAttr = BAO.Attribute().getAttributeByNameNoEx(itemAttr, "cookie-sel-cookiename");
               if (propertyAttr != null) {
                  value = propertyAttr.getValue();
                  List<CookieWrapper> cookieNameList = (List)req.getCookieMap().get(value);
                  if (cookieNameList != null) {
                     for(CookieWrapper cookieWrapper : cookieNameList) {
                        if (cookieWrapper != null) {
                           // Several cookies of the same name each add their value and "#", and
                           // the whole name adds "##" only when at least one cookie of that name
                           // exists.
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
         for(i = 0; i < listAttr.childsSize(); ++i) {
            itemAttr = listAttr.childsGet(i);
            if (itemAttr != null) {
               propertyAttr = BAO.Attribute().getAttributeByNameNoEx(itemAttr, "requestparam-sel-requestparamname");
               if (propertyAttr != null) {
                  value = propertyAttr.getValue();
                  key.append(req.getParameter(value));
                  key.append("##");
               }
            }
         }
      }

      listAttr = BAO.Attribute().getAttributeByNameNoEx(ruleAttr, "servletsession-sel-entry");
      if (listAttr != null) {
         // getSession() creates a servlet session when none exists. A missing attribute still adds
         // "##", so positions in the key stay aligned.
         HttpSession httpSession = req.getHttpServletRequest().getSession();
         if (!listAttr.childsIsEmpty()) {
            for(i = 0; i < listAttr.childsSize(); ++i) {
               itemAttr = listAttr.childsGet(i);
               if (itemAttr != null) {
                  propertyAttr = BAO.Attribute().getAttributeByNameNoEx(itemAttr, "servletsession-sel-servletsessionname");
                  if (propertyAttr != null) {
                     if (httpSession != null) {
                        value = propertyAttr.getValue();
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

         // When the servlet session id changed from the one requested, the key ends with the new
         // id. The list stored under the key with the requested id is also placed under the new
         // key, so sessions registered before the change are still found. Example: prefix "a##",
         // requested X, current Y gives "a##Y" with the list of "a##X".
         if (sidRequested == null || sidRequested.equals(sid) || sid == null) {
            key.append(sid);
         } else {
            // the servlet session id changed: carry the entries over to the new key
            String resultRequested = key.toString();
            result = resultRequested + sid;
            resultRequested = resultRequested + sidRequested;
            synchronized(this.floatingSessions) {
               List<String> entries = this.floatingSessions.get(resultRequested);
               if (entries != null) {
                  this.floatingSessions.put(result, entries);
               }
            }
         }
      }

      if (result == null) {
         result = key.toString();
      }

      logger.info("WebletSessionPool.getFloatingSessionKey: Floating session determination key={}", result);
      return result;
   }

   /**
    * Coq ids come from generateSessionId, so they never equal a stored session id or another coq
    * id. The id is stored with its owner and added to the session, which lets invalidateSession
    * remove it again.
    */
   public String createCoqId(WebletSession session) {
      String result;
      synchronized(this.getMonitor(WebletSessionPoolType.XMAPS)) {
         result = this.generateSessionId();
         synchronized(this.coqIds) {
            this.coqIds.put(result, session.getId());
         }
      }

      session.addCoqId(result);
      return result;
   }

   /**
    * Returns the owning session id, or null if the coq id is unknown.
    */
   public String removeCoqId(String coqId) {
      String result;
      synchronized(this.coqIds) {
         result = this.coqIds.remove(coqId);
      }

      return result;
   }

   /**
    * Returns the live map, which is also the object this class synchronizes on for every coq id
    * access.
    */
   public Map<String, String> getCoqIds() {
      return this.coqIds;
   }

   private void removeSessionFromFloatingSessions(WebletSession session) {
      if (session != null && session.getId() != null && session.getFloatingSessionKey() != null) {
         synchronized(this.floatingSessions) {
            List<String> floatingSessionIds = this.floatingSessions.get(session.getFloatingSessionKey());
            int index;
            if (floatingSessionIds != null) {
               String sid = session.getId();

               // Walking backwards lets several occurrences of the same id be removed without
               // skipping entries. A key whose list ends up empty is removed from the map.
               for(index = floatingSessionIds.size() - 1; index >= 0; --index) {
                  if (sid.equals(floatingSessionIds.get(index))) {
                     floatingSessionIds.remove(index);
                  }
               }

               floatingSessionIds = this.floatingSessions.get(session.getFloatingSessionKey());
               if (floatingSessionIds != null && floatingSessionIds.isEmpty()) {
                  floatingSessionIds = this.floatingSessions.get(session.getFloatingSessionKey());
                  if (floatingSessionIds != null && floatingSessionIds.isEmpty()) {
                     this.floatingSessions.remove(session.getFloatingSessionKey());
                  }
               }
            }
         }
      }

   }

   /**
    * Registers the session under its floating key. If its user is named and not anonymous and the
    * rule sets "sessionrules-anonymous-only" positive, the session is taken off the list instead.
    * A session without a user is always added.
    */
   public void addSessionToFloatingSessions(WebletSession session, WebletRequest req) {
      if (session != null) {
         boolean addIt = true;
         if (session.getSessionUserData().getUser() != null && !"anonymous".equals(session.getSessionUserData().getUser().getLogin())) {
            Attribute ruleAttr = this.getSessionruleAttributeFromRegistry(req);
            if (ruleAttr != null) {
               Attribute propertyAttr = BAO.Attribute().getAttributeByNameNoEx(ruleAttr, "sessionrules-anonymous-only");
               if (propertyAttr != null && BasicStringTool.isPositive(propertyAttr.getValue())) {
                  addIt = false;
               }
            }
         }

         if (addIt) {
            this.addSessionToFloatingSessions(session.getFloatingSessionKey(), session.getId());
         } else {
            this.removeSessionFromFloatingSessions(session);
         }
      }

   }

   /**
    * Creates the list on first use and keeps each id at most once; a null key or id is ignored.
    */
   private void addSessionToFloatingSessions(String key, String sid) {
      if (key != null && sid != null) {
         synchronized(this.floatingSessions) {
            List<String> floatingSessionIds = this.floatingSessions.get(key);
            if (floatingSessionIds == null) {
               floatingSessionIds = new ArrayList();
               this.floatingSessions.put(key, floatingSessionIds);
            }

            if (!floatingSessionIds.contains(sid)) {
               floatingSessionIds.add(sid);
            }
         }
      }
   }

   /**
    * Creates the weblet set that config fills, so init must run before config. It also clears the
    * shared service sessions and adds the WebletSessionPoolWorker service built on this pool.
    */
   public void init(ServiceInitContext initcontext) {
      super.init(initcontext);
      this.singleSessionWeblet = new HashSet();
      this.webletSpecificSessions.clear();
      this.add(initcontext, new WebletSessionPoolWorker(this));
   }

   /**
    * Wires the services used by the rest of the class and then reads the limits in internConfig.
    * Without the property, the single-session weblets default to xfeed, xsearchengine, xcluster
    * and xblogimage. Names are only added, so a repeated config keeps earlier names.
    */
   public void config(ServiceConfigContext context) {
      super.config(context);
      SessionImpl.config(context);
      this.clusterReplicationService = context.getService(ClusterReplicationService.class);
      this.uuidFactory = context.getService(UUIDFactory.class);
      this.threadCenter = ThreadCenter.getInstance();
      this.resourceBinder = context.getService(ResourceBinder.class);
      this.clusterTransferService = context.getService(ClusterTransferService.class);
      this.serverInfo = context.getService(ServerInfo.class);
      this.dsClusterCommunicationService = (ClusterCommunicationService)context.getService(DSClusterCommunicationService.class);
      this.eventService = context.getService(EventWebService.class);
      this.dataStore = context.getService(DBDataStore.class);
      this.clientInfoService = context.getService(ClientInfoService.class);
      this.serverLicenses = context.getService(ServerLicenses.class);
      this.webletSessionHelper = DSHelperProvider.get(WebletSessionHelper.class);
      WebletSessionImpl.config(context);
      WebletSessionUtils.config(context);
      String singleSessionWebletNames = context.getProperty("reddot.singleSessionWeblets", "xfeed;xsearchengine;xcluster;xblogimage");
      CollectionUtils.addAll(this.singleSessionWeblet, singleSessionWebletNames.split("\\;"));
      this.webletSpecificSessions.clear();
      this.internConfig(context);
   }

   /**
    * Only the limits, locale switch and lock timeout are read again; services and the
    * single-session weblet list keep their values.
    */
   public void reconfig(ServiceConfiguration context) {
      super.reconfig(context);
      SessionImpl.reconfig(context);
      this.internConfig(context);
   }

   private void internConfig(ServiceConfiguration context) {
      this.maxSessions = context.getInt("reddot.idea.masterservlet.sessions.max", 0);
      // A limited developer license caps sessions at 10 per pool type whatever the property says.
      // serverLicenses must already be wired by config.
      if (this.checkDeveloperLicense()) {
         this.maxSessions = 10;
      }

      this.maxSessionPerRemoteIp = context.getInt("reddot.idea.masterservlet.sessions.maxperremoteip", 0);
      this.localeOverride = context.getProperty("reddot.idea.masterservlet.localeoverride", "OFF");
      int minuteInMSec = 60000;
      // The property is given in minutes; the default "15" becomes 900,000 ms.
      this.sessionLockTimeout = minuteInMSec * Integer.parseInt(context.getProperty("reddot.idea.masterservlet.sessiontimeout.lock", "15"));
   }

   /**
    * From here on, cluster notifications reach handleNotification; stop unregisters the listener
    * only if the service was wired.
    */
   public void start() {
      super.start();
      this.dsClusterCommunicationService.registerMessageListener(this);
   }

   public void stop() {
      super.stop();
      if (this.dsClusterCommunicationService != null) {
         this.dsClusterCommunicationService.unregisterMessageListener(this);
      }

   }

   /**
    * Clears the address counters and coq ids; the stored sessions themselves are not touched.
    */
   public void destroy() {
      super.destroy();
      this.ipToSessionCount.clear();
      this.coqIds.clear();
   }

   /**
    * Draws ids from the UUID factory until one is free in both pool types and among the coq ids.
    * Example: if the first draw equals a stored XMAPS session id, a second draw is taken and
    * checked again. The check synchronizes on this pool object, not on the pool monitors.
    */
   public String generateSessionId() {
      ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(new Object[]{"WebletSessionPool.generateSessionId", ""});

      String result = this.uuidFactory.nextSessionId();
      synchronized(this) {
         // draw again until the id is used neither by a session nor as coq id
         for(; this.webletSessions.getKeys(WebletSessionPoolType.IDEA).contains(result) || this.webletSessions.getKeys(WebletSessionPoolType.XMAPS).contains(result) || this.coqIds.containsKey(result); result = this.uuidFactory.nextSessionId()) {
         }
      }

      ResponseTimer.endTransaction(rtt);
      return result;
   }

   public MessageListener.Priority getPriority() {
      return MessageListener.Priority.WEBLETSESSIONPOOL;
   }

   /**
    * Creates an XMAPS session without a servlet request, ignoring the size limit (but not the
    * developer license), and returns its id. A temporary thread registration is made only if the
    * thread has none and is undone in finally.
    */
   @ReflectionMarker(
      caller = "LoadTest"
   )
   public String createSession() throws TooManySessionsException {
      String result = null;
      ThreadInfo threadInfo = this.threadCenter.getThreadInfo(Thread.currentThread(), false);
      if (threadInfo == null) {
         threadInfo = this.threadCenter.registerThread(ThreadInfo.EntryPoint.MESSAGE, new RequestorImpl("SID-SESSION", "createSession", Requestor.RequestorType.TEMP));
      } else {
         threadInfo = null;
      }

      try {
         WebletSession session = this.createWebletSession(WebletSessionPoolType.XMAPS, null, null, true);
         result = session.getId();
      } finally {
         if (threadInfo != null) {
            this.threadCenter.unregisterThread();
         }

      }

      return result;
   }

   /**
    * Returns the lock object of the pool type, or null for a type the constructor did not add.
    */
   public Object getMonitor(WebletSessionPoolType poolType) {
      Object result = this.webletSessionsMonitors.get(poolType);
      return result;
   }

   /**
    * Removes the store entry only: no teardown, no cluster message and no address or coq id
    * cleanup.
    */
   public void forceRemove(WebletSessionPoolType poolType, String sid) {
      synchronized(this.getMonitor(poolType)) {
         this.webletSessions.remove(poolType, sid);
      }
   }

   /**
    * Values as of the last checkWebletSessions run; 0 before the first sweep.
    */
   public int getActiveSessionCount() {
      return this.activeSessionCount;
   }

   public int getAnonymousSessionCount() {
      return this.anonymousSessionCount;
   }

   public int getInvalideSessionCount() {
      return this.invalideSessionCount;
   }

   /**
    * Example: mode 6 gives "[SET_ANONYMOUS TERMINATE 6]" and mode 4 gives "[TERMINATE 4]"; the
    * number is always appended.
    */
   private String getSessionHandlingModeName(int mode) {
      String result = "[";
      if ((mode & 2) > 0) {
         result = result + "SET_ANONYMOUS ";
      }

      if ((mode & 4) > 0) {
         result = result + "TERMINATE ";
      }

      return result + mode + "]";
   }

   /**
    * Returns null when no node answered. Otherwise it creates a local session under sid, honouring
    * the size limit, and fills it from the first answer only. The user is assigned by login when
    * it differs, USER-source parameter handlers are merged, and the serializable values are
    * copied.
    */
   private WebletSession buildWebletSession(WebletSessionPoolType cacheType, String sid, List<NotificationResult> notificationResults, HttpServletRequest httpServletRequest) throws TooManySessionsException {
      WebletSession result = null;
      if (!notificationResults.isEmpty()) {
         result = this.createWebletSession(cacheType, httpServletRequest, sid, false);
         SessionReplicationData sessionReplicationData = (SessionReplicationData)notificationResults.get(0).getValue();
         if (sessionReplicationData.getClusterReplicationSessionBean() != null) {
            ClusterReplicationSessionBean clusterReplicationSessionBean = sessionReplicationData.getClusterReplicationSessionBean();
            if (!result.getLogin().equals(clusterReplicationSessionBean.getLogin())) {
               result.assignUserTrusted(clusterReplicationSessionBean.getLogin());
            }
         }

         for(Map.Entry<String, ? extends ParameterHandler> entry : sessionReplicationData.getParameterHandlers().entrySet()) {
            String key = entry.getKey();
            // The part of the key before the separator names the source; a key without it is
            // parsed whole. Unknown names become UNSPECIFIED and, like every source other than
            // USER, are skipped.
            int index = key.indexOf(58);
            AttributeConstants.Source source;
            if (index > -1) {
               source = EnumHelper.valueOf(AttributeConstants.Source.class, key.substring(0, index), AttributeConstants.Source.UNSPECIFIED);
            } else {
               source = EnumHelper.valueOf(AttributeConstants.Source.class, key, AttributeConstants.Source.UNSPECIFIED);
            }

            switch(source) {
            case USER:
               ClusterReplicationUtils.transferModifications(entry.getValue(), result.getUserParameterHandler());
               break;
            default:
               break;
            }
         }

         for(Map.Entry<String, ClusterReplicationSerializablePoolEntry> entry : sessionReplicationData.getSerializables().entrySet()) {
            for(Map.Entry<String, Serializable> valueEntry : entry.getValue().getMap().entrySet()) {
               // A null value in the replicated data means the value was removed, so it is removed
               // here too instead of being stored as null.
               if (valueEntry.getValue() == null) {
                  result.removeValue(valueEntry.getKey());
               } else {
                  result.putValue(valueEntry.getKey(), valueEntry.getValue());
               }
            }
         }
      }

      return result;
   }

   /**
    * Drops the whole XMAPS level of the store at once, without the pool monitor and without
    * tearing the sessions down.
    */
   public void clearPool() {
      this.webletSessions.remove(WebletSessionPoolType.XMAPS);
   }

   /**
    * Stores a validation digest built from the request and session id, geolocation attributes for
    * the remote address and firstCall "true". Unless the agent detector is NONE, it also stores
    * the browser data object and its fields and properties as "browser." attributes.
    */
   public void prepareXmapsSession(HttpServletRequest req, WebletSession session) {
      SessionValidationStoreEntry entry = this.dataStore.get(SessionValidationStoreEntry.class);
      session.getSessionUserData().setSessionValidationDigest(entry.buildDigest(req, session.getId()));
      UserTrackingStoreEntry userTracking = this.dataStore.get(UserTrackingStoreEntry.class);
      ParameterHandler handler = userTracking.getGeoLocation(HttpServletUtils.getRemoteAddressFromRequest(req).toString());
      for(String key : handler) {
         session.setAttribute("geolocation." + key, handler.getParameter(key));
      }

      session.putValue("firstCall", "true");
      if (userTracking.getAgentDetector() != ReportConnectorConstants.UserAgentDetector.NONE) {
         BrowserProperties browserData = this.clientInfoService.getBrowserData(req.getHeader("User-Agent"));
         session.putValue("browserData", browserData);
         session.setAttribute("browser.useragent", browserData.getUserAgent());
         session.setAttribute("browser.device", browserData.getDevice());
         session.setAttribute("browser.type", browserData.getBrowser());
         session.setAttribute("browser.version", browserData.getBrowserVersion());
         session.setAttribute("browser.os", browserData.getOs());
         session.setAttribute("browser.osversion", browserData.getOsVersion());
         for(String key : browserData.getProperties()) {
            session.setAttribute("browser." + key, browserData.getProperties().getParameter(key));
         }
      }

   }

   /**
    * Runs a request of the master servlet: reads the request data, finds the weblet the path names
    * and the session of the request (a new one if it has none) and lets the master weblet of the
    * weblet's type run it; an exception of the weblet is answered by its handleException (status and
    * the project's standard page). Answers 503 when no session can be created.
    */
   @Override
   public void handleRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException, IOException {
      String webletName = null;
      WebletSessionPoolType cacheType = WebletSessionPoolType.XMAPS;
      // Only a registration made here is undone in finally; the flag tells whether this call
      // registered the thread.
      boolean registered = this.threadCenter.forceRegisterThread(ThreadInfo.EntryPoint.SERVLET, null);
      try {
         DSWebletRequest request = WebletRequestUtils.scanRequest(ThreadCenter.getThreadInfo().getId(), httpRequest);
         // the URL rules (request-controller-entry) of the URL modifier: a matching rule redirects
         String modifiedUrl = ((UrlModifier)Startup.getDiscoverSingleton().get(SingletonEnum.URLMODIFIER)).modify(request);
         if (modifiedUrl != null) {
            httpResponse.sendRedirect(modifiedUrl);
            return;
         }
         webletName = request.getRequestData().getWebletName();
         // An unknown or missing weblet name leaves weblet null; the request then runs in the
         // XMAPS pool.
         WebletInterface weblet = webletName == null || !WebletCache.existWeblet(webletName) ? null : WebletCache.getWeblet(webletName, true);
         request.getRequestData().setWeblet(weblet);
         if (weblet != null && weblet.getWebletType() == WebletInterface.WebletType.IDEA) {
            cacheType = WebletSessionPoolType.IDEA;
         }
         // Until the session is known, the thread's requestor is a temporary one built from the
         // requested session id; it is replaced by the session once that is found or created.
         ThreadCenter.getThreadInfo().setRequestor(new RequestorImpl(request.getSessionId(), "MasterServlet",
               cacheType == WebletSessionPoolType.IDEA ? Requestor.RequestorType.IDEA : Requestor.RequestorType.XMAPS));
         WebletSession session = this.getOrCreateWebletSession(cacheType, request.getSessionId(), request, false, true);
         ThreadCenter.getThreadInfo().setRequestor(session);
         // Whether the session is new is read before its access time and request count are
         // updated.
         boolean firstRequest = session.isNew();
         session.updateLastAccessedTime();
         session.incRequestCount();
         WebletRequestUtils.setSession(session, request);
         request.init();
         DSWebletResponse response = new DSWebletResponseImpl(httpResponse, request);
         MasterWeblet masterWeblet = MasterWeblet.newInstance(weblet, cacheType);
         masterWeblet.firstRequestOfSession(firstRequest);
         try {
            masterWeblet.handleRequest(session, request, response);
         } catch (Exception ex) {
            // as WebletResponseUtils.callWeblet hands it: the weblet answers with its status and error page
            if (masterWeblet.getItsWeblet() == null) {
               // Without a weblet there is no handleException to answer with, so the failure is
               // passed on as a ServletException.
               throw new ServletException("weblet " + webletName, ex);
            }
            masterWeblet.getItsWeblet().handleException(ex, session, request, response);
         }
         httpResponse.flushBuffer();
      } catch (TooManySessionsException ex) {
         logger.warn("WebletSessionPool.handleRequest weblet={}: too many sessions", webletName);
         httpResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
      } catch (IOException | ServletException | RuntimeException ex) {
         // IO, servlet and runtime exceptions are passed on unchanged; any other checked exception
         // is wrapped in a ServletException naming the weblet.
         throw ex;
      } catch (Exception ex) {
         throw new ServletException("weblet " + webletName, ex);
      } finally {
         if (registered) {
            this.threadCenter.unregisterThread();
         }
      }
   }

   static {
      logger = LoggerFactory.getLogger(LoggerConstants.SESSION);
   }

   @RevisionInfo(
      revision = "$Revision: 68956 $",
      name = "$Name: 16.0.0.687_201612052302 $"
   )
   private static class IntegerVar {
      public int value;
   }

   /**
    * Instances of this class and the IDEA one serve only as the per-pool-type lock objects in
    * webletSessionsMonitors.
    */
   private class XmapsWebletSessionPoolMonitor {
   }

   private class IdeaWebletSessionPoolMonitor {
   }
}
