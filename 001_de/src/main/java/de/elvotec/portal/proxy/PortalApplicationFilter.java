/*
 * Rewrites URLs in the HTML attributes, scripts, element content and comments of a response
 * proxied from a portal application, then replaces the placeholder tokens it inserted. Attribute
 * rules are nested maps: context (head, body, frameset), then tag, then attribute, then a property
 * map whose rule list drives getValue. As the BasicFilter superclass parses, startTag and endTag
 * keep a stack of the active context's tag map. The filter method rewrites matching attributes,
 * either by standard path handling that inserts prefix tokens or by regex substitution, and the
 * handle* methods apply regex groups. filterResponseString is the entry point: it loads the
 * application's rules, sets the url-hiding markers, runs the parse or the script-only path, fills
 * request context values and resolves the tokens into the returned text.
 */
package de.elvotec.portal.proxy;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.bb.weblet.support.WebletRequestContext;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.RdeURL;
import de.elvotec.idea.util.RegExHelper;
import de.elvotec.idea.util.TagHandler;
import de.elvotec.liveserver.placeholder.PlaceholderConstants;
import de.elvotec.liveserver.placeholder.PlaceholderTokenController;
import de.elvotec.liveserver.placeholder.PlaceholderTokenControllerFactory;
import de.elvotec.liveserver.placeholder.PlaceholderUtils;
import de.elvotec.portal.MaskPlaceholder;
import de.elvotec.portal.PortalConstants;
import de.elvotec.portal.UrlMaskPlaceholder;
import de.elvotec.portal.app.IPortalApplicationInstance;
import de.elvotec.portal.app.RequestChecker;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Replacement all urls with portal application urls.<BR/>
 * Replacement properties can replace special things like absolute urls in by using regex.
 */

@RevisionInfo(revision = "$Revision: 67145 $", name = "$Name: 16.0.0.687_201612052302 $")
public class PortalApplicationFilter extends BasicFilter implements PortalConstants {

    /**
     * When the application's URL mapper is active, doStandardPathHandling wraps each rewritten
     * path between this prefix and suffix, and filterResponseString registers a URLMASK handler
     * for those tokens; otherwise both markers are empty strings.
     */
    private static final String URLHIDING_PREFIX = "#RDE-URLMASK:";
    private static final String URLHIDING_SUFFIX = "/#";

    /**
     * Request tokens written into rewritten URLs; filterResponseString stores context values under
     * the same names before replacing the tokens.
     */
    private static final String SERVERINFORMATION_PATTERN = "#RDE-REQUEST:rdePortalApplicationServer/#";

    private static final String PATHINFORMATION_PATTERN = "#RDE-REQUEST:rdePortalApplicationPath/#";

    /**
     * The link prefix goes in front of a href and form action values, the data prefix in front of
     * every other rewritten attribute.
     */
    private static final String LINKPREFIX_PATTERN = "#RDE-REQUEST:rdePortalApplicationLinkPrefix/#";
    private static final String DATAPREFIX_PATTERN = "#RDE-REQUEST:rdePortalApplicationDataPrefix/#";
    private static final String FILEINFORMATION_PATTERN = "#RDE-REQUEST:rdePortalApplicationFileName/#";

    /**
     * Nothing is ever added here, so a filter built by the constructor applies no script rules
     * until filterResponseString installs the application's groups.
     */
    private static final List JAVASCRIPTFILTER = new ArrayList();

    /**
     * Reassigned by every getStandardPathList call, so it refers to the list built by the most
     * recent call.
     */
    public static List<Map> standardPathList = null;

    /**
     * Built once at class load; the constructor builds its own fresh map rather than reusing this
     * one.
     */
    public static Map standardFilterMap = getStandardFilterMap();

