package de.elvotec.idea.bb.weblet.support;

import com.weldero.deliveryserver.authentication.AuthenticationConstants;
import com.weldero.deliveryserver.authentication.AuthenticationUtils;
import com.weldero.deliveryserver.clustercommunication.replication.api.ClusterReplicationKey;
import com.weldero.deliveryserver.clustercommunication.replication.api.ClusterReplicationUtils;
import com.weldero.deliveryserver.clustercommunication.replication.model.Modification;
import com.weldero.deliveryserver.clustercommunication.replication.model.SerializableModification;

import de.elvotec.api.CoaException;
import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.apiutil.common.session.AbstractCoaSession;
import de.elvotec.idea.apiutil.common.session.CoaWebletSession;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.ProcessInfo;
import de.elvotec.idea.bb.base.ReservedSessionAttributes;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.SessionFixUserData;
import de.elvotec.idea.bb.base.SessionUserData;
import de.elvotec.idea.bb.cache.CacheEntry;
import de.elvotec.idea.bb.cache.SmallCache;
import de.elvotec.idea.bb.client.ClientBroker;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.Weblet;
import de.elvotec.idea.bb.client.WebletCache;
import de.elvotec.idea.bb.client.WebletInterface;
import de.elvotec.idea.bb.client.WebletSessionPool;
import de.elvotec.idea.bb.client.WebletSessionUtils;
import de.elvotec.idea.bb.event.Event;
import de.elvotec.idea.bb.event.EventContext;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.bb.pam.GUID;
import de.elvotec.idea.bb.server.ServerInfoImpl;
import de.elvotec.idea.bb.weblet.support.webform.WebFormConstants;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.Base64;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.URIHelper;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.Requestor;
import de.elvotec.util.bind.ResourceBinder;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpSession;

@RevisionInfo(revision = "$Revision: 1.288.2.1 $", name = "$Name: 11.0.0.329_201201102318 $")
public class WebletSession extends Session implements Serializable, WebFormConstants {

    private static final long serialVersionUID = -740324007004284339L;

    private static final Logger logger = LoggerFactory.getLogger(BasicLoggerConstants.SESSION);

    public static final String KEY_REMOTEADDRESS = "rde-rd:remote-address";
    public static final String WITHIN_LOGIN = "rde.withinlogin";
    public static final String WITHIN_STARTUPFRAMES = "rde.withinstartupframes";

    public static final int OUTPUT_AS_STREAM = 0;
    public static final int OUTPUT_AS_STRING = 1;

    public static final String SESSION_XSL_ID = "rde-rd:session.xsl.id";
    public static final String SESSION_XML_ID = "rde-rd:session.xml.id";

    private String currentUrl;

    private ClientBroker clientBroker;

    private transient javax.servlet.http.HttpSession httpSession;

    /**
     * URL recorded when the session processing of a request failed
     */
    private String exceURL;

    /**
     * last recorded URL returned by getExceURL(true)
     */
    private String lastExceURL;

    private final transient Set<String> cookieWebletAliasesRead;
    
    /**
     * number of requests counted for this session
     */
    private AtomicLong requestCount;
    
    private transient String remoteAddrKey;
    
    private IdeaSessionData ideaSessionData;

    private transient List<String> coqIds;

    /**
     * are we in session cache or checked out
     */
    private WebletSessionPool.WebletSessionPoolType cacheType;

    // ---------------------------
    /**
     * creates a new WebletSession and initalizes info for the bb
     * 
     * @param aSessionId
     * @return
     */
    public static WebletSession newInstance(final WebletSessionPool.WebletSessionPoolType cacheType, final String aSessionId, final Locale aLocale) {
        final WebletSession result = new WebletSession(cacheType);
        result.init(aSessionId, aLocale);
        return result;
    }

    /**
     * constructor for cachable session
     */
    private WebletSession(final WebletSessionPool.WebletSessionPoolType cacheType) {
        super(null);
        this.cacheType = cacheType;
        // The set is final and transient. After deserialization it would be null, and all access
        // to it is synchronized except the read in hasToReadCookiesForWebletAlias().
        this.cookieWebletAliasesRead = new HashSet<String>(3);
    }

    @Override
    public final void init(final String aSessionId, final Locale aLocale) {
        super.init(aSessionId, aLocale);
        this.clientBroker = new ClientBroker(this);
        this.clientBroker.init();
        this.setCache(new SmallCache("session:" + aSessionId));
        // init() runs again on reuse (from destroy), so the existing idea data is cleared rather
        // than replaced.
        if (this.ideaSessionData != null)
            this.ideaSessionData.clear();
        this.coqIds = new ArrayList<String>();
        this.httpSession = null;
        this.cookieWebletAliasesRead.clear();
        this.requestCount = new AtomicLong();
        this.remoteAddrKey = "";

        // user's guidString must be unique
        forceGuidString();
    }

    // ---------------------------
    @Override
    public int getSessionType() {
        return 1;
    }

    @Override
    public AbstractCoaSession getWrappedSession() {
        // Created lazily and cached. This is not synchronized, so concurrent first calls may build
        // two wrappers.
        if (this.wrapperSession == null)
            this.wrapperSession = new CoaWebletSession(this);
        return this.wrapperSession;
    }

    // ------------------- Access to appserver ------------------------------------
    /**
     * executes a synchronous command on the appserver
     */
    @Override
    public IoletResponse executeIoletRequest(final IoletRequest request) throws Exception {
        // The cast requires an IoletRequestImpl, and a client broker must be present.
        return this.getClientBroker().handleRequest((IoletRequestImpl) request);
    }

