/*
 * Implements the weblet response on top of an HttpServletResponse. Headers are buffered in a
 * parameter handler and copied to the servlet response only when getWriter or getOutputStream is
 * asked for. Text output goes through printString, which can substitute session tokens and counts
 * the characters it sends. Web forms are stored in the session before their frameset or control
 * frame is printed. The callWeblet overloads run another weblet inside the current request by
 * cloning the request and handing it to a fresh MasterWeblet with the given response. Redirects
 * take two steps: sendRedirect only records a URL, and doRedirect makes it absolute, lets an
 * OnRedirect event rewrite it and then sends it.
 */
package de.elvotec.idea.bb.weblet.support;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.FlushableUtils;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.idea.apiutil.common.session.AbstractCoaSession;
import de.elvotec.idea.bb.base.AbstractSession;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.ClientInfoService;
import de.elvotec.idea.bb.client.Weblet;
import de.elvotec.idea.bb.client.WebletCache;
import de.elvotec.idea.bb.client.WebletInterface;
import de.elvotec.idea.bb.event.Event;
import de.elvotec.idea.bb.event.EventContext;
import de.elvotec.idea.bb.event.EventContextImpl;
import de.elvotec.idea.bb.event.EventObject;
import de.elvotec.idea.bb.weblet.MasterWeblet;
import de.elvotec.idea.bb.weblet.support.webform.WebForm;
import de.elvotec.idea.bb.weblet.support.webform.WebFormConstants;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.message.MessageWebletParam;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.StringTool;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.ml.html.HtmlAnchorNode;
import de.elvotec.xmaps.rendering.RenderedSite;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * implementation of the {@link de.elvotec.api.web.io.WebletResponse}-interface.
 */
