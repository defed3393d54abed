/*
 * Holds the configuration and per-session state of one proxied portal application. init builds a
 * flat map of declared properties from the application's registry subtree and derives from it
 * these values: flags, a timeout, a blob caching time, rule lists, tag-value rules, five header
 * filter maps and a URL mapper. Nested sub-dialogues are flattened into that map, and dynamic
 * dialogues become ordered lists of maps. Runtime properties live in a lazily created map, and
 * cookies sit there under the key "cookies". Cookies arrive through readCookies and
 * initCookiesFromUserAttributes, go out through setCookies, and are written back by
 * flushCookiesToSessionUser. The filter maps and URLs (error redirect, acronym expansion, logout)
 * are rebuilt from the declared properties on each call, so init must run first.
 */
package de.elvotec.portal.app;

import com.weldero.deliveryserver.configuration.api.RegistryUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.bb.attr.AttributeComparator;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.div.URL;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.bb.weblet.support.WebletRequestUtils;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.utils.scheduler.SchedulerTask;
import de.elvotec.liveserver.utils.scheduler.ServerScheduler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import de.elvotec.mlsupport.dom.support.XmlViewableVisitor;
import de.elvotec.portal.proxy.IPortalApplicationCookie;
import de.elvotec.portal.proxy.PortalApplicationCookie;
import de.elvotec.portal.proxy.PortalApplicationFilter;
import de.elvotec.portal.proxy.URLMapper;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.io.IOException;
import java.io.Serializable;
import java.net.URLConnection;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

@RevisionInfo(revision = "$Revision: 67588 $", name = "$Name: 16.0.0.687_201612052302 $")
public class PortalApplication implements Serializable, IPortalApplication, XmlViewable {

    private static final long serialVersionUID = -7172740076438345418L;

    /**
     * General log category, used only when a declared property cannot be read as a String.
     */
    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    /**
     * Category for this class's own diagnostics: registry read errors, cookie persistence errors
     * and logout requests.
     */
    private static final Logger portal_applicationLogger = LoggerFactory.getLogger(LoggerConstants.PORTAL_APPLICATION);

    /**
     * the name of the application
     */
    private String name;

    /**
     * the session, which initialized this object
     */
    private Session owner;

    /**
     * statically declared properties: String values or Lists of property Maps, direct GUI-properties
     */
    private Map<String, Object> declaredProperties;

    /**
     * runtime properties, free for external use
     */
    private Map<String, Object> runtimeProperties;

    /**
     * directly derived from declared Properties; property "app-proxy-rules-type-url"
     */
    private List urlRules;

    /**
     * directly derived from declared Properties; property "app-proxy-rules-type-header"
     */
    private List headerRules;

    /**
     * directly derived from declared Properties; property "app-proxy-rules-type-content"
     */
    private List contentRules;

    /**
     * filteredHeaders[0] app-proxy-header-fields filteredHeaders[1] app-proxy-header-fields-donts filteredHeaders[2]
     * app-proxy-req-header-fields filteredHeaders[3] app-proxy-req-header-fields-donts filteredHeaders[4]
     * app-proxy-req-header-fields-consts
     */
    private Map[] filteredHeaders;

    /**
     * derived "deep" from declared Properties
     */
    private Map tagValueRules;

    /**
     * derived from declared Property "app-proxy-filter-hideurls"
     */
    private boolean urlMapperActiveFlag;

    /**
     * true if declared Property "app-proxy-filter-virtualhost" is set
     */
    private boolean virtualHostFlag;

    /**
     * derived from declared Properties: "app-protocol" string equals "https"
     */
    private boolean httpsFlag;

    /**
     * flag whether to leave value of the passed session id parameter (if present) on all generated proxy urls if set to
     * negative value then generated urls will not contain session id parameter
     */
    private boolean showSessionIdInUrlFlag;

    /**
     * separator used by the URL mapper
     */
    private String urlMapperSeparator;

    /**
     * Built once at the end of init from urlMapperSeparator and urlMapperActiveFlag.
     */
    private URLMapper urlMapper;

    /**
     * Milliseconds: the declared value is in seconds and is multiplied by 1000, so "60" gives
     * 60000 and an unset property gives -1000.
     */
    private long blobCachingTime;

    /**
     * Connection timeout in milliseconds
     */
    private long timeout;

    /**
     * 1 for "app-connection-type-common", otherwise 0
     */
    private int connectionType;