    /**
     * executes a synchronous command on the appserver. it will be fired without synchronizing access to
     * appserver session.
     */
    @Override
    public IoletResponse executeIoletRequestUnsynchronized(final IoletRequest request) throws Exception {
        return this.getClientBroker().handleRequestUnsynchronized((IoletRequestImpl) request);
    }

    /*
     * @see de.elvotec.idea.bb.base.Session
     */
    static public String[] reinitValueKeys = {

                                             // masterservlet
            "rde-rd:idea.masterservlet.useragent",
            "rde-rd:idea.masterservlet.remoteaddr",
            "rde-rd:idea.masterservlet.firsturl",
            "rde-rd:idea.masterservlet.projectid",
            "rde-rd:idea.masterservlet.homeurl",
            // not from session
            "rde-rd:remote-address",
            // session infos
            "rde-rd:sid",
            // rdelogin redirects
            "rdePreviewSessionId", "rdeAdminSessionId",
            // portlet session keys
            "rde-rd:xmaps.reddot", "rde-rd:xmaps.preview"
            // @ATTENTION: keep only not inherited values here!
                                             };

    @Override
    public String[] getReinitValueKeys() {
        return reinitValueKeys;
    }

    @Override
    public Map<String, Object> getReinitInfo(Map<String, Object> reinitInfo) {
        logger.trace("WebletSession getReinitInfo sessionId={}", this.sessionId);
        reinitInfo = super.getReinitInfo(reinitInfo);
        if (reinitInfo == null)
            reinitInfo = new HashMap<String, Object>();

        // The transient httpSession and remoteAddrKey are carried through the map so that a
        // destroy that keeps reinit values can restore them.
        reinitInfo.put("weblet-session-field-currenturl", this.currentUrl);
        reinitInfo.put("weblet-session-field-httpsession", this.httpSession);
        reinitInfo.put("weblet-session-field-remoteaddr", this.remoteAddrKey);
        return reinitInfo;
    }

    @Override
    public void restoreReinitInfo(Map<String, Object> reinitInfo) {
        logger.trace("WebletSession restoreReinitInfo sessionId={}", sessionId);
        super.restoreReinitInfo(reinitInfo);

        // The map must hold these keys. A missing entry restores null for remoteAddrKey, bypassing
        // the "" normalization in setRemoteAddrKey().
        this.currentUrl = (String) reinitInfo.get("weblet-session-field-currenturl");
        this.httpSession = (HttpSession) reinitInfo.get("weblet-session-field-httpsession");
        this.remoteAddrKey = (String) reinitInfo.get("weblet-session-field-remoteaddr");
    }

    public void destroyAppServerSession() {
        try {
            // tell the appserver to invalidate our session
            this.clientBroker.destroySession();
            // The broker is cleared only when destroySession() succeeds. After a failure the old
            // broker stays in place.
            this.clientBroker = null;
        } catch (Exception ex) {
            logger.info("invalidateSession SID={} warning: problem while destroying the session", ex, this.sessionId);
        }
    }

    public void buildAppServerSession() {
        // make a connection to the client
        this.clientBroker = new ClientBroker(this);
        this.clientBroker.init();
    }

    // ---------------------------
    @Override
    public void destroy() {
        // destroy including the session id
        this.destroy(4);
    }

    @Override
    public void destroy(int mode) {
        logger.trace("WebletSession destroy sessionId={} mode={} done", this.sessionId, mode);

        Map<String, Object> reinitInfo = null;
        // bit 1: keep the reinit values
        if ((mode & 1) > 0) {
            // @ATTENTION has to be called before reinit()!
            reinitInfo = this.getReinitInfo(null);
            mode = mode & ~1;
        }

        // The user and default project are read before the base session is destroyed, because
        // fireOnSessionIsClosedEvent() needs them after the session state is gone.
        final User oldSessionUser = getSessionUserData().getUser();
        final String rdeDefaultProjectId = (String) getAttribute("rdeDefaultProjectId");

        // destroy base session
        super.destroy(mode);

        // destroy idea
        if (this.ideaSessionData != null)
            this.ideaSessionData.clear();
        this.clientBroker = null;
        this.httpSession = null;
        getValues().clear();

        // This fires for every mode, including one that keeps the session id. It passes the id
        // before bit 4 can null it.
        fireOnSessionIsClosedEvent(oldSessionUser, rdeDefaultProjectId, this.sessionId);

        // id (bit 4: drop the session id)
        if ((mode & 4) > 0) {
            this.sessionId = null;
            this.removeValue("rde-rd:sid");
        } else {
            // init() builds a new ClientBroker, cache, coq id list and request counter, and
            // assigns a new GUID string.
            init(this.sessionId, this.sessionLocale);
            if (reinitInfo != null)
                this.restoreReinitInfo(reinitInfo);

            // bit 2: reset the session user data to the anonymous user
            if ((mode & 2) > 0) {
                WebletSessionUtils.setAnonymousUser(this);

                // Other cluster nodes get a REMOVE modification with a null key and value for this
                // session's SESSION source, followed by the current attributes, so they end up
                // matching the reset state.
                if (isClusterReplicatable() && ClusterReplicationUtils.isActive()) {
                    final List<Modification> modifications = new ArrayList<Modification>();
                    // make sure the async REMOVE modification is fired on all other server nodes
                    final SerializableModification serializableModification = new SerializableModification(new ClusterReplicationKey(this.getId(), AttributeConstants.Source.SESSION
                            .name()), null/* key */, null/* value */);
                    modifications.add(serializableModification);

                    // append session's attributes
                    WebletSessionUtils.appendModificationList(this, modifications);

                    // Modifications Change Event
                    ClusterReplicationUtils.addModitification(modifications);
                }
            }
        }

        logger.debug("WebletSession destroy sessionId={} mode={} done", this.sessionId, mode);

    }

