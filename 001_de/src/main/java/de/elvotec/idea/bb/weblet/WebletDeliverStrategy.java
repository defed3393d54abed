/*
 * Serves a weblet page either from the rendered-site cache or by running the weblet and caching
 * its string output. After the static config has supplied the cache and client info service and
 * init has bound one request, callers try lookup first and, on a miss, call executeRequest, or
 * executePSX for PSX content. Both of those go through the private executeRequest(String), which
 * runs the weblet, tokenizes the output and returns a RenderedSite that the public method then
 * binds under the page key. Subclasses decide that order in handleRequest and handlePSX. The
 * miss-id set filled during lookups is shared across these calls until reset clears it.
 */
package de.elvotec.idea.bb.weblet;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.apiutil.common.session.AbstractCoaSession;
import de.elvotec.idea.bb.client.ClientInfoService;
import de.elvotec.idea.bb.client.InternalWeblet;
import de.elvotec.idea.bb.client.Weblet;
import de.elvotec.idea.bb.client.WebletInterface;
import de.elvotec.idea.bb.weblet.support.WebletRequestImpl;
import de.elvotec.idea.bb.weblet.support.WebletResponseImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.report.ReportDataCollector;
import de.elvotec.liveserver.inlinefunction.DefaultInlineFunctionDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.logging.TimerLogger;
import de.elvotec.liveserver.parameterhandler.ParameterHandlers;
import de.elvotec.liveserver.parameterhandler.handlers.SessionRequestResponseHandlers;
import de.elvotec.liveserver.placeholder.PlaceholderTokenizer;
import de.elvotec.liveserver.placeholder.PlaceholderTokens;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.cache.RenderedSiteCache;
import de.elvotec.xmaps.dynament.PSXInformation;
import de.elvotec.xmaps.rendering.RenderedSite;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;

import java.util.HashSet;
import java.util.Set;

@RevisionInfo(revision = "$Revision: 1.2 $", name = "$Name: 11.0.0.329_201201102318 $")
public abstract class WebletDeliverStrategy {

  public static final Logger logger = LoggerFactory.getLogger(LoggerConstants.EXCHANGE_REQUEST);

  /**
   * Shared by every instance and set only by config, so config must run before lookup or any
   * execute method is called.
   */
  private static RenderedSiteCache renderedSiteCache;

  private static ClientInfoService clientInfoService;

  private String pageKey;

  private WebletSession session;

  private WebletRequestImpl request;

  private WebletResponseImpl response;

  private Weblet weblet;

  /**
   * Handed to the cache on each lookup. init creates a new empty set and reset clears it;
   * otherwise its contents persist between lookups on the same instance.
   */
  private Set<Long> misHitsIds;

  private boolean isPsx;

  private PSXInformation psxInformation;

  /**
   * Caching time in minutes. executePSX applies it when it is zero or more, executeRequest only
   * when it is above zero.
   */
  private long cachingtime;

  private StringBuilder executionMessage;

  private boolean cached;

  public static void config(ServiceConfigContext context) {
    clientInfoService = (ClientInfoService) context.getService(SingletonEnum.CLIENTINFOSERVICE);
    renderedSiteCache = (RenderedSiteCache) context.getService(SingletonEnum.RENDEREDSITECACHE);
  }


  /**
   * Binds the strategy to one request and resets the PSX flag, the cached flag and the miss-id
   * set. psxInformation and cachingtime keep whatever was set before.
   */
  public void init(String pageKey, WebletSession session, WebletRequestImpl request, WebletResponseImpl response, Weblet weblet) {
    this.pageKey = pageKey;
    this.session = session;
    this.request = request;
    this.response = response;
    this.weblet = weblet;
    isPsx = false;
    cached = false;
    misHitsIds = new HashSet<Long>();
  }

  public void setCachingtime(long cachingtime) {
    this.cachingtime = cachingtime;
  }

  public boolean isIsPsx() {
    return isPsx;
  }

  public void setIsPsx(boolean isPsx) {
    this.isPsx = isPsx;
  }

  public PSXInformation getPsxInformation() {
    return psxInformation;
  }

  public void setPsxInformation(PSXInformation psxInformation) {
    this.psxInformation = psxInformation;
  }

  public Weblet getWeblet() {
    return weblet;
  }

  public String getPageKey() {
    return pageKey;
  }