    /**
     * Resets all state and then loads everything for the named application. Steps run in
     * dependency order: the name is needed for the registry path and for the user's cookie
     * attribute. The declared properties are needed before cookies, because addCookie checks the
     * cookie policy properties.
     */
    @Override
    public void init(String inName, Session session) {
        init();
        name = inName;

        // xyz:abc
        int pos = inName.indexOf(':');
        // Only the part before the first colon is kept, so "xyz:abc" selects the registry entry
        // "xyz".
        if (pos != -1) {
            name = name.substring(0, pos);
        }
        owner = session;

        // Without a session, declared properties stay as the empty map from init(), so every
        // property below takes its default and no cookies are loaded.
        if (owner != null) {
            initDeclaredProperties(owner);
            initCookiesFromUserAttributes(session.getSessionUserData().getUser());
        }

        // Set unless the property explicitly reads as negative.
        showSessionIdInUrlFlag = !BasicStringTool.isNegative(getDeclaredProperty("app-proxy-filter-showsid"));

        urlMapperActiveFlag = BasicStringTool.isPositive(getDeclaredProperty("app-proxy-filter-hideurls"));
        urlMapperSeparator = (String) getDeclaredProperty("app-proxy-filter-hideurls-separator");
        virtualHostFlag = getDeclaredProperty("app-proxy-filter-virtualhost") != null;

        String protocol = (String) getDeclaredProperty("app-protocol");
        // Trimmed and case-insensitive, so " HTTPS " also sets the flag.
        httpsFlag = (protocol != null && "https".equalsIgnoreCase(protocol.trim()));

        // Default -1 seconds, so an unset or unparsable value yields -1000 milliseconds.
        blobCachingTime =
                BasicStringTool.toLong(getDeclaredProperty("app-proxy-header-blob-cachingtime"), -1L) * 1000L;

        // Seconds converted to milliseconds with default 0, so "30" gives 30000.
        timeout = BasicStringTool.toLong(getDeclaredProperty("app-timeout"), 0L) * 1000L;

        connectionType = 0;
        // Only this exact value selects type 1; any other value or an absent one leaves 0.
        if ("app-connection-type-common".equals(getDeclaredProperty("app-connection-type"))) {
            connectionType = 1;
        }

        // Each list is null when the property is absent or holds a plain String, because
        // getDeclaredPropertyAsList catches the ClassCastException and returns null.
        contentRules = getDeclaredPropertyAsList("app-proxy-rules-type-content");
        headerRules = getDeclaredPropertyAsList("app-proxy-rules-type-header");
        urlRules = getDeclaredPropertyAsList("app-proxy-rules-type-url");
        initTagValues();

        // Array positions must match the ones getFilteredHeaders maps each property name to.
        filteredHeaders = new Map[5];
        filteredHeaders[0] = initFilteredHeaders("app-proxy-header-fields");
        filteredHeaders[1] = initFilteredHeaders("app-proxy-header-fields-donts");
        filteredHeaders[2] = initFilteredHeaders("app-proxy-req-header-fields");
        filteredHeaders[3] = initFilteredHeaders("app-proxy-req-header-fields-donts");
        filteredHeaders[4] = initFilteredHeaders("app-proxy-req-header-fields-consts");

        // Created after the separator and the active flag are set, because both are read here.
        urlMapper = URLMapper.createURLMapper(getUrlMapperSeparator());
        urlMapper.setIsActive(isUrlMapperActive());

    }

    /**
     * Clears earlier state, including any cookies held in runtime properties. The empty Hashtable
     * keeps getDeclaredProperty working when no session is given.
     */
    private void init() {
        name = null;
        owner = null;
        declaredProperties = new Hashtable<>();
        runtimeProperties = null;
    }

    /**
     * Reads the registry subtree named after the application. If the lookup itself fails, the
     * error is logged with the user's login, or "none", and the declared properties stay empty.
     */
    private void initDeclaredProperties(Session session) {
        declaredProperties = new Hashtable<>();
        try {
            String prefixPath = "reddot.portal.applications." + name;
            Attribute myConfig = RegistryUtils.getAttribute(prefixPath);
            initDeclaredProperties(declaredProperties, myConfig, prefixPath);
        } catch (Exception ex) {
            portal_applicationLogger.info(
                    "*** PortalApplicationInstance name={} initDeclaredProperties error user={}",
                    ex,
                    new Object[]{
                            name, session.getSessionUserData().getUser() == null ? "none" : session.getSessionUserData().getUser().getLogin()});
        }
    }