    // ---------------------------
    public void setHttpSession(HttpSession aHttpSession) {
        this.httpSession = aHttpSession;
    }

    /**
     * get the first/plain servlet session, or null if it is no longer valid.
     */
    @Override
    @Deprecated
    public HttpSession getHttpSession() {
        // Calling getLastAccessedTime() is a cheap probe. The servlet API throws
        // IllegalStateException on an invalidated session, and that case is reported as null.
        HttpSession result = this.httpSession;
        if (result != null) {
            try {
                result.getLastAccessedTime();
            } catch (IllegalStateException e) {
                e.printStackTrace(Console.ignore);
                result = null;
            }
        }
        return result;
    }

    public <T extends java.io.Serializable> T forceValue(String aName) {
        // The cast is unchecked. A stored value of another type only fails where the caller uses
        // the result.
        T o = (T) this.getValue(aName);
        // If no value available search in idea session data
        if (o == null && this.getIdeaSessionData() != null) {
            o = (T) this.getIdeaSessionData().makeDefaultValue(aName);
        }
        return o;
    }

    /**
     * this method is calls by putValue() for every stored value. the method can use several additional asserts for
     * special values and assert a storing without the real putValue. This is also used by repliation MOD
     * 
     * @param aName
     * @param aValue
     * @return
     */
    @Override
    public Object forceSessionValueAssertions(String aName, Object aValue) {
        Object val = super.forceSessionValueAssertions(aName, aValue);
        // Any exception from these checks is logged and swallowed, so the value returned is
        // whatever val held when the failure happened, which may be the unchanged aValue.
        try {
            // If one sets a user with the login of the already signed in user,
            // the session user object is kept. The editing must always be made on session.getUser() object!
            if (aName.equals("idea.user.user")) {
                // When the same login is set again as a different object, the object already in
                // the session is stored instead. Edits must therefore go through
                // session.getUser(), or they would apply to a copy.
                if (aValue instanceof User && getSessionUserData().getUser() != null && ((User) aValue).getLogin() != null && getSessionUserData().getUser().getLogin() != null
                        && ((User) aValue).getLogin().equals(getSessionUserData().getUser().getLogin())) {
                    // The two objects are compared by hashCode, so whether the swap happens
                    // depends on how User defines hashCode.
                    if (aValue.hashCode() != getSessionUserData().getUser().hashCode()) {
                        logger
                                .debug("WebletSession putValue name={}assertion: editing the user of actual session must be done on session.getUser() object", aName);
                        val = getSessionUserData().getUser();
                    }
                }
                // if user changes, all dependant values are removed
                logger.debug("WebletSession putValue name={}assertion: setting the user to edit removes all dependant session values", aName);
                // Every user change, including setting the same user again, drops all values under
                // the "idea.user." and "idea.attr." prefixes, because they depend on the user.
                removeValues("idea.user.");
                removeValues("idea.attr.");
            }
            // we take care that the current content changes if the session content changed
            else if (aName.equals("xmaps.content")) {
                // has the content GUID of the page really changed?
                if (aValue != null) {
                    StandardContent old = (StandardContent) getValue(aName);
                    // The current content attribute is removed only when the GUID string really
                    // changes. Setting the same page again keeps it.
                    if (old == null || !BasicStringTool.equals(old.getGuidString(), ((StandardContent) aValue).getGuidString())) {
                        logger.debug("WebletSession putValue name={}assertion: If SESSION_CONTENT changes, SESSION_CURRENT_ATTR will be removed", aName);
                        removeValue("idea.icntattr.current");
                    }
                }

                // check if existing forms are consistent with content type!
                if (aValue != null) {
                    if (!BAO.StandardContent().checkTypeConsistence((StandardContent) aValue)) {
                        logger.debug("WebletSession putValue name={}assertion: SESSION_CONTENT cannot be set with a content which is not type-consistent", aName);
                        // Returning null here means a content that fails the type check is not
                        // stored as given.
                        val = null;
                    }
                }

            }
        } catch (Exception ex) {
            logger.log("", ex);
            logger.debug("WebletSession putValue name={}error while forceSessionValueAssertions", aName);
        }
        return val;
    }

    /**
     * tells whether the value with the given name needs the assertions of forceSessionValueAssertions(). Conflicts
     * with reserved session attributes are logged.
     * 
     * @param name
     * @return
     */
    @Override
    public boolean forceSessionValueAssertion(String name) {
        boolean overrideAllowed = false;

        if (ReservedSessionAttributes.isKeyReserved(name)) {
            logger.fatal("WebletSession value assertion name:{}Reserved session attribute conflict", name);
        }
        
        // Only these two names get the special handling in forceSessionValueAssertions(). A
        // reserved name is logged as fatal but is not rejected.
        overrideAllowed = "idea.user.user".equals(name) || "xmaps.content".equals(name);
        return overrideAllowed;
    }

