/*
 * Helpers for building URLs in inline functions: they parse a switch string into settings per
 * Switch, rewrite a path to its active abbreviation mapping, and assemble trailing path segments
 * and a query string. config must run before abbreviatePath, because that method reads the static
 * serverInfo and dataStore it sets, and every caller shares them. The map from parseSwitches
 * decides whether abbreviatePath writes the weblet alias and session id segments. prepareQueryPart
 * builds a string of the shape abbreviatePath appends to the path before its lookup.
 */
package de.elvotec.liveserver.inlinefunction;

import com.weldero.deliveryserver.configuration.api.DBDataStore;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.db.access.controller.urlmapping.UrlMappingStoreEntry;
import de.elvotec.dbaccess.idea.bb.urlmapping.UrlMapping;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletRequestParameterHandler;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerUtils;
import de.elvotec.liveserver.parameterhandler.context.ContextParameterHandler;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

@RevisionInfo(revision = "$Revision: 67694 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UrlInlineFunctionUtils {

    /**
     * Static and unset until config is called.
     */
    private static ServerInfo serverInfo;
    private static DBDataStore dataStore;

    public static void config(ServiceConfigContext context) {
        serverInfo = context.getService(ServerInfo.class);
        dataStore = context.getService(DBDataStore.class);
    }

    /**
     * Keys that a switch string can name; parseSwitches matches token keys against these
     * constants.
     */
    public static enum Switch {
        /**
         * SessionId
         */
        SID
        /**
         * Project
         */
      , PROJECT
        /**
         * weblet name
         */
      , WEBLET
        /**
         * stylesheet to use
         */
      , STYLESHEET
        /**
         * xml file to use
         */
      , XML
        /**
         * otds
         */
      , OTDS
        /**
         * protocol
         */
      , PROTOCOL
        /**
         * logout
         */
      , LOGOUT
        /**
         * xsrf
         */
      , XSRF
    }

    /**
     * Lombok generates getters, equals, hashCode and toString. The fields are final, so no setters
     * exist.
     */
    @Data
    public static class SwitchInfo {

        /**
         * true -> append, false -> don't append
         */
        protected final boolean overwrite;

        /**
         * new value, manipulated by switch
         */
        protected final String newValue;

        /**
         * includeParam becomes overwrite: a '-' sign stores false, and a '+' or no sign stores
         * true.
         */
        private SwitchInfo(boolean includeParam, String newValue) {
            this.overwrite = includeParam;
            this.newValue = newValue;
        }

        /**
         * A stored newValue replaces the old value, e.g. "SID=abc" yields "abc" instead of the
         * session id.
         */
        public String applySwitch(String oldValue) {
            String result = oldValue;
            if (newValue != null) {
                result = newValue;
            }
            return result;
        }
    }

    /**
     * parses a list of switches separated by ';' or ','
     *
     * @param switches
     * @return Map with {@link Switch} as key and {@link SwitchInfo} as value.<br/>
     */
    public static Map<Switch, SwitchInfo> parseSwitches(String switches) {
        // An EnumMap holds at most one entry per Switch, so a later token for the same switch
        // replaces the earlier one.
        Map<Switch, SwitchInfo> result = new EnumMap<>(Switch.class);
        if (!BasicStringTool.isEmptyString(switches)) {
            // Group 2 is the optional sign, group 3 the key up to '=', and group 6 the text after
            // '='. For example, "-SID=x" gives "-", "SID" and "x".
            Pattern pattern = Pattern.compile("((\\+|\\-)?)([^=]+)((=(.*))?)");
            // Both ';' and ',' separate tokens, and empty tokens are never produced.
            StringTokenizer tokenizer = new StringTokenizer(switches, ";,");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken().trim();
                Matcher matcher = pattern.matcher(token);
                if (matcher.matches()) {
                    // Without a sign, group 2 is null and the include flag stays true.
                    String sign = matcher.group(2);
                    boolean include = true;
                    if (sign != null) {
                        switch (sign.charAt(0)) {
                            case '+':
                                include = true;
                                break;
                            case '-':
                                include = false;
                                break;
                        }
                    }
                    String key = matcher.group(3);
                    Switch s = EnumHelper.valueOf(Switch.class, key, null);
                    // Tokens whose key doesn't resolve to a Switch are dropped.
                    if (s != null) {
                        String value = matcher.group(6);
                        // The literal text "null" counts as no value.
                        if ("null".equals(value)) {
                            value = null;
                        }
                        if (value == null) {
                            SwitchInfo si = result.get(s);
                            // With no value, the include flag is updated but the earlier value is
                            // kept, e.g. "SID=abc;-SID" gives overwrite false with newValue "abc".
                            SwitchInfo switchInfo = new SwitchInfo(include, si == null ? null : si.newValue);
                            result.put(s, switchInfo);
                        } else {
                            SwitchInfo switchInfo = new SwitchInfo(include, value);
                            result.put(s, switchInfo);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Private, so the class is never instantiated; all members are static.
     */
    private UrlInlineFunctionUtils() {
    }

    /**
     * get an abbreviated path (static URL)
     *
     * @param pathTo
     * @param session
     * @param switches
     * @param request
     * @param builder
     * @param queryPart
     * @return true: abbreviation found, false: no abbreviation
     */
    public static boolean abbreviatePath(String pathTo, Session session, Map<Switch, SwitchInfo> switches,
            DSWebletRequest request, StringBuilder builder,
            String queryPart) {
        // The leading slash is dropped before the query is appended, e.g. "/docs/a" plus "?x=1"
        // becomes the lookup key "docs/a?x=1".
        pathTo = cutStartingSlash(pathTo) + queryPart;
        boolean result = false;
        UrlMappingStoreEntry entry = dataStore.get(UrlMappingStoreEntry.class);
        UrlMapping mapping = entry.get("xchg", pathTo);
        // A missing or inactive mapping leaves builder untouched and returns false.
        if (mapping != null && mapping.getActive()) {
            // Earlier builder content is discarded, because the abbreviated URL replaces it.
            builder.setLength(0);
            builder.append(serverInfo.getRdeAbsolutePrefix());
            SwitchInfo switchWebletAlias = switches.get(Switch.WEBLET);
            // With no WEBLET switch, "/xabbr" is added only when the server's default weblet is
            // not already xabbr (ignoring case).
            if (switchWebletAlias == null) {
                if (!"xabbr".equalsIgnoreCase(serverInfo.getDefaultWebletName())) {
                    builder.append('/').append("xabbr");
                }
            } else if (switchWebletAlias.overwrite) {
                builder.append('/').append("xabbr");
            }
            SwitchInfo switchSID = switches.get(Switch.SID);
            if (switchSID == null) {
                // With no SID switch, the session segment is delegated to
                // UrlInlineFunction.appendSessionId.
                UrlInlineFunction.appendSessionId(session, request, builder);
            } else if (switchSID.overwrite) {
                // "+SID" writes the switch value if one is set, otherwise the session id. "-SID"
                // writes no session segment.
                builder.append('/').append(switchSID.applySwitch(session.getId()));
            }
            // The result has the form prefix[/xabbr][/sid]/pathFrom.
            builder.append('/').append(mapping.getPathFrom());
            result = true;
        }
        return result;
    }

    /**
     * Cut starting slash
     *
     * @param value
     * @return value without first slash if it exists
     */
    private static String cutStartingSlash(String value) {
        String result = value;
        if (result.startsWith("/")) {
            result = result.substring(1);
        }
        return result;
    }

    /**
     * @param session
     * @param request
     * @param additionalParameters
     * @param query
     * @param tokenizer
     * @return the query part
     */
    public static String prepareQueryPart(Session session, DSWebletRequest request, String additionalParameters, String query,
            Iterator<String> tokenizer) {
        StringBuilder queryPart = new StringBuilder();
        // Each remaining token becomes a path segment, e.g. "a" and "b" give "/a/b".
        while (tokenizer.hasNext()) {
            String strToken = tokenizer.next();
            queryPart.append('/').append(strToken);
        }
        WebletRequestParameterHandler reqParamHandler = request.getRequestParameterHandler();
        ContextParameterHandler contextParamHandler = ParameterHandlerUtils.unwrapParameterHandler(reqParamHandler, ContextParameterHandler.class);
        // The query is rewritten only when the request's parameter handler unwraps to a
        // ContextParameterHandler.
        if (contextParamHandler != null) {
            query = UrlInlineFunction.handleRdwecoInstanceParam(session, request, query);
        }
        if (!BasicStringTool.isEmptyString(additionalParameters)) {
            // An empty query gets '?' before the additional parameters. A non-empty query is
            // appended as it is, so it must carry its own leading '?'. For example, "?a=1" with
            // "b=2" gives "?a=1&b=2".
            if (BasicStringTool.isEmptyString(query)) {
                queryPart.append('?');
            } else {
                queryPart.append(query).append('&');
            }
            queryPart.append(additionalParameters);
        } else {
            // Without additional parameters, the query is appended unchanged after the path
            // segments.
            queryPart.append(query);
        }
        return queryPart.toString();
    }

}
