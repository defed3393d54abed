/*
 * Runs one weblet request from the licence check to the written response. newInstance picks the
 * subclass from the weblet or pool type. handleRequest then checks the licence, puts the weblet
 * alias into the logging context, binds session, request and response into instance fields through
 * prepareRequest, and passes the request through the configured filter chain, which ends in
 * defaultFilterRequest. That method runs the weblet through executeRequest, copies preview and
 * report data onto the returned site, and writes it out through deliverPage and deliverToResponse,
 * replacing placeholder tokens on the way. The static services set by config are shared by all
 * instances and must be set before any request runs.
 */
package de.elvotec.idea.bb.weblet;

import com.weldero.deliveryserver.configuration.api.DBDataStore;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.portalmanager.PortalManagerInterface;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.api.web.weblet.CoaWebletFilter;
import de.elvotec.api.web.weblet.WebletFilterConfiguration;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.apiutil.common.session.AbstractCoaSession;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.base.SessionHelper;
import de.elvotec.idea.bb.base.SessionUtils;
import de.elvotec.idea.bb.cache.CacheConstants;
import de.elvotec.idea.bb.client.BrowserProperties;
import de.elvotec.idea.bb.client.ClientInfoService;
import de.elvotec.idea.bb.client.IdeaMasterWeblet;
import de.elvotec.idea.bb.client.InternalWeblet;
import de.elvotec.idea.bb.client.Weblet;
import de.elvotec.idea.bb.client.WebletCache;
import de.elvotec.idea.bb.client.WebletInterface;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.client.XmapsMasterWeblet;
import de.elvotec.idea.bb.div.BuildProperties;
import de.elvotec.idea.bb.server.ServerLicenses;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.report.ReportConnectorHelper;
import de.elvotec.idea.report.ReportDataCollector;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.logging.TimerLogger;
import de.elvotec.liveserver.placeholder.PlaceholderCharSequenceWrapper;
import de.elvotec.liveserver.placeholder.PlaceholderTokenController;
import de.elvotec.liveserver.placeholder.PlaceholderTokenControllerFactory;
import de.elvotec.liveserver.placeholder.PlaceholderTokenizer;
import de.elvotec.liveserver.placeholder.PlaceholderTokens;
import de.elvotec.liveserver.placeholder.PlaceholderUtils;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.xmaps.dynament.PSXInformation;
import de.elvotec.xmaps.reddotmode.RedDotPreviewContext;
import de.elvotec.xmaps.rendering.HeaderField;
import de.elvotec.xmaps.rendering.RenderedSite;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;