    /**
     * Walks the children of attr and stores each one under its full path with prefixPath and the
     * following dot removed. For example, prefix "p" and child path "p.app-host" give key
     * "app-host". Sub-dialogues recurse with the same prefix, so their children keep dotted keys
     * such as "app-error-content.app-weblet". Dynamic dialogues become a List of maps, one per
     * child, and each of those maps is keyed relative to that child's own path.
     */
    private void initDeclaredProperties(Map<String, Object> properties, Attribute attr, String prefixPath) {
        Attribute child;
        String key, value;
        int prefixLen;
        if (attr != null) {
            try {
                // The extra 1 skips the dot between the prefix and the child's own name.
                prefixLen = prefixPath == null ? 0 : prefixPath.length() + 1;

                for (Attribute a : BAO.Attribute().getChildIterator(attr)) {
                    child = a;
                    key = BAO.Attribute().getPath(child).substring(prefixLen);
                    value = BAO.Attribute().getValuesAsString(child);
                    // Dialogue markers without children are skipped entirely, so no key is stored
                    // for them.
                    if ("cis-subdialogue".equals(value) || "cis-dyndialogue".equals(value)) {
                        if (!(child.childsIsEmpty())) {
                            if ("cis-subdialogue".equals(value)) {
                                // The marker value is stored under the dialogue's own key before
                                // its children are merged into the same map.
                                properties.put(key, value);
                                initDeclaredProperties(properties, child, prefixPath);
                            } else {
                                // dynamic sub dialogues
                                List<Attribute> dynAttrs = new ArrayList<>();
                                Iterator<Attribute> childIter = BAO.Attribute().getChildIterator(child);
                                if (childIter.hasNext()) {
                                    while (childIter.hasNext()) {
                                        Attribute childChild = childIter.next();
                                        dynAttrs.add(childChild);
                                    }

                                    // order children
                                    Collections.sort(dynAttrs, new AttributeComparator(3));
                                }
                                List<Map<String, Object>> dynList = new ArrayList<>();
                                // The list is stored in the map first and filled afterwards; each
                                // element is a separate Hashtable.
                                properties.put(key, dynList);
                                for (Attribute childChild : dynAttrs) {
                                    Map<String, Object> subProperties = new Hashtable<>();
                                    initDeclaredProperties(subProperties, childChild, BAO.Attribute().getPath(
                                            childChild));
                                    dynList.add(subProperties);
                                }
                            }
                        }
                    } else {
                        // Empty values are not stored, so the getters return null for them just as
                        // for absent keys.
                        if (StringUtils.isEmptyString(value)) {
                            properties.remove(key);
                        } else {
                            properties.put(key, value);
                        }
                    }
                }

            } catch (Throwable t) {
                // Any failure ends the walk at that child; entries already put into the map stay.
                portal_applicationLogger.info(
                        "*** PortalApplicationInstance name={} initDeclaredProperties",
                        t,
                        new Object[]{name});
            }
        }

    }

    /**
     * getter for declared properties
     */
    @Override
    public Map<String, Object> getDeclaredProperties() {
        return declaredProperties;
    }

    @SuppressWarnings("Duplicates")
    @Override
    public String getDeclaredProperty(String aKey, String aDefault) {
        // An absent key gives aDefault. A blank value becomes null only when aDefault is null;
        // with a non-null default, "  " is returned as it is. List-valued keys count as absent,
        // because getDeclaredPropertyAsString yields null for them.
        String result = getDeclaredPropertyAsString(aKey);
        if (result == null) {
            result = aDefault;
        } else if (aDefault == null && (result.trim().length() == 0)) {
            // really no value
            result = null;
        }
        return result;
    }

    @Override
    public String getDeclaredPropertyAsString(String aKey) {
        // A List value raises ClassCastException here, which is logged and turned into null.
        try {
            return (String) getDeclaredProperty(aKey);
        } catch (Exception e) {
            logLogger.info("", e, new Object[0]);
        }
        return null;
    }

    @Override
    public List getDeclaredPropertyAsList(String aKey) {
        try {
            // A String value raises ClassCastException here, which is logged and turned into null.
            return (List) getDeclaredProperty(aKey);
        } catch (Exception e) {
            portal_applicationLogger.info(
                    "*** PortalApplicationInstance name={} getDeclaredPropertyAsList",
                    e,
                    new Object[]{name});
        }
        return null;
    }

    /**
     * returns a declared property from the declaredProperty hashtable
     */
    @Override
    public Object getDeclaredProperty(String aKey) {
        // The null-key guard is needed because Hashtable.get throws NullPointerException for a
        // null key.
        if (getDeclaredProperties() != null && aKey != null) {
            return getDeclaredProperties().get(aKey);
        }
        return null;
    }

    /**
     * all sessions currently have access to the application
     */
    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean isAllowed(Session session) {
        // TODO: check !
        boolean result = true;
        // The session is not examined; every caller gets true.
        return result;
    }

    @Override
    public Object getRuntimeProperty(String aKey) {
        // The map stays null until the first setRuntimeProperty call, and init resets it to null
        // again.
        if (runtimeProperties != null && aKey != null) {
            return runtimeProperties.get(aKey);
        }
        return null;
    }

    @Override
    @SuppressWarnings("Duplicates")
    public Object setRuntimeProperty(String aKey, Object aValue) {
        Object result = null;
        if (aKey != null) {
            if (runtimeProperties == null) {
                runtimeProperties = new Hashtable<>();
            }
            if (aValue == null) {
                result = runtimeProperties.remove(aKey);
            } else {
                result = runtimeProperties.put(aKey, aValue);
            }
        }
        return result;
    }

    /**
     * Empty: the logout request is a separate call, sendLogoutUrl.
     */
    @Override
    public void destroy(Session session) {
    }

