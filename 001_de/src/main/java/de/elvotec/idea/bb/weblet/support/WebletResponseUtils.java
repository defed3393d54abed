package de.elvotec.idea.bb.weblet.support;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.security.dialogtoken.DialogToken;
import com.weldero.deliveryserver.security.dialogtoken.DialogTokenUtils;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.base.SessionHelper;
import de.elvotec.idea.bb.client.Weblet;
import de.elvotec.idea.bb.client.WebletCache;
import de.elvotec.idea.bb.client.WebletInterface;
import de.elvotec.idea.bb.client.WebletSessionUtils;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.bb.weblet.MasterWeblet;
import de.elvotec.idea.bb.weblet.support.webform.WebForm;
import de.elvotec.idea.bb.weblet.support.webform.WebFormConstants;
import de.elvotec.idea.message.MessageWebletParam;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.ml.html.HtmlAnchorNode;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

@RevisionInfo(revision = "$Revision: 68911 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebletResponseUtils
{
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.FRAMEWORK);
    private static final Logger securityLogger = LoggerFactory.getLogger(LoggerConstants.SECURITY);

    private static ServerInfo serverInfo;

    /**
     * Util class, not for instantiation.
     */
    private WebletResponseUtils()
    {
    }

    public static void config(ServiceConfigContext context)
    {
        serverInfo = context.getService(ServerInfo.class);
    }


    public static DSWebletResponse newInstance(HttpServletResponse response, DSWebletRequest request)
    {
        return (DSWebletResponse) ReflectionHelper.newInstance("WebletResponseUtils.newInstance",
                "de.elvotec.idea.bb.weblet.support.DSWebletResponseImpl", new Class[]{HttpServletResponse.class,
                        DSWebletRequest.class}, new Object[]{response, request});
    }

    /**
     * Calls idea or xmaps message weblet. Read parameters from the session.
     */
    public static void showMessage(WebletSession session, WebletRequest request, WebletResponse response,
            WebletInterface.WebletType webletType, MessageWebletParam param) throws IOException
    {
        // call message weblet depending on weblet type
        if (webletType == WebletInterface.WebletType.IDEA)
            showMessage(session, request, response, WebletCache.WebletAlias.IMSG, param);
        else
            showMessage(session, request, response, WebletCache.WebletAlias.XMSG, param);
    }

    /**
     * Calls an idea or xmaps versions of the message weblet.
     */
    public static void showMessage(WebletSession session, WebletRequest request, WebletResponse resp,
            WebletCache.WebletAlias webletAlias, MessageWebletParam param) throws IOException
    {
        // put message params into session wrapper
        IdeaSessionDataImpl dataImpl = (IdeaSessionDataImpl) session.getIdeaSessionData();
        // The parameters travel through the session data instead of the query, so the message
        // weblet's "show" action reads them from there.
        dataImpl.putMessageWebletParam(param);

        // response print
        callWeblet(session, request, resp, StringUtils.toLowerCase(webletAlias.name()), "show");
    }


    /**
     * Calls a weblet with specified parameters.
     * 
     * @param req
     *            The weblet request.
     * @param resp
     *            The weblet response specifies where to write the result.
     * @param webletName
     *            The weblet to call.
     * @param actionName
     *            The action on the weblet to trigger.
     */
    public static void callWeblet(WebletSession session, WebletRequest req, WebletResponse resp, String webletName,
            String actionName)
    {
        // The shared overload is called with no parameter map, no parameter string and request
        // mode 2, the same mode every public overload passes.
        callWeblet(session, req, resp, webletName, actionName, null, null, 2);
    }

    /**
     * Calls a weblet with specified parameters.
     * 
     * @param req
     *            The weblet request.
     * @param resp
     *            The weblet response specifies where to write the result.
     * @param webletName
     *            The weblet to call.
     * @param actionName
     *            The action on the weblet to trigger.
     * @param query
     *            The query as array of HTTP Parameters e.g. String query[] = {"parameterName1", "parameterValue1",
     *            "parameterName2", "parameterValue2"}.
     */
    public static void callWeblet(WebletSession session, WebletRequest req, WebletResponse resp, String webletName,
            String actionName, String[] query) throws IOException
    {
        callWeblet(session, req, resp, webletName, actionName, paramsToMap(query), null, 2);
    }

    /**
     * Calls a weblet with specified parameters.
     * 
     * @param req
     *            The weblet request.
     * @param resp
     *            The weblet response specifies where to write the result.
     * @param webletName
     *            The weblet to call.
     * @param actionName
     *            The action on the weblet to trigger.
     * @param query
     *            The query as array of HTTP Parameters as array of array e.g. String[][] query = { { "parameterName1",
     *            "parameterValue1" }, { "parameterName2", "parameterValue2" } };.
     */
    public static void callWeblet(WebletSession session, WebletRequest req, WebletResponse resp, String webletName,
            String actionName, String[][] query) throws IOException
    {
        callWeblet(session, req, resp, webletName, actionName, paramsToMap(query), null, 2);
    }

    /**
     * Calls a weblet with specified parameters.
     * 
     * @param req
     *            The weblet request.
     * @param resp
     *            The weblet response specifies where to write the result.
     * @param webletName
     *            The weblet to call.
     * @param actionName
     *            The action on the weblet to trigger.
     * @param requestParams
     *            The query as Map of HTTP Parameters.
     */
    public static void callWeblet(WebletSession session, WebletRequest req, WebletResponse resp, String webletName,
            String actionName, Map requestParams) throws IOException
    {
        callWeblet(session, req, resp, webletName, actionName, requestParams, null, 2);
    }

    /**
     * Each inner array must have at least two entries; a shorter one throws
     * ArrayIndexOutOfBoundsException, and any entry after the second is ignored. A repeated name
     * keeps the last value.
     */
    private static Map paramsToMap(String[][] query)
    {
        Map<String, Object> paramMap = new HashMap<>();
        for (String[] keyValue : query)
            paramMap.put(keyValue[0], keyValue[1]);
        return paramMap;
    }

    /**
     * The array is read as name/value pairs, so {"a","1","b","2"} gives a=1, b=2. An odd length
     * throws ArrayIndexOutOfBoundsException on the last name, and a null array throws
     * NullPointerException.
     */
    private static Map paramsToMap(String[] query)
    {
        Map<String, Object> paramMap = new HashMap<>();
        for (int i = 0; i < query.length; i += 2)
            paramMap.put(query[i], query[i + 1]);
        return paramMap;
    }

    /**
     * Specifies a weblet name and querystring (e.g. 'mrnt/clock') and creates a request which will call that weblet. In
     * addition the query parameters can be set. The request will then be sent to the right weblet for further
     * processing.
     * 
     * @param thinRequest
     *            The old request of the session.
     * @param webletAlias
     *            The weblet name to be called.
     * @param queryRemainder
     *            The queryremainder which should be passed to the weblet.
     * @param parametersAsMap
     *            the parameter to set in the weblet request
     */
    public static void callWeblet(CoaSession thinSession, WebletRequest thinRequest, WebletResponse thinResponse,
            String webletAlias, String queryRemainder, Map<?, ?> parametersAsMap, String parametersAsString,
            int requestMode)
    {
        DSWebletRequest newRequest = null;
        // Declared outside the try so the catch block can log the weblet and hand the exception to
        // it; both stay null if the failure happens before they are assigned.
        Weblet weblet = null;
        try
        {
            DSWebletRequest request = (DSWebletRequest) thinRequest;
            // Spaces in the query remainder are turned into path separators, so "show detail"
            // reaches the weblet as "show/detail".
            queryRemainder = BasicStringTool.replace(queryRemainder, " ", "/");
            newRequest = request.cloneAndModify(webletAlias, queryRemainder, parametersAsMap, parametersAsString,
                    requestMode);
            WebletRequestUtils.setWebletName(webletAlias, newRequest);
            WebletRequestUtils.setButtonNameFromParam(newRequest);
            weblet = (Weblet) newRequest.getRequestData().getWeblet();
            // A new master weblet is built for every call, so no state from the outer request's
            // master weblet is shared.
            MasterWeblet masterWeblet = createMasterWeblet(weblet);
            logger.info("WebletHelper.callWeblet: {}", newRequest.getQueryRemainder());
            // The caller value is captured before it is overwritten so it can be put back after
            // the call; it may be null when no caller was set.
            String[] oldCaller = newRequest.getParameterValues("rdeInternalCaller");
            // The internal caller marker is replaced by the calling weblet's class name unless it
            // already holds one of the two reserved prefixes, which are kept as they are.
            if (oldCaller == null || oldCaller.length == 0 || !"#RDE-PSX:".equals(oldCaller[0])
                    && !"#RDE-WEB:".equals(oldCaller[0]))
            {
                // A weblet that the licence refuses is null: the master weblet answers the refusal.
                newRequest.setParameter("rdeInternalCaller", (weblet == null ? WebletResponseUtils.class : weblet.getClass()).getName());
            }

            SessionHelper sessionHelper = DSHelperProvider.get(SessionHelper.class);
            // The cloned request must carry the real session before the master weblet handles it.
            WebletRequestUtils.setSession((WebletSession) sessionHelper.getRealSession(thinSession), newRequest);
            try
            {
                ((DSWebletResponse) thinResponse).setWebletRequestImpl(newRequest);
                masterWeblet.handleRequest((WebletSession) sessionHelper.getRealSession(thinSession), newRequest,
                        (DSWebletResponse) thinResponse);
            }
            finally
            {
                ((DSWebletResponse) thinResponse).setWebletRequestImpl(request);
            }
            // reset session and parameters
            WebletRequestUtils.setSession((WebletSession) sessionHelper.getRealSession(thinSession), request);
            // This restores the caller marker on the cloned request, not on the original request,
            // which was never changed.
            newRequest.setParameter("rdeInternalCaller", oldCaller);
        }
        catch (Exception ex)
        {
            // Failures are logged and passed to the target weblet's handler rather than rethrown,
            // so callers never see an exception from this method; if the failure happened before
            // the weblet was resolved, the exception is only logged.
            logger.info("Weblet.callWeblet: weblet={} query={}", ex, weblet, queryRemainder);
            if (weblet != null)
            {
                weblet.handleException(ex, thinSession, newRequest, thinResponse);
            }
        }
    }

    /**
     * Instantiates the appropriate MasterWeblet.
     *
     * @param weblet the weblet called by the MasterWeblet
     */
    private static MasterWeblet createMasterWeblet(Weblet weblet)
    {
        String className;
        if (weblet != null && weblet.getWebletType() == WebletInterface.WebletType.IDEA)
        {
            className = "de.elvotec.idea.bb.client.IdeaMasterWeblet";
        }
        else
        {
            className = "de.elvotec.idea.bb.client.XmapsMasterWeblet";
        }

        MasterWeblet result = (MasterWeblet) ReflectionHelper.newInstance(
                "WebletResponseUtils.createMasterWeblet", className);
        // initialize the new master weblet
        result.init();
        // The new master is told this is not the first request of the session, so session start-up
        // handling does not run again for a nested call.
        result.firstRequestOfSession(false);
        result.setCurrentWeblet(weblet);

        return result;
    }

    /**
     * Extracts the query string and weblet name from a url and calls that weblet.
     * 
     * @param anUrl
     *            The url to call.
     */
    public static void callWeblet(WebletSession session, WebletRequest req, WebletResponse resp, String anUrl)
            throws IOException
    {
        DSWebletRequest request = (DSWebletRequest) req;
        anUrl = WebletRequestUtils.removeAbsolutePrefix(anUrl);
        UrlPathTokens urlPathTokens = new UrlPathTokens(serverInfo, anUrl, request.getRequestParameterHandler(),
                request.getRequestParameterHandler());
        String webletName = urlPathTokens.getWebletName();
        String queryRemainder = urlPathTokens.getQueryRemainder();
        // Everything before '?' becomes the action path and everything after it becomes the
        // parameter string; for "show?id=3" that is "show" and "id=3".
        String methodName = getUrlRoot(queryRemainder);
        String paramsAsString = getUrlParams(queryRemainder);
        callWeblet(session, req, resp, webletName, methodName, null, paramsAsString, 2);
    }

    /**
     * When there is no '?', the whole string is returned unchanged, and null is returned as null.
     */
    private static String getUrlRoot(String aUrl)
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
     * An empty string is returned when there is no '?' or the input is null, never null.
     */
    private static String getUrlParams(String aUrl)
    {
        String result = "";
        if (aUrl != null)
        {
            int index = aUrl.indexOf('?');
            if (index != -1)
                result = aUrl.substring(index + 1);
        }
        return result;
    }

    /**
     * Calls the last referer URL (caller) that was stored in the UrlStack
     * 
     * @param session
     *            The previous session.
     * @param req
     *            The weblet request.
     * @param resp
     *            The weblet response where to write the result to.
     */
    public static void redirectToCaller(WebletSession session, WebletRequest req, WebletResponse resp)
            throws IOException
    {
        logger.debug("urlStack redirectToCaller {}", session.getIdeaSessionData().peekUrl());
        // popUrl removes the entry, so every redirect uses up one stacked caller URL.
        callWeblet(session, req, resp, session.getIdeaSessionData().popUrl());
    }

    public static void backExce(WebletSession session, DSWebletRequest req, WebletResponse resp) throws IOException
    {
        // When no EXCE URL is stored, the call falls back to the xwm menu, and the menu section
        // depends on the project admin role.
        String url = session.getExceURL(true);
        if (url == null)
        {
            url = WebletSessionUtils.buildUrl(session, "xwm", "menu");
            MenuContext context = (MenuContext) session.getIdeaSessionData().getContext(IdeaSessionData.Context.MENU);
            if (context != null)
            {
                boolean projectAdminRole = session.getIdeaSessionData().isProjectAdminRole();
                if (projectAdminRole)
                {
                    context.setSectionName("project");
                }
                else
                {
                    context.setSectionName("monitor");
                }
            }
        }
        callWeblet(session, req, resp, url);
    }

    /**
     * Calls a weblet with specified parameters.
     * 
     * @param req
     *            The weblet request.
     * @param resp
     *            The weblet response specifies where to write the result.
     * @param webletName
     *            The weblet to call.
     * @param actionName
     *            The action on the weblet to trigger.
     * @param paramsAsString
     *            The query as String of HTTP Parameters.
     */
    public static void callWeblet(WebletSession session, DSWebletRequest req, WebletResponse resp, String webletName,
            String actionName, String paramsAsString) throws IOException
    {
        callWeblet(session, req, resp, webletName, actionName, null, paramsAsString, 2);
    }

    /**
     * Prints the html content, replacing dialog token placeholders with a valid dialog token for the given frame.
     */
    public static void printHtml(WebletSession session, DSWebletResponse resp, String content, WebFormConstants.Frame frame)
            throws IOException
    {
        // The replacement runs only when the marker appears; both the literal form and the
        // URL-encoded form ('#' as %23) are replaced with the same token for this frame.
        if (content.contains("rde1738token"))
        {
            DialogToken dialogToken = DialogTokenUtils.getValidDialogToken(session.getSessionUserData().getDialogTokenData(), frame);
            content = StringUtils.replace(content, "#rde1738token#", dialogToken.toString());
            content = StringUtils.replace(content, "%23rde1738token%23", dialogToken.toString());
        }

        resp.printHtmlString(content);
    }

    /**
     * Prints the webform in case of an EXCE connection. Nothing is printed if the response ignores print.
     */
    public static void printExceWebForm(WebForm newWebForm, WebletSession session, DSWebletResponse response) throws Exception
    {
        if (response.isIgnorePrint())
            return;

        WebForm oldWebForm = session.getIdeaSessionData().getWebForm();
        // The previous web form must exist in the session, because its frameset type is carried
        // over to the new form before it replaces the old one.
        newWebForm.updateFrameset(oldWebForm.getFramesetType());
        session.getIdeaSessionData().setWebForm(newWebForm);

        if (newWebForm.isReloadFrameSet())
            printHtml(session, response, newWebForm.getChangedFrameSet(), WebFormConstants.Frame.CONTROL);
        else
            printHtml(session, response, newWebForm.getControlFrame(), WebFormConstants.Frame.CONTROL);
    }

    /**
     * Prints html code that is block contained in the webform object. If the webform has stored a changed frameset the
     * complete frameset is printed otherwise only the control frame is printed.<br>
     * The print command handles the right encoding in frame source set and print the complete html code of the
     * webform.<br>
     * In case of an CMS connection no print is done and the method returns immediately.<br>
     * In case of a weblet call print is ignored and a call of the tabulator is done.<br>
     *
     * @param newWebForm The webform. May not be <code>null</code>.
     * @param session    The session. May not be <code>null</code>.
     * @param response   The weblet response. May not be <code>null</code>.
     * @param request    The weblet request. May not be <code>null</code>.
     *
     * @see WebForm
     * @see HttpServletResponse
     */
    public static void printWebForm(WebForm newWebForm, WebletSession session, DSWebletResponse response,
            DSWebletRequest request) throws IOException {
        // no print in case of a cms role
        if( isCmsConnection( newWebForm, session )) return;

        // this flag is set in the response then a webform will be displayed
        // but it will not be printed to the client.
        if( response.isIgnorePrint() )
        {
            // With printing suppressed, the form is neither stored in the session nor printed; the
            // next tab action is invoked instead.
            callNextWebformTabulator(newWebForm, session, request, response);
            return;
        }
        
        WebForm oldWebForm = session.getIdeaSessionData().getWebForm();
        newWebForm.updateFrameset(oldWebForm.getFramesetType());
        
        // The current request URL is stored as the EXCE URL before printing, which lets backExce
        // return to this form later.
        session.setExceURL(request.toUrl(true));

	    session.getIdeaSessionData().setWebForm( newWebForm );
        securityLogger.debug("========== printWebForm ================");
        if (newWebForm.isReloadFrameSet())
            printHtml(session, response, newWebForm.getChangedFrameSet(), WebFormConstants.Frame.CONTROL);
        else
            printHtml(session, response, newWebForm.getControlFrame(), WebFormConstants.Frame.CONTROL);
    }

    /**
     * This method indicates if the current connection is a CMS connection and the webform has no CMS or popup
     * frameset type.
     * 
     */
    private static boolean isCmsConnection(WebForm newWebForm, WebletSession session)
    {
        if (session.getValue("session.cms.connection") != null)
        {
            WebFormConstants.FrameSetType framesetType = newWebForm.getFramesetType();
            // Only CMS, CMS_POPUP, REDDOT, POPUP and REDDOT_DEBUG framesets still print on a CMS
            // connection; every other type is suppressed.
            if (framesetType != WebFormConstants.FrameSetType.CMS
                    && framesetType != WebFormConstants.FrameSetType.CMS_POPUP
                    && framesetType != WebFormConstants.FrameSetType.REDDOT
                    && framesetType != WebFormConstants.FrameSetType.POPUP
                    && framesetType != WebFormConstants.FrameSetType.REDDOT_DEBUG)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the webform for the next tabulator anchor in case of a weblet connection.<br>
     * Calls the method with the next tab text to create the right weblet response.<br>
     * 
     * @param webform The webform.
     * @param session The session.
     * @param request The current request.
     * @param response The response.
     * @return <code>true</code> if a tab name is given.
     */
    private static boolean callNextWebformTabulator(WebForm webform, WebletSession session,
            WebletRequest request, WebletResponse response)
    {
        String tab = null;

        // get next tabulator
        HtmlAnchorNode node = webform.getNextTabulator();
        if( node != null )
        {
            tab = node.getAttribute( "onClick" );
        }

        // create the name of the right method to react on the tab.
        if( tab != null )
        {
            int index = tab.indexOf( "txNewTab=" );
            if( index >= 0 )
            {
                index += "txNewTab=".length();
                // The tab name runs from just after "txNewTab=" to the next single quote; without
                // a closing quote, substring throws, and the exception is not caught here.
                tab = tab.substring( index, tab.indexOf( '\'', index ) );
                String action = "Edit";
                try
                {
                    WebletInterface weblet = WebletCache.getWeblet(webform.getWebletName(), true);
                    if (weblet != null)
                    {
                        String methodName = "doTab" + action;
                        // getMethod throws NoSuchMethodException when doTabEdit is missing, so the
                        // null check never fires; the catch below logs it instead.
                        Method method = weblet.getClass().getMethod(methodName, WebletResponseConstants.ACTIONMETHODPARAM);
                        if (method != null)
                        {
                            request.setParameter( "txNewTab", tab );
                            Object[] webletMethodParams = new Object[3];
                            webletMethodParams[0] = session;
                            webletMethodParams[1] = request;
                            webletMethodParams[2] = response;
                            ReflectionHelper.invoke("WebletResponseImpl.callNextWebformTabulator", method, weblet, webletMethodParams);
                        }
                    }
                }
                catch (Exception ex)
                {
                    logger.info("", ex);
                }
            }
        }
        // Returns true whenever an onClick attribute was found, even if no "txNewTab=" value or
        // method was found in it.
        return tab != null;
    }

    /**
     * Adds a parameter to an url.
     * 
     * @param anUrl
     *            The url.
     * @param aParam
     *            The parameter to add without the question mark.
     */
    public static String addParamToUrl(String anUrl, String aParam)
    {
        return addParamToUrl(anUrl, aParam, true);
    }

    /**
     * Adds a parameter to an url.
     * 
     * @param anUrl
     *            The url.
     * @param aParam
     *            The parameter.
     * @param addQuestionMark
     *            if a question mark has to be added if missing
     */
    public static String addParamToUrl(String anUrl, String aParam, boolean addQuestionMark)
    {
        if (anUrl == null)
            return null;

        // '&' is appended whenever a '?' is already present or addQuestionMark is false, so an URL
        // without a query and the flag false gets "url&param".
        if (addQuestionMark && anUrl.indexOf('?') == -1)
        {
            anUrl = anUrl + "?";
        }
        else
        {
            anUrl = anUrl + "&";
        }
        return anUrl + aParam;
    }
}