@RevisionInfo(revision="$Revision: 68924 $", name="$Name: 16.0.0.687_201612052302 $")
public abstract class MasterWeblet {
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.SESSION);
    /**
     * Set once by config and shared by every instance; they stay null until config has run.
     */
    private static ClientInfoService clientInfoService;
    private static DBDataStore dataStore;
    private static SessionHelper sessionHelper;
    private static ServerLicenses serverLicenses;
    /**
     * Set through firstRequestOfSession. On a first request without a base-module licence,
     * handleRequest swaps an IDEA weblet for the cached iauth weblet.
     */
    private boolean itsSessionFirstRequest;
    /**
     * Computed in prepareRequest. When true, executeRequest marks the rendered site as draft
     * content and never gives it a stale time.
     */
    private boolean itsRedDotSession;
    /**
     * Per-request state: the weblet comes from setCurrentWeblet, and session, request and response
     * come from prepareRequest. init clears all of them.
     */
    private Weblet itsWeblet;
    private WebletSession itsWebletSession;
    private DSWebletRequest itsWebletRequest;
    private DSWebletResponse itsWebletResponse;
    /**
     * When true, the text is streamed straight to the response writer. Otherwise it is first
     * rendered into a buffer, and only then are status, content type and text set. It is true
     * unless the reddot.xmaps.placeholder property holds something other than direct.
     */
    private static boolean sendDirect;

    /**
     * The placeholder property defaults to direct, so sendDirect is true when the property is
     * absent.
     */
    public static void config(ServiceConfigContext context) {
        clientInfoService = context.getService(ClientInfoService.class);
        dataStore = context.getService(DBDataStore.class);
        serverLicenses = context.getService(ServerLicenses.class);
        sendDirect = "direct".equals(context.getProperty("reddot.xmaps.placeholder", "direct"));
        sessionHelper = DSHelperProvider.get(SessionHelper.class);
    }

    /**
     * Re-reads only the placeholder mode; the services keep the values set by config.
     */
    public static void reconfig(ServiceConfiguration context) {
        sendDirect = "direct".equals(context.getProperty("reddot.xmaps.placeholder", "direct"));
    }

    /**
     * Calling this after setCurrentWeblet also drops the current weblet, which is why newInstance
     * calls it first.
     */
    public void init() {
        itsWeblet = null;
        itsWebletSession = null;
        itsWebletRequest = null;
        itsWebletResponse = null;
        itsRedDotSession = false;
        itsSessionFirstRequest = false;
    }

    /**
     * Unwraps the thin session into the real WebletSession and casts request and response to their
     * DS types; objects of other types cause a ClassCastException. The fields are set before the
     * weblet's own prepareRequest runs, and itsWeblet must already be set. The lsrequestid
     * response header then carries the request id.
     */
    public void prepareRequest(CoaSession thinSession, WebletRequest thinRequest, WebletResponse thinResponse) {
        WebletSession session = (WebletSession)sessionHelper.getRealSession(thinSession);
        DSWebletRequest request = (DSWebletRequest)thinRequest;
        DSWebletResponse response = (DSWebletResponse)thinResponse;

        itsWebletSession = session;
        itsWebletRequest = request;
        itsWebletResponse = response;
        itsRedDotSession = SessionUtils.isRedDotSession(itsWebletSession);
        itsWeblet.prepareRequest(session, request, response);
        itsWebletResponse.setHeader("lsrequestid", itsWebletRequest.getId().toString());
    }

    /**
     * Creates the master weblet of the weblet's type (of the pool type when there is no weblet),
     * ready for a request of the weblet.
     */
    public static MasterWeblet newInstance(WebletInterface weblet, WebletSessionPoolType poolType) {
        // When a weblet is given, its own type decides; the pool type decides only without one.
        // Any type other than IDEA, including EXTERNAL, yields an XmapsMasterWeblet.
        boolean idea = weblet != null ? weblet.getWebletType() == WebletInterface.WebletType.IDEA : poolType == WebletSessionPoolType.IDEA;
        MasterWeblet result = idea ? new IdeaMasterWeblet() : new XmapsMasterWeblet();
        result.init();
        result.setCurrentWeblet(weblet);
        return result;
    }

    public void setCurrentWeblet(WebletInterface aWeblet) {
        // An implementation that is not a Weblet fails the cast. A null passes, and handleRequest
        // then answers with the unavailable page.
        itsWeblet = (Weblet)aWeblet;
    }

    /**
     * Returns true only when text was non-null and the write and flush both succeeded. Every
     * exception is logged and turns into false, which deliverPage answers with an IOException. The
     * site's headers are written even when text is null. A status of -1 or a null mime leaves that
     * response value untouched. Example: mime text/html with encoding UTF-8 gives "text/html;
     * charset=UTF-8", and without an encoding it gives just "text/html".
     */
    private boolean deliverToResponse(CharSequence text, RenderedSite site, int status, String mime, String encoding) {
        boolean success = false;
        try {
            if (site != null) {
                // A status carried by the site overrides the one taken from the request parameter.
                if (site.getResponseStatus() != -1) {
                    status = site.getResponseStatus();
                }

                this.writeHeader(site);
            }

            if (text != null) {
                this.handleOrignHeaderField(this.itsWebletRequest, this.itsWebletResponse);
                Writer out;
                // Direct mode sets status and type first and then streams the text. Buffered mode
                // renders the whole text before touching the response, so a failure while
                // rendering leaves status and content type unset.
                if (sendDirect) {
                    if (status != -1) {
                        this.itsWebletResponse.setStatus(status);
                    }

                    if (mime != null) {
                        this.itsWebletResponse.setContentType(mime + (encoding != null?"; charset=" + encoding:""));
                    }

                    out = this.itsWebletResponse.getWriter();
                    this.print(text, out);
                } else {
                    StringWriter stringWriter = new StringWriter();
                    Writer printWriter = new PrintWriter(stringWriter);
                    this.print(text, printWriter);
                    if (status != -1) {
                        this.itsWebletResponse.setStatus(status);
                    }

                    if (mime != null) {
                        this.itsWebletResponse.setContentType(mime + (encoding != null?"; charset=" + encoding:""));
                    }

                    out = this.itsWebletResponse.getWriter();
                    out.append(stringWriter.getBuffer().toString());
                }

                out.flush();
                success = true;
            }
        } catch (CharConversionException e) {
            // Illegal characters are logged only at info level and other failures at warn; both
            // leave success false.
            logger.info("deliverToResponse mime={} charset={} - Illegal characters in content", e, new Object[]{mime, encoding});
        } catch (Exception ex) {
            logger.warn("deliverToResponse mime={} charset={}", ex, new Object[]{mime, encoding});
        } finally {
            logger.trace("deliverToResponse mime={} charset={} {}", new Object[]{mime, encoding, Boolean.valueOf(success)});
        }

        return success;
    }

    /**
     * With replaceIllegalChars on, the whole text is converted with toString and cleaned, and
     * appendExcecutionMessage is not called. Otherwise a PlaceholderCharSequenceWrapper writes
     * itself to out and the execution-message hook runs afterwards, while plain text is appended
     * as is.
     */
    private void print(CharSequence text, Writer out) throws IOException {
        if (WebletHelper.replaceIllegalChars) {
            String s = WebletHelper.doReplaceIllegalChars(text.toString());
            out.append(s);
        } else {
            if (text instanceof PlaceholderCharSequenceWrapper) {
                PlaceholderCharSequenceWrapper wrapper = (PlaceholderCharSequenceWrapper)text;
                wrapper.append(out);
                this.appendExcecutionMessage();
            } else {
                out.append(text);
            }

        }
    }

    /**
     * With a site, the output starts as the site's tokens behind a placeholder controller, passes
     * through content-action pass 2, an optional placeholder replacement, and pass 3. Without a
     * site, the output string already held by the response is used. Having no output is an error
     * only for a request that is not a subordinate caller. After delivery, and outside preview
     * sessions, request data go to the report collector of the current thread.
     */
    private void deliverPage(WebletSession session, DSWebletRequest req, DSWebletResponse resp, RenderedSite site) throws Exception {
        if (logger.isTraceEnabled()) {
            logger.trace("deliverPage {}", new Object[]{site != null?site.toDebugString():" null "});
        }

        ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(new Object[]{"MasterWeblet.deliverPage"});
        Throwable e = null;

        try {
            CharSequence outputSequence = null;
            if (site != null) {
                RedDotPreviewContext previewContext = (RedDotPreviewContext)sessionHelper.getAdminSession(this.itsWebletSession).getValue("session.reddot.preview.context");
                // Only the first URL of a preview context is recorded as the preview URL; the
                // context then moves on to its next URL.
                if (previewContext != null && previewContext.isFirstUrl()) {
                    previewContext.setNextUrl();
                    SessionUtils.setPreviewUrl(this.itsWebletSession, this.itsWebletRequest.toUrl(true));
                }

                DocumentRequestProtocol drp = site.getDocumentRequestProtocol();
                PlaceholderTokenController tokenController = PlaceholderTokenControllerFactory.newInstance(this, site.getSessionId(), site.getUrlPlaceholderController());
                outputSequence = new PlaceholderCharSequenceWrapper(site.getTokens(), tokenController);
                CharSequence actionResult = WebletHelper.processContentActions(session, req, resp, site.getValue(), drp, 2);
                // This is an identity comparison. When pass 2 returned a different sequence, that
                // text is tokenized again and replaces the wrapper built from the site's tokens.
                if (actionResult != site.getValue()) {
                    outputSequence = PlaceholderUtils.tokenize(tokenController, actionResult.toString());
                }

                // The mere presence of rdeStandardPropertyPage, whatever its value, flattens the
                // output to a String with its placeholders replaced.
                if (req.getParameter("rdeStandardPropertyPage") != null) {
                    outputSequence = WebletHelper.replacePlaceholders(session, req, outputSequence.toString());
                }

                outputSequence = WebletHelper.processContentActions(session, req, resp, outputSequence, drp, 3);
            } else if (resp.getOutputString() != null) {
                outputSequence = resp.getOutputString();
            }

            boolean isSubRequest = req.isCallerSubordinary();
            if (outputSequence != null) {
                // Request parameters override the defaults. An empty mime becomes text/html, an
                // empty charset becomes the encoding of the session locale, and a missing
                // rdeResponseStatus gives -1, which leaves the status to the site or the response.
                String mime = req.getParameter("rdeResponseMimetype");
                if (BasicStringTool.isEmptyString(mime)) {
                    mime = "text/html";
                }

                String charset = req.getParameter("rdeResponseCharset");
                if (BasicStringTool.isEmptyString(charset)) {
                    charset = SysProp.getLocaleEncoding(this.itsWebletSession.getLocale());
                }

                int status = req.getParameterAsInt("rdeResponseStatus", -1);
                boolean success = this.deliverToResponse(outputSequence, site, status, mime, charset);
                // On both failure paths the response is switched to stream output before the
                // IOException leaves the method.
                if (!success) {
                    logger.info("No success on DeliverPage", new Object[0]);
                    this.itsWebletResponse.setStreamOutputFormat();
                    throw new IOException("unable to deliver");
                }

                this.itsWebletResponse.setDidDeliver(true);
            } else if (!isSubRequest) {
                this.itsWebletResponse.setStreamOutputFormat();
                throw new IOException("no page to deliver");
            }

            if (!SessionUtils.isPreviewSession(session)) {
                ReportDataCollector dataCollector = (ReportDataCollector)ThreadCenter.getThreadInfo().getParameter(ReportDataCollector.class);
                if (dataCollector != null) {
                    boolean firstCall = false;
                    // Removing firstCall makes the first-call report happen once per session. The
                    // browser data stored with it are removed as well and sent along.
                    if (session.removeValue("firstCall") != null) {
                        firstCall = true;
                        dataCollector.putValue("firstCall", "true");
                        BrowserProperties browserData = (BrowserProperties)session.removeValue("browserData");
                        ReportConnectorHelper.getInstance().sendBrowserDataToServlet(session.getId(), req, dataCollector, browserData);
                    }

                    ReportConnectorHelper.getInstance().sendRequestDataToServlet(firstCall, dataCollector);
                }
            }

            ResponseTimer.endTransaction(rtt);
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            // close runs in every case. If the body already failed, an exception from close is
            // attached as suppressed so the original stays the one thrown.
            if (rtt != null) {
                if (e != null) {
                    try {
                        rtt.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    rtt.close();
                }
            }

        }
    }

    /**
     * Adds each header field of the site after replacing the placeholders in its value; a null
     * site adds nothing.
     */
    public void writeHeader(RenderedSite site) {
        if (site != null) {
            PlaceholderTokenController tokenController = PlaceholderTokenControllerFactory.newInstance(this, site.getSessionId(), site.getUrlPlaceholderController());

            for (HeaderField headerField : site.headerFields()) {
                StringBuilder builder = new StringBuilder();
                PlaceholderUtils.replace(tokenController, headerField.getValue(), builder);
                this.itsWebletResponse.addHeader(headerField.getName(), builder.toString());
            }
        }

    }

    /**
     * Must be called before handleRequest for its licence check to see the flag.
     */
    public void firstRequestOfSession(boolean aFirstRequestFlag) {
        this.itsSessionFirstRequest = aFirstRequestFlag;
    }

    public WebletSession getSession() {
        return this.itsWebletSession;
    }

    public DSWebletRequest getRequest() {
        return this.itsWebletRequest;
    }

    public DSWebletResponse getResponse() {
        return this.itsWebletResponse;
    }

    public boolean isRedDotSession() {
        return this.itsRedDotSession;
    }

    /**
     * Runs the current weblet on the bound request; prepareRequest must have run first. Returns
     * the rendered site, or null when the response has no document request protocol, is not in
     * string output format, or produced no value. EXTERNAL weblets get the wrapped CoaSession and
     * a portal manager log entry; every other type is cast to InternalWeblet and gets the real
     * session. info only labels the timer and the logs.
     */
    public RenderedSite executeRequest(String info) throws Exception {
        RenderedSite result = null;

        try {
            TimerLogger.TimerBlock block = TimerLogger.enterDebug(logger, "MasterWeblet.executeRequest", "weblet={}", new Object[]{info});
            Throwable e = null;

            try {
                block.getResponseTimeTransaction().setReadingPoint(new Object[]{"MasterWeblet.executeRequest", info});
                // The open-execute count rises here and falls in the outer finally, so it also
                // falls when the weblet throws.
                clientInfoService.increaseOpenExecutes();
                clientInfoService.increaseTotalExecutes();
                this.itsWebletResponse.newOutput();
                if (this.itsWeblet.getWebletType() == WebletInterface.WebletType.EXTERNAL) {
                    CoaSession coaSession = sessionHelper.getWrappedSession(itsWebletSession);
                    PortalManagerInterface.logExecuteWebletRequest(this.itsWeblet, this.itsWebletRequest);

                    this.itsWeblet.handleRequest(coaSession, this.itsWebletRequest, this.itsWebletResponse);
                } else {
                    ((InternalWeblet)this.itsWeblet).handleRequest(this.itsWebletSession, this.itsWebletRequest, this.itsWebletResponse);
                }

                if (this.itsWebletResponse.hasDocumentRequestProtocol() && this.itsWebletResponse.isStringOutputFormat()) {
                    result = this.itsWebletResponse.getOutput();
                    if (result != null && result.getValue() != null) {
                        result.setSessionId(this.itsWebletSession.getId());
                        result.updateLastUseTime();
                        result.setDocumentRequestProtocol(this.itsWebletResponse.getDocumentRequestProtocol());
                        result.setDraftContent(this.itsRedDotSession);
                        // Draft content never gets a stale time. For other sessions, a positive
                        // getStaleTime marks the site STALE with that time; the base method
                        // returns 0, so only a subclass turns this on.
                        if (!this.itsRedDotSession) {
                            long staleTime = this.getStaleTime();
                            if (staleTime > 0L) {
                                result.setCreationPenalty(CacheConstants.CreationPenalty.STALE);
                                result.setStaleTime(staleTime);
                            }
                        }

                        // The value is tokenized once, keyed by the session id; deliverPage and
                        // defaultFilterRequest later replace placeholders from these stored
                        // tokens.
                        PlaceholderTokenizer tokenizer = new PlaceholderTokenizer(result.getSessionId());
                        tokenizer.init(result.getValue());
                        PlaceholderTokens tokens = tokenizer.tokenize();
                        result.setTokens(tokens);
                    }
                }

                block.setResult(result);
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (block != null) {
                    if (e != null) {
                        try {
                            block.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        block.close();
                    }
                }

            }
        } finally {
            clientInfoService.decreaseOpenExecutes();
        }

        return result;
    }

    /**
     * The filter configuration is read from the data store anew for each chain that is built.
     */
    private List<CoaWebletFilter> getFilterListFromHotdeployment() {
        WebletFilterConfiguration result = dataStore.get(WebletFilterConfiguration.class);
        return result.getList();
    }

    public RenderedSite getPSXModule(PSXInformation psxInformation) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Hook that runs after a placeholder wrapper is printed; it is empty here.
     */
    public void appendExcecutionMessage() {
    }

    /**
     * Zero means no stale time; executeRequest marks a site stale only for a positive value.
     */
    public long getStaleTime() {
        return 0L;
    }

    /**
     * Identity string for logs: the hash code, plus the session id once a session is bound.
     */
    public String getReadableBestId() {
        return "MasterWeblet" + this.hashCode() + (this.itsWebletSession != null?" session=" + this.itsWebletSession.getId():"");
    }

    /**
     * The weblet alias goes into the logging context for the duration of the call, and the
     * previous value is restored afterwards, even on failure. The filter chain runs only when the
     * response body is not yet filled after prepareRequest.
     */
    public void handleRequest(WebletSession session, DSWebletRequest request, DSWebletResponse response) throws Exception {
        // && binds tighter than ||, so the block runs when itsWeblet is null, or when this is the
        // session's first request and the base-module licence is missing.
        if (this.itsWeblet == null || this.itsSessionFirstRequest && !serverLicenses.hasLicenseBaseModules()) {
            // A null weblet always ends here, so the iauth swap below happens only for an IDEA
            // weblet. Other weblets invalidate the session and get a fixed unavailable page.
            if (this.itsWeblet == null || this.itsWeblet.getWebletType() != WebletInterface.WebletType.IDEA) {
                session.invalidate();
                response.printHtmlString("<HTML>\n<BODY>\n<H1>Service currently not available </H1>\nLicense:\n<BR>OpenText Delivery Server\n<BR>" + BuildProperties.getBuildNumber() + "\n</BODY>\n<HTML>");
                return;
            }

            this.itsWeblet = (Weblet)WebletCache.getWeblet("iauth", true);
        }

        String previousWeblet = logger.mdcGet("weblet");
        logger.mdcSet("weblet", this.itsWeblet.getAlias());

        try {
            TimerLogger.TimerBlock block = TimerLogger.enterDebug(logger, "MasterWeblet.handleRequest", this.itsWeblet.getAlias(), new Object[0]);
            Throwable e = null;

            try {
                block.getResponseTimeTransaction().setReadingPoint(new Object[]{"MasterWeblet.handleRequest", this.itsWeblet.getAlias()});
                this.itsWeblet.setStandardHeaders(session, request, response);
                if (logger.isDebugEnabled()) {
                    logger.debug("MasterWeblet Request start: {}", new Object[]{request.getHttpServletRequest().getPathInfo()});
                }

                this.prepareRequest(session, request, response);
                if (!this.itsWebletResponse.isBodyFilled()) {
                    this.filterRequest();
                }

            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (block != null) {
                    if (e != null) {
                        try {
                            block.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        block.close();
                    }
                }

            }
        } finally {
            logger.mdcSet("weblet", previousWeblet);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("MasterWeblet Request done: {}", new Object[]{request.getHttpServletRequest().getPathInfo()});
        }

    }

    /**
     * A new chain over a fresh iterator is built per call, so every request walks the filters from
     * the start. The chain gets the wrapped session, and the chain's end unwraps it again.
     */
    private void filterRequest() throws Exception {
        CoaWebletFilter.CoaWebletFilterChain chain = new MasterWeblet.DefaultFilterChain(this.getFilterListFromHotdeployment());
        AbstractCoaSession coaSession = sessionHelper.getWrappedSession(this.itsWebletSession);
        chain.filterRequest(coaSession, this.itsWebletRequest, this.itsWebletResponse);
    }

    /**
     * When a redirect is already set on the response, only cookies are written and the redirect is
     * sent. Otherwise this gathers the fingerprint and report data and executes the weblet. It
     * then writes cookies for non-IDEA weblets and fills a preview context if one exists. Finally
     * it takes one way out: the raw web-module result string, a redirect, a placeholder site
     * stored as the result string, or deliverPage.
     */
    private void defaultFilterRequest(WebletSession session, DSWebletRequest request, DSWebletResponse response) throws Exception {
        if (this.itsWebletResponse.isRedirect()) {
            this.getItsWeblet().writeCookiesToResponse(this.itsWebletSession, this.itsWebletRequest, this.itsWebletResponse);
            this.itsWebletResponse.doRedirect();
        } else {
            String fingerprint = this.receiveBrowserFingerPrint(session, request);
            ReportDataCollector dataCollector = (ReportDataCollector)ThreadCenter.getThreadInfo().getParameter(ReportDataCollector.class);
            if (dataCollector != null) {
                // For internal callers marked #RDE-WEB: the collector is dropped for the rest of
                // the method, so nothing is reported and the site gets no content attributes.
                if ("#RDE-WEB:".equals(request.getParameter("rdeInternalCaller"))) {
                    dataCollector = null;
                } else {
                    ReportConnectorHelper.getInstance().getInitialData(session, request, dataCollector);
                    this.sendFingerprint(dataCollector, request, session, fingerprint);
                }
            }

            RenderedSite site = this.executeRequest();
            if (this.getItsWeblet().getWebletType() != WebletInterface.WebletType.IDEA) {
                this.getItsWeblet().writeCookiesToResponse(this.itsWebletSession, this.itsWebletRequest, this.itsWebletResponse);
            }

            if (site != null) {
                RedDotPreviewContext previewContext = (RedDotPreviewContext)sessionHelper.getAdminSession(session).getValue("session.reddot.preview.context");
                if (previewContext != null) {
                    DocumentRequestProtocol drp = site.getDocumentRequestProtocol();
                    if (drp != null) {
                        // The context receives a clone, so it holds its own copy of the protocol.
                        previewContext.setXmlDRP(drp.clone());
                        previewContext.setRequest(request);
                        previewContext.setResponse(response);
                        previewContext.setCurrentXmlLocale(site.getCurrentXmlLocale());
                        previewContext.setCurrentXslLocale(site.getCurrentXslLocale());
                    }
                }

                if (dataCollector != null) {
                    site.setContentAttributeInfo(dataCollector.getContentAttributeInfo());
                    site.setContentGroupNames(dataCollector.getContentGroups());
                }
            }

            if (site == null && this.itsWebletResponse.getOutputString() == null) {
                // With no site and no output string, a positive write.webmodulresultstring
                // parameter writes the web-module result string to the output stream in the
                // response's content encoding. The writer is closed quietly even on failure.
                if (BasicStringTool.isPositive(this.itsWebletResponse.getParam("write.webmodulresultstring"))) {
                    this.handleOrignHeaderField(request, response);
                    OutputStreamWriter outputStreamWriter = null;

                    try {
                        outputStreamWriter = new OutputStreamWriter(this.itsWebletResponse.getOutputStream(), this.itsWebletResponse.getContentEncoding());
                        outputStreamWriter.write(this.itsWebletResponse.getWebModuleResultString());
                    } finally {
                        IOUtils.closeQuietly(outputStreamWriter);
                    }
                } else if (this.itsWebletResponse.isRedirect()) {
                    this.itsWebletResponse.doRedirect();
                }
            } else if (site != null && site.isWebPlaceHolder()) {
                PlaceholderTokenController tokenController = PlaceholderTokenControllerFactory.newInstance(this, site.getSessionId(), site.getUrlPlaceholderController());
                CharSequence outputSequence = new PlaceholderCharSequenceWrapper(site.getTokens(), tokenController);
                response.setWebModuleResultString(outputSequence.toString());
            } else if (!this.itsWebletResponse.getDidDeliver()) {
                this.deliverPage(session, request, response, site);
            }
        }

    }

    /**
     * This hook and the two fingerprint hooks below do nothing here; receiveBrowserFingerPrint
     * returns null.
     */
    public void handleOrignHeaderField(DSWebletRequest request, DSWebletResponse resp) {
    }

    public String receiveBrowserFingerPrint(WebletSession session, DSWebletRequest request) throws IOException, NoSuchAlgorithmException {
        return null;
    }

    public void sendFingerprint(ReportDataCollector dataCollector, DSWebletRequest request, WebletSession session, String fingerprint) {
    }

    public abstract String getExecutionMessage();

    /**
     * This is the no-argument form that defaultFilterRequest calls; subclasses supply it.
     */
    public abstract RenderedSite executeRequest() throws Exception;

    public static SessionHelper getSessionHelper() {
        return sessionHelper;
    }

    public static DBDataStore getDataStore() {
        return dataStore;
    }

    public boolean isItsSessionFirstRequest() {
        return this.itsSessionFirstRequest;
    }

    public Weblet getItsWeblet() {
        return this.itsWeblet;
    }

    /**
     * Passes the request through the configured filters in turn and finally
     * to the default request handling.
     */
    private class DefaultFilterChain implements CoaWebletFilter.CoaWebletFilterChain {
        /**
         * Shared across nested calls: each filter calls back into this same chain, which advances
         * the iterator by one.
         */
        Iterator<CoaWebletFilter> filters = null;

        public DefaultFilterChain(List<CoaWebletFilter> filterList) {
            this.filters = filterList.iterator();
        }

        @Override
        public void filterRequest(CoaSession thinSession, WebletRequest thinReq, WebletResponse thinResp) throws Exception {
            // A filter that never calls the chain stops the request there, and
            // defaultFilterRequest is not reached.
            if (this.filters != null && this.filters.hasNext()) {
                CoaWebletFilter filter = this.filters.next();
                PortalManagerInterface.logFilterRequest(MasterWeblet.this.itsWeblet.getAlias(), thinReq, filter);
                filter.filterRequest(thinSession, thinReq, thinResp, this);
            } else {
                // After the last filter, the thin objects it passed are unwrapped and cast, so
                // they must still be of the DS types.
                MasterWeblet.this.defaultFilterRequest((WebletSession)MasterWeblet.sessionHelper.getRealSession(thinSession), (DSWebletRequest)thinReq, (DSWebletResponse)thinResp);
            }

        }
    }
}
