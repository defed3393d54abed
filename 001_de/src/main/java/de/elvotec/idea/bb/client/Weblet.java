/*
 * Base for weblets that turns a request failure into a response, sets no-cache headers, reads and
 * writes session cookies once per weblet alias, and builds locale-tagged page keys. The main path
 * is handleException, which logs the throwable and picks a project property page from the request
 * or from a pending SSO failure flag. It then sets the HTTP status and either redirects or
 * forwards to that page, or renders an HTML page from a template. That template is looked up in
 * the ObjectNamingService and, on a miss, loaded once from a file. init() sets the logger and
 * level that handleRequest and handleException read, so it has to run before them.
 */
package de.elvotec.idea.bb.client;

import com.weldero.deliveryserver.authentication.api.AuthenticationFailedException;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.FileAccessUtils;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.ReadLineLimiter;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.bb.attr.CookieHandler;
import de.elvotec.idea.bb.base.IdeaException;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.SessionHelper;
import de.elvotec.idea.bb.base.SessionUtils;
import de.elvotec.idea.bb.cache.CacheConstants;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.weblet.WebletHelper;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletResponseUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormMultilineText;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.log.LogHelper;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.StringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.Level;
import de.elvotec.mlsupport.ml.html.HtmlNode;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.project.StandardPropertyPage;
import de.elvotec.xmaps.reddotmode.RedDotHelper;
import de.elvotec.xmaps.reddotmode.RedDotPreviewContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.MissingResourceException;