    /**
     * Builds the default map context, then tag, then attribute, registering standard path handling
     * for each URL-bearing attribute. Every addToFilterMap call gets its own new rule list, so
     * editing one attribute's rules leaves the others untouched. Example:
     * result.get("body").get("img").get("src") holds "app-proxy-filter-attributes-replace" mapped
     * to a one-rule list.
     */
    public static Map getStandardFilterMap() {
        Map contextMap = new HashMap();
        String context = "head";

        addToFilterMap(contextMap,
                context, "a", "href");

        addToFilterMap(contextMap,
                context, "area", "href");

        addToFilterMap(contextMap,
                context, "img", "src");
        addToFilterMap(contextMap,
                context, "form", "action");

        addToFilterMap(contextMap,
                context, "input", "src");

        addToFilterMap(contextMap,
                context, "script", "src");

        addToFilterMap(contextMap,
                context, "link", "href");

        // body
        context = "body";
        addToFilterMap(contextMap,
                context, "a", "href");

        addToFilterMap(contextMap,
                context, "area", "href");

        addToFilterMap(contextMap,
                context, "img", "src");

        addToFilterMap(contextMap,
                context, "form", "action");

        addToFilterMap(contextMap,
                context, "input", "src");

        addToFilterMap(contextMap,
                context, "script", "src");

        addToFilterMap(contextMap,
                context, "link", "href");
        // These body entries (background images, iframe sources) have no head counterpart.
        addToFilterMap(contextMap,
                context, "table", "background");
        addToFilterMap(contextMap,
                context, "td", "background");
        addToFilterMap(contextMap,
                context, "iframe", "src");
        addToFilterMap(contextMap,
                context, "body", "background");

        // frameset
        context = "frameset";
        // In a frameset document only frame src is rewritten.
        addToFilterMap(contextMap,
                context, "frame", "src");

        return contextMap;
    }

    /**
     * Builds a one-rule list. The rule's "app-proxy-filter-matches" holds a single match map whose
     * only entry sets standard path replace to "true", which getValue reads through
     * BasicStringTool.isPositive. That match map carries no "app-proxy-filter-attr-match" pattern.
     */
    public static List getStandardPathList() {
        standardPathList = new ArrayList();
        Map<String, String> standardPathMap = new HashMap<String, String>();
        List<Map> standardMatchList = new ArrayList<Map>();
        Map<String, List<Map>> standardMatchMap = new HashMap<String, List<Map>>();

        // list of one rule whose single match switches on the standard path handling
        standardPathList.add(standardMatchMap);
        standardMatchMap.put("app-proxy-filter-matches", standardMatchList);
        standardMatchList.add(standardPathMap);
        standardPathMap.put("app-proxy-filter-standardpath-replace", "true");
        return standardPathList;
    }

    /**
     * Starts the walk with a two-space indent.
     */
    public static void reportMap(String text, Object values) {
        reportMap(text, "  ", values);
    }

    /**
     * Walks nested maps key by key and lists by index, labelled "0:", "1:" and so on, adding two
     * spaces of indent per level. Null text and indent become empty strings, and null or
     * non-collection values end the recursion.
     */
    public static void reportMap(Object text, String indent, Object values) {
        if (indent == null) {
            indent = "";
        }
        if (text == null) {
            text = "";
        }
        if (values != null) {
            if (values instanceof Map) {
                Iterator keys = ((Map) values).keySet().iterator();
                while (keys.hasNext()) {
                    Object key = keys.next();
                    Object value = ((Map) values).get(key);
                    reportMap(key, indent + "  ", value);
                }
            } else {
                if (values instanceof List) {
                    for (int i = 0; i < ((List) values).size(); i++) {
                        reportMap(Integer.toString(i) + ":", indent + "  ", ((List) values).get(i));
                    }
                }
            }
        }
    }