    public int getValueAsInteger(final String aName) {
        try {
            final Object value = this.getValue(aName);
            // Returns -1 for a missing value, a value that is neither Integer nor a numeric String
            // (the ClassCastException is caught), or an unparsable string. Callers cannot tell a
            // stored -1 from a failure.
            if (value == null)
                return -1;
            if (value instanceof Integer)
                return ((Integer) value).intValue();
            else {
                return Integer.parseInt((String) value);
            }
        } catch (Exception ex) {
            logger.log("", ex);
            return -1;
        }
    }

    /**
     * method for object cache
     */
    public long getSessionStart() {
        return creationTime;
    }

    // ===========================
    public boolean hasBroker() {
        return this.clientBroker != null;
    }

    private ClientBroker getClientBroker() {
        return this.clientBroker;
    }

    // ---------------------------
    public IoletSession getIoletSession() {
        IoletSession result = null;
        if (this.clientBroker != null)
            result = this.clientBroker.getIoletSession();
        return result;
    }

    // ----- URL building ----------------------
    /**
     * build an url to a named weblet. The sessions ID is appended to the url.
     * 
     * @param webletName
     *            name of the weblet
     * @return url String
     */
    public String buildUrl(final String webletName) {
        return this.buildUrl(webletName, "", true);
    }

    /**
     * build an url to a named weblet. The sessions ID can be suppressed.
     * 
     * @param webletName
     *            name of the weblet
     * @param withSID
     *            true if session should be in, false otherwise
     * @return url String
     */
    public String buildUrl(final String webletName, final boolean withSID) {
        return this.buildUrl(webletName, "", withSID);
    }

    /**
     * build an url to a named weblet. The action is filled.<br>
     * The sessions ID is appended to the url.
     * 
     * @param webletName
     *            name of the weblet
     * @param actionString
     *            name of the first action
     * @return url String
     */
    public String buildUrl(final String webletName, final String actionString) {
        return this.buildUrl(webletName, actionString, true);
    }

    public String buildAction(final String prj, final String xsl, final String xml) {
        final StringBuilder result = new StringBuilder();
        result.append(prj).append("/");
        if (!BasicStringTool.isEmptyString(xsl)) {
            result.append(xsl).append("/");
            // append the xsl/xml separator if xml names are not unique across projects
            if (!ProjectPropertyUtils.getProjectUniquess(prj)) {
                result.append(ProjectPropertyUtils.getXslXmlSeparator()).append("/");
            }
        }
        ProjectPropertyUtils.appendEncodedContentName(result, prj, xml);

        return result.toString();
    }

    /**
     * build an url to a named weblet. The action is filled.<br>
     * The sessions ID can be suppressed.
     * 
     * @param webletName
     *            name of the weblet
     * @param actionString
     *            name of the first action
     * @param withSID
     *            true if session should be in, false otherwise
     * @return url String
     */
    public String buildUrl(final String webletName, final String actionString, final boolean withSID) {
        // each space separated token of actionString becomes a path segment
        StringTokenizer actionTokens = new StringTokenizer(actionString == null ? "" : actionString, " ");
        StringBuilder suffixBuilder = new StringBuilder();
        // With zero tokens the string is empty or only spaces, so any spaces are appended verbatim
        // after one "/".
        if (actionTokens.countTokens() == 0) {
            if (actionString != null) {
                suffixBuilder.append("/").append(actionString);
            }
        } else {
            while (actionTokens.hasMoreTokens()) {
                suffixBuilder.append("/").append(actionTokens.nextToken());
            }
        }
        return buildUrlSuffix(webletName, suffixBuilder.toString(), withSID);
    }

    /**
     * Side effect: every URL built here is also stored as currentUrl.
     */
    public String buildUrlSuffix(final String webletName, final String suffix, final boolean withSID) {
        final ServerInfoImpl serverInfo = ServerInfoImpl.getInstance();
        // which URI prefix?
        String prefix = serverInfo.getRdeAbsolutePrefix();
        String wblName = webletName;
        if (BasicStringTool.isEmptyString(wblName)) {
            wblName = serverInfo.getDefaultWebletName();
        }
        final Weblet weblet = (Weblet) WebletCache.getWeblet(wblName, true);
        // Weblets that are unknown or of IDEA type get the IDEA prefix. All others keep the RDE
        // prefix.
        if (weblet == null || weblet.getWebletType() == WebletInterface.WebletType.IDEA) {
            prefix = serverInfo.getIdeaAbsolutePrefix();
        }

        final StringBuilder url = new StringBuilder();
        url.append(prefix).append("/").append(wblName);
        // The session id goes in only when one exists, the caller asked for it and the session is
        // not marked invalid. Example: prefix/name/SID/action.
        if (this.getId() != null && withSID && !isMarkedAsInvalid())
            url.append("/").append(this.getId());
        if (suffix != null && suffix.length() > 0) {
            // A suffix without a leading slash gets one, so "x" and "/x" give the same URL.
            if (suffix.charAt(0) != '/')
                url.append("/");
            url.append(suffix);
        }

        this.currentUrl = url.toString();
        return this.currentUrl;
    }