@RevisionInfo(
        revision="$Revision: 1.121 $",
        name="$Name: 11.0.0.329_201201102318 $"
)
public class WebletResponseImpl
    implements WebletResponse, EventObject, WebFormConstants
{
  /**
   * Loggers per category: event for context creation, access and exception for failed internal
   * calls, session for redirects and call tracing, and log for caught exceptions.
   */
  private static Logger eventLogger = LoggerFactory.getLogger(BasicLoggerConstants.EVENT);
  private static Logger access_logLogger = LoggerFactory.getLogger(BasicLoggerConstants.ACCESS_LOG);
  private static Logger exceptionLogger = LoggerFactory.getLogger(BasicLoggerConstants.EXCEPTION);
  private static Logger sessionLogger = LoggerFactory.getLogger(BasicLoggerConstants.SESSION);
  private static Logger logLogger = LoggerFactory.getLogger(BasicLoggerConstants.LOG);

  /**
   * Values for outputFormat; isStringOutputFormat and isStreamOutputFormat compare against them,
   * and the constructor starts with OUTPUT_AS_STRING.
   */
  public final static int OUTPUT_AS_STREAM = 0;
  public final static int OUTPUT_AS_STRING = 1;

  /**
   * Session value key; while any value is stored under it, printWebForm prints nothing for forms
   * whose frameset is not one of the CMS, popup or reddot types (see isCmsConnection).
   */
  public final static String SESSION_CMS_CONNECTION = "session.cms.connection";

  /**
   * Key under which setWebModuleResultString stores its result; setParam lowercases keys, so
   * removal must also use the lowercased form.
   */
  public final static String KEY_WEBMODULE_RESULTSTRING = "de.elvotec.WebletResponse.WebletModuleResultString";

  /**
   * Header names that writeHeaderFields never copies to the servlet response, even when they were
   * set through setHeader or addHeader.
   */
  private final static Set<String> NON_WRITABLE_HEADERFIELDS = new HashSet<String>(Arrays.asList("Set-Cookie", "Status"));

  private int outputFormat;
  private HttpServletResponse response;
  private de.elvotec.idea.bb.weblet.support.WebletSession session;
  private RenderedSite output;
  private String outputString;
  private DocumentRequestProtocol DRP;
  private de.elvotec.idea.bb.weblet.support.WebletRequestImpl request;
  /**
   * When true, the printing methods return without output, and printWebForm instead advances to
   * the form's next tab.
   */
  private boolean ignorePrint = false;
  /**
   * Starts at -1 and is changed only by setSize.
   */
  private long size;

  private String displayCharset;

  /**
   * Created on the first non-null setParam; keys are stored lowercased, so lookups ignore case.
   */
  private Map<String, Serializable> specialParams;
  private boolean didDeliver;
  /**
   * Set by sendRedirect or doRedirect(String); while it is non-null isRedirect is true, and
   * doRedirect clears it after sending.
   */
  private String currentRedirectUrl;
  private String contentEncoding;
  /**
   * Buffered headers, written to the servlet response by writeHeaderFields each time getWriter or
   * getOutputStream is called.
   */
  private ParameterHandler headerFields;

  /**
   * The response starts in string output format with an empty RenderedSite and no session, and
   * takes its display charset from the request, which therefore must not be null; setSession must
   * be called before any method that reads the session.
   */
  public WebletResponseImpl(HttpServletResponse aResponse, WebletRequestImpl request)
  {
    this.request = request;
    this.response = aResponse;
    this.session = null;

    this.outputFormat = OUTPUT_AS_STRING;
    this.output = new RenderedSite();
    this.outputString = null;
    this.didDeliver = false;

    this.displayCharset = request.getCharset();
    this.contentEncoding = null;

    this.size = -1;
    this.headerFields = new MapParameterHandler();
  }

  public void setSession(WebletSession aSession)
  {
    this.session = aSession;
  }

  public WebletSession getSession()
  {
    return this.session;
  }

  /**
   * Returns the previous flag, so a caller can suppress output for a nested call and put the old
   * value back afterwards.
   */
  public boolean setIgnorePrint(boolean ignore)
  {
    boolean old = ignorePrint;
    ignorePrint = ignore;

    return old;
  }

  public HttpServletResponse getHttpServletResponse()
  {
    return response;
  }

  public void setHttpServletResponse(HttpServletResponse response)
  {
    this.response = response;
  }

  /**
   * Buffered headers are copied first, so they must be set before the stream is requested; once
   * the servlet response is committed, the container ignores further header changes.
   */
  public ServletOutputStream getOutputStream()
      throws IOException
  {
    writeHeaderFields();
    return response.getOutputStream();
  }

  public void setContentLength(int aContentLength)
  {
    response.setContentLength(aContentLength);
  }

  public void setHeader(String aHeaderClass, String aHeaderMsg)
  {
    // Only the buffer is changed here; the header reaches the client when writeHeaderFields runs
    // on the next getWriter or getOutputStream call.
    headerFields.setParameter(aHeaderClass, aHeaderMsg);
  }

  public void addHeader(String aHeaderClass, String aHeaderMsg)
  {
    headerFields.addParameter(aHeaderClass, aHeaderMsg);
  }

  public boolean containsHeader(String name)
  {
    // Checks the buffer only, so headers set directly on the servlet response are not seen.
    Object tmp = headerFields.getParameter(name);
    return (tmp != null);
  }

  public void setDateHeader(String aHeaderClass, long aDateInLong)
  {
    // Formats as an HTTP date in GMT with the UK locale, so day and month names are English; for
    // example, 0 gives "Thu, 01 Jan 1970 00:00:00 GMT".
    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.UK);
    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    String value = dateFormat.format(new Date(aDateInLong));
    headerFields.setParameter(aHeaderClass, value); // call without response
  }

  /**
   * Goes straight to the servlet response, unlike headers; printString overrides it whenever it is
   * given a content type.
   */
  public void setContentType(String aContentType)
  {
    response.setContentType(aContentType);
  }

  public void setContentEncoding(String enc)
  {
    this.contentEncoding = enc;
  }

  public String getContentEncoding()
  {
    return this.contentEncoding;
  }

  public void setStatus(int aStatusCode)
  {
    response.setStatus(aStatusCode);
  }

  public void sendError(int aStatusCode, String aMessage)
      throws IOException
  {
    response.sendError(aStatusCode, aMessage);
  }

  /**
   * print a string, optionally replacing the session tokens and setting the content type.
   */
  @Override
  public void printString(String str, boolean replaceSessionID, String contentType)
      throws IOException, IllegalStateException
  {
    // ignorePrint suppresses all output, including the character count.
    if (ignorePrint)
      return;

    // replaceSessionId reads the session, so a session must be set whenever replacement is
    // requested.
    if (replaceSessionID)
      str = replaceSessionId(str, session);

    // The display charset is appended, so "text/html" with charset "UTF-8" becomes "text/html;
    // charset=UTF-8".
    if (contentType != null)
      response.setContentType(contentType + "; charset=" + displayCharset);

    // getWriter copies the buffered headers before returning the writer; the count passed to
    // ClientInfoService below is in characters, not encoded bytes.
    PrintWriter out = getWriter();
    // update xmapsSended
    de.elvotec.idea.bb.client.ClientInfoService.increaseXmapsSended(str.length());
    out.print(str);
    // Flushing after each string commits the response, so headers set later no longer reach the
    // client.
    out.flush();
  }

  /**
   * print a string
   */
  public void printString(String aString, boolean replaceSessionID)
      throws IOException, IllegalStateException
  {
    printString(aString, replaceSessionID, null);
  }

  public void printString(String aString)
      throws IOException, IllegalStateException
  {
    printString(aString, false, null);
  }

  /**
   * prints a html string WITHOUT sid replace
   * NOTE: should used when string has NO SIDs
   */
  public void printHtmlStringNoSidReplace(String aHtmlString)
      throws IOException, IllegalStateException
  {
    printString(aHtmlString, false, "text/html");
  }

  /**
   * prints the html string
   */
  public void printHtmlString(String aHtmlString)
      throws IOException, IllegalStateException
  {
    printString(aHtmlString, true, "text/html");
  }

  public static String replaceSessionId(String str, Session session)
  {
    // handle maybe existing sid-Tokens
    StringTool st = new StringTool(str);
    // Session token becomes the session id and the locale token becomes "SID-" followed by the GUI
    // locale string; with session id "abc", "x?s=<%SID%>" becomes "x?s=abc".
    st.replace("<%SID%>", session.getId());
    st.replace("<%GUI_LOCALE%>", "SID-" + session.getGuiLocaleString());

    return st.toString();
  }

  /**
   * prints a page (normal or popup)
   */
  public void printExceWebForm(WebForm newWebForm)
      throws Exception
  {
    // Unlike printWebForm, this variant has no CMS check, does not update the session's exce URL
    // and does not read the form's input fields.
    if (ignorePrint)
      return;

    WebForm oldWebForm = session.getIdeaSessionData().getWebForm();
    // The new form takes over the frameset type of the form currently in the session before
    // replacing it; the session must already hold a form, since oldWebForm is dereferenced.
    newWebForm.updateFrameset(oldWebForm.getFramesetType());
    session.getIdeaSessionData().setWebForm(newWebForm);

    // When the frameset must be reloaded, the whole frameset is printed with session token
    // replacement; otherwise only the control frame is printed, without replacement.
    if (newWebForm.isReloadFrameSet())
      printHtmlString(newWebForm.getChangedFrameSet());
    else
      printHtmlStringNoSidReplace(newWebForm.getControlFrame());
  }

  /**
   * Parameter types used to look up the weblet's tab action method by reflection, matching a
   * signature such as doTabEdit(session, request, response).
   */
  protected static final Class[] ACTIONMETHODPARAM =
      {WebletSession.class, WebletRequestImpl.class, WebletResponseImpl.class};

  /**
   * Switches to the form's next tab by calling the weblet's doTabEdit with txNewTab set. The tab
   * name is cut from the anchor's onClick attribute between "txNewTab=" and the next single quote,
   * so onClick "go('txNewTab=Address')" yields "Address". Returns true whenever an onClick
   * attribute was found, even if it held no txNewTab.
   */
  private boolean callNextWebformTabulator(WebForm webform)
  {
    String action;
    String methodName;
    Weblet weblet;
    Method method;
    Object webletMethodParams[];
    String tab;

    HtmlAnchorNode node = webform.getNextTabulator();
    tab = (node != null) ? node.getAttribute("onClick") : null;

    if (tab != null)
    {
      int index = tab.indexOf("txNewTab=");

      if (index >= 0)
      {
        index += "txNewTab=".length();
        tab = tab.substring(index, tab.indexOf('\'', index));
        action = "Edit";

        try
        {
          // Failures in the weblet lookup, the reflection and the invocation are logged and not
          // rethrown.
          weblet = (Weblet) WebletCache.getWeblet(webform.getWebletName(), true);

          if (weblet != null)
          {
            methodName = "doTab" + action;
            method = weblet.getClass().getMethod(methodName, ACTIONMETHODPARAM);

            if (method != null)
            {
              // The tab name is put on the current request before the call, so the weblet reads
              // the new tab from it.
              request.setParameter("txNewTab", tab);
              webletMethodParams = new Object[3];
              webletMethodParams[0] = session;
              webletMethodParams[1] = request;
              webletMethodParams[2] = this;

              ReflectionHelper.invoke("WebletResponseImpl.callNextWebformTabulator", method, weblet, webletMethodParams);
            }
          }
        } catch (Exception ex)
        {
          logLogger.log("", ex);
        }
      }
    }

    return (tab != null);
  }

  /**
   * True only when the session holds a value under SESSION_CMS_CONNECTION and the new form's
   * frameset is none of CMS, CMS_POPUP, REDDOT, POPUP or REDDOT_DEBUG.
   */
  private boolean isCmsConnection(WebForm newWebForm)
  {
    boolean cmsConnection;

    if (session.getValue(SESSION_CMS_CONNECTION) != null)
    {
      WebFormConstants.FrameSetType framesetType = newWebForm.getFramesetType();

      cmsConnection = (framesetType != WebFormConstants.FrameSetType.CMS) &&
          (framesetType != WebFormConstants.FrameSetType.CMS_POPUP) && (framesetType != WebFormConstants.FrameSetType.REDDOT) &&
          (framesetType != WebFormConstants.FrameSetType.POPUP) && (framesetType != WebFormConstants.FrameSetType.REDDOT_DEBUG);
    } else
      cmsConnection = false;

    return cmsConnection;
  }

  /**
   * prints a page (normal or popup)
   */
  public void printWebForm(WebForm newWebForm)
      throws Exception
  {
    // Forms shown through a CMS connection are not printed at all, and this check comes before
    // ignorePrint, so such forms also skip the tab call.
    if (isCmsConnection(newWebForm))
      return;

    if (ignorePrint)
    {
      callNextWebformTabulator(newWebForm);
      return;
    }

    WebForm oldWebForm = session.getIdeaSessionData().getWebForm();

    newWebForm.updateFrameset(oldWebForm.getFramesetType());
    // The exce URL is taken from the current request before the new form is stored; backExce later
    // reads an exce URL from the session for its back navigation.
    session.updateExceURL(request);

    session.getIdeaSessionData().setWebForm(newWebForm);

    newWebForm.getInputFields();

    if (newWebForm.isReloadFrameSet())
      printHtmlString(newWebForm.getChangedFrameSet());
    else
      printHtmlStringNoSidReplace(newWebForm.getControlFrame());
  }

  /**
   * Returns the part before the first '?', or the whole string when there is none; "show?a=1"
   * gives "show", and null stays null.
   */
  private String getUrlRoot(String aUrl)
  {
    String result = aUrl;

    if (aUrl != null)
    {
      int index = aUrl.indexOf('?');

      if (index != -1)
        result = aUrl.substring(0, index);
    }

    return result;
  }

  /**
   * Returns the part from the first '?', with or without the mark; "show?a=1" gives "a=1" or
   * "?a=1", and a URL without '?' or a null URL gives "".
   */
  private String getUrlParams(String aUrl, boolean withQuestionMark)
  {
    String result = "";

    if (aUrl != null)
    {
      int index = aUrl.indexOf('?');

      if (index != -1)
      {
        if (!withQuestionMark)
          index++;

        result = aUrl.substring(index);
      }
    }

    return result;
  }

  /**
   * INTERNAL USE ONLY: use callWeblet() for this!!!
   */
  public void sendRedirect(String anUrl)
      throws IOException
  {
    // Only records the URL, and nothing is sent until doRedirect runs; when the current request
    // carries a positive rdeTab, "rdeTab=yes" is appended so the target keeps that flag.
    if (request != null)
    {
      if (BasicStringTool.isPositive(request.getParameter("rdeTab")))
        anUrl = addParamToUrl(anUrl, "rdeTab=" + "yes");
    }
    currentRedirectUrl = anUrl;
    sessionLogger.debug("sendRedirect {}", currentRedirectUrl);
  }

  /**
   * Strips any absolute prefix and lets UrlPathTokens split the URL into weblet name and query
   * remainder, then splits the remainder at '?'; for remainder "show?id=7" the method is "show"
   * and the parameter string is "id=7".
   */
  public void callWeblet(WebletSession session, WebletRequestImpl req, WebletResponseImpl resp, String anUrl)
      throws IOException
  {
    anUrl = WebletRequestUtils.removeAbsolutePrefix(anUrl);

    UrlPathTokens urlPathTokens = new UrlPathTokens(anUrl, req.getRequestParameterHandler(), req.getRequestParameterHandler());
    String webletName = urlPathTokens.getWebletName();
    String queryRemainder = urlPathTokens.getQueryRemainder();
    String methodName = getUrlRoot(queryRemainder);
    String paramsAsString = getUrlParams(queryRemainder, false);

    internalCallWeblet(session, req, resp, webletName, methodName, null, paramsAsString, 2);
  }

  /**
   * "menu" with "rdeTab=yes" gives "menu?rdeTab=yes", and "menu?x=1" gives "menu?x=1&rdeTab=yes";
   * with addQuestionMark false the separator is always '&'.
   */
  public static String addParamToUrl(String anUrl, String aParam)
  {
    return addParamToUrl(anUrl, aParam, true);
  }

  public static String addParamToUrl(String anUrl, String aParam, boolean addQuestionMark)
  {
    if (anUrl == null)
      return null;

    if (addQuestionMark && (anUrl.indexOf('?') == -1))
      anUrl += "?";
    else
      anUrl += "&";

    return anUrl + aParam;
  }

  /**
   * Runs a weblet action inside the current HTTP request. The caller's request is cloned with the
   * new alias, remainder and parameters, and a fresh MasterWeblet handles it with the given
   * response. Errors are logged and passed to the target weblet's handleException instead of being
   * thrown. Every callWeblet overload passes request mode 2.
   */
  protected void internalCallWeblet(CoaSession thinSession, WebletRequest thinRequest, WebletResponse thinResponse,
                                    String webletAlias, String queryRemainder, Map<String, Object> parametersAsMap,
                                    String parametersAsString, int requestMode)
  {
    // Spaces in the remainder become path separators, so "show detail" is handled as
    // "show/detail".
    queryRemainder = BasicStringTool.replace(queryRemainder, " ", "/");

    // The rdeTab flag is read from this response's current request and copied into whichever
    // parameter form was given; a parameter string "id=7" becomes "id=7&rdeTab=yes".
    if (BasicStringTool.isPositive(request.getParameter("rdeTab")))
    {
      if (parametersAsMap != null)
      {
        parametersAsMap.put("rdeTab", "yes");
      }
      if (parametersAsString != null)
      {
        parametersAsString = addParamToUrl(parametersAsString, "rdeTab=" + "yes", false);
      }
    }

    Weblet weblet = null;
    WebletRequestImpl newRequest = null;

    try
    {
      WebletRequestImpl requestImpl = (WebletRequestImpl) thinRequest;

      // The cast requires thinRequest to be a WebletRequestImpl; a ClassCastException here is
      // caught below like any other failure.
      newRequest = requestImpl.cloneAndModify(webletAlias, queryRemainder, parametersAsMap, parametersAsString, requestMode);

      WebletRequestUtils.setWebletName(webletAlias, newRequest);
      WebletRequestUtils.setButtonNameFromParam(newRequest);
      weblet = newRequest.getRequestData().getWeblet();
      MasterWeblet masterWeblet = new MasterWeblet();
      masterWeblet.init();

      masterWeblet.firstRequestOfSession(false);
      masterWeblet.setCurrentWeblet(weblet);

      // The log level depends on the caller's weblet type: IDEA weblets log at info, all others
      // through log.
      if (requestImpl.getRequestData().getWeblet().getWebletType() == WebletInterface.WebletType.IDEA)
        sessionLogger.info("WebletResponseImpl.internalCallWeblet: {}", newRequest.getQueryRemainder());
      else
        sessionLogger.log("WebletResponseImpl.internalCallWeblet: {}", newRequest.getQueryRemainder());

      // setParameter returns the previous values, which are kept so the marker can be put back
      // after the call, as needed when internal calls nest.
      String[] oldCaller = newRequest.setParameter("rdeInternalCaller", getClass().getName());

      // Attaches the real session behind the thin session to the new request; thinSession must be
      // an AbstractSession.
      WebletRequestUtils.setSession((WebletSession) ((AbstractSession) thinSession).getRealSession(), newRequest);

      // The response points at the cloned request while the target runs, so getWebletRequestImpl
      // returns the callee's request; the finally block restores the caller's request even when
      // handleRequest throws.
      try
      {
        ((WebletResponseImpl) thinResponse).setWebletRequestImpl(newRequest);
        masterWeblet.handleRequest((WebletSession) ((AbstractSession) thinSession).getRealSession(), newRequest,
            (WebletResponseImpl) thinResponse);
      } finally
      {
        ((WebletResponseImpl) thinResponse).setWebletRequestImpl(requestImpl);
      }

      WebletRequestUtils.setSession((WebletSession) ((AbstractSession) thinSession).getRealSession(), newRequest);
      // Restores the caller's rdeInternalCaller values on the cloned request.
      newRequest.setParameter("rdeInternalCaller", oldCaller);
    } catch (Throwable ex)
    {
      // Throwable is caught, so errors from the target never reach the caller; if the failure came
      // before the weblet was known, it is only logged.
      logLogger.log("", ex);
      exceptionLogger.trace("Can't handle request {}", ex.toString());
      access_logLogger.log("{}internal error weblet:'{}' queryRemainder:'{}'", (newRequest != null) ? newRequest.getMethod() : "",
          webletAlias, queryRemainder);

      if (weblet != null)
      {
        // External weblets receive the session wrapped by this response's own session, while other
        // types receive the thin session that was passed in.
        if (weblet.getWebletType() == WebletInterface.WebletType.EXTERNAL)
        {
          AbstractCoaSession coaSession = this.session.getWrappedSession();
          weblet.handleException(ex, coaSession, newRequest, thinResponse);
        }
        else
          weblet.handleException(ex, thinSession, newRequest, thinResponse);
      }
    }
  }

  public void callWeblet(WebletSession session, WebletRequestImpl req, WebletResponseImpl resp, String webletName,
                         String actionName)
      throws IOException
  {
    internalCallWeblet(session, req, resp, webletName, actionName, null, null, 2);
  }

  public void callWeblet(WebletSession session, WebletRequestImpl req, WebletResponseImpl resp, String webletName,
                         String actionName, String[] query)
      throws IOException
  {
    internalCallWeblet(session, req, resp, webletName, actionName, paramsToMap(query), null, 2);
  }

  /**
   * Reads the array as alternating name and value entries, so {"id","7","mode","edit"} gives id=7
   * and mode=edit; the array needs an even length, and a later duplicate name replaces the earlier
   * value.
   */
  private Map<String, Object> paramsToMap(String[] query)
  {
    Map<String, Object> paramMap = new HashMap<String, Object>();

    for (int i = 0; i < query.length; i += 2)
      paramMap.put(query[i], query[i + 1]);

    return paramMap;
  }

  public void callWeblet(WebletSession session, WebletRequestImpl req, WebletResponseImpl resp, String webletName,
                         String actionName, String[][] query)
      throws IOException
  {
    internalCallWeblet(session, req, resp, webletName, actionName, paramsToMap(query), null, 2);
  }

  public void callWeblet(WebletSession session, WebletRequestImpl req, WebletResponseImpl resp, String webletName,
                         String actionName, Map requestParams)
      throws IOException
  {
    internalCallWeblet(session, req, resp, webletName, actionName, requestParams, null, 2);
  }

  /**
   * Uses the first two entries of each row as name and value, so {{"id","7"}} gives id=7; any
   * extra entries are ignored, and a duplicate name keeps the last value.
   */
  private Map<String, Object> paramsToMap(String[][] query)
  {
    Map<String, Object> paramMap = new HashMap<String, Object>();

    for (int i = 0; i < query.length; i++)
      paramMap.put(query[i][0], query[i][1]);

    return paramMap;
  }

  public void callWeblet(WebletSession session, WebletRequestImpl req, WebletResponseImpl resp, String webletName,
                         String actionName, String paramsAsString)
      throws IOException
  {
    internalCallWeblet(session, req, resp, webletName, actionName, null, paramsAsString, 2);
  }

  /**
   * Pops the top URL from the session's URL stack and runs it as an internal weblet call; peekUrl
   * is logged before popUrl removes the entry.
   */
  public void redirectToCaller(WebletSession session, WebletRequestImpl req, WebletResponseImpl resp)
      throws IOException
  {
    sessionLogger.debug("urlStack redirectToCaller {}", session.getIdeaSessionData().peekUrl());
    callWeblet(session, req, resp, session.getIdeaSessionData().popUrl());
  }

  /**
   * Pops the same stack but only records the URL for an external redirect, which still needs
   * doRedirect to be sent.
   */
  public void redirectToCaller()
      throws IOException
  {
    sessionLogger.debug("urlStack redirectToCaller extern {}", session.getIdeaSessionData().peekUrl());
    sendRedirect(session.getIdeaSessionData().popUrl());
  }

  public void showMessage(Weblet weblet, MessageWebletParam param)
      throws IOException
  {
    // IDEA weblets show the message through the IMSG alias, all other types through XMSG.
    if (weblet.getWebletType() == WebletInterface.WebletType.IDEA)
      showMessage(WebletCache.WebletAlias.IMSG, param);
    else
      showMessage(WebletCache.WebletAlias.XMSG, param);
  }

  public void showMessage(WebletCache.WebletAlias webletAlias, MessageWebletParam param)
      throws IOException
  {
    // The parameter travels through the session, not the request. The call passes an empty query
    // array, which paramsToMap turns into an empty map, and the alias is lowercased, so IMSG calls
    // weblet "imsg" with action "show".
    session.getIdeaSessionData().putMessageWebletParam(param);
    final String[] paramIntention = new String[]{};

    callWeblet(session, this.request, this, webletAlias.name().toLowerCase(), "show", paramIntention);
  }

  public RenderedSite getOutput()
  {
    return output;
  }

  public void setOutput(String aOutput)
  {
    output.setValue(aOutput);
  }

  public void setOutputFormat(int format)
  {
    outputFormat = format;
  }

  public int getOutputFormat()
  {
    return outputFormat;
  }

  /**
   * Replaces the rendered output with a new empty one; setOutput writes into whichever instance is
   * current.
   */
  public void newOutput()
  {
    output = new RenderedSite();
  }

  public DocumentRequestProtocol getDocumentRequestProtocol()
  {
    return DRP;
  }

  public void setDocumentRequestProtocol(DocumentRequestProtocol aDRP)
  {
    DRP = aDRP;
  }

  /**
   * returns the document request protocol, creating it if there is none yet.
   */
  public DocumentRequestProtocol forceDocumentRequestProtocol()
  {
    // Unlike newDocumentRequestProtocol, an existing protocol is kept and returned.
    if (DRP == null)
      DRP = new DocumentRequestProtocol();

    return DRP;
  }

  public void newDocumentRequestProtocol()
  {
    DRP = new DocumentRequestProtocol();
  }

  public boolean hasDocumentRequestProtocol()
  {
    return !(DRP == null);
  }

  public boolean isStringOutputFormat()
  {
    boolean isStringOutput;

    isStringOutput = (outputFormat == OUTPUT_AS_STRING);

    return isStringOutput;
  }

  public boolean isStreamOutputFormat()
  {
    boolean isStreamOutput;

    isStreamOutput = (outputFormat == OUTPUT_AS_STREAM);

    return isStreamOutput;
  }

  public void setStreamOutputFormat()
  {
    outputFormat = OUTPUT_AS_STREAM;
  }

  public void setStringOutputFormat()
  {
    outputFormat = OUTPUT_AS_STRING;
  }

  /**
   * Like getOutputStream, copies the buffered headers on every call; printString relies on this
   * for each string it prints.
   */
  public PrintWriter getWriter()
      throws IOException
  {
    writeHeaderFields();
    return response.getWriter();
  }

  /**
   * Keys are lowercased, so "Foo" and "foo" are the same entry. A null value removes the key, a
   * null key is ignored, and the map is created only when the first value is stored.
   */
  public void setParam(String key, Serializable value)
  {
    if (key != null)
    {
      if (value == null)
      {
        if (specialParams != null)
        {
          specialParams.remove(key.toLowerCase());
        }
      } else
      {
        if (specialParams == null)
        {
          specialParams = new HashMap<String, Serializable>();
        }
        specialParams.put(key.toLowerCase(), value);
      }
    }
  }

  /**
   * Returns null for a null key, for an unknown key, or when no value has been stored yet.
   */
  public Serializable getParam(String key)
  {
    Serializable value = null;
    if (key != null && specialParams != null)
    {
      value = specialParams.get(key.toLowerCase());
    }
    return value;
  }

  public void setDidDeliver(boolean aFlag)
  {
    didDeliver = aFlag;
  }

  public boolean getDidDeliver()
  {
    return didDeliver;
  }

  public boolean isRedirect()
  {
    return (currentRedirectUrl != null);
  }

  /**
   * A null argument keeps the URL recorded earlier by sendRedirect.
   */
  public void doRedirect(String aCurrentRedirectUrl)
  {
    if (aCurrentRedirectUrl != null)
      currentRedirectUrl = aCurrentRedirectUrl;

    doRedirect();
  }

  /**
   * Makes a relative URL absolute from the current servlet request, fires the redirect event, then
   * sends whatever URL the event context holds; any failure is logged and not thrown.
   */
  public void doRedirect()
  {
    try
    {
      if (!currentRedirectUrl.startsWith("http://") && !currentRedirectUrl.startsWith("https://"))
      {
        String hostStr = request.getHttpServletRequest().getScheme() + "://" + request.getHttpServletRequest().getServerName();

        if (request.getHttpServletRequest().getServerPort() != -1)
          hostStr += ":" + request.getHttpServletRequest().getServerPort();

        currentRedirectUrl = hostStr + currentRedirectUrl;
      }

      // The URL is read back from the context, so OnRedirectEvent listeners can change or clear
      // it; a null or empty result sends nothing.
      EventContext ctx = getEventContext();
      Event.fireEvent(session, "de.elvotec.idea.bb.event.OnRedirectEvent", ctx);
      currentRedirectUrl = (String) ctx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.RedirectUrl");
      if (currentRedirectUrl != null && currentRedirectUrl.length() > 0)
        response.sendRedirect(currentRedirectUrl);

      // Cleared after sending, so isRedirect reports false.
      currentRedirectUrl = null;
    } catch (Exception ex)
    {
      logLogger.log("", ex);
      Console.out.println("*** cannot redirect to url=" + currentRedirectUrl);
    }
  }

  public WebletRequestImpl getWebletRequestImpl()
  {
    return request;
  }

  /**
   * If we call the master-Weblet from External-Weblets
   * we need an internal RequestImpl to handle the requests
   * in exceptionsituations the input-object from the external weblet
   * must be replaced by the internal requestObject.
   *
   * @param request
   */
  public void setWebletRequestImpl(WebletRequestImpl request)
  {
    this.request = request;
  }

  public String getWebModuleResultString()
  {
    // A missing result yields "" rather than null.
    String result = (String) getParam(KEY_WEBMODULE_RESULTSTRING);
    return (result == null) ? "" : result;
  }

  public void setWebModuleResultString(String result)
  {
    if (result != null)
      setParam(KEY_WEBMODULE_RESULTSTRING, result);
    else if (specialParams != null)
    {
      // keys are stored in lower case by setParam
      specialParams.remove(KEY_WEBMODULE_RESULTSTRING.toLowerCase());
    }
  }

  public long getSize()
  {
    return size;
  }

  public void setSize(long size)
  {
    this.size = size;
  }

  /**
   * Builds a fresh context on each call holding the redirect URL and this response, plus the
   * session user when one is set, and the request with its rdeProjectID parameter when a request
   * is present.
   */
  public EventContext getEventContext()
  {
    eventLogger.trace("create event context by WebletResponse ");
    EventContext result = new EventContextImpl();
    result.putValue("de.elvotec.idea.bb.event.eventctx-param-key.RedirectUrl", currentRedirectUrl);
    result.putValue("de.elvotec.idea.bb.event.eventctx-param-key.EventObj", this);

    if (session != null)
      if (session.getSessionUserData().getUser() != null)
        result.putValue("de.elvotec.idea.bb.event.eventctx-param-key.User", session.getSessionUserData().getUser());

    if (request != null)
    {
      result.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ProjectId", request.getParameter("rdeProjectID"));
      result.putValue("de.elvotec.idea.bb.event.eventctx-param-key.WebletRequest", request);
    }

    return result;
  }

  public String getName()
  {
    // Falls back from the request name to the session id and then to "-".
    return "RedDot LiveServer Response " + ((request != null) ? request.getName() : ((session != null) ? session.getId() : "-"));
  }

  public String getEventObjectName()
  {
    return getName();
  }

  public void init()
  {

  }

  public void downLoadContent(String fileName, byte[] content)
  {
    downLoadContent(fileName, new ByteArrayInputStream(content));
  }

  /**
   * Sends the stream as a download. The force-download type and a Content-Disposition attachment
   * header carrying the file name are set first, so getOutputStream copies that header. The data
   * is then copied in 1024-byte chunks, each counted as sent. IO failures are logged and not
   * thrown.
   */
  public void downLoadContent(String fileName, InputStream is)
  {
    try
    {
      setContentType("application/force-download");
      setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");

      ServletOutputStream os = getOutputStream();
      final byte[] buf = new byte[1024];

      for (int l = is.read(buf); l != -1; l = is.read(buf))
      {
        ClientInfoService.increaseXmapsSended(l);
        os.write(buf, 0, l);
      }

      is.close();
      FlushableUtils.flushCloseQuietly(os);
    } catch (IOException ex)
    {
      logLogger.log("", ex);
      Console.out.println("*** cannot download file =" + fileName);
    }
  }

  /**
   * Works like the stream variant but reads the named file; the finally block flushes and closes
   * both streams whether or not copying fails, and a missing file ends in the same catch.
   */
  public void downLoadContent(String fileName, String inputFileName)
  {
    try
    {
      setContentType("application/force-download");
      setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");

      InputStream is = null;
      ServletOutputStream os = null;
      try
      {
        is = new FileInputStream(inputFileName);
        os = getOutputStream();
        final byte[] buf = new byte[1024];

        for (int l = is.read(buf); l != -1; l = is.read(buf))
        {
          ClientInfoService.increaseXmapsSended(l);
          os.write(buf, 0, l);
        }
      }
      finally
      {
        FlushableUtils.flushCloseQuietly(os);
        IOUtils.closeQuietly(is);
      }
    } catch (IOException ex)
    {
      logLogger.log("", ex);
      Console.out.println("*** cannot download file =" + fileName);
    }
  }

  /**
   * @return the outputString
   */
  public String getOutputString()
  {
    return outputString;
  }

  /**
   * @param outputString the outputString to set
   */
  public void setOutputString(String outputString)
  {
    this.outputString = outputString;
  }

  /**
   * @return the headerFields
   */
  public ParameterHandler getHeaderFields()
  {
    return headerFields;
  }

  /**
   * @param headerFields the headerFields to set
   */
  public void setHeaderFields(ParameterHandler headerFields)
  {
    this.headerFields = headerFields;
  }

  /**
   * Copies each buffered header except Set-Cookie and Status: the first value with setHeader,
   * replacing anything already there, and any further values with addHeader; names whose values
   * isStringArrayEmpty reports as empty are skipped.
   */
  private void writeHeaderFields()
  {
    Iterator names = headerFields.iterator();

    while (names.hasNext())
    {
      String name = (String) names.next();

      if (!NON_WRITABLE_HEADERFIELDS.contains(name))
      {
        String values[] = headerFields.getParameterValues(name);

        if (!BasicStringTool.isStringArrayEmpty(values))
        {
          response.setHeader(name, values[0]);

          for (int i = 1; i < values.length; i++)
            response.addHeader(name, values[i]);
        }
      }
    }
  }

  public void setHttpCachingHeaderfields(long cachingtimeMillis)
  {
    long ctm = System.currentTimeMillis();
    //http-caching
    if (cachingtimeMillis == 0)
    {
      setDateHeader("Expires", ctm); //now
      setHeader("Pragma", "no-cache"); //old according to specification
    } else if (cachingtimeMillis > 0)
    {
      setDateHeader("Expires", ctm + cachingtimeMillis);
    }
  }

  /**
   * @return the displayCharset
   */
  public String getDisplayCharset()
  {
    return this.displayCharset;
  }

  /**
   * @param displayCharset the displayCharset to set
   */
  public void setDisplayCharset(String displayCharset)
  {
    this.displayCharset = displayCharset;
  }

  // Poweruser URL caching fuer 'zurueck'
  public void backExce(WebletSession session, WebletRequestImpl req, WebletResponseImpl resp)
      throws IOException
  {
    // The stored exce URL is run as an internal weblet call; without one, the call goes to the xwm
    // menu, and the main menu context, if present, is switched to its monitor section first.
    String url = session.getExceURL(true);
    // kein Zurueck-URL: Default => xwm/menu
    if (url == null)
    {
      url = session.buildUrl("xwm", "menu");
      // Zurueck auf Monitor-Ansicht
      MenuContext context = (MenuContext) session.getValue("cis.menu.mainmenu");
      if (context != null)
        context.setSectionName("monitor");
    }

    callWeblet(session, req, resp, url);
  }
}
