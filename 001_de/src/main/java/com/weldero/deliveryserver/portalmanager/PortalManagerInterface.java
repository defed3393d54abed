/*
 * Diagnostic logging hooks for portal-manager activity: hot deploy results, fired events,
 * Java-method events, cluster notifications, weblet filter and request handling, registry
 * attribute lookups and web service messages. Each static hook writes only when its log level is
 * enabled and, except for the registry hook, the input matches a filter. Most filters are static
 * fields that config or reconfig fill from service properties, splitting list values on semicolons
 * or commas. Those fields stay null until then, so config must run before any hook that reads one,
 * or reading it throws NullPointerException.
 */
package com.weldero.deliveryserver.portalmanager;

import com.weldero.deliveryserver.clustercommunication.model.StringAction;
import com.weldero.deliveryserver.hotdeploy.api.HotDeployConstants;

import de.elvotec.api.common.attribute.CoaAttribute;
import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.util.CoaClusterListener;
import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.weblet.CoaWebletFilter;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.MemoryMonitorStringBuilder;
import de.elvotec.idea.bb.client.WebletInterface;
import de.elvotec.idea.bb.event.api.EventAction;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

@RevisionInfo(revision = "$Revision: 64739 $", name = "$Name: 16.0.0.687_201612052302 $")
public class PortalManagerInterface {

    private static final Logger log = LoggerFactory.getLogger(LoggerConstants.PORTALMANAGERINTERFACE);

    /**
     * Matched with equals against the alias passed to logHotDeploy.
     */
    private static String PM_HOTDEPLY_ALIAS;

    /**
     * Entries of the form class::method, matched exactly against the name passed to
     * logJavaMethodEvent.
     */
    private static Collection<String> METHOD_AND_CLASS;

    /**
     * Event names, matched exactly, whose expanded action lists logFireEvent prints.
     */
    private static Collection<String> PM_EVENT;

    /**
     * Prefixes tested with startsWith against notification commands and cluster action keys.
     */
    private static Collection<String> CMD_PREFIX;

    /**
     * Alias of the only weblet whose request parameters logExecuteWebletRequest prints.
     */
    private static String WEBLET_ALIAS;

    /**
     * Compared with the filter's simple class name, without package.
     */
    private static String WEBLET_FILTER_CLASS;

    /**
     * A list, so headers print in configured order and a duplicate name prints twice.
     */
    private static Collection<String> WEBLET_FILTER_HEADERS;

    /**
     * Request parameter names printed in configured order.
     */
    private static Collection<String> WEBLET_PARAMS;

    /**
     * Reloads the configuration.
     * 
     * @param context service configuration context
     */
    public static void reconfig(ServiceConfiguration context) {
        internConfig(context);
    }

    /**
     * A ServiceConfigContext is passed where internConfig takes a ServiceConfiguration, so both
     * entry points run the same parsing.
     */
    public static void config(ServiceConfigContext context) {
        internConfig(context);
    }

    /**
     * Every collection is replaced by a new one rather than cleared, so a reconfig swaps each
     * filter whole; a missing property falls back to the default shown.
     */
    private static void internConfig(ServiceConfiguration context) {
        PM_HOTDEPLY_ALIAS = context.getProperty("portalManagerInterface.hotdeployAlias", "PortalManager");

        String methodAndClass = context.getProperty("portalManagerInterface.eventMethod",
                "com.weldero.sap.deliveryserver.event.EventActions::release;"
                        + "com.weldero.sap.deliveryserver.event.EventActions::delete");
        // A HashSet drops duplicates and keeps no order, which suits contains lookups.
        METHOD_AND_CLASS = new HashSet<String>();
        // split("[;,]") cuts at either separator: "a::x;b::y" gives a::x and b::y; String.split
        // drops trailing empty strings, so "a;" gives only a, but "a;;b" adds an empty entry.
        CollectionUtils.addAll(METHOD_AND_CLASS, methodAndClass.split("[;,]"));

        String pmEvent = context.getProperty("portalManagerInterface.pmEvent",
                "de.elvotec.idea.bb.event.OnContentDeleteEvent;"
                        + "de.elvotec.idea.bb.event.eventclasses.OnContentReleaseEvent");
        PM_EVENT = new HashSet<String>();
        CollectionUtils.addAll(PM_EVENT, pmEvent.split("[;,]"));

        String cmdPrefix = context.getProperty("portalManagerInterface.cmdPrefix", "release@@;delete@@");
        CMD_PREFIX = new HashSet<String>();
        CollectionUtils.addAll(CMD_PREFIX, cmdPrefix.split("[;,]"));

        WEBLET_ALIAS = context.getProperty("portalManagerInterface.webletAlias", "xpmw");

        WEBLET_FILTER_CLASS = context.getProperty("portalManagerInterface.filterClass", "PortalManagerWebletFilter");

        String headers = context.getProperty("portalManagerInterface.filterHeaders", "otds-request-source;lbid");
        // An ArrayList keeps configured order for printing.
        WEBLET_FILTER_HEADERS = new ArrayList<String>();
        CollectionUtils.addAll(WEBLET_FILTER_HEADERS, headers.split("[;,]"));

        String webletParams = context.getProperty("portalManagerInterface.webletParams", "action;login");
        WEBLET_PARAMS = new ArrayList<String>();
        CollectionUtils.addAll(WEBLET_PARAMS, webletParams.split("[;,]"));
    }