    /**
     * build an url to a named weblet. The action is filled.<br>
     * The sessions ID is appended to the url.
     * 
     * @param webletName
     *            name of the weblet
     * @param HomeName
     *            name of the first action
     * @param params
     *            parameters to add to the urls
     * @return url String
     */
    public String buildUrl(final String webletName, final String HomeName, final String params) {
        // A null params string falls back to the plain URL with no "?" added.
        if (params == null) {
            return this.buildUrl(webletName, HomeName);
        }

        final StringTokenizer st = new StringTokenizer(params, "&");
        final StringBuilder appendStr = new StringBuilder();
        while (st.hasMoreTokens()) {
            final String token = st.nextToken();
            final int index = token.indexOf('=');
            if (index != -1) {
                // Only the first '=' splits name from value, and each part is encoded separately.
                // Example: "a=b=c" gives name "a" and value "b=c".
                appendStr.append(URIHelper.encode(token.substring(0, index))).append('=').append(URIHelper.encode(token.substring(index + 1)));
            } else {
                // A token without '=' is encoded as a whole and appended as a bare name.
                appendStr.append(URIHelper.encode(token));
            }
            if (st.hasMoreTokens()) {
                appendStr.append('&');
            }
        }
        return this.buildUrl(webletName, HomeName) + "?" + appendStr.toString();
    }

    public String buildUrl(final String webletName, final String HomeName, final String[] params) {
        String url = this.buildUrl(webletName, HomeName);
        if (params != null) {
            // Unlike the String[][] and Map variants, this always adds "?", even when the query
            // string comes out empty.
            url += "?" + URIHelper.stringArrayToQueryString(params);
        }
        return url;
    }

    public String buildUrl(final String webletName, final String HomeName, final String[][] params) {
        String url = this.buildUrl(webletName, HomeName);
        if (params != null) {
            String additionalQueries = URIHelper.stringArrayToQueryString(params);
            if (additionalQueries.length() > 0) {
                url += "?" + additionalQueries;
            }
        }
        return url;
    }

    public String buildUrl(final String webletName, final String HomeName, final Map<String, ? extends Object> params) {
        String url = this.buildUrl(webletName, HomeName);
        if (params != null) {
            String additionalQueries = URIHelper.mapToQueryString(params);
            if (additionalQueries.length() > 0) {
                url += "?" + additionalQueries;
            }
        }
        return url;
    }

    public String getCurrentUrl() {
        return this.currentUrl;
    }

    // -------------------------------------------------------------------------
    @Override
    public void setSessionUserData(final SessionUserData sessionUserData) {
        // the old session data should be cleaned up in any case
        clearUserSpecificSessionData();
        // Called before the new data is set, so the portal data that gets cleared belongs to the
        // outgoing user.
        if (sessionUserData == null) {
            // an anonymous user is created if session data is null
            final User user = BAO.User().newUser();
            // Null means switch to a new anonymous user. The iolet session is not updated in this
            // branch.
            super.setSessionUserData(new SessionFixUserData(user, null));
        } else {
            super.setSessionUserData(sessionUserData);
            // Requires the given data to carry a user, since getLogin() is called on it directly.
            logger.mdcSet("user", sessionUserData.getUser().getLogin());
            this.setWithinLogin(false);
            this.setWithinStartupFrames(false);

            // switch the user in AppServer!
            getIoletSession().setSessionUserData(sessionUserData);
        }

        // Runs in both branches, so the stored locale string always follows the current locale.
        this.setAttribute("rdeCurrentLocale", LocaleUtils.toString(getLocale()));
    }

    /**
     * The common cleanup action while changing the user obj. (and not only at logout!) Keeps the session ID.
     */
    private void clearUserSpecificSessionData() {
        // the list of webet alias names for which cookie has been read could be reset
        this.clearCookieWebletAliasesRead();

        // portlet session values
        this.getSessionUserData().getSessionPortalApplicationData().clearPortalApplicationInstances(this);

        // bind remove
        ResourceBinder.getInstance().unbind(this.getId());
    }

    /**
     * get the IDEA session data
     * 
     * @return The ideaSessionData
     */
    public IdeaSessionData getIdeaSessionData() {
        return ideaSessionData;
    }

    /**
     * set idea session data
     * 
     * @param ideaSessionData
     *            WebletSession association
     */
    public void setIdeaSessionData(IdeaSessionData ideaSessionData) {
        this.ideaSessionData = ideaSessionData;
    }

    public void setWithinLogin(boolean val) {
        if (val)
            this.putValue(WITHIN_LOGIN, "true");
        else
            this.removeValue(WITHIN_LOGIN);
    }

    public boolean getWithinLogin() {
        boolean result = BasicStringTool.isPositive((Object) this.getValue(WITHIN_LOGIN));
        return result;
    }

    public void setWithinStartupFrames(boolean val) {
        if (val)
            this.putValue(WITHIN_STARTUPFRAMES, "true");
        else
            this.removeValue(WITHIN_STARTUPFRAMES);
    }

    public boolean getWithinStartupFrames() {
        boolean result = BasicStringTool.isPositive((Object) this.getValue(WITHIN_STARTUPFRAMES));
        return result;
    }

    @Override
    public void log() {
        try {
            super.log();
            if (logger.isDebugEnabled()) {
                logger.debug("---------------------");
                if (logger.isTraceEnabled()) {
                    logger.trace("- clientBroker {}", this.clientBroker != null ? this.clientBroker.hashCode() : "-");
                    logger.trace("- httpSession {}", this.httpSession == null ? "null" : this.httpSession.toString());
                    logger.trace("- sessionLocale {}", LocaleUtils.toString(this.sessionLocale));
                    logger.trace("- ideaSessionData {}", this.ideaSessionData);
                }
            }
        } catch (Throwable t) {
            logger.log("WebletSession.log" , t);
        }
    }