    /**
     * adds the standard path handling to a special (tag, attribute) of a filter map.
     *
     * @param filterMap  filtermap with filters
     * @param context    element context body or head
     * @param tag        the html tag (a, img)
     * @param attr       attribute of the tag
     * @return the previous value of the replace rules
     */
    public static Object addToFilterMap(Map filterMap,
                                        String context,
                                        String tag,
                                        String attr) {
        // Stores a fresh standard rule list under "app-proxy-filter-attributes-replace", replacing
        // any rule list already held for this context, tag and attribute.
        return addToFilterMap(filterMap,
                context, tag, attr,
                "app-proxy-filter-attributes-replace",
                getStandardPathList(), true);
    }

    /**
     * adds a modification to a special (tag, attribute) to a filter map.
     *
     * @param filterMap     filtermap with filters
     * @param context       element context body or head
     * @param tag           the html tag (a, img)
     * @param attr          attribute of the tag
     * @param property      special property to set
     * @param value         the value of that property; null removes the property
     * @param doSetProperty true if value should be set; otherwise its value should be retrieved
     * @return the previous value of the property
     */
    public static Object addToFilterMap(Map filterMap,
                                        String context,
                                        String tag,
                                        String attr,
                                        String property,
                                        Object value,
                                        boolean doSetProperty) {
        // Stays null when property is null, so the only effect is then the intermediate maps
        // created below.
        Object previous = null;
        // Each level is created on demand, so even a read with doSetProperty false leaves empty
        // context, tag and attribute maps behind.
        Map tagMap = forceMap(filterMap, context);
        Map attrMap = forceMap(tagMap, tag);
        Map valueMap = forceMap(attrMap, attr);

        if (property != null) {
            if (doSetProperty) {
                if (value != null) {
                    previous = valueMap.put(property, value);
                } else {
                    previous = valueMap.remove(property);
                }
            } else {
                previous = valueMap.get(property);
            }
        }
        return previous;
    }

    /**
     * returns the map stored under the key, creating and storing an empty one if missing
     *
     * @param parentMap map holding the child maps
     * @param key       key of the child map
     * @return the child map
     */
    public static Map forceMap(Map<String, Map> parentMap,
                               String key) {
        // A key mapped to null is treated like a missing key and gets a new map.
        Map resultMap = parentMap.get(key);

        if (resultMap == null) {
            resultMap = new HashMap();
            parentMap.put(key, resultMap);
        }
        return resultMap;
    }

    /**
     * Returns the mutable rule list for one attribute, so callers can add rules in place. With
     * doCreate true a new empty list always replaces any existing one. With doCreate false the
     * existing list is returned, and a new one is stored only when none exists.
     */
    public static List forceAttrListFromFilterMap(Map resultMap,

                                                  String context,
                                                  String tag,
                                                  String attr,
                                                  boolean doCreate) {
        List result = null;
        if (!doCreate) {
            result = (List) addToFilterMap(resultMap,
                    context, tag, attr,
                    "app-proxy-filter-attributes-replace",
                    null, false);
        }
        if (result == null) {
            result = new ArrayList();
            addToFilterMap(resultMap,
                    context, tag, attr,
                    "app-proxy-filter-attributes-replace",
                    result, true);
        }
        return result;
    }

    /**
     * Map of context, then tag, then attribute, then properties; its top-level keys are the tags
     * that startTag and endTag treat as contexts.
     */
    private Map attributeFilter;

    /**
     * List of groups, each a map with "app-proxy-filter-javascript-group" (a list of pattern and
     * replace maps) and an optional once flag; commentFilter has the same shape.
     */
    private List javaScriptFilter;
    private List commentFilter;
    /**
     * Keyed by element tag name; each value is a list of rules whose
     * "app-proxy-filter-elementcontentmatches" hold pattern and replace maps.
     */
    private Map elementContentFilter;

    /**
     * Shared by all rewrite methods; each switches it to regex mode before use.
     */
    private RegExHelper regExHelper = new RegExHelper();

    // helper; a context without filter map is kept as null on the stack (see filter)
    private Deque attributeStack = new LinkedList();