@RevisionInfo(revision = "$Revision: 68911 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class Weblet implements WebletInterface {
    /**
     * Receives the trace output of readCookiesFromRequest.
     */
    private static final Logger cookiesLogger = LoggerFactory.getLogger(LoggerConstants.COOKIES);
    /**
     * Default per-instance logger after init(), and the sink for fatal errors raised while the
     * error page itself is being built.
     */
    private static final Logger exceptionLogger = LoggerFactory.getLogger(LoggerConstants.EXCEPTION);
    /**
     * Takes info-level traces of throwables that are caught and not rethrown.
     */
    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
    /**
     * These three property names also serve as ObjectNamingService keys under which the loaded
     * template text is cached.
     */
    private static final String SYSPROP_EXCEPTIONERRORFILE = "reddot.idea.masterservlet.exception.file";
    private static final String SYSPROP_EXCEPTION_404_FILE = "reddot.idea.masterservlet.exception.404.file";
    private static final String SYSPROP_EXCEPTION_403_FILE = "reddot.idea.masterservlet.exception.403.file";
    private static final boolean forceAllCookiesAllowed = false;
    /**
     * Identifies this weblet instance in getWebletInfo, in the session's set of aliases whose
     * cookies were read, and in cookie writing.
     */
    private String alias;
    /**
     * Level at which handleException logs an unclassified exception; set together with logger by
     * init().
     */
    private Level logLevel;
    private Logger logger;

    @Override
    public void init() {
        // With FATAL, handleException logs only when the exception logger has FATAL active.
        setLogLevel(Level.FATAL);
        setLogger(exceptionLogger);
    }

    public void setStandardHeaders(CoaSession thinSession, WebletRequest thinRequest, WebletResponse thinResponse) throws Exception {
        final DSWebletResponse response = (DSWebletResponse) thinResponse;
        // Only a caller that is not subordinary gets these headers, so a weblet called from inside
        // another request leaves the outer response's headers alone.
        if (!thinRequest.isCallerSubordinary()) {
            // Expires equal to Date marks the response as already stale, so clients fetch it again
            // instead of caching.
            final long ctm = System.currentTimeMillis();
            response.setDateHeader("Expires", ctm);
            response.setDateHeader("Date", ctm);
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Cache-Control", "no-cache");
        }
    }

    public String getWebletInfo() {
        // Yields the pure class name, "=", the alias and a trailing comma; an unset alias prints
        // as "null".
        return StringTool.getPureClassName(this) + "=" + alias + ",";
    }

    public void handleRequest(CoaSession thinSession, WebletRequest req, WebletResponse thinResp) throws Exception {
        // The base implementation only logs the requested path info; subclasses produce the actual
        // response.
        logger.info("Weblet.handleRequest: Requested {}", req.getHttpServletRequest().getPathInfo());
    }

    public void handleException(Throwable ex,
                                CoaSession thinSession, WebletRequest req, WebletResponse thinResp) {
        // Becomes true once a branch has printed its own page, which stops the cause loop and
        // skips the template.
        boolean responseCreated = false;
        SessionHelper sessionHelper = DSHelperProvider.get(SessionHelper.class);
        WebletSession session = (WebletSession) sessionHelper.getRealSession(thinSession);
        DSWebletResponse resp = (DSWebletResponse) thinResp;
        session.putValue("xchange.retain.lasturl", Boolean.TRUE);
        StandardPropertyPage page = null;
        String propertyPage = req.getParameter("rdeProjectPropertyPage");
        // With a property page and debug off, only a one-line warning is written, for example
        // message "x" and page "content_not_found" give "x because content not found"; with debug
        // on, the full trace goes out at debug level.
        if (getLogger().isLevelActive(getLogLevel())) {
            if (propertyPage != null && propertyPage.length() > 0) {
                if (!getLogger().isDebugEnabled()) {
                    String logtext = ex.getMessage() + " because " + propertyPage.replace("_", " ");
                    logger.warn(logtext);
                } else {
                    logger.debug("", ex);
                }
            } else {
                getLogger().log(getLogLevel(), "", ex);
            }
        }
        // removeAttribute returns the flag and clears it, so the SSO branch is taken once per
        // failure. The page name is forced to "sso_authentication_failed", which also yields
        // status 403 below. If the project has no such page, the page named in the request is used
        // instead.
        if (session.removeAttribute("rdeSSOAuthenticationFailed") != null) {
            String prjID = req.getParameter("rdeProjectID");
            propertyPage = "sso_authentication_failed";
            page = getStandardPropertyPage(prjID, propertyPage);
            if (page == null) {
                page = getStandardPropertyPage(req);
            }
        } else if (propertyPage != null) {
            page = getStandardPropertyPage(req);
        }
        // Clears stale error data first, so only the values that setErrorInfoAttribute stores next
        // describe this failure.
        removeErrorInfoAttribute(session);
        // Set before any redirect, forward or print; a request without a page name gets 500.
        resp.setStatus(getHttpStatusErrorCodeFromPageType(propertyPage));
        if (page != null) {
            String prjID = req.getParameter("rdeProjectID");
            WebletHelper.setErrorInfoAttribute(session, req);
            if (!page.isNoRedirect()) {
                // The session ID goes into the redirect URL when the client's cookie flag is not
                // positive or the project does not use a session ID cookie.
                boolean withSID = !BasicStringTool.isPositive(session.getValue("rdeClientCookies")) ||
                                !ProjectPropertyUtils.isSessionIDCookieEnabled(prjID);
                String redirectUrl = (page.getRedirectUrl(session, prjID, withSID))
                                + "?" + page.getCallWebletQueryParams(null);
                resp.doRedirect(redirectUrl);
            } else {
                try {
                    // Forwards internally to "xbcr" for blob pages and to "xchg" otherwise; a
                    // throwable from that call is only logged, so the response may stay empty.
                    WebletResponseUtils.callWeblet(thinSession, req, thinResp,
                               page.isBlob() ? "xbcr" : "xchg",
                               page.getCallWebletQueryRemainder(null, prjID),
                               null, page.getCallWebletQueryParams(null), 2);
                } catch (Throwable t) {
                    logLogger.info("", t);
                }
            }
        } else {
            // A preview session gets the current request stored in its preview context before the
            // page is rendered.
            if (SessionUtils.isPreviewSession(session)) {
                RedDotHelper redDotHelper = DSHelperProvider.get(RedDotHelper.class);
                RedDotPreviewContext previewContext = redDotHelper.getPreviewContext(session);
                previewContext.setRequest(req);
            }
            try {
                // Each field collects one line per exception in the chain, so the N-th line of
                // every field describes the same throwable.
                String exClass = "";
                String exName = "";
                String exCode = "";
                String exMsg = "";
                String exTrace = "";
                Object detail = ex;
                // Walks the wrapped chain: getWrappedDetail returns the next detail and fills sb
                // with extra text. The loop ends when the detail is no Throwable or a response was
                // printed. For example, an IdeaException wrapping an IOException gives exClass
                // "IDEA\n\n" and exName with both class names on two lines.
                while (!responseCreated && detail instanceof Throwable) {
                    ex = (Throwable) detail;
                    StringBuilder sb = new StringBuilder("");
                    detail = LogHelper.getWrappedDetail(ex, sb);
                    String additionalInfo = sb.toString();
                    // Remote failures take name, message and trace from the exception's own
                    // fields, not from the local stack.
                    if (ex instanceof RemoteExecutionException) {
                        exClass += "Remote";
                        exName += ((RemoteExecutionException) ex).getExceptionName();
                        exMsg += ((RemoteExecutionException) ex).getExceptionMessage();
                        exTrace += ((RemoteExecutionException) ex).getExceptionTrace();
                    } else if (ex instanceof IdeaException) {
                        IdeaException ideaException = (IdeaException) ex;
                        exClass += "IDEA";
                        exName += ex.getClass().getName();
                        exCode += ideaException.getCode();
                        String msg = ideaException.getMessage();
                        // A blank message is replaced by the error code so the message line is
                        // never empty for this type.
                        if (msg == null || msg.trim().length() == 0) {
                            msg = ideaException.getCode();
                        }
                        exMsg += msg;
                        {
                            StringWriter writer = new StringWriter();
                            ex.printStackTrace(new PrintWriter(writer));
                            exTrace += writer.toString();
                        }
                    } else if (ex instanceof MissingResourceException) {
                        String aClass = ((MissingResourceException) ex).getClassName();
                        String aKey = ((MissingResourceException) ex).getKey();
                        exClass += "Missing Resource";
                        exName += ex.getClass().getName();
                        exMsg += "Resource '" + aKey + "' in Class '" + aClass + "'.";
                    } else if (ex instanceof AuthenticationFailedException) {
                        final String output = "<html><body>Authentication Exception: " + htmlify(String.valueOf(ex.getMessage())) + "<br></body></html>";
                        resp.printHtmlString(output);
                        responseCreated = true;
                    } else {
                        exName += ex.getClass().getName();
                        // additionalInfo is the text getWrappedDetail wrote into sb for this link
                        // of the chain.
                        exMsg += ex.getMessage() + additionalInfo;
                        {
                            StringWriter writer = new StringWriter();
                            ex.printStackTrace(new PrintWriter(writer));
                            exTrace += writer.toString();
                        }
                    }
                    exClass += "\n";
                    exName += "\n";
                    exCode += "\n";
                    exMsg += "\n";
                    exTrace += "\n";
                }
                if (!responseCreated) {
                    // trim() makes a field made only of line separators count as empty, for
                    // example two plain exceptions give exClass "\n\n" and thus "Regular";
                    // non-empty fields are converted to HTML.
                    if (exClass.trim().length() == 0) {
                        exClass = "Regular";
                    } else {
                        exClass = htmlify(exClass);
                    }
                    if (exName.trim().length() == 0) {
                        exName = "unknown";
                    } else {
                        exName = htmlify(exName);
                    }
                    if (exCode.trim().length() == 0) {
                        exCode = "N/A";
                    } else {
                        exCode = htmlify(exCode);
                    }
                    if (exMsg.trim().length() == 0) {
                        exMsg = "none";
                    } else {
                        exMsg = htmlify(exMsg);
                    }
                    if (exTrace.trim().length() == 0) {
                        exTrace = "N/A";
                    } else {
                        exTrace = htmlify(exTrace);
                    }
                    // Template choice in order: the 404 or 403 file for matching page names, then
                    // the general exception file, then the built-in default page.
                    String exceptionTemplate = null;
                    if (propertyPage != null) {
                        exceptionTemplate = getExceptionTemplate(propertyPage);
                    }
                    if (exceptionTemplate == null || exceptionTemplate.length() == 0) {
                        exceptionTemplate = forceExceptionTemplateFromONS(Weblet.SYSPROP_EXCEPTIONERRORFILE);
                    }
                    if (exceptionTemplate == null || exceptionTemplate.length() == 0) {
                        exceptionTemplate = getDefaultExceptionTemplate().toString();
                    }
                    if (exceptionTemplate != null) {
                        // The five markers are filled first; WebletHelper.replacePlaceholders then
                        // handles the remaining session and request placeholders.
                        exceptionTemplate = exceptionTemplate.replace("<%CLASS%>", exClass);
                        exceptionTemplate = exceptionTemplate.replace("<%NAME%>", exName);
                        exceptionTemplate = exceptionTemplate.replace("<%CODE%>", exCode);
                        exceptionTemplate = exceptionTemplate.replace("<%MESSAGE%>", exMsg);
                        exceptionTemplate = exceptionTemplate.replace("<%TRACE%>", exTrace);
                        exceptionTemplate = WebletHelper.replacePlaceholders(session, req, exceptionTemplate);
                        try {
                            resp.printHtmlString(exceptionTemplate);
                        } catch (IllegalStateException ex1) {
                            logLogger.info("", ex1);
                        }
                    }
                }
            } catch (Throwable innerEx) {
                exceptionLogger.fatal("*** inner Exception during handleException of message={}", innerEx, ex.getMessage());
            }
        }
    }

    /**
     * Maps page names to a template property: not-found and not-processable pages share the 404
     * file, constraint denials the 403 file. Every other name returns null, so the caller moves on
     * to the general file. "content_not_processable" takes the 404 template while its status stays
     * 500.
     */
    private String getExceptionTemplate(String propertyPage) throws IOException {
        String propertyName = null;
        if (("content_not_found".equals(propertyPage))
                        || ("content_not_found_blob".equals(propertyPage))
                        || ("content_not_processable".equals(propertyPage))) {
            propertyName = SYSPROP_EXCEPTION_404_FILE;
        } else if (("access_denied_by_constraint".equals(propertyPage))
                        || ("access_denied_by_constraint_blob".equals(propertyPage))) {
            propertyName = SYSPROP_EXCEPTION_403_FILE;
        }
        if (propertyName != null) {
            return forceExceptionTemplateFromONS(propertyName);
        }
        return null;
    }

    /**
     * Looks up the cached template; on a miss, initException loads the file and binds it, and a
     * second lookup reads the result. Names other than the three known keys return null without
     * any lookup. The result stays null when no file path is configured or reading fails.
     */
    private String forceExceptionTemplateFromONS(String propertyName) throws IOException {
        String result = null;
        if ((SYSPROP_EXCEPTIONERRORFILE.equals(propertyName))
                        || (SYSPROP_EXCEPTION_404_FILE.equals(propertyName))
                        || (SYSPROP_EXCEPTION_403_FILE.equals(propertyName))) {
            result = (String) ObjectNamingService.getInstance().lookup(propertyName);
            if (result == null) {
                initException(propertyName);
                result = (String) ObjectNamingService.getInstance().lookup(propertyName);
            }
        }
        return result;
    }

    /**
     * Every value put into a template goes through WebFormMultilineText, which is how line breaks
     * in traces and messages reach the HTML output.
     */
    private String htmlify(String text) {
        WebFormMultilineText wfmlt = new WebFormMultilineText(text);
        HtmlNode exTraceHtml = wfmlt.getHtmlNode();
        return exTraceHtml.toString();
    }

    /**
     * Protected so a subclass can supply its own layout; the five <%...%> markers are the only
     * spots handleException fills in.
     */
    protected StringBuilder getDefaultExceptionTemplate() {
        StringBuilder html = new StringBuilder("<HTML>\n");
        html.append("<HEAD>\n");
        html.append("</HEAD>\n");
        html.append("<BODY bgcolor=\"#FFFFFF\" text=\"#000000\">\n");
        html.append("<H1> Exception </H1>\n");
        html.append("<P> Exception Data (Please note and inform your administrator.) </P>\n");
        html.append("<H2> Class / Name </H2>\n");
        html.append("<P> <%CLASS%> / <%NAME%> </P>\n");
        html.append("<H2> Code </H2>\n");
        html.append("<P> <%CODE%>  </P>\n");
        html.append("<H2> Message </H2>\n");
        html.append("<P> <%MESSAGE%> </P>\n");
        html.append("<H2> Trace </H2>\n");
        html.append("<P> <%TRACE%> </P>\n");
        html.append("</BODY>\n");
        html.append("</HTML>\n");
        return html;
    }

    public int readCookiesFromRequest(CoaSession thinSession, WebletRequest request) {
        // -3 is returned when the cookies for this alias were already read in this session.
        int result = -3;
        SessionHelper sessionHelper = DSHelperProvider.get(SessionHelper.class);
        WebletSession aSession = (WebletSession) sessionHelper.getRealSession(thinSession);
        // Locking the session lets only one concurrent request of that session read the cookies
        // for this alias. The alias is recorded before the read and again after it, so it is still
        // marked read however CookieHandler changed the set.
        synchronized (aSession) {
            if (aSession.hasToReadCookiesForWebletAlias(getAlias())) {
                aSession.addCookieWebletAliasesRead(getAlias());
                result = CookieHandler.readCookiesFromRequest(aSession, request, this);
                // mark the alias as read again after the cookies were read
                aSession.addCookieWebletAliasesRead(getAlias());
            }
        }
        // cookies may be null when the request carries none, which is reported as "none".
        if (cookiesLogger.isTraceEnabled()) {
            Object[] cookies = request.getHttpServletRequest().getCookies();
            cookiesLogger.trace("Weblet readCookiesFromRequest cookies read={} session={} weblet={} cookies sent in request={}", result, aSession.getId(), getAlias(), cookies == null ? "none" : cookies.length);
        }
        return result;
    }

    public int writeCookiesToResponse(CoaSession thinSession, WebletRequest request, WebletResponse thinResponse) {
        SessionHelper sessionHelper = DSHelperProvider.get(SessionHelper.class);
        WebletSession aSession = (WebletSession) sessionHelper.getRealSession(thinSession);
        DSWebletResponse aResponse = (DSWebletResponse) thinResponse;
        // The flag comes from the session user and the request's rdeProjectID, and it decides what
        // CookieHandler writes for this alias.
        int cookieFlag = getCookieHandlingFlag(aSession, request);
        int result = CookieHandler.writeCookiesToResponse(aSession, request, aResponse, alias, cookieFlag);
        return result;
    }

    public int getCookieHandlingFlag(CoaSession thinSession, WebletRequest request) {
        SessionHelper sessionHelper = DSHelperProvider.get(SessionHelper.class);
        WebletSession aSession = (WebletSession) sessionHelper.getRealSession(thinSession);
        // Depends on the user and the rdeProjectID request parameter.
        int result = CookieHandler.getCookieStatusFlag(aSession.getSessionUserData().getUser(),
                        request.getParameter("rdeProjectID"));
        return result;
    }

    @Override
    public void setAlias(String anAlias) {
        alias = anAlias;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    /**
     * Package-private and returns null here; with a null key, appendLocaleKey also returns null.
     */
    String getPageKey(CoaSession thinSession, WebletRequest thinRequest) {
        return null;
    }

    /**
     * Precedence: the rdeLocale request parameter, then for a user with a non-empty login the
     * stored "rde.locale" parameter resolved through BAO, then the session locale. A missing
     * request counts as having no parameter.
     */
    public String getLocaleString(Session session, WebletRequest req) {
        String result = null;
        if (req != null) {
            result = req.getParameter("rdeLocale");
        }
        if (result == null || result.length() == 0) {
            User user = session.getSessionUserData().getUser();
            if (user != null && user.getLogin().length() > 0) {
                String localeString = session.getSessionUserData().getUserParameterHandler().getParameter("rde.locale");
                result = LocaleUtils.toString(BAO.User().getLocale(user, localeString));
            } else {
                result = LocaleUtils.toString(session.getLocale());
            }
        }
        return result;
    }

    /**
     * Turns a locale string X into the suffix "/?locale=X"; a null locale gives null.
     */
    public String getLocaleKey(Session session, WebletRequest req) {
        String result = getLocaleString(session, req);
        if (result != null) {
            result = "/?locale=" + result;
        }
        return result;
    }

    /**
     * If the key already carries "??locale=", that value is reused up to the next "/#", which must
     * then follow. For example, "a??locale=en/#b" becomes "a??locale=en/#b/?locale=en". Otherwise
     * the session or request locale is appended. A null key or locale gives null.
     */
    public String appendLocaleKey(String pageKey, WebletSession session, WebletRequest req) {
        String result = null;
        if (pageKey != null) {
            String localeKey;
            String localeParam = "??locale=";
            int indexLocaleParam = pageKey.indexOf(localeParam);
            if (-1 == indexLocaleParam) {
                localeKey = getLocaleKey(session, req);
            } else {
                int indexEnd = pageKey.indexOf("/#", indexLocaleParam + 2);
                localeKey = "/?locale=" + pageKey.substring(indexLocaleParam + localeParam.length(), indexEnd);
            }
            if (localeKey != null) {
                result = pageKey + localeKey;
            }
        }
        return result;
    }

    @Override
    public void prepareRequest(WebletRequest thinRequest) {
    }

    public void prepareRequest(CoaSession thinSession, WebletRequest thinRequest, WebletResponse thinResponse) {
        prepareRequest(thinRequest);
    }

    @Override
    public String getCpsSessionIdCookieName(WebletRequest request) {
        return WebletHelper.getCpsSessionIdCookieNameStatic(request);
    }

    Level getLogLevel() {
        return logLevel;
    }

    void setLogLevel(Level logLevel) {
        this.logLevel = logLevel;
    }

    void setLogger(Logger logger) {
        this.logger = logger;
    }

    Logger getLogger() {
        return logger;
    }

    /**
     * Reads both the project ID and the page name from the request parameters.
     */
    private StandardPropertyPage getStandardPropertyPage(WebletRequest req) {
        String prjID = req.getParameter("rdeProjectID");
        String propertyPage = req.getParameter("rdeProjectPropertyPage");
        return getStandardPropertyPage(prjID, propertyPage);
    }

    /**
     * An unknown project yields null, which sends handleException to its HTML template path.
     */
    private StandardPropertyPage getStandardPropertyPage(String prjID, String propertyPage) {
        StandardPropertyPage result = null;
        Project project = ProjectPropertyUtils.getProject(prjID);
        if (project != null) {
            result = project.getStandardPage(propertyPage);
            logger.trace("Weblet.getStandardPropertyPage={}", result);
        }
        return result;
    }

    /**
     * Removes all ten rdeErrorInfo* session values that setErrorInfoAttribute may have stored for
     * an earlier failure.
     */
    private void removeErrorInfoAttribute(WebletSession session) {
        session.removeValue("rdeErrorInfo");
        session.removeValue("rdeErrorInfoSid");
        session.removeValue("rdeErrorInfoPrefix");
        session.removeValue("rdeErrorInfoHome");
        session.removeValue("rdeErrorInfoFirst");
        session.removeValue("rdeErrorInfoLast");
        session.removeValue("rdeErrorInfoCurrent");
        session.removeValue("rdeErrorInfoProject");
        session.removeValue("rdeErrorInfoXsl");
        session.removeValue("rdeErrorInfoXml");
    }

    /**
     * Only the general exception file has a default path, "var/html/exception.html"; an unset 404
     * or 403 property loads nothing. The path is resolved inside the writable area.
     */
    private void initException(String propertyName) throws IOException {
        String filePath;
        if (SYSPROP_EXCEPTIONERRORFILE.equals(propertyName)) {
            filePath = SysProp.getProperty(propertyName, "var/html/exception.html");
        } else {
            filePath = SysProp.getProperty(propertyName);
        }
        if (filePath != null) {
            File exptFile = getExeptionHtml(filePath);
            readAndSaveFile(exptFile, propertyName);
        }
    }

    /**
     * Reads the file as UTF-8 and joins its lines without separators, then binds the text in
     * server scope so later lookups hit the cache. On failure nothing is bound, so the next
     * exception tries the file again.
     */
    private void readAndSaveFile(File exptFile, String propName) {
        try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(DSIOMonitorUtils.newInputStream(exptFile), "UTF-8"))) {
            StringBuilder strBuffer = new StringBuilder();
            String str = ReadLineLimiter.readLine(reader, -1);
            while (str != null) {
                strBuffer.append(str);
                str = ReadLineLimiter.readLine(reader, -1);
            }
            str = strBuffer.toString();
            ObjectNamingService.getInstance().bind(propName, str, CacheConstants.CacheScope.SERVER);
        } catch (Exception ex) {
            logLogger.info("", ex);
            exceptionLogger.error("Can't init the exception message from file {}", exptFile);
        }
    }

    private File getExeptionHtml(String filePath) throws IOException {
        return FileAccessUtils.createFile(FileNames.getWritableArea(), filePath);
    }

    /**
     * 404 for the not-found pages, 403 for constraint denial, SSO failure and missing XSRF token,
     * and 500 for everything else, including null.
     */
    private int getHttpStatusErrorCodeFromPageType(String propertyPage) {
        int result = 500;
        if (("content_not_found".equals(propertyPage))
                        || ("content_not_found_blob".equals(propertyPage))) {
            result = 404;
        } else if (("access_denied_by_constraint".equals(propertyPage))
                        || ("access_denied_by_constraint_blob".equals(propertyPage))
                        || ("sso_authentication_failed".equals(propertyPage))
                        || ("missing_ValidXsrfToken".equals(propertyPage))) {
            result = 403;
        }
        return result;
    }

    @Override
    public WebletType getWebletType() {
        // Throws, like the two methods below.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object getWebletActions() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getDefaultMethodName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public NameBean getSessionIdSource() {
        return null;
    }
}