    /**
     * return weblet session data as String
     */
    @Override
    public String toString() {
        String webSessionString = null;
        StringBuilder tempBuf = new StringBuilder();
        tempBuf.append("WebletSession ");
        tempBuf.append(" Session Id = ");
        tempBuf.append(this.sessionId);
        tempBuf.append(" Session Start = ");
        tempBuf.append((new Timestamp(this.creationTime)).toString());
        tempBuf.append(" Values = { ");
        tempBuf.append(this.getValuesAsString());
        tempBuf.append(this.getUserAsString());
        tempBuf.append(" Locale = ");
        LocaleUtils.append(tempBuf, this.sessionLocale);
        tempBuf.append(" Last Access = ");
        tempBuf.append((new Timestamp(this.lastAccessedTime)).toString());
        tempBuf.append(" Current URL = ");
        tempBuf.append(this.currentUrl);
        tempBuf.append(" ").append(this.ideaSessionData);
        webSessionString = tempBuf.toString();
        return webSessionString;
    }

    /**
     * return all session values as one String
     */
    public String getValuesAsString() {
        String valuesString = null;
        try {
            StringBuilder tempBuf = new StringBuilder();
            if (this.getValues() != null) {
                Iterator keys = this.getValues().keySet().iterator();

                while (keys.hasNext()) {
                    try {
                        String tempKey = (String) keys.next();
                        Object tempValue = this.getValue(tempKey);
                        tempBuf.append(" { Key = ");
                        tempBuf.append(tempKey);
                        tempBuf.append(" Value = ");
                        // A value that is this session itself prints as "this" instead of
                        // recursing through toString().
                        if (tempValue != this) {
                            // A null value throws here. The exception is caught per key, and
                            // "VALUE EXCEPTION" is written for that entry.
                            String tempString = tempValue.toString();
                            // Long values are cut to 40 characters plus "..." to keep the log line
                            // short.
                            if (tempString.length() > 40) {
                                tempString = tempString.substring(0, 40) + "...";
                            }
                            tempBuf.append(tempString);
                        } else {
                            tempBuf.append("this");
                        }
                        tempBuf.append(" } ");
                    } catch (Exception ex) {
                        logger.log("WebletSession.getValuesAsString", ex);
                        tempBuf.append("VALUE EXCEPTION } ");
                    }
                }
            } else {
                tempBuf.append(" null ");
            }

            tempBuf.append(" } ");
            valuesString = tempBuf.toString();
        } catch (Exception ex) {
            logger.log("WebletSession.getValuesAsString", ex);
            valuesString = "NO VALUES AVAILABLE";
        }

        return valuesString;
    }

    /**
     * return User as String
     */
    public String getUserAsString() {
        String userString = null;
        StringBuilder tempBuf = new StringBuilder();
        tempBuf.append(" User = { ");
        if (this.getSessionUserData().getUser() != null) {
            tempBuf.append(this.getSessionUserData().getUser().toString());
        } else {
            tempBuf.append(" null ");
        }

        tempBuf.append(" } ");
        userString = tempBuf.toString();
        return userString;
    }

    // --------------------------------------------------------------------------
    /**
     * records the URL of the given request, used when the session processing of that request failed
     */
    public void updateExceURL(WebletRequestImpl webletRequest) {
        this.exceURL = webletRequest.toUrl(true);
    }

    /**
     * @param url
     */
    public void setExceURL(final String url) {
        this.exceURL = url;
    }

    /**
     * returns the recorded URL. With reset the URL is cleared, and null is returned if it equals the URL returned by
     * the previous reset.
     * 
     * @return
     */
    public String getExceURL(boolean reset) {
        // With reset, the same URL is never handed out twice in a row: if it equals the URL
        // returned by the previous reset, null is returned. The stored URL is cleared in every
        // reset case.
        String url = this.exceURL;
        if (reset) {
            if (this.exceURL != null && this.exceURL.equals(this.lastExceURL)) {
                url = null;
            } else {
                this.lastExceURL = this.exceURL;
            }
            this.exceURL = null;
        }
        return url;
    }

    /**
     * gets called whenever the weblet with the given id is about to request the cookie values (comma separated) in a
     * request. So the need to read the cookie values would not exist for the requests of that weblet in this session
     */
    public void addCookieWebletAliasesRead(final String anAlias) {
        synchronized (this.cookieWebletAliasesRead) {
            this.cookieWebletAliasesRead.add(anAlias);
        }
    }

    /**
     * removes the given weblet alias from the aliases whose cookies have been read
     */
    public void removeCookieWebletAliasesRead(final String anAlias) {
        synchronized (this.cookieWebletAliasesRead) {
            this.cookieWebletAliasesRead.remove(anAlias);
        }
    }

    /**
     * clears the aliases whose cookies have been read
     */
    public void clearCookieWebletAliasesRead() {
        synchronized (this.cookieWebletAliasesRead) {
            this.cookieWebletAliasesRead.clear();
        }
    }

    /**
     * tells whether the weblet with the given alias still has to read its cookies in this session
     * 
     * @param anAlias
     *            string, not null
     * @return true if the weblet with the given alias must read its cookies. false if the weblet with the given alias
     *         must not read the cookies
     */
    public boolean hasToReadCookiesForWebletAlias(final String anAlias) {
        boolean result = true;

        // The read is not synchronized, unlike the writes to the same set.
        result = !this.cookieWebletAliasesRead.contains(anAlias);
        logger.trace("Session hasToReadCookiesForWebletAlias seesion={} weblet={} hasToRead={}", this.getId(), anAlias, result);

        return result;
    }