    @SuppressWarnings("Duplicates")
    @Override
    public String expandCisUrlAcronyms(InlineFunctionParser inlineFunctionParser, String appUrl) {
        String url = appUrl;
        if ("rdeProtocolHostPort".equals(appUrl)) {
            StringBuilder sb = new StringBuilder();
            String protocol = getDeclaredPropertyAsString("app-protocol");
            if (protocol != null) {
                sb.append(protocol).append("://");
            }
            String host = getDeclaredPropertyAsString("app-host");
            // The "${ip}" host is replaced by the server's IP address only in this branch, not in
            // the rdeBase branch.
            if ("${ip}".equals(host)) {
                ServerInfo serverInfo = Startup.getDiscoverSingleton().get(
                        ServerInfo.class);
                host = serverInfo.getServerIpAddress().getHostAddress();
            }
            String port = getDeclaredPropertyAsString("app-port");
            if (host != null) {
                sb.append(host);
                // An empty port is left out, so no trailing colon appears.
                if (port != null && port.length() > 0) {
                    sb.append(':').append(port);
                }
            }
            url = sb.toString();
        } else if ("rdeBase".equals(appUrl)) {
            StringBuilder sb = new StringBuilder();
            String protocol = getDeclaredPropertyAsString("app-protocol");
            if (protocol != null) {
                sb.append(protocol).append("://");
            }
            String host = getDeclaredPropertyAsString("app-host");
            String port = getDeclaredPropertyAsString("app-port");
            if (host != null) {
                sb.append(host);
                if (port != null && port.length() > 0) {
                    sb.append(':').append(port);
                }
                // The slash is added only when a host is known, so without a host the start path
                // is appended directly after the protocol.
                sb.append('/');
            }

            String startPath = getDeclaredPropertyAsString("app-startpath");
            if (startPath != null) {
                sb.append(startPath);
            }

            url = sb.toString();
        } else if ("rdeLogin".equals(appUrl)) {
            url = getDeclaredPropertyAsString("app-auth-loginurl");
        } else if ("rdeLogout".equals(appUrl)) {
            url = getDeclaredPropertyAsString("app-auth-logouturl");
        } else if ("rdeRelogin".equals(appUrl)) {
            url = getDeclaredPropertyAsString("app-auth-reloginurl");
        }

        if (inlineFunctionParser != null) {
            url = inlineFunctionParser.replaceInlineExpression(url);
        }
        return url;
    }

    @Override
    public void readCookies(URLConnection connection) {
        int i = 0;
        // Header indexes start at 1, and the loop ends at the first index without a key.
        while (true) {
            i++;
            String key = connection.getHeaderFieldKey(i);
            if (key == null) {
                break;
            }
            if (key.equalsIgnoreCase("set-cookie")) {
                String setCookie = connection.getHeaderField(i);

                if (setCookie != null && setCookie.trim().length() > 0) {
                    char quote = 255;
                    IPortalApplicationCookie cookie = null;

                    CharacterIterator iter = new StringCharacterIterator(setCookie);

                    int indexEq = setCookie.indexOf('=');
                    int indexValue;
                    int indexAttr;
                    // Each pass handles one name=value pair found around the '=' at indexEq.
                    while (indexEq != -1) {
                        indexAttr = indexValue = indexEq;

                        char c = iter.setIndex(indexEq);
                        // Walks left from '=' until a boundary or the start of the string; at the
                        // start, indexAttr ends at -1, so the name begins at index 0.
                        while (c != CharacterIterator.DONE && !isBoundary(c)) {
                            c = iter.previous();
                            indexAttr--;
                        }

                        // An '=' without a name before it, as in "=x", is skipped.
                        if (indexAttr + 1 < indexEq) {
                            String attr = setCookie.substring(indexAttr + 1, indexEq).trim();

                            indexValue = indexEq + 1;
                            c = iter.setIndex(indexValue);
                            // Walks right until a boundary; at the end of the string, indexValue
                            // equals its length.
                            while (c != CharacterIterator.DONE && !isBoundary(c, quote)) {
                                c = iter.next();
                                indexValue++;
                            }

                            // An expires date contains a comma and spaces, so the scan stops
                            // early. When "GMT" follows within 25 characters, the value is
                            // extended to end just after it.
                            if ("expires".equalsIgnoreCase(attr)) {
                                int newIndexValue = setCookie.indexOf("GMT", indexValue);
                                if (newIndexValue != -1 && newIndexValue < indexValue + 25) {
                                    while (c != CharacterIterator.DONE && indexValue < newIndexValue + 3) {
                                        c = iter.next();
                                        indexValue++;
                                    }
                                }
                            }

                            // With no quote character, the value starts right after '='; the other
                            // offset skips an opening quote as well.
                            String value = setCookie.substring(indexEq + (quote == 255 ? 1 : 2), indexValue);
                            if (value != null) {
                                value = value.trim();
                            }
                            // Attribute pairs belong to the most recent cookie. Attributes seen
                            // before any cookie name are dropped.
                            if (PortalApplicationCookie.isCookieAttributeName(attr)) {
                                if (cookie != null) {
                                    cookie.setAttribute(attr, value);
                                }
                            } else if (attr.startsWith("$")) {
                                // ignore these cookies
                            } else {
                                // A new cookie name closes the previous cookie, which is stored
                                // before the new one is started.
                                if (cookie != null) {
                                    addCookie(cookie);
                                }
                                cookie = new PortalApplicationCookie(attr, value, this);
                                if (quote != 255) {
                                    cookie.addDisplayFlag(4);
                                }
                            }
                        }
                        // The search resumes after the parsed value, so an '=' inside a value does
                        // not start a new pair. In "a=b=c", the value is "b=c" and no further pair
                        // is found.
                        indexEq = setCookie.indexOf('=', Math.max(indexEq + 1, indexValue));
                    }
                    // The last cookie of the header is stored here, since no following name closes
                    // it.
                    if (cookie != null) {
                        addCookie(cookie);
                    }
                }
            }
        }
    }