    // handling of portal specific parameters
    private String urlHidingPrefix;
    /**
     * Both markers are set by filterResponseString before parsing; doStandardPathHandling masks
     * jsessionid only when the prefix is empty.
     */
    private String urlHidingSuffix;

    // constructor
    public PortalApplicationFilter() {
        super();
        // Starts with the default standard map and the empty script list, with no content filter,
        // comment filter or request checker until filterResponseString replaces them.
        setFilterInformation(getStandardFilterMap(),
                JAVASCRIPTFILTER,
                null, null, null);
    }

    private void setFilterInformation(Map attributeFilter,
                                      List javaScriptFilter,
                                      Map elementContentFilter,
                                      List commentFilter,
                                      RequestChecker checker) {
        // All rule sets are replaced together; the checker set here answers the later isAborted
        // tests.
        setChecker(checker);
        this.attributeFilter = attributeFilter;
        this.javaScriptFilter = javaScriptFilter;
        this.elementContentFilter = elementContentFilter;
        this.commentFilter = commentFilter;
    }

    @Override
    public void reset() {
        super.reset();
        // Clearing first drops context maps left by an earlier parse; the body map pushed next is
        // the fallback for documents without a head, body or frameset tag.
        attributeStack.clear();

        // if root tag is not set we use global filter (body)
        attributeStack.push(attributeFilter.get("body"));
    }

    @Override
    public void startTag(String tagName) {
        super.startTag(tagName);
        // Only context tags, the top-level keys such as head, body and frameset, change the stack;
        // their tag map becomes the one filter consults.
        if (attributeFilter.containsKey(tagName)) {
            attributeStack.push(attributeFilter.get(tagName));
        }
    }

    @Override
    public void endTag(String tagName) {
        super.endTag(tagName);

        if (attributeFilter.containsKey(tagName)) {
            if (!attributeStack.isEmpty()) {
                Object filter = attributeFilter.get(tagName);
                // Pops only when the top entry equals this context's map, so an end tag without a
                // matching open tag leaves the stack as it is; Map.equals compares contents.
                if (filter.equals(attributeStack.peek())) {
                    attributeStack.pop();
                }
            }
        }
    }