    /**
     * 
     * @param <T> the element type of the result list
     * @param alias alias
     * @param type type
     * @param result result list, type T
     */
    public static <T> void logHotDeploy(String alias, HotDeployConstants.ObjectType type, List<T> result) {
        // An empty result list logs nothing.
        if (log.isInfoEnabled() && !result.isEmpty() && PM_HOTDEPLY_ALIAS.equals(alias)) {
            StringBuilder resultString = new StringBuilder();
            // sep starts as '{' so the first element opens the brace and every later one is
            // preceded by a comma.
            char sep = '{';
            for (T t : result) {
                resultString.append(sep);
                // Each element prints as its class and identity hash, not its toString; two
                // elements give {[class X;123],[class Y;456]}.
                resultString.append('[').append(t.getClass()).append(';').append(System.identityHashCode(t)).append(']');
                sep = ',';
            }
            resultString.append('}');
            log.info("PortalManagerInterface.logHotDeploy alias {} type {} result {}",
                    alias, type, resultString);
        }
    }

    /**
     * 
     * @param eventName event name
     * @param eventCtx event context
     * @param expandedActionList event action list
     */
    public static void logFireEvent(String eventName, EventContext eventCtx, List<EventAction> expandedActionList) {
        // Unlike the other event hooks this needs debug level; actions are joined by ';' using
        // each one's toString.
        if (log.isDebugEnabled() && PM_EVENT.contains(eventName)) {
            log.debug("PortalManagerInterface.logFireEvent eventName {} expandedActionList {}",
                    eventName, StringUtils.join(expandedActionList.iterator(), ";"));
        }
    }

    /**
     * 
     * @param methodAndClass event class and method
     * @param paramMap event parameters
     */
    public static void logJavaMethodEvent(String methodAndClass, Map paramMap) {
        if (log.isInfoEnabled() && METHOD_AND_CLASS.contains(methodAndClass)) {
            // paramMap must hold a CoaContent under "coaContent": a missing entry makes content
            // null and getProjectId throws NullPointerException, and another type throws
            // ClassCastException.
            CoaContent content = (CoaContent) paramMap.get("coaContent");
            String project = content.getProjectId();
            String path = content.getPath();

            // At debug, attribute values per project locale are added; at info only, type, project
            // and path are logged.
            if (log.isDebugEnabled()) {
                final MemoryMonitorStringBuilder attrString = new MemoryMonitorStringBuilder();
                final Locale[] locales = ProjectPropertyUtils.getProjectLocaleArray(project);
                // Each locale gives one block, and blocks after the first are preceded by ';'.
                for (int i = 0; i < locales.length; i++) {
                    if (i > 0) {
                        attrString.append(';');
                    }
                    attrString.append(LocaleUtils.toString(locales[i])).append('{');
                    // The paths are fetched again for each locale because the iterator is used up;
                    // each gets the "cms." prefix before its values are read.
                    Iterator<String> attrPathIter = content.getAttributePaths("cms", true);
                    while (attrPathIter.hasNext()){
                        String attrPath = "cms." + attrPathIter.next();
                        attrString.append(attrPath).append('=');
                        String[] values = content.getAttributeValues(attrPath, locales[i]);
                        // A null or empty value array appends no '[' while the ']' below is still
                        // written, so locale L with path a holding x and path b holding nothing
                        // gives L{cms.a=[x];cms.b=]}.
                        if (values != null) {
                            char valueSep = '[';
                            for (String value : values) {
                                attrString.append(valueSep);
                                attrString.append(value);
                                valueSep = ';';
                            }
                        }
                        attrString.append(']');
                        // Separators go only between paths, so a block has no trailing ';'.
                        if (attrPathIter.hasNext()) {
                            attrString.append(';');
                        }
                    }
                    attrString.append("}");
                }
                log.debug("PortalManagerInterface.logJavaMethodEvent type {} project {} path {} attr {}",
                        methodAndClass, project, path, attrString.toString());
            } else {
                log.info("PortalManagerInterface.logJavaMethodEvent type {} project {} path {}",
                        methodAndClass, project, path);
            }
        }
    }