    @SuppressWarnings("Duplicates")
    @Override
    public IPortalApplicationCookie addCookie(IPortalApplicationCookie aCookie) {
        IPortalApplicationCookie previous = null;
        if (aCookie != null) {
            int maxAge = aCookie.getMaxAge();
            if (maxAge == -1 && !BasicStringTool.isNegative(getDeclaredPropertyAsString("app-cookies-session")) ||
                    (maxAge > -1 && !BasicStringTool.isNegative(getDeclaredPropertyAsString("app-cookies-persistent")))) {
                @SuppressWarnings("unchecked")
                Map<String, IPortalApplicationCookie> cookies = (Map<String, IPortalApplicationCookie>) getRuntimeProperty(
                        "cookies");
                if (cookies == null) {
                    cookies = new Hashtable<>();
                    setRuntimeProperty("cookies", cookies);
                }
                previous = cookies.put(aCookie.getName(), aCookie);
            }
        }
        return previous;
    }

    @Override
    public void setCookies(URLConnection connection, Map<String, String> mirror) {
        @SuppressWarnings("unchecked")
        Map<String, IPortalApplicationCookie> cookies = (Map<String, IPortalApplicationCookie>) getRuntimeProperty(
                "cookies");
        boolean cookiedollars = BasicStringTool.isPositive(getDeclaredPropertyAsString("app-cookies-dollars"));

        PortalApplicationUtils.setCookies(connection, cookies, cookiedollars, mirror);
    }

    /**
     * checks whether c ends a cookie value: the quote char if one is set, otherwise a whitespace, ';', ',' or a
     * linebreak
     */
    private boolean isBoundary(char c, char quote) {
        if (quote == 255) {
            return isBoundary(c);
        }
        return c == quote;
    }

    /**
     * checks the boundary of a cookie related key1=value1; key2=value2; key3= blankquoted the boundary can be:
     * whitespace, semicolon, comma or a linebreak
     */
    private boolean isBoundary(char c) {
        return c == ' ' || c == ';' || c == ',' || c == '\t' || c == '\n';
    }

    @Override
    public Map getElementAttributeFilterMap() {
        Map resultMap = null;
        if (BasicStringTool.isPositive(getDeclaredPropertyAsString("app-proxy-filter-standardpath-replace"))) {
            resultMap = PortalApplicationFilter.getStandardFilterMap();
        } else {
            resultMap = new HashMap();
        }
        List dynProps = getDeclaredPropertyAsList("app-proxy-filter-attributes-replace");
        if (dynProps != null) {
            int size = dynProps.size();
            // Only Top Level
            for (int i = 0; i < size; i++) {
                Map dynProp = (Map) dynProps.get(i);

                String tag = (String) dynProp.get("app-proxy-filter-tag-name");
                String attrList = (String) dynProp.get("app-proxy-filter-attribute-name");

                if (BasicStringTool.isPositive((String) dynProp.get("app-active"))) {
                    // The attribute list is split on ';', then each name is trimmed and
                    // lower-cased, so "HREF; src" yields "href" and "src".
                    StringTokenizer tokenizer = new StringTokenizer(attrList, ";");
                    while (tokenizer.hasMoreTokens()) {
                        String attr = StringUtils.toLowerCase(tokenizer.nextToken().trim());

                        // Attribute Elements
                        {
                            List dynRules = (List) dynProp.get("app-proxy-filter-matches");
                            if (dynRules != null && !dynRules.isEmpty()) {
                                if (BasicStringTool.isPositive(dynProp.get("app-proxy-filter-context-header"))) {
                                    addAtrrSectionMap(resultMap, "head", tag, attr, dynProp);
                                }
                                if (BasicStringTool.isPositive(dynProp.get("app-proxy-filter-context-body"))) {
                                    addAtrrSectionMap(resultMap, "body", tag, attr, dynProp);
                                }
                                if (BasicStringTool.isPositive(dynProp.get("app-proxy-filter-context-frameset"))) {
                                    addAtrrSectionMap(resultMap, "frameset", tag, attr, dynProp);
                                }
                            }
                        }
                    }
                }
            }
        }
        return resultMap;
    }