    /**
     * Replaing the url if the value is a simple url.<br/>
     * Query and anchor are split off and appended unchanged at the end.
     * A simple rule is:
     * <li>If the url start with <em>http</em> or <em>https</em> the url itself is kept.
     * <li>If the url start with <em>mailto</em> the url is returned unchanged
     * <li>If the url start with <em>javascript</em> the url is returned unchanged
     * <li>If the url is empty the server and the file name of the portal application are used.
     * <li>If the url start with <em>/</em> it assumes a absolute path<br/>
     * The server of the portal application is included.
     * <li>Otherwise it assumes a relative path<br/>
     * The server and the path of the portal application is included.
     * <li>
     * Links and form actions get the link prefix, everything else the data prefix.
     *
     * @param tagName <em>tag name</em>
     * @param attributeName <em>attribute name</em>
     * @param value if this is a url it has to be transformed
     * @return a transformed url
     */
    private String doStandardPathHandling(String tagName,
                                          String attributeName,
                                          String value) {
        String queryAnchor = "";
        int indexQuery = value.indexOf('?');
        int indexAnchor = value.indexOf('#');

        // Splits at the first '?' or '#', whichever comes first, so only the path part is
        // rewritten. Example: "img/a.gif?x=1#top" has '?' at 9 and '#' at 13, giving value
        // "img/a.gif" and queryAnchor "?x=1#top".
        if (indexQuery > -1 || indexAnchor > -1) {
            int index = indexQuery;

            if (index > -1) {
                if (indexAnchor > -1) {
                    index = Math.min(index, indexAnchor);
                }
            } else {
                index = indexAnchor;
            }
            queryAnchor = value.substring(index);
            value = value.substring(0, index);
        }
        //if not starting with http[s] or ...|mailto|javascript: handle as hostname relative url
        String valueLC = StringUtils.toLowerCase(value);

        if (valueLC.startsWith("http://") || valueLC.startsWith("https://")) {
            // absolute urls keep their server
        } else {
            // mailto and javascript urls come back unchanged, query and anchor included.
            if (valueLC.startsWith("mailto:")) {
                // The returned text keeps its original case, since only the test used the
                // lowercased copy.
                return value + queryAnchor;
            }
            if (valueLC.startsWith("javascript:")) {
                return value + queryAnchor;
            }
            // Empty only when the value began with '?' or '#', because getValue skips empty
            // values; e.g. "#top" becomes the server and file-name tokens followed by "#top".
            if (value.length() == 0) {
                value = SERVERINFORMATION_PATTERN + FILEINFORMATION_PATTERN + value;
            } else {
                // Example: "/img/a.gif" becomes the server token plus "/img/a.gif", while
                // "img/a.gif" becomes the server and path tokens plus "img/a.gif".
                if (value.startsWith("/")) {
                    // absolute path
                    value = SERVERINFORMATION_PATTERN + value;
                } else {
                    // relative path handling
                    value = SERVERINFORMATION_PATTERN + PATHINFORMATION_PATTERN + value;
                }
            }
        }

        StringBuilder result = new StringBuilder();
        // Only a href and form action count as links; e.g. img src or script src gets the data
        // prefix.
        if (("a".equals(tagName) && "href".equals(attributeName))
                || ("form".equals(tagName) && "action".equals(attributeName))) {
            result.append(LINKPREFIX_PATTERN);
        } else {
            result.append(DATAPREFIX_PATTERN);
        }
        // jsessionid is masked only when URL hiding is off, which is when the prefix is empty.
        if (BasicStringTool.isEmptyString(urlHidingPrefix)) {
            int index = value.indexOf(";jsessionid=");

            // replace jsessionid with #RDE-MASK:jsessionid/#=sessonid
            while (index > -1) {
                value = value.substring(0, index) + ";#RDE-MASK:jsessionid/#="
                        + value.substring(index + ";jsessionid=".length());

                // The inserted text no longer contains ";jsessionid=", so searching again from the
                // start ends after the last occurrence.
                index = value.indexOf(";jsessionid=");
            }
        }
        // Final layout: link or data prefix token, url-hiding prefix, rewritten path, url-hiding
        // suffix, then the untouched query and anchor. Example: img src "img/a.gif?x=1#top" with
        // hiding off gives the data prefix, server and path tokens, then "img/a.gif?x=1#top".
        result.append(urlHidingPrefix).append(value).append(urlHidingSuffix).append(queryAnchor);
        return result.toString();
    }