    /**
     * 
     * @param command notification command
     */
    public static void sendNotification(String command) {
        // There is no break, so a command matching two configured prefixes, such as "rel" and
        // "release@@", is logged twice.
        if (log.isDebugEnabled()) {
            for (String cmdPrefix : CMD_PREFIX) {
                if (command.startsWith(cmdPrefix)) {
                    log.debug("PortalManagerInterface.sendNotification command {}", command);
                }
            }
        }
    }

    /**
     * 
     * @param weblet weblet/servlet name
     * @param thinReq original request
     * @param filter web filter to handle
     */
    public static void logFilterRequest(String weblet, WebletRequest thinReq, CoaWebletFilter filter) {
        // Needs trace level, a filter whose simple name matches, and the weblet named exactly
        // "xchg".
        if (log.isTraceEnabled() && WEBLET_FILTER_CLASS.equals(filter.getClass().getSimpleName())
                && "xchg".equals(weblet)) {
            final MemoryMonitorStringBuilder result = new MemoryMonitorStringBuilder();
            for (String headerName : WEBLET_FILTER_HEADERS) {
                // HttpServletRequest.getHeader gives null for an absent header, which prints as
                // "null"; every pair, the last included, ends with ';', as in
                // otds-request-source=x;lbid=null;.
                result.append(headerName).append("=").append(thinReq.getHttpServletRequest().getHeader(headerName)).
                        append(";");
            }
            log.trace("PortalManagerInterface.logFilterRequest header {}", result.toString());
        }
    }

    /**
     * 
     * @param itsWeblet weblet to handle
     * @param itsWebletRequest weblet request
     */
    public static void logExecuteWebletRequest(WebletInterface itsWeblet, DSWebletRequest itsWebletRequest) {
        if (log.isDebugEnabled() && WEBLET_ALIAS.equals(itsWeblet.getAlias())) {
            final MemoryMonitorStringBuilder result = new MemoryMonitorStringBuilder();
            for (String paramName : WEBLET_PARAMS) {
                // With the default names this builds action=...;login=...; with a ';' after every
                // pair.
                result.append(paramName).append("=").append(itsWebletRequest.getParameter(paramName)).append(';');
            }
            log.debug("PortalManagerInterface.logExecuteWebletRequest alias {} params {}",
                    itsWeblet.getAlias(), result.toString());
        }
    }

    /**
     * 
     * @param path path to attribute
     * @param result attribute value
     */
    public static void logRegistryGetCoaAttribute(String path, CoaAttribute result) {
        // No configured filter: every lookup is logged at trace level, a null result as the text
        // "null", else its values joined by ';'.
        if (log.isTraceEnabled()) {
            log.trace("PortalManagerInterface.logRegistryGetCoaAttribute path {} values {}",
                    path, result == null ? "null" : StringUtils.join(result.getValues(), ";"));
        }
    }

    /**
     * 
     * @param stringAction string action
     * @param listeners listeners
     */
    public static void logHandleNotification(StringAction stringAction, List<CoaClusterListener> listeners) {
        // Same prefix matching as sendNotification, applied to the action key, and likewise logs
        // once per matching prefix.
        if (log.isDebugEnabled()) {
            for (String cmdPrefix : CMD_PREFIX) {
                if (stringAction.getActionKey().startsWith(cmdPrefix)) {
                    log.debug("PortalManagerInterface.logHandleNotification stringAction {} listeners {}",
                            stringAction, StringUtils.join(listeners.iterator(), ";"));
                }
            }
        }
    }

    /**
     * 
     * @param message message to log
     */
    public static void logAxis2WebService(String message) {
        // The substring filter is fixed in code, not taken from configuration.
        if (log.isDebugEnabled() && message.contains("NavigationService")) {
            log.debug("PortalManagerInterface.logAxis2WebService message {}", message);
        }
    }
}