    @Override
    public Map getElementContentFilterMap() {
        // Maps each tag name to a list of element content rules. Active entries that name the same
        // tag append to the same list, in declaration order.
        Map result = new HashMap();

        List dynProps = getDeclaredPropertyAsList("app-proxy-filter-elementcontent-groups");
        if (dynProps != null) {
            int size = dynProps.size();
            // Only Top Level
            for (int i = 0; i < size; i++) {
                Map dynProp = (Map) dynProps.get(i);
                if (BasicStringTool.isPositive((String) dynProp.get("app-active"))) {
                    // found active element rule

                    // Var Tag
                    String tag = (String) dynProp.get("app-proxy-filter-tag-name");

                    // Var ElementContentRule
                    Map attrElementRule = new HashMap();
                    List matches = (List) result.get(tag);
                    if (matches == null) {
                        matches = new ArrayList();
                        result.put(tag, matches);
                    }
                    matches.add(attrElementRule);

                    if (BasicStringTool.isPositive(dynProp.get("app-proxy-filter-javascript-group-once"))) {
                        attrElementRule.put("app-proxy-filter-javascript-group-once", "true");
                    }

                    // The rules are copied map by map, so the result does not share rule maps with
                    // the declared properties.
                    List dynRules = new ArrayList();
                    attrElementRule.put("app-proxy-filter-elementcontentmatches", dynRules);

                    List rulesProp = (List) dynProp.get("app-proxy-filter-elementcontentmatches");

                    // Element Attribute & Rules
                    for (int loopRules = 0; loopRules < rulesProp.size(); loopRules++) {
                        Map dynRule = new HashMap();
                        dynRules.add(dynRule);
                        Map ruleProp = (Map) rulesProp.get(loopRules);
                        dynRule.putAll(ruleProp);
                    }
                } // if active
            }
        }
        return result;
    }

    /**
     * Add Combine Rules ( Matches ) from the passed Declared Property Map into the Attribute Filter Map
     */
    private Map addAtrrSectionMap(Map resultMap, String context, String tag, String attr, Map dynProp) {
        List attrList = PortalApplicationFilter.forceAttrListFromFilterMap(resultMap, context, tag, attr, true);

        // every rule results in one map with all sub match rules
        Map attrMap = new HashMap();
        attrList.add(attrMap);

        if (BasicStringTool.isPositive(dynProp.get("app-proxy-filter-javascript-group-once"))) {
            attrMap.put("app-proxy-filter-javascript-group-once", "true");
        }


        List dynRules = new ArrayList();
        attrMap.put("app-proxy-filter-matches", dynRules);

        List rulesProp = (List) dynProp.get("app-proxy-filter-matches");

        // we have to check attribute with rules
        for (int loopRules = 0; loopRules < rulesProp.size(); loopRules++) {
            Map dynRule = new HashMap();
            dynRules.add(dynRule);
            Map ruleProp = (Map) rulesProp.get(loopRules);
            dynRule.putAll(ruleProp);
        }

        return attrMap;
    }

    /**
     * @return the map of filtered headers for the passed property name
     */
    @Override
    public Map getFilteredHeaders(String name) {
        Map result = null;
        if ("app-proxy-header-fields".equals(name)) {
            result = filteredHeaders[0];
        } else if ("app-proxy-header-fields-donts".equals(name)) {
            result = filteredHeaders[1];
        } else if ("app-proxy-req-header-fields".equals(name)) {
            result = filteredHeaders[2];
        } else if ("app-proxy-req-header-fields-donts".equals(name)) {
            result = filteredHeaders[3];
        } else if ("app-proxy-req-header-fields-consts".equals(name)) {
            result = filteredHeaders[4];
        }
        return result;
    }

    /**
     * Maps each header rule's name to its default value; a blank or missing default becomes the
     * placeholder value, since Hashtable cannot hold null. Rules without a name are skipped, a
     * later duplicate name replaces an earlier one, and an absent property gives null.
     */
    private Map initFilteredHeaders(String name) {
        Map result = null;

        List rules = getDeclaredPropertyAsList(name);
        if (rules != null) {
            result = new Hashtable<>();

            Iterator iter = rules.iterator();
            while (iter.hasNext()) {
                Map rule = (Map) iter.next();
                if (rule != null) {
                    String ruleName = (String) rule.get("name");
                    String ruleValue = (String) rule.get("defaultvalue");
                    if (ruleName != null) {
                        if (ruleValue == null || ruleValue.trim().length() == 0) {
                            ruleValue = "rde-rd:unknown-value";
                        }
                        result.put(ruleName, ruleValue);
                    }
                }
            }
        }
        return result;
    }

    /**
     * @return the tag-attribute-value-rules
     */
    @Override
    public Map getTagValueRules() {
        return tagValueRules;
    }

    /**
     * Parsing the properties Map .. Active Rules and checking
     */
    private void initTagValues() {
        // Always a fresh non-null map after init, even when no tag-attribute rules are declared.
        tagValueRules = new HashMap();

        List dynRules = getDeclaredPropertyAsList("app-proxy-rules-type-tagattribute");
        if (dynRules != null && !dynRules.isEmpty()) {
            // Only Top Level
            int size = dynRules.size();
            for (int i = 0; i < size; i++) {
                Map dynRule = (Map) dynRules.get(i);
                addTagAttributeRule(tagValueRules,
                        (String) dynRule.get("app-proxy-filter-tag-name"),
                        (String) dynRule.get("app-proxy-filter-attribute-name"),
                        dynRule);
            }
        }
    }

