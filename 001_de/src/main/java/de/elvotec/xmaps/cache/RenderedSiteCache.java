/*
 * Caches rendered sites as variant entries and evicts them when cluster notifications report
 * changed content or scripts. handleNotification turns a content or script action into
 * "project/content" task keys and invalidates them, and shouldInvalidate uses the draft-only flag
 * to decide for each entry whether it goes. getTaskKeys parses each entry key and adds
 * "project/xsl" and "project/xml" task keys, so a change to either file reaches the entry. Each
 * removed variant, including each variant of a removed variant set, produces an invalidation event
 * once config has supplied the event service. init publishes the instance through a static field,
 * and destroy clears it.
 */
package de.elvotec.xmaps.cache;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.Action;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.ContentAction;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.clustercommunication.model.StringAction;
import com.weldero.deliveryserver.util.LinkedEntryList;
import com.weldero.deliveryserver.ws.EventWebService;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.cache.CacheEntry;
import de.elvotec.idea.bb.cache.CacheEntryVariants;
import de.elvotec.idea.bb.cache.DRPVariantCache;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.ContentDirectoryPathSeparator;
import de.elvotec.util.discovery.PublicElement;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.rendering.RenderedSite;

import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The rendered site cache.
 */

@PublicElement
@RevisionInfo(revision = "$Revision: 67145 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RenderedSiteCache extends DRPVariantCache implements RenderedSiteCacheMBean {

  /** Logger for RelevantInfo-Log. */
  private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

  /** Logger for rendered_site_cache-Log. */
  private static final Logger rendered_site_cacheLogger = LoggerFactory.getLogger(LoggerConstants.RENDERED_SITE_CACHE);

  /** Logger for the cache. */
  private static final Logger log = LoggerFactory.getLogger(LoggerConstants.RENDERED_SITE_CACHE);

  /**
   * Property key returned by getMinMemKey; SearchEngineResultCache returns the same key.
   */
  private static final String SYSPROP_MIN_CACHE = "reddot.idea.html.mincache";

  /**
   * The event service.
   */
  private EventWebService eventService;

  /**
   * The singleton instance.
   */
  private static RenderedSiteCache INSTANCE;

  /**
   * Until config runs, eventService stays null and none of the event calls below are made.
   */
  public RenderedSiteCache() {
  }

  /** {@inheritDoc} */
  public Logger getLogger() {
    return log;
  }

  /** {@inheritDoc} */
  public void init(ServiceInitContext initcontext) {
    // INSTANCE is set only after the base initialisation, so getInstance returns null before init
    // has run and again after destroy.
    super.init(initcontext);

    setName("ComponentCache");
    INSTANCE = this;
  }

  /** {@inheritDoc} */
  @Override
  public void resetEntries() {
    super.resetEntries();

    // Clearing all entries also raises a clear-all-caches event, but only once config has set the
    // event service.
    if (eventService != null)
      eventService.addClearAllCachesEvent();
  }

  /** {@inheritDoc} */
  public void config(ServiceConfigContext context) {
    super.config(context);

    // Every use of this field below checks it for null first, so the cache works without the event
    // service.
    this.eventService = context.getService(EventWebService.class);
  }

  /**
   * If a variant entry is removed, a cache invalidation event for its key is sent.
   */
  @Override
  public void postRemoveVariantEntry(final CacheEntryVariants<?> variants, final CacheEntry<?> variant) {
    super.postRemoveVariantEntry(variants, variant);

    // The event carries the key of the removed variant, not the key of its variant set.
    if (eventService != null)
      eventService.addCacheInvalidationEvent(variant.getKey());
  }

  /** {@inheritDoc} */
  @Override
  public void postRemoveEntry(String key, CacheEntry<?> previousEntry) {
    super.postRemoveEntry(key, previousEntry);

    // Only variant sets are expanded here; removing a plain entry sends no event from this method.
    if (previousEntry instanceof CacheEntryVariants) {
      // kind of 'recursive' execution down to component-level, see
      // postRemoveVariantEntry()
      CacheEntryVariants<RenderedSite> sites = (CacheEntryVariants<RenderedSite>) previousEntry;
      // Each variant of the removed set goes through postRemoveVariantEntry, so one invalidation
      // event is sent per variant key.
      Iterable<LinkedEntryList.LinkedEntry<CacheEntry<RenderedSite>>> iter = sites.toIterable();
      for (LinkedEntryList.LinkedEntry<CacheEntry<RenderedSite>> site : iter)
        postRemoveVariantEntry(sites, site.getEntry());
    }
  }

  /**
   * Returns null before init and after destroy.
   */
  public static RenderedSiteCache getInstance() {
    return INSTANCE;
  }

  /** {@inheritDoc} */
  public String getMinMemKey() {
    return SYSPROP_MIN_CACHE;
  }

  /** {@inheritDoc} */
  @Override
  public NotificationResult handleNotification(final Notification notification) {
    // The base class handles the notification first, and its result is returned unchanged; the
    // invalidation below is extra work.
    NotificationResult result = super.handleNotification(notification);

    if (notification.getType() == Notification.NotificationType.NOTIFICATION) {
      final ActionNotification actionNotification = (ActionNotification) notification;
      final Iterator iterator = actionNotification.iterator();
      // Only the first action of a notification is examined, and any later actions are ignored.
      if (iterator.hasNext()) {
        Action action = (Action) iterator.next();
        switch (action.getActionType()) {
          case CONTENT: {

            // ignore events from the parameterHandlerCacheWorker
            if (!"parameterHandlerCacheWorker".equals(actionNotification.getOriginator())) {
              ContentAction contentAction = (ContentAction) action;

              // The content id is the full path by default. It is the content id when no path
              // exists. When the project uses unique names, it is only the name taken from the
              // path.
              String contentId = contentAction.getFullPath();

              if (contentId == null) {
                // use the id, if no path exists
                contentId = contentAction.getContentId();
              } else if (ProjectPropertyUtils.getProjectUniquess(contentAction.getProject())) {
                // but in project mode use the name to support content in different folders
                contentId = ContentDirectoryPathSeparator.getName(contentAction.getFullPath());
              }

              short contentType = contentAction.getContentType();
              // In the first pass the flag is true, so shouldInvalidate removes only entries whose
              // rendered site is draft content. In the second pass the flag is false, so every
              // entry under the task key matches.
              invalidateDependentEntries(contentAction.getProject(), contentId, contentType, true);
              invalidateDependentEntries(contentAction.getProject(), contentId, contentType, false);

            }
            break;
          }

          case STRING: {
            final StringAction stringAction = (StringAction) action;
            final String key = stringAction.getActionKey();

            // Only keys starting with "[SCRIPT[" are treated as script invalidations; any other
            // string action is ignored.
            if (BasicStringTool.isEmptyString(key) == false && key.startsWith("[SCRIPT["))
            // script invalidation message
            {
              int effected = 0;
              // Index 0 of the extracted parts is read as the project id, index 2 as the script id
              // and index 3 as the reason; index 1 is not used here.
              final String[] params = ClusterCommunicationUtils.extractPrjId_GrpId_ScriptIdFromKey(key);

              final String paramsPrjID = params[0];
              final String paramsReason = params[3];

              // global invalidation message
              if (paramsPrjID == null && "CLEAR_RSC".equals(paramsReason) || params[2] == null) {
                resetEntries();
                // This break leaves the switch, so the per-script invalidation below is skipped.
                break;
              }

              // Script changes use content type 4 and only the non-draft pass, so every entry
              // under "project/script" is removed whatever its draft state.
              effected = invalidateDependentEntries(params[0], params[2], (short) 4, false);
            }
            break;
          }

          default:
            break;
        }
      }
    }
    return result;
  }

  /**
   * Invalidates the entries depending on the given content, in its given and its lower case form.
   */
  private int invalidateDependentEntries(String projectId, String contentId, short type, boolean aDraft) {
    rendered_site_cacheLogger.trace("Cache Component invalidateDependentEntries project={} content={} type={} draft={}", projectId, contentId, type, aDraft);
    int result = 0;

    {
      // The task key is project plus "/" plus content, e.g. "p1/Home.xml". Because it differs from
      // "p1/home.xml", both keys are invalidated, which removes entries registered under either
      // casing.
      String px = projectId + "/" + contentId;
      result += invalidateTaskKey(px, aDraft);
      String pxLower = StringUtils.toLowerCase(px);
      if (!px.equals(pxLower))
        result += invalidateTaskKey(pxLower, aDraft);
    }

    // The sum of the entries invalidated under the given key and, when it differs, under its
    // lower-case form.
    return result;
  }

  /**
   * Returns true depending on the given helper object.
   */
  @Override
  protected boolean shouldInvalidate(final CacheEntry<?> taskKeyEntry, final Object params) {
    // A null params counts as not draft-only. With draft-only true, only draft content is
    // invalidated; otherwise every entry is. The cast assumes every entry checked here is a
    // RenderedSite.
    final boolean draftonly = (params == null ? false : ((Boolean) params).booleanValue());
    final RenderedSite renderedSite = (RenderedSite) taskKeyEntry;
    final boolean result = !draftonly || renderedSite.isDraftContent();

    return result;
  }

  /** {@inheritDoc} */
  @Override
  protected <T> void removeRedundantFastAccessInformations(String key, CacheEntry<T> aEntry) {
    // A null entry is ignored.
    if (aEntry != null) {
      // Variant sets are handled apart from single entries, which go to the base implementation.
      if (aEntry instanceof CacheEntryVariants) {
        CacheEntryVariants<T> cacheEntryVariants = (CacheEntryVariants<T>) aEntry;
        removeRedundantFastAccessInformations(key, cacheEntryVariants);
      } else {
        super.removeRedundantFastAccessInformations(key, aEntry);
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  public Set<String> getTaskKeys(String key, final CacheEntry<?> cacheEntry) {

    // Starts from the base task keys and adds at most two more.
    Set<String> result = super.getTaskKeys(key, cacheEntry);

    // add the taskkey too for xsl/xml files as found by the cache entries key
    if (key.startsWith("#RDE-WEB:") == false) {
      boolean startsWithPsxPattern;
      StringTokenizer st = null;

      // if no psx- then check for special prefix removing
      startsWithPsxPattern = key.startsWith("#RDE-PSX:");
      // A "#RDE-PSX:" key has its prefix cut off by length. For any other key, the first
      // "/"-separated token is dropped as its prefix.
      if (!startsWithPsxPattern) {
        st = new StringTokenizer(key, "/");
        try {
          // If the key has no token at all, this fails and is only logged, and the next nextToken
          // fails as well and is caught below.
          st.nextToken(); // remove prefix
        } catch (final Exception ex) {
          logLogger.info("", ex);
        }
      } else {
        st = new StringTokenizer(key.substring("#RDE-PSX:".length()), "/");
      }

      try {
        String project = st.nextToken();

        String xsl;
        String xml;
        // In unique-name projects, xsl and xml are the next two tokens. For
        // "#RDE-PSX:p1/page.xsl/data.xml" this adds "p1/page.xsl" and "p1/data.xml".
        if (ProjectPropertyUtils.getProjectUniquess(project)) {
          xsl = st.nextToken();
          xml = st.nextToken();
        } else {
          // Otherwise, names may contain "/", so positions are used instead of tokens. For PSX
          // keys, xslStart is the first "/", which follows the project. For prefixed keys it is
          // the second "/".
          int xslStart = key.indexOf('/');
          if (startsWithPsxPattern == false) {
            xslStart = key.indexOf('/', xslStart + 1); // remove prefix
          }

          // With separator SEP, the key "#RDE-PSX:p1/a/b.xsl/SEP/c/d.xml/SEP/x" gives xsl
          // "/a/b.xsl", then "a/b.xsl" after the leading slash is stripped. It gives xml "c/d.xml"
          // in the same way. Without a second "/SEP", indexOf returns -1, substring throws, and no
          // keys are added.
          String separator = "/" + ProjectPropertyUtils.getXslXmlSeparator();
          int xslXmlSeparatorPos = key.indexOf(separator, xslStart);
          xsl = key.substring(xslStart, xslXmlSeparatorPos);
          if (xsl.startsWith("/")) {
            xsl = xsl.substring(1);
          }

          int xmlEnd = key.indexOf(separator, xslXmlSeparatorPos + separator.length());
          xml = key.substring(xslXmlSeparatorPos + separator.length(), xmlEnd);

          if (xml.startsWith("/")) {
            xml = xml.substring(1);
          }
        }
        // Both keys are added only when parsing succeeds. If parsing fails, the failure is logged
        // at info level and only the base keys are returned.
        result.add(project + "/" + xsl);
        result.add(project + "/" + xml);
      } catch (final Exception ex) {
        logLogger.info("", ex);
      }
    }
    return result;
  }

  /** {@inheritDoc} */
  @Override
  public void destroy() {
    super.destroy();

    // Clears the static instance after the base teardown, so getInstance returns null from then
    // on.
    INSTANCE = null;
  }

  /** {@inheritDoc} */
  public MessageListener.Priority getPriority() {
    // Fixes where this cache stands in the ordering of cluster message listeners.
    return MessageListener.Priority.RENDEREDSITECACHE;
  }

}