    @Override
    public int assignUserTrusted(final String aName) {
        return this.assignUserTrusted(aName, null);
    }

    @Override
    public int assignUserTrusted(final String aName, final String aDirectoryService) {
        return this.assignUser(aName, null, true, aDirectoryService, null);
    }

    @Override
    public int assignUserTrusted(final String aName, final String aDirectoryService, final String aProjectId, final int aSessionMultiplicityType) {
        return this.assignUser(aName, null, true, aDirectoryService, aProjectId, aSessionMultiplicityType, null);
    }

    @Override
    public int assignUser(final String aName, final String aPwd) {
        return this.assignUser(aName, aPwd, false, null, null);
    }

    @Override
    public int assignUser(final String aName, final String aPwd, final String aDirectoryService) throws CoaException {
        return this.assignUser(aName, aPwd, false, aDirectoryService, null);
    }

    @Override
    public int assignUser(final String aName, final String aPwd, final String aDirectoryService, final String aProjectId, final int aSessionMultiplicityType) throws CoaException {
        return this.assignUser(aName, aPwd, false, aDirectoryService, aProjectId, aSessionMultiplicityType, null);
    }

    public int assignUser(final String aName, final String aPwd, final boolean aTrustedAssigment, final String aDirectoryService, final WebletRequest aWebletRequest) {
        // -2 is passed on as the session multiplicity type, and the project id stays null.
        return this.assignUser(aName, aPwd, aTrustedAssigment, aDirectoryService, null, -2, aWebletRequest);
    }

    /**
     * internal assignment method
     * 
     * @param aName
     * @param aPwd
     * @param aTrustedAssigment
     * @param aDirectoryService
     * @param aWebletRequest
     * @return error code, 0 on success
     */

    public int assignUser(final String aName, final String aPwd, final boolean aTrustedAssigment, final String aDirectoryService, final String aProjectId, final int aSessionMultiplicityType,
            final WebletRequest aWebletRequest) {
        return this.assignUser(aName, aPwd, aTrustedAssigment, aDirectoryService, aProjectId, aSessionMultiplicityType, AuthenticationConstants.AuthenticationMethod.API, aWebletRequest);
    }

    /**
     * internal assignment method
     * 
     * @param aName
     * @param aPwd
     * @param aTrustedAssigment
     * @param aDirectoryService
     * @param aProjectId
     * @param aSessionMultiplicityType
     * @param aAuthMethod
     * @param aWebletRequest
     * @return error code, 0 on success
     */
    public int assignUser(final String aName, final String aPwd, final boolean aTrustedAssigment, final String aDirectoryService, final String aProjectId, final int aSessionMultiplicityType,
            final AuthenticationConstants.AuthenticationMethod aAuthMethod, final WebletRequest aWebletRequest) {
        int errorCode = 0;

        // Error -101 covers an untrusted call with no password, or a session with no user at all.
        if ((aPwd == null && !aTrustedAssigment) || this.getSessionUserData().getUser() == null) {
            errorCode = -101;
        } else if (!this.getSessionUserData().getUser().getLogin().equals(aName)) { // we do not login with same name twice
            User authUser = BAO.User().newUser(aName);
            if (aPwd != null) {
                authUser.setPassword(aPwd);
            }
            try {
                errorCode = AuthenticationUtils.handleLogin(this, (WebletRequestImpl) aWebletRequest, authUser, aPwd, aProjectId, null, aAuthMethod, aTrustedAssigment ? AuthenticationConstants.AuthenticationStatus.OK
                        : AuthenticationConstants.AuthenticationStatus.UNKNOWN, null, aDirectoryService, aSessionMultiplicityType, false);
            } catch (Exception ex) {
                logger.error("WebletSession assignUser", ex);
                // Any exception from handleLogin is mapped to error -501.
                errorCode = -501;
            }
        } else {
            logger.info("WebletSession assignUser - user '{}' already assigned to session", aName);
        }
        return errorCode;
    }