    /**
     * Add Tag - Attribute - Rule into the Tag-Value Rule Map
     */
    @SuppressWarnings("unchecked")
    private void addTagAttributeRule(Map result, String tag, String attribute, Map dynRule) {
        // Rules without a tag or an attribute name are ignored. Two rules for tag "a" and
        // attribute "href" end up as {a: {href: [rule1, rule2]}}, each rule being a copy of its
        // declared map.
        if (tag == null || attribute == null) {
            return;
        }
        Map attrMap = (Map) result.get(tag);
        if (attrMap == null) {
            attrMap = new Hashtable();
            result.put(tag, attrMap);
        }
        List attrRuleList = (List) attrMap.get(attribute);
        if (attrRuleList == null) {
            attrRuleList = new ArrayList();
            attrMap.put(attribute, attrRuleList);
        }
        Map attrRule = new Hashtable();
        attrRule.putAll(dynRule);
        attrRuleList.add(attrRule);
    }

    @Override
    public String getErrorRedirectUrl(Session session, InlineFunctionParser parser, String errorType) {
        String url = null;
        // check for the weblet key
        String webletAlias = getDeclaredProperty("app-error-content.app-weblet", null);
        if (webletAlias == null) {
            url = SysProp.getProperty("reddot.papp.error.redirect");
        } else {
            StringBuilder buffer = new StringBuilder("app-error-content");
            if (errorType.length() > 0) {
                buffer.append('-').append(errorType);
            }
            buffer.append('.');
            String keyPrefix = buffer.toString();
            String project = getDeclaredProperty(keyPrefix + "app-project", null);
            String xsl = getDeclaredProperty(keyPrefix + "app-xsl", null);
            String xml = getDeclaredProperty(keyPrefix + "app-xml", null);
            String query = getDeclaredProperty(keyPrefix + "app-query", null);
            StringBuilder param = new StringBuilder(WebletRequestUtils.getAbsolutePath(webletAlias));
            param.append('/').append(webletAlias);
            // When xsl or xml is set without a project, the default project fills that path
            // segment.
            if (project == null && (xsl != null || xml != null)) {
                project = ProjectPropertyUtils.getDefaultProject();
            }
            if (project != null) {
                param.append('/');
                param.append(project);
            }
            if (xsl != null) {
                param.append('/');
                param.append(xsl);
            }
            if (xml != null) {
                param.append('/');
                param.append(xml);
            }
            if (query != null) {
                // A '?' is added only if the query does not already start with one.
                if (!query.startsWith("?")) {
                    param.append('?');
                }
                param.append(query);
            }
            url = param.toString();
        }
        if (parser != null) {
            String urlReplaced = parser.replaceInlineExpression(url);
            // The parser's result replaces the URL only when it is non-null.
            if (urlReplaced != null) {
                url = urlReplaced;
            }
        }
        return url;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Session getOwner() {
        return owner;
    }

    @Override
    public List getUrlRules() {
        return urlRules;
    }

    @Override
    public List getHeaderRules() {
        return headerRules;
    }

    @Override
    public List getContentRules() {
        return contentRules;
    }

    @Override
    public boolean isUrlMapperActive() {
        return urlMapperActiveFlag;
    }

    @Override
    public boolean isVirtualHost() {
        return virtualHostFlag;
    }

    @Override
    public boolean isHttps() {
        return httpsFlag;
    }

    @Override
    public void initCookiesFromUserAttributes(User user) {
        if (user != null) {
            Attribute cookiesAttr = BAO.User().getAttributeByNameNoEx(user, "cis.portal.cookies");
            if (cookiesAttr != null) {
                Attribute cookieAttr = BAO.Attribute().getAttributeByNameNoEx(cookiesAttr, name);
                if (cookieAttr != null) {
                    Iterator iterUserCookie = BAO.Attribute().getChildIterator(cookieAttr);
                    if (iterUserCookie != null) {
                        Attribute childUserCookie;
                        while (iterUserCookie.hasNext()) {
                            childUserCookie = (Attribute) iterUserCookie.next();
                            IPortalApplicationCookie cookie =
                                    new PortalApplicationCookie(childUserCookie.getName(), "", this);
                            cookie.readFromUserAttribute(childUserCookie);
                            if (cookie.getLastValidTime() > System.currentTimeMillis()) {
                                addCookie(cookie);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void flushCookiesToSessionUser() {
        @SuppressWarnings("unchecked")
        Map<String, IPortalApplicationCookie> cookies = (Map<String, IPortalApplicationCookie>) getRuntimeProperty(
                "cookies");
        if (cookies != null) {
            User user = owner.getSessionUserData().getUser();
            if (user != null) {
                Attributes attrs = BAO.User().getAttributes(user);
                Attribute cookiesAttr = BAO.Attributes().getNamedAttribute(attrs, "cis.portal.cookies");
                if (cookiesAttr == null) {
                    cookiesAttr = BAO.Attribute().newAttribute("cookies");
                    BAO.Attributes().forceAttribute(attrs, "cis.portal", cookiesAttr);
                }
                Iterator e = cookies.values().iterator();
                while (e.hasNext()) {
                    try {
                        IPortalApplicationCookie cookie = (IPortalApplicationCookie) e.next();
                        Attribute cookieAttr = BAO.Attribute().getAttributeByNameNoEx(
                                cookiesAttr,
                                getName() + '.' + cookie.getName()
                        );
                        if (cookieAttr == null) {
                            cookieAttr = BAO.Attribute().forceAttribute(cookiesAttr, getName(),
                                    BAO.Attribute().newAttribute(cookie.getName()));
                        }
                        cookie.flushToUserAttribute(cookieAttr);
                    } catch (Throwable t) {
                        portal_applicationLogger.info(
                                " *** problem storing cookie in user attributes user={}",
                                t,
                                new Object[]{
                                        owner.getSessionUserData().getUser() == null ? "none" : owner.getSessionUserData().getUser().getLogin()});
                    }
                }
            }
        }
    }

    @Override
    public Object acceptVisitor(Visitor visitor) {
        // The visitor must be an XmlViewableVisitor; any other kind fails with ClassCastException.
        XmlViewableVisitor viewableVisitor = (XmlViewableVisitor) visitor;
        return viewableVisitor.visitPortalApplication(this);
    }

    @Override
    public boolean showSessionIdInUrl() {
        return showSessionIdInUrlFlag;
    }

    @SuppressWarnings("Duplicates")
    @Override
    public void sendLogoutUrl(InlineFunctionParser inlineFunctionParser) {
        String logoutUrl = getDeclaredProperty("app-auth-logouturl", null);
        if (logoutUrl != null && logoutUrl.length() > 0) {
            portal_applicationLogger.trace(
                    "PortalApplicationInstance destroy name={}. Send logout url.{}",
                    new Object[]{name, logoutUrl});
            if (inlineFunctionParser != null) {
                logoutUrl = inlineFunctionParser.replaceInlineExpression(logoutUrl);
            }

            // the logout url is sent by a scheduler task
            ServerScheduler serverScheduler = Startup.getDiscoverSingleton().get(
                    ServerScheduler.class);
            // Copied to a final local so the anonymous task can capture it.
            final String sendUrl = logoutUrl;
            serverScheduler.process(new SchedulerTask() {
                @Override
                public void process() {
                    try {
                        URL.getURL(sendUrl, 0L);
                    } catch (IOException e) {
                        portal_applicationLogger.trace(
                                "PortalApplicationInstance destroy name={}. Send logout url.IOException occurs {}",
                                e,
                                new Object[]{name, e.toString()});
                    }
                }
            });
        }
    }

    @Override
    public String getUrlMapperSeparator() {
        return urlMapperSeparator;
    }

    /**
     * Changes only this field; the URL mapper built in init keeps the separator it was created
     * with.
     */
    public void setUrlMapperSeparator(String urlMapperSeparator) {
        this.urlMapperSeparator = urlMapperSeparator;
    }

    @Override
    public URLMapper getUrlMapper() {
        return urlMapper;
    }

    @Override
    @SuppressWarnings("RedundantIfStatement")
    public boolean isActive() {
        // Read from the declared properties on each call, not cached at init.
        boolean result = BasicStringTool.isPositive(getDeclaredProperty("app-active"));
        return result;
    }

    @SuppressWarnings("Duplicates")
    @Override
    public int getSubTypeDeclarationType() {
        // 1 for force, 0 for none, and 2 for any other value, including an absent property.
        int result = 2;
        Object value = getDeclaredProperty("app-encoding-subtype-declaration-flag");
        if ("app-encoding-substype-declaration-force".equals(value)) {
            result = 1;
        } else if ("app-encoding-substype-declaration-none".equals(value)) {
            result = 0;
        }
        return result;
    }

    @SuppressWarnings("Duplicates")
    @Override
    public int getGuessUTF_8Flag() {
        // 1 only for the exact guess value; otherwise 0.
        int result = 0;
        if ("app-encoding-xml-guess-utf-8".equals(
                getDeclaredProperty("app-encoding-xml-utf8-flag"))) {
            result = 1;
        }
        return result;
    }

    /**
     * Returns the live map itself, which is null until the first runtime property is set.
     */
    public Map<String, Object> getRuntimeProperties() {
        return runtimeProperties;
    }

    @SuppressWarnings("Duplicates")
    @Override
    public int getForceEncodingType() {
        // 1 for HTML, 2 for XML, and 0 for any other value or an absent property.
        int result = 0;
        Object value = getDeclaredProperty("app-encoding-force-encoding-type-flag");
        if ("app-encoding-force-type-html".equals(value)) {
            result = 1;
        } else if ("app-encoding-force-type-xml".equals(value)) {
            result = 2;
        }
        return result;
    }

    /**
     * Get blob caching time in milliseconds
     */
    @Override
    public long getBlobCachingTime() {
        // -1000 when no caching time was declared, following the -1 second default in init.
        return blobCachingTime;
    }

    @Override
    public long getTimeout() {
        // 0 when app-timeout is absent or unparsable.
        return timeout;
    }

    @Override
    public int getConnectionType() {
        // 1 only for app-connection-type-common, as set in init.
        return connectionType;
    }
}