    /**
     * Applies each rule's matches in order to one attribute value; every change feeds the next
     * match, so rules chain. Null or empty values and a null filter come back unchanged.
     */
    private String getValue(String tagName,
                            String attributeName,
                            String value,
                            Map filter) {
        if (value != null && value.length() > 0 && filter != null) {
            List rules = (List) filter.get("app-proxy-filter-attributes-replace");

            if (rules != null) {
                for (int i = 0; i < rules.size(); i++) {
                    Map rule = (Map) rules.get(i);
                    List matches = (List) rule.get("app-proxy-filter-matches");

                    if (matches != null) {
                        // The once flag, read per rule under the group-once key, stops the
                        // remaining matches of this rule after the first change; later rules still
                        // run.
                        boolean once = BasicStringTool.isPositive(rule.get("app-proxy-filter-javascript-group-once"));
                        for (int j = 0; j < matches.size(); j++) {
                            Map match = (Map) matches.get(j);
                            regExHelper.setIsRegEx(true);

                            // A match applies only when its attr-match regex is found in the
                            // current value.
                            if (regExHelper.contains((String) match.get("app-proxy-filter-attr-match"), value, true)) {
                                boolean standardPathHandling = BasicStringTool
                                        .isPositive(match.get("app-proxy-filter-standardpath-replace"));
                                if (standardPathHandling) {
                                    String old = value;
                                    value = doStandardPathHandling(tagName, attributeName, value);
                                    println("standard path:" + tagName + " " + attributeName + "=" + old + "->" + value);
                                    if (once) {
                                        // Setting j to the size ends the inner loop after this
                                        // match.
                                        j = matches.size();
                                    }
                                } else {
                                    regExHelper.setIsRegEx(true);
                                    String pattern = (String) match.get("app-proxy-filter-attr-valuepattern");
                                    String replace = (String) match.get("app-proxy-filter-attr-valuereplace");

                                    String sub = regExHelper.substitute(pattern, replace, value);
                                    // An unchanged result is only logged, and in that case the
                                    // once flag does not stop the loop.
                                    if (sub != value) {
                                        println("replace:" + tagName + " " + attributeName + "=" + value + "->" + sub);
                                        value = sub;
                                        if (once) {
                                            j = matches.size();
                                        }
                                    } else {
                                        println("replace:" + tagName + " " + attributeName + "=" + value + " " + pattern
                                                + ":not found");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return value;
    }

    @Override
    public void filter(String tagName, TagHandler.Attributes attributes) throws IOException {
        // The superclass runs first; nothing is rewritten after the checker reports an abort.
        super.filter(tagName, attributes);
        if (!getChecker().isAborted()) {
            if (!attributeStack.isEmpty()) {
                // The top of the stack is the tag map of the innermost open context; a null entry,
                // for a context without a filter map, turns rewriting off.
                Map tagFilter = (Map) attributeStack.peek();

                if (tagFilter != null && tagFilter.containsKey(tagName)) {
                    Map filter = ((Map) tagFilter.get(tagName));

                    for (int i = 0; i < attributes.size(); i++) {
                        TagHandler.Attribute attribute = attributes.getAttribute(i);

                        if (attribute != null && attribute.getName() != null) {
                            String attributeName = attribute.getName();
                            // Attribute names are lowercased before lookup, so HREF and href hit
                            // the same rules; the tag name is looked up as given.
                            String attributeNameLC = StringUtils.toLowerCase(attributeName);

                            if (filter.containsKey(attributeNameLC)) {
                                // Rules see the raw value, without its delimiters.
                                String value = attribute.getRawValue();
                                if (value != null) {
                                    value = getValue(tagName,
                                            attributeNameLC,
                                            value,
                                            (Map) filter.get(
                                                    attributeNameLC));
                                    if (value == null) {
                                        attribute.setValue(null);
                                        attribute.setRawValue(null);
                                    } else {

                                        attribute.setRawValue(value);
                                        // The written value wraps the new raw value in the
                                        // attribute's original delimiter, e.g. a double quote and
                                        // x give x in double quotes.
                                        attribute.setValue(attribute.getDelimiter() + value
                                                + attribute.getDelimiter());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public String handleJavaScript(String script) {
        // Groups run in list order, each filter working on the output of the previous one.
        String result = super.handleJavaScript(script);
        if (!getChecker().isAborted() && javaScriptFilter != null) {
            println("handleJavaScript");
            println("================");
            for (int i = 0; i < javaScriptFilter.size(); i++) {
                Map group = (Map) javaScriptFilter.get(i);
                if (group != null) {
                    boolean once = BasicStringTool.isPositive(group.get("app-proxy-filter-javascript-group-once"));
                    List filters = (List) group.get("app-proxy-filter-javascript-group");
                    if (filters != null) {
                        for (int j = 0; j < filters.size(); j++) {
                            Map filter = (Map) filters.get(j);
                            if (filter != null) {
                                regExHelper.setIsRegEx(true);
                                result = regExHelper.substitute((String) filter.get("app-proxy-filter-attr-valuepattern"),
                                        (String) filter.get("app-proxy-filter-attr-valuereplace"),
                                        result);
                                // A change is judged against the original script, not the previous
                                // step, so once the text differs from the original, a group with
                                // the once flag stops right after its next filter.
                                if (!org.apache.commons.lang.StringUtils.equals(result, script)) {
                                    println("substitute: orig");
                                    println(script);
                                    println("........................................");
                                    println("result:");
                                    println(result);
                                    println("::::::::::::::::::::::::::::::::::::::::");
                                    if (once) {
                                        j = filters.size();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public String handleElementContent(String tag, TagHandler.Attributes attributes, String text) {
        String result = super.handleElementContent(tag, attributes, text);
        if (!getChecker().isAborted() && elementContentFilter != null) {
            println("handleElementContent");
            println("================");

            // Rules are looked up by the element's tag name; tags without an entry get only the
            // superclass handling.
            List ruleList = (List) elementContentFilter.get(tag);
            if (ruleList != null) {
                regExHelper.setIsRegEx(true);
                for (int i = 0; i < ruleList.size(); i++) {
                    Map rule = (Map) ruleList.get(i);
                    boolean once = BasicStringTool.isPositive(rule.get("app-proxy-filter-javascript-group-once"));
                    List filters = (List) rule.get("app-proxy-filter-elementcontentmatches");
                    if (filters != null) {
                        for (int matchLoop = 0; matchLoop < filters.size(); matchLoop++) {
                            Map filter = (Map) filters.get(matchLoop);
                            result = regExHelper.substitute((String) filter.get(("app-proxy-filter-attr-valuepattern")),
                                    (String) filter.get(("app-proxy-filter-attr-valuereplace")),
                                    result);
                            // As in handleJavaScript, the comparison is with the original text,
                            // not with the previous filter's output.
                            if (!org.apache.commons.lang.StringUtils.equals(result, text)) {
                                println("substitute: orig");
                                println(text);
                                println("........................................");
                                println("result:");
                                println(result);
                                println("::::::::::::::::::::::::::::::::::::::::");
                                if (once) {
                                    matchLoop = filters.size();
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public String filterResponseString(RdeURL url, Session session, WebletRequestContext context, IPortalApplicationInstance appInst, String text, String contentType, RequestChecker checker) {
        String result = text;

        // Loads this application's rule sets, replacing the constructor defaults; this must
        // precede parsing because the parse callbacks read these fields.
        setFilterInformation(appInst.getElementAttributeFilterMap(),
                (List) appInst.getDeclaredProperty("app-proxy-filter-javascript-groups"),
                appInst.getElementContentFilterMap(),
                (List) appInst.getDeclaredProperty("app-proxy-filter-comment-groups"),
                checker);
        URLMapper urlMapper = appInst.getURLMapper();
        // Reset on every call so markers from a previous application do not carry over.
        urlHidingPrefix = "";
        urlHidingSuffix = "";
        if (urlMapper.isActive()) {
            urlHidingPrefix = URLHIDING_PREFIX;
            urlHidingSuffix = URLHIDING_SUFFIX;
        }
        // Script and CSS bodies skip the tag parser; the empty result then routes the whole text
        // through handleJavaScript below.
        if (contentType.indexOf("javascript") > -1 || contentType.indexOf("/css") > -1) {
            result = "";
        } else {
            result = super.filterResponseString(url, session, context, appInst, text, contentType, checker);
        }
        if (checker.isAborted()) {
            return null;
        } else {
            // nothing came from the tag filter: treat the whole text as script
            if (result.length() == 0 && text.length() > 0) {
                // The same route is taken when the parser returns nothing for non-empty text.
                reset();
                result = handleJavaScript(text);
                flush();
                if (checker.isAborted()) {
                    return null;
                }
            }
            ServerInfo serverInfo = Startup.getDiscoverSingleton().get(ServerInfo.class);
            // Example: absolute prefix "/rde", session id "S1" shown in the URL and application
            // "shop" give "/rde/papp/S1/shop/"; without the session id, "/rde/papp/shop/".
            String prefix = serverInfo.getRdeAbsolutePrefix() + "/papp/"
                    + (appInst.showSessionIdInUrl() ? session.getId() + "/" : "")
                    + appInst.getName() + "/";
            // Values already in the context win; all three default to the same prefix.
            if (context.getValue("rdePortalApplicationPrefix") == null) {
                context.putValue("rdePortalApplicationPrefix", prefix);
            }
            if (context.getValue("rdePortalApplicationLinkPrefix") == null) {
                context.putValue("rdePortalApplicationLinkPrefix", prefix);
            }
            if (context.getValue("rdePortalApplicationDataPrefix") == null) {
                context.putValue("rdePortalApplicationDataPrefix", prefix);
            }
            RdeURL baseUrl = url;

            if (getBaseHref() != null) {
                try {
                    String fileName = "";
                    // When the file name ends with '/', nothing is appended, so the base href
                    // alone is used.
                    if (!url.getFileName().endsWith("/")) {
                        int index = url.getFileName().lastIndexOf('/');
                        if (index > -1) {
                            fileName = url.getFileName().substring(index + 1);
                        }
                    }
                   baseUrl = new RdeURL(getBaseHref() + fileName);
                } catch (MalformedURLException e) {
                    // A malformed combination is logged and the request URL stays the base.
                    Console.out.println(e);
                }
           }
           String psp = baseUrl.getProtocolServerPort();

            // Unlike the prefixes, these are overwritten on every call; they supply the server,
            // path and file-name tokens.
            context.putValue("rdePortalApplicationServer", psp);
            context.putValue("rdePortalApplicationPath", baseUrl.getPath());
            context.putValue("rdePortalApplicationFileName", baseUrl.getFileName());

            StringBuilder sb = new StringBuilder();
            PlaceholderTokenController placeholderTokenController = PlaceholderTokenControllerFactory.newInstance(session, context);
            // URLMASK tokens are only written when the mapper is active, so their handler is
            // registered only then; the MASK handler is registered on every call.
            if (urlMapper.isActive()) {
                placeholderTokenController.addPlaceholderHandler(PlaceholderConstants.TokenType.URLMASK,
                        new UrlMaskPlaceholder(urlMapper));
            }
            placeholderTokenController.addPlaceholderHandler(PlaceholderConstants.TokenType.MASK,
                    new MaskPlaceholder());

            // Token replacement runs on the filtered text and writes the result into sb.
            PlaceholderUtils.replace(placeholderTokenController, result, sb);

            result = sb.toString();
        }
        return result;
    }

    @Override
    public String handleComment(String comment) {
        // Comment groups follow the same rules as script groups, compared against the original
        // comment.
        String result = super.handleComment(comment);
        if (!getChecker().isAborted()) {
            if (commentFilter != null) {
                println("handleComment");
                println("================");
                for (int i = 0; i < commentFilter.size(); i++) {
                    Map group = (Map) commentFilter.get(i);
                    if (group != null) {
                        boolean once = BasicStringTool.isPositive(group.get("app-proxy-filter-javascript-group-once"));
                        List filters = (List) group.get("app-proxy-filter-javascript-group");
                        if (filters != null) {
                            for (int j = 0; j < filters.size(); j++) {
                                Map filter = (Map) filters.get(j);
                                if (filter != null) {
                                    regExHelper.setIsRegEx(true);
                                    result = regExHelper.substitute((String) filter.get("app-proxy-filter-attr-valuepattern"),
                                            (String) filter.get("app-proxy-filter-attr-valuereplace"),
                                            result);
                                    if (!org.apache.commons.lang.StringUtils.equals(result, comment)) {
                                        println("substitute: orig");
                                        println(comment);
                                        println("........................................");
                                        println("result:");
                                        println(result);
                                        println("::::::::::::::::::::::::::::::::::::::::");
                                        if (once) {
                                            // break ends this group's filters, like the index jump
                                            // in the other methods.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

}
