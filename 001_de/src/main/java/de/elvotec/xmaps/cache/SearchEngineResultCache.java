/*
 * Caches search results under the key each result computes for itself, as long as configuration
 * leaves the cache active. forceSearchEngineResult builds a fresh result first. Under the cache
 * monitor, it then returns a stored valid result with that key or stores the fresh one.
 * handleNotification evicts results tied to changed content, using the task key the search cache
 * controller derives for that content. init publishes the instance in a static field, config and
 * reconfig read the active flag, and destroy clears the instance.
 */
package de.elvotec.xmaps.cache;

import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.Action;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.ContentAction;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.apiutil.common.cache.CoaContentCacheKey;
import de.elvotec.idea.apiutil.common.cache.CoaSearchCacheControllerImpl;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.cache.AbstractCache;
import de.elvotec.idea.repository.RepositorySearchResult;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.PublicElement;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.xmaps.dynament.DynaMentConstants;
import de.elvotec.xmaps.searchengine.SearchArgs;
import de.elvotec.xmaps.searchengine.SearchEngineResult;

import java.util.Iterator;

/**
 * The searchengine result cache.
 */

@PublicElement
@RevisionInfo(revision = "$Revision: 65570 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SearchEngineResultCache extends AbstractCache implements AttributeConstants, SearchEngineResultCacheMBean {

  /** Logger for fulltextsearch-Log. */
  private static final Logger fulltextsearchLogger = LoggerFactory.getLogger(LoggerConstants.FULLTEXTSEARCH);

  /** Logger for the cache. */
  private static final Logger log = LoggerFactory.getLogger(LoggerConstants.FULLTEXTSEARCH);

  /**
   * Same property key as in RenderedSiteCache, returned by getMinMemKey.
   */
  private static final String SYSPROP_MIN_CACHE = "reddot.idea.html.mincache";

  /** The parameter-cachekey */
  public static final String PARAM_CACHEKEY = "cis.cache.current.key";

  /** Whether the cache is active. */
  private boolean active;

  /**
   * The singleton instance.
   */
  private static SearchEngineResultCache INSTANCE;

  /**
   * active stays false until config runs, so results built before that are never cached.
   */
  public SearchEngineResultCache() {
  }

  /** {@inheritDoc} */
  public Logger getLogger() {
    return log;
  }

  /** {@inheritDoc} */
  public void init(final ServiceInitContext initcontext) {
    super.init(initcontext);

    setName("SearchEngineResultCache");
    INSTANCE = this;
  }

  /** {@inheritDoc} */
  public void config(final ServiceConfigContext context) {
    super.config(context);

    internConfig(context);
  }

  private void internConfig(final ServiceConfiguration context) {
    // The cache is active unless the property holds a value that StringUtils.isNegative accepts;
    // the default is "true". reconfig reads it again, so the cache can be switched at runtime.
    active = !StringUtils.isNegative(context.getProperty("reddot.cache.searchengineresultcache.active", "true"));
  }

  /** {@inheritDoc} */
  @Override
  public void reconfig(final ServiceConfiguration context) {
    super.reconfig(context);

    internConfig(context);
  }

  public static SearchEngineResultCache getInstance() {
    return INSTANCE;
  }

  /** {@inheritDoc} */
  public String getMinMemKey() {
    return SYSPROP_MIN_CACHE;
  }

  /**
   * A fresh result is always built, even when a cached one is returned, because its key drives the
   * lookup. REPOSITORY searches get a RepositorySearchResult, and every other type gets a
   * SearchEngineResult.
   */
  public SearchEngineResult forceSearchEngineResult(final SearchEngineResult.SearchType type, final String sessionId, final SearchArgs searchArgs) {

    SearchEngineResult serNew;
    switch (type) {
      case QUERY:
        serNew = SearchEngineResult.newInstance(type, sessionId, searchArgs);
        break;
      case TARGET:
        serNew = SearchEngineResult.newInstance(type, sessionId, searchArgs);
        break;
      case REPOSITORY:
        serNew = RepositorySearchResult.newInstance(type, sessionId, searchArgs);
        break;
      default:
        serNew = SearchEngineResult.newInstance(type, sessionId, searchArgs);
        break;
    }

    SearchEngineResult result;

    // When the cache is inactive, the fresh result is returned without being stored.
    if (active) {
      final String key = serNew.getKey();
      fulltextsearchLogger.trace("SearchEngine forceSearchEngineResult Key={}", key);

      // Lookup and bind happen under one monitor, so no other holder of the monitor can bind the
      // same key between the check and the bind.
      synchronized (getMonitor()) {
        result = (SearchEngineResult) lookupEntry(key);
        // A missing or no longer valid entry is replaced by the fresh result.
        if (result == null || !result.isValid()) {
          fulltextsearchLogger.trace("SearchEngine forceSearchEngineResult create new key={}", key);
          result = serNew;
          bindEntry(key, result);
          // Results computed while ignoring permission constraints, or for the repository user
          // "session" in any case, get a leasing time of 0.
          if (searchArgs.getIgnoreConstraintsMode() == DynaMentConstants.IgnoreConstraintsMode.PERMISSION || "session".equalsIgnoreCase(searchArgs.getRepositoryUser())) {
            // no leasing time for these results
            result.setLeasingTime(0L);
          }
        }
      }
    } else {
      result = serNew;
    }
    return result;
  }

  /** {@inheritDoc} */
  @Override
  public NotificationResult handleNotification(final Notification notification) {
    // The base class handles the notification first, and its result is returned unchanged.
    NotificationResult result = super.handleNotification(notification);

    if (notification.getType() == Notification.NotificationType.NOTIFICATION) {
      final ActionNotification actionNotification = (ActionNotification) notification;

      // ignore events from the parameterHandlerCacheWorker
      if (!"parameterHandlerCacheWorker".equals(actionNotification.getOriginator())) {
        final Iterator iterator = actionNotification.iterator();
        if (iterator.hasNext()) {
          Action action = (Action) iterator.next();
          switch (action.getActionType()) {
            case CONTENT: {
              ContentAction contentAction = (ContentAction) action;
              String contentId = contentAction.getContentId();

              // The key uses the content id, not the path. Its third part is -1 for final content
              // and -2 otherwise.
              CoaContentCacheKey searchCacheKey = new CoaContentCacheKey(contentAction.getProject(), contentId,
                  contentAction.isFinalContent() ? -1 : -2);

              // Removes every cached result registered under the task key derived from this
              // content key.
              invalidateTaskKey(CoaSearchCacheControllerImpl.getInstance().getTaskKey(searchCacheKey));
              break;
            }

            default:
              break;
          }
        }
      }
    }
    return result;
  }

  /** {@inheritDoc} */
  @Override
  public void destroy() {
    super.destroy();

    // Clears the static instance, so getInstance returns null after destroy.
    INSTANCE = null;
  }

  /** {@inheritDoc} */
  public MessageListener.Priority getPriority() {
    return MessageListener.Priority.SEARCHENGINERESULTCACHE;
  }

  /**
   * @return true if the cache is active
   */
  public boolean isActive() {
    return active;
  }

}
