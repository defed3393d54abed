package de.elvotec.api.web.weblet;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.client.Weblet;
import de.elvotec.idea.bb.client.WebletInterface;
import de.elvotec.idea.bb.weblet.support.WebletResponseUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.Map;

@RevisionInfo(
        revision = "$Revision: 68911 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class WebletAdapter extends Weblet {
    /**
     * One logger shared by all instances. Used only to record exceptions swallowed in
     * setStandardHeaders.
     */
    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    /**
     * Wohin die vom Weblet gesetzten Cookies geschrieben werden sollen. Bitmaske.
     */

    public static final int COOKIE_FLAG_SESSIONID = 0x01;
    /**
     * The bit values are not in ascending order: the dynament flag is 0x04 and CIS authentication
     * is 0x02. Combine them with OR and test them with AND, never by their order.
     */
    public static final int COOKIE_FLAG_DYNAMENT = 0x04;
    public static final int COOKIE_FLAG_CISAUTHENTICATION = 0x02;
    public static final int COOKIE_FLAG_SSOAUTHENTICATION = 0x08;

    /**
     * Requestmode: Weblet soll durch Java-UserDefinedFilter aufgerufen werden
     */
    public static final int CALLWEBLET_USERDEFINED = 1;
    /**
     * Requestmode: Weblet soll durch Zurückgeben des HTTP-Headers aufgerufen werden
     */
    public static final int CALLWEBLET_HTTPHEADER = 2;

    /**
     * XmlMap Parameter für die Projektvorgaben der Cookies
     */
    public static final String PARAM_COOKIE_PROJECTDEF = "xmaps.project.cookie_projectdef";
    /**
     * XmlMap Parameter für das Dynament Cookie
     */
    public static final String PARAM_COOKIE_DYNAMENT = "xmaps.project.cookie_dynament_flag";
    /**
     * XmlMap Parameter für das SessionID Cookie
     */
    public static final String PARAM_COOKIE_SESSIONID = "xmaps.project.cookie_sessionid";
    /**
     * XmlMap Parameter für das CIS Authentifizierungs-Cookie
     */
    public static final String PARAM_COOKIE_CIS_AUTH = "xmaps.project.cookie_auth_flag";
    /**
     * XmlMap Parameter für SAP SSO Single-Sign-On Cookie (MYSAPSSO2)
     */
    public static final String PARAM_COOKIE_SSO_AUTH = "xmaps.project.cookie_sso_auth_flag";
    /**
     * Ablage in Session für die Projektvorgaben der Cookies
     */
    public static final String SESSION_COOKIES = "idea.cookies";
    /**
     * XmlMap-Element für die Abbildung, wo welche Cookies gesetzt/geloescht/ignoriert werden sollen.
     */
    public static final String XML_ELEMENT_COOKIE = "xmaps.xml.element.cookie";
    /**
     * Wird für WebletRequest.getWebletCookieAttribute zurückgegeben,
     * falls ein im Keyparameter angegebenes Cookie nicht gefunden wurde.
     */
    public static final String NO_COOKIE_ELEMENT = "no.cookie.element";
    /**
     * Separator der Cookies in der Liste
     */
    public static final String COOKIE_NAME_SEP = "~";
    /**
     * Separator für zusätzliche Attribute in einem Cookie-Spec-String
     */
    public static final String COOKIE_ATTRIBUTE_VALUE_SEP = "~~~";
    /**
     * Separator zwischen einzelnen Attributen in einer String-Liste
     */
    public static final String COOKIE_ATTRIBUTE_SEP = "#~#~#";
    /**
     * Prefix für Cookies, die die CIS-Authentification enthalten.
     */
    public final static String COOKIE_NAME_CIS_AUTHENTICATION = "reddot.cis.user.";
    /**
     * This is a full cookie name, compared as a whole, unlike the CIS name above, which is a
     * prefix.
     */
    public final static String COOKIE_NAME_SAPSSO_AUTHENTICATION = "MYSAPSSO2";
    /**
     * Schluessel-Name im Cookie-Attribute-String, mit dem die Authentifizierung
     * ueber das Cookie ausgeschaltet werden kann.
     */
    public final static String COOKIE_NO_AUTHENTICATION = "txNoCookieAuth";


    public final static String RDE_COOKIE_PREFIX = "rde#";


    /**
     * Escape string for cookie options in cookie spec file
     */
    public static final String COOKIE_DISABLED_KEY = "disabled";

    /**
     * Escape string for cookie options in cookie spec file
     */
    public static final String COOKIE_ENABLED_KEY = "enabled";

    /**
     * Escape string for cookie options in cookie spec file
     */
    public static final String COOKIE_IDENTIFICATION_KEY = "identify";

    /**
     * Escape string for cookie options in cookie spec file
     */
    public static final String COOKIE_AUTHENTICATION_KEY = "authenticate";

    /**
     * Escape string for cookie options in cookie spec file
     */
    public static final String COOKIE_SESSIONID_KEY = "sessionid";

    /**
     * Escape string for cookie options in cookie spec file
     */
    public static final String COOKIE_PROJECT_DEFAULT_KEY = "projectdefault";

    /**
     * Cookie flag: no cookies
     */
    public static final int COOKIEFLAG_NONE = 0;

    /**
     * Cookie flag: all cookies
     */
    public static final int COOKIEFLAG_ALL = 255;


    /**
     * This flag is a single bit, 0x80, outside the four cookie bits. COOKIEFLAG_ALL (255)
     * therefore already includes it.
     */
    public static final int COOKIEFLAG_AS_IN_PROJECT = 128;


    /**
     * The overrides below only delegate to Weblet. They re-expose the inherited behaviour through
     * this API class, so subclasses can extend it by calling super.
     */
    @Override
    public void init() {
        super.init();
    }

    @Override
    public void handleRequest(final CoaSession session, final WebletRequest request, final WebletResponse response) throws Exception {
        super.handleRequest(session, request, response);
    }

    @Override
    public void handleException(final Throwable th, final CoaSession session, final WebletRequest request, final WebletResponse response) {
        super.handleException(th, session, request, response);
    }

    /**
     * Sets the standard headers; exceptions are logged instead of being propagated.
     */
    @Override
    public void setStandardHeaders(final CoaSession session, final WebletRequest request, final WebletResponse response) {
        // Any exception here is logged at info level and dropped, so header problems never abort
        // the request. Callers cannot tell whether the headers were set.
        try {
            super.setStandardHeaders(session, request, response);
        } catch (Exception ex) {
            logLogger.info("WebletAdapter.setStandardHeaders", ex);
        }
    }

    @Override
    public void prepareRequest(final WebletRequest request) {
        super.prepareRequest(request);
    }

    @Override
    public void prepareRequest(final CoaSession session, final WebletRequest request, final WebletResponse response) {
        super.prepareRequest(session, request, response);
    }

    @Override
    public int getCookieHandlingFlag(final CoaSession session, final WebletRequest request) {
        return super.getCookieHandlingFlag(session, request);
    }

    @Override
    public int readCookiesFromRequest(final CoaSession session, final WebletRequest request) {
        return super.readCookiesFromRequest(session, request);
    }

    @Override
    public int writeCookiesToResponse(final CoaSession session, final WebletRequest request, final WebletResponse response) {
        return super.writeCookiesToResponse(session, request, response);
    }


    /**
     * Returns the type of this weblet.
     *
     * @return WebletType WebletType.
     */
    @Override
    public final WebletInterface.WebletType getWebletType() {
        // This method is final, so every subclass of this adapter always reports itself as
        // EXTERNAL.
        return WebletInterface.WebletType.EXTERNAL;
    }

    /**
     * Ruft ein Weblet auf.
     *
     * @param session         Current session
     * @param request         Current request
     * @param response        Current response
     * @param webletAlias     Alias of weblet to be called.<br>
     *                        The alias has the syntax <code>namespace/webletalias</code>.<br>
     *                        The namespace is optional.<br>
     * @param queryRemainder  Teil der URL, der dem Weblet-Alias folgt.<br>
     * @param parametersAsMap Parameters to be passed to the Weblet.<br>
     *                        Parameter names are the keys of the map.
     * @param requestMode     Spezifizierung wie das Weblet aufgerufen (weitergeleitet werden soll).
     *                        Moegliche Werte: CALLWEBLET_USERDEFINED, CALLWEBLET_HTTPHEADER.
     */
    public final void callWeblet(final CoaSession session, final WebletRequest request, final WebletResponse response, final String webletAlias, final String queryRemainder, final Map parametersAsMap, final int requestMode) throws Exception {
        // The query-string argument is passed as null because parameters come only from the map
        // here.
        WebletResponseUtils.callWeblet(session, request, response, webletAlias, queryRemainder, parametersAsMap, null, requestMode);
    }

    /**
     * Ruft ein Weblet auf.
     *
     * @param session         Current session
     * @param request         Current request
     * @param response        Current response
     * @param webletAlias     Alias of weblet to be called.<br>
     *                        The alias has the syntax <code>namespace/webletalias</code>.<br>
     *                        The namespace is optional.<br>
     * @param queryRemainder  Teil der URL, der dem Weblet-Alias folgt.<br>
     * @param parametersAsMap Parameters to be passed to the Weblet.<br>
     *                        Parameter names are the keys of the map.
     */

    public final void callWeblet(final CoaSession session, final WebletRequest request, final WebletResponse response, final String webletAlias, final String queryRemainder, final Map parametersAsMap) throws Exception {
        // Request mode 0 matches neither CALLWEBLET_USERDEFINED nor CALLWEBLET_HTTPHEADER. How the
        // call is forwarded is left to WebletResponseUtils.
        WebletResponseUtils.callWeblet(session, request, response, webletAlias, queryRemainder, parametersAsMap, null, 0);
    }

    /**
     * Ruft ein Weblet auf.<br>
     *
     * @param session                 Current session
     * @param request                 Current request
     * @param response                Current response
     * @param webletAlias             Alias of weblet to be called.<br>
     *                                The alias has the syntax <code>namespace/webletalias</code>.<br>
     *                                The namespace is optional.<br>
     * @param queryRemainder          Teil der URL, der dem Weblet-Alias folgt.<br>
     * @param parametersAsQueryString
     *                                Parameters to be passed to the Weblet, as query string.
     * @param requestMode             Spezifizierung wie das Weblet aufgerufen (weitergeleitet werden soll).
     *                                Moegliche Werte: CALLWEBLET_USERDEFINED, CALLWEBLET_HTTPHEADER.
     */
    public final void callWeblet(final CoaSession session, final WebletRequest request, final WebletResponse response, final String webletAlias, final String queryRemainder, final String parametersAsQueryString, final int requestMode) throws Exception {
        // The map argument is passed as null because parameters come only from the query string
        // here.
        WebletResponseUtils.callWeblet(session, request, response, webletAlias, queryRemainder, null, parametersAsQueryString, requestMode);
    }

    /**
     * Ruft ein Weblet auf.<br>
     *
     * @param session                 Current session
     * @param request                 Current request
     * @param response                Current response
     * @param webletAlias             Alias of weblet to be called.<br>
     *                                The alias has the syntax <code>namespace/webletalias</code>.<br>
     *                                The namespace is optional.<br>
     * @param queryRemainder          Teil der URL, der dem Weblet-Alias folgt.<br>
     * @param parametersAsQueryString
     *                                Parameters to be passed to the Weblet, as query string.
     */
    public final void callWeblet(final CoaSession session, final WebletRequest request, final WebletResponse response, final String webletAlias, final String queryRemainder, final String parametersAsQueryString) throws Exception {
        // Request mode 0 matches neither CALLWEBLET_* constant, like the map variant without a
        // request mode.
        WebletResponseUtils.callWeblet(session, request, response, webletAlias, queryRemainder, null, parametersAsQueryString, 0);
    }

    /**
     * Returns the alias of this weblet.
     *
     * @return String The alias of the weblet.
     * @see #getWebletType
     */
    @Override
    public final String getAlias() {
        // Made final so subclasses cannot change the alias under which the weblet is registered.
        return super.getAlias();
    }

    /**
     * Returns information about this weblet.
     *
     * @return Info string
     */
    @Override
    public String getWebletInfo() {
        // For example: "Weblet instance: alias=news / class=com.example.NewsWeblet".
        return "Weblet instance: alias=" + getAlias() + " / class=" + getClass().getName();
    }



    @Override
    public String getCpsSessionIdCookieName(WebletRequest req) {
        return super.getCpsSessionIdCookieName(req);
    }
}