  public WebletRequestImpl getRequest() {
    return request;
  }

  public StringBuilder getExecutionMessage() {
    return executionMessage;
  }

  public long getCachingtime() {
    return cachingtime;
  }

  public boolean isCached() {
    return cached;
  }

  public abstract RenderedSite handleRequest() throws Exception;

  public abstract RenderedSite handlePSX() throws Exception;

  public void reset() {
    misHitsIds.clear();
  }

  /**
   * Looks up a cached variant for the page key, passing "psx" instead of the weblet alias as the
   * lookup info while in PSX mode. On a hit it replays the stored attributes into the response,
   * refreshes the use time, marks the strategy as cached and copies the report data stored with
   * the variant. Either way the rdeMasterWeblet.cached request parameter records the outcome, and
   * null is returned on a miss.
   */
  public RenderedSite lookup() {

    String info = weblet.getAlias();
    if (isPsx) {
      info = "psx";
    }
    RenderedSite result = (RenderedSite) renderedSiteCache.lookup(pageKey, session, request, response, session.isRedDotSession(), misHitsIds, info);

    if (result != null) {

      cached = true;
      result.writeAttributes(request, response, session);
      result.updateLastUseTime();
      response.setHeader("MASTERWEBLET", "CACHED");
      logger.debug("WebletDeliverStrategy.lookup - existing variant selected");
      request.setParameter("rdeMasterWeblet.cached", "true");

      if (request.isReportingEnabled()) {
        if (isPsx) {
          reportPsxContent(result, true);
        } else {
          request.getReportDataCollector().setIncludedContentInformation(result.getLastIncludedContents());
          request.getReportDataCollector().setContentAttributeInfo(result.getContentAttributeInfo());
          request.getReportDataCollector().setContentGroups(result.getContentGroupNames());
        }
      }
    } else {
      logger.debug("WebletDeliverStrategy.lookup - no variant available");
      request.setParameter("rdeMasterWeblet.cached", "false");
    }

    return result;
  }

  /**
   * A freshly rendered result (psxFromCache false) first gets its content group path computed and
   * stored on it, so a later cache hit can report the same path without computing it again.
   */
  private void reportPsxContent(RenderedSite result, boolean psxFromCache) {
    if (!psxFromCache) {
      ReportDataCollector dataCollector = request.getReportDataCollector();
      String contentGroupPath = dataCollector.getContentGroup(psxInformation.getProject(), psxInformation.getContent());
      result.setContentGroupPath(contentGroupPath);
    }
    String trackMode = psxInformation.getParameters().getParameter("track-mode");
    String groupPath = result.getContentGroupPath();
    request.getReportDataCollector().addPsxInformation(psxInformation.getContent(), groupPath, psxInformation.getProject(), trackMode);

  }

  /**
   * Renders PSX content through the weblet and caches it. The query remainder, string output
   * format and a new document request protocol are set up first, because executeRequest(String)
   * only takes a result when the response has a protocol and string output. The rdeLocale and
   * rdeInternalCaller parameters are overridden for the run and put back afterwards.
   */
  public RenderedSite executePSX() throws Exception {
    RenderedSite result = null;

    TimerLogger.TimerBlock block = TimerLogger.enterDebug(logger, "WebletDeliverStrategy.execute", "weblet=psx");
    try {
      request.getRequestData().setQueryRemainder(psxInformation.getQueryRemainder());

      response.setStringOutputFormat();
      // Touched only when the PSX carries a locale key; the previous value is kept so it can be
      // put back below.
      String oldRdeLocale = null;
      if (psxInformation.getLocaleKey() != null) {
        oldRdeLocale = request.getParameter("rdeLocale");
        request.setParameter("rdeLocale", psxInformation.getLocaleKey());
      }

      String oldCaller = request.getParameter("rdeInternalCaller");
      request.setParameter("rdeInternalCaller", "#RDE-PSX:");

      weblet.prepareRequest(session, request, response);
      response.newDocumentRequestProtocol();

      result = executeRequest("psx");

      request.setParameter("rdeInternalCaller", oldCaller);
      if (result != null && result.getValue() != null) {

        // caching time is given in minutes, leasing time in milliseconds
        if (cachingtime > -1) {
          // For example, a caching time of 5 gives 300000 ms. A caching time of 0 still sets a
          // leasing time of 0, while -1 leaves the result's leasing time as it was.
          result.setLeasingTime(cachingtime * 60000L);
        }

        // Only results with a value are bound here, so a render without a value is not cached by
        // this method.
        renderedSiteCache.bindVariant(pageKey, result);
        logger.debug("Cache Component Put {}", psxInformation);
        if (request.isReportingEnabled()) {
          reportPsxContent(result, false);
        }
      }

      if (psxInformation.getLocaleKey() != null) {
        // An empty or absent previous value is removed instead of being restored.
        if (oldRdeLocale != null && oldRdeLocale.length() != 0) {
          request.setParameter("rdeLocale", oldRdeLocale);
        } else {
          request.removeParameter("rdeLocale");
        }
      }
    } finally {
      TimerLogger.exit(block, result);
    }
    return result;

  }