    // ===========================
    /**
     * executes a synchronous command on the appserver to get the process info by key
     * 
     * @param key
     * @return the process info, or null on error
     */
    @Override
    public ProcessInfo forceProcessKey(final String key) {
        try {
            // This is sent through the synchronized request path, so it waits on access to the
            // appserver session.
            final IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.IASYNCH, "GetCurrentProcessInfo", null);
            request.setValue("cps.process.key", key);
            final IoletResponseImpl response = (IoletResponseImpl) this.executeIoletRequest(request);
            return (ProcessInfo) response.getValue();
        } catch (Exception e) {
            // Any failure, including a response value that is not a ProcessInfo, gives null.
            logger.log("WebletSession.forceProcessKey: key={}", e, key);
        }
        return null;
    }

    /**
     * get the first process info of the iolet session
     * 
     * @return
     */
    @Override
    public ProcessInfo getFirstProcessInfo() {
        // Requires a client broker. Without one getIoletSession() is null and this throws
        // NullPointerException.
        return this.getIoletSession().getFirstProcessInfo();
    }

    /**
     * get the process info based on key for methods asking for async process outputs
     * 
     * @param key
     * @return
     */
    public ProcessInfo getProcessInfo(String key) {
        final Map<String, ProcessInfo> table = this.getProcessInfos();
        if (table != null) {
            return table.get(key);
        } else {
            return null;
        }
    }

    /**
     * simple getter/setter of the hashtable containing the session's async calls.
     */
    @Override
    public Map<String, ProcessInfo> getProcessInfos() {
        final Map<String, ProcessInfo> result = this.getIoletSession().getProcessInfos();
        return result;
    }

    @Override
    public void setProcessInfos(final Map<String, ProcessInfo> procInfos) {
        // Silently does nothing when there is no client broker, unlike the getters.
        if (this.clientBroker != null)
            this.getIoletSession().setProcessInfos(procInfos);
    }

    /**
     * tries to empty the process info hashtable to allow giving the right return, while async calls are in the queue
     * 
     * @see #setProcessInfos(Map)
     * @return
     */
    @Override
    public Map<String, ProcessInfo> forceProcessInfos() {
        final Map<String, ProcessInfo> result = this.getIoletSession().forceProcessInfos();
        return result;
    }

    /**
     * number of requests counted for this session
     * 
     * @return
     */
    public long getRequestCount() {
        return this.requestCount.get();
    }

    /**
     * increments the request counter
     */
    public void incRequestCount() {
        this.requestCount.incrementAndGet();
    }

    /**
     * find out if async queue is not empty.
     * 
     * @return true, if asych queue is not empty.
     */
    @Override
    public boolean hasActiveProcess() {
        // Safe to call without a broker: in that case the answer is false.
        final boolean result = (this.getIoletSession() == null) ? false : this.getIoletSession().hasActiveProcess();
        return result;
    }

    /**
     * removes the process info with the given key
     * 
     * @param processKey
     * @return the removed process info, or null if the key is null
     */
    @Override
    public ProcessInfo removeProcessInfo(String processKey) {

        if (processKey == null) {
            return null;
        }
        return IoletUtils.removeProcessInfo(this.getIoletSession(), processKey);
    }

    public String getRemoteAddrKey() {
        return remoteAddrKey;
    }

    public void setRemoteAddrKey(String remoteAddrKey) {
        this.remoteAddrKey = remoteAddrKey;
        // Null is normalized to "", so getRemoteAddrKey() never returns null once this has been
        // called.
        if (this.remoteAddrKey == null) {
            this.remoteAddrKey = "";
        }

    }

    /**
     * rough estimate of the memory used by this session
     */
    @Override
    public long getCacheSize(CacheEntry entry) {
    	// A rough estimate: the base size is doubled, string lengths and the idea data size are
    	// added, and each cookie alias counts 7. Example: base 100, URL length 30, no other data
    	// gives 230.
    	long result = super.getCacheSize(entry) * 2l;

    	result += this.currentUrl == null ? 0 : this.currentUrl.length();
    	result += this.ideaSessionData == null ? 0 : this.ideaSessionData.size();
    	result += this.exceURL == null ? 0 : this.exceURL.length();
    	result += this.cookieWebletAliasesRead == null ? 0 : this.cookieWebletAliasesRead.size() * 7;

    	return result;
    }

    // --------------------------------------------------------------------------------------------------------

    /**
     * Fires {@code OnSessionIsClosedEvent} event (i.e. after {@link #destroy(int)})
     * 
     * @param oldSessionUser
     * @param prjId
     * @param requestSessionId
     */
    private void fireOnSessionIsClosedEvent(User oldSessionUser, String prjId, String requestSessionId) {

        if (oldSessionUser != null) {
            EventContext eventCtx = oldSessionUser.getEventContext();
            // project and session id are only added when a project is known
            if (prjId != null && prjId.length() != 0) {
                eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ProjectId", prjId);
                eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.SessionId", requestSessionId);
            }
            Event.fireEvent(null, "de.elvotec.idea.bb.event.OnSessionIsClosedEvent", eventCtx);
        }
    }

    public List<String> getCoqIds() {
        return this.coqIds;
    }

    public void addCoqId(final String aCoqId) {
        // The list is created in init(), so this needs init() to have run, and it is not
        // synchronized.
        this.coqIds.add(aCoqId);
    }

    /**
     * put anything in the server
     * 
     * @param key
     * @param map
     */
    public void putValue(String key, Map<?,?> map) {
        // make it serializable
    	super.putValue(key, (Serializable)map);
    }

    /**
     * put anything in the server
     * 
     * @param key
     * @param collection
     */
    public void putValue(String key, Collection<?> collection) {
        // make it serializable
    	super.putValue(key, (Serializable)collection);
    }

    public Requestor.RequestorType getRequestorType() {
        return this.getSessionUserData().getRequestorType();
    }

    /**
     * where is that session stored?
     * 
     * @return
     */
    public WebletSessionPool.WebletSessionPoolType getCacheType() {
        return cacheType;
    }

    /**
     * Assigns this session a fresh random GUID string, called from init() so every (re)initialised
     * session gets a new one; the loop only exits once the encoded text holds no ";#;" sequence.
     */
    private void forceGuidString() {
        // 30 bytes -> 4*(30/3) = 40chars
        byte[] buf = new byte[30];
        Base64 base64 = new Base64();
        // retry while the encoded string contains the ";#;" delimiter
        String s;
        do {
            // The buffer is refilled on every pass, so each retry encodes new random bytes rather
            // than the same rejected value.
            GUID.getRandomGenerator().nextBytes(buf);
            base64.setDecoded(buf);
            s = base64.getEncoded();
        } while (s.indexOf(";#;") != -1);

        setGuidString(s);
    }
}