  /**
   * Runs the weblet under its alias and binds any non-null result to the page key. With a document
   * request protocol and a positive caching time, minutes become seconds for the protocol comment
   * and milliseconds for the leasing time: 10 minutes gives time=600 in the comment and a leasing
   * time of 600000 ms. Reported included contents are stored on the result so that lookup can
   * report them on a later cache hit.
   */
  public RenderedSite executeRequest() throws Exception {
    RenderedSite result = executeRequest(weblet.getAlias());

    if (result != null) {
      DocumentRequestProtocol drp = result.getDocumentRequestProtocol();
      if (drp != null && cachingtime > 0) {
        long cacheUrlObjectTime = cachingtime * 60L;
        result.setLeasingTime(cacheUrlObjectTime * 1000L);
        drp.addComment("Url match=" + pageKey + "; time=" + cacheUrlObjectTime);
      }
      renderedSiteCache.bindVariant(pageKey, result);
      if (request.isReportingEnabled()) {
        result.setLastIncludedContents(request.getReportDataCollector().getIncludedContentInformation());
      }

    }
    return result;
  }


  /**
   * The open-executes counter is raised before the try and lowered in the finally, so it stays
   * balanced even when the weblet throws, while the total counter only grows. External weblets get
   * the wrapped session; every other type is cast to InternalWeblet. A result is taken from the
   * response only when it has a document request protocol and string output, and only a result
   * with a value is stamped with session id, protocol and draft flag and split into placeholder
   * tokens keyed by the session id.
   */
  private RenderedSite executeRequest(String info) throws Exception {

    RenderedSite result = null;

    TimerLogger.TimerBlock block = TimerLogger.enterDebug(logger, "WebletDeliverStrategy.execute", "weblet={}", info);

    block.getResponseTimeTransaction().setReadingPoint("WebletDeliverStrategy.execute", info);

    clientInfoService.increaseOpenExecutes();
    clientInfoService.increaseTotalExecutes();
    try {
      response.newOutput();
      if (weblet.getWebletType() == WebletInterface.WebletType.EXTERNAL) {
        AbstractCoaSession coaSession = session.getWrappedSession();
        weblet.handleRequest(coaSession, request, response);
      } else {
        ((InternalWeblet) weblet).handleRequest(session, request, response);
      }

      if (response.hasDocumentRequestProtocol() && response.isStringOutputFormat()) {
        result = response.getOutput();
        if (result != null && result.getValue() != null) {

          result.setSessionId(session.getId());
          result.updateLastUseTime();
          result.setDocumentRequestProtocol(response.getDocumentRequestProtocol());
          result.setDraftContent(session.isRedDotSession());
          PlaceholderTokenizer tokenizer = new PlaceholderTokenizer(result.getSessionId());
          tokenizer.init(result.getValue());
          PlaceholderTokens tokens = tokenizer.tokenize();
          result.setTokens(tokens);
        }

      }

    } finally {
      clientInfoService.decreaseOpenExecutes();
      TimerLogger.exit(block, result);
    }
    return result;
  }

  /**
   * Builds a parser whose parameter handlers are bound to this strategy's session, request and
   * response, so init must run first.
   */
  public InlineFunctionParser buildInlineFunctionParser() {
    final ParameterHandlers parameterHandlers = new SessionRequestResponseHandlers(session, request, response);
    final InlineFunctionDatas inlineFunctionDatas = new DefaultInlineFunctionDatas(parameterHandlers);
    return InlineFunctionUtils.createInlineFunctionParser(inlineFunctionDatas);
  }
}
