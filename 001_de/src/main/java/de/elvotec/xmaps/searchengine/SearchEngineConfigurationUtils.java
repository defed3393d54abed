package de.elvotec.xmaps.searchengine;

import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.server.ServerLicenses;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides methods for searchengine configuration.
 */

@RevisionInfo(revision = "$Revision: 67091 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SearchEngineConfigurationUtils {

    public static final String OT_INFO_FUSION = "OT-InfoFusion";
    public static final String APACHE_SOLR = "apache-solr";
    public static final String OTSN = "otsn";
    public static final String OTCSSE = "OTCSSE";
    
    /**
     * Both fields stay null until config runs; isConnectorActive and getType check only
     * registryService, so serverLicenses is assumed set whenever registryService is.
     */
    private static ServerLicenses serverLicenses;
    private static RegistryService registryService;

    /**
     * Takes both services from the discovery context; call it before any license-dependent check,
     * or the checks below see null.
     */
    public static void config(ServiceConfigContext context) {
        serverLicenses = context.getService(ServerLicenses.class);
        registryService = context.getService(RegistryService.class);
    }

    public static void reconfig(ServiceConfiguration context) {
        // nothing to reconfig..
    }

    /**
     * A connector counts as active only if its registry node has both activeStatus and
     * indexingAllowed positive and the license for its gen_quelle type is present. Returns false
     * while no registry service is configured.
     */
    public static boolean isConnectorActive(final String connectorName) {
        boolean result = false;
        if (registryService != null) {
            ParameterHandler parameterHandler = registryService.getParameterHandler("reddot.idea.generic.search_engine." + connectorName);
            if (BasicStringTool.isPositive(parameterHandler.getParameter("activeStatus")) &&
                BasicStringTool.isPositive(parameterHandler.getParameter("indexingAllowed"))) {
                // OTCSSE connectors need the OTSE license module, not one named after the type.
                if (OTCSSE.equals(parameterHandler.getParameter("gen_quelle"))) {
                    if (serverLicenses.hasLicenseModule("OTSE")) {
                        result = true;
                    }
                } else if (OTSN.equals(parameterHandler.getParameter("gen_quelle"))) {
                    if (serverLicenses.hasLicenseModule("OTSN")) {
                        result = true;
                    }
                } else if (APACHE_SOLR.equals(parameterHandler.getParameter("gen_quelle"))
                    || OT_INFO_FUSION.equals(parameterHandler.getParameter("gen_quelle"))) {
                    result = true;
                } else if (serverLicenses.hasLicenseModule("OAPI")) {
                    // all other connector types need the OAPI license
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Searches for active search engine connectors and returns a list of all found connector names. The search is done on each
     * subnode of the XMAPS Registry node "reddot.idea.generic.search_engine".
     * 
     * @return List of search engine connectors
     */
    public static List<String> getSearchEngines() {
        // Unlike isConnectorActive, this checks only activeStatus and reads through RegistryUtils,
        // so it works without config having run.
        List<String> result = new ArrayList<String>();
        ParameterHandler parameterHandler = RegistryUtils.getParameterHandler("reddot.idea.generic.search_engine");
        for (String name : parameterHandler.getChildren("")) {
            if (BasicStringTool.isPositive(parameterHandler.getParameter(name + "." + "activeStatus"))) {
                result.add(name);
            }
        }
        // get the configured search engine that should be chosen first
        String defaultSearchEngine = RegistryUtils.getValue("reddot.idea.generic.search_engine");
        // Moves the configured default to the front. If it was not in the list (for example
        // inactive), it is still inserted, so the first entry may be an inactive connector.
        // Example: children [a, b, c] with default "c" gives [c, a, b].
        if (!BasicStringTool.isEmptyString(defaultSearchEngine)) {
            result.remove(defaultSearchEngine);
            result.add(0, defaultSearchEngine);
        }
        return result;
    }

    /**
     * Returns the type (gen_quelle) of a named search engine connector.
     * 
     * @param connectorName
     *            the name of the search engine connector to look up.
     * 
     * @return the type of the connector (e.g. OTCSSE or otsn) or an empty string if the registry service is not available.
     */
    public static String getType(String connectorName) {
        // Before config has run there is no registry service, and the empty string stands for an
        // unknown type.
        if (registryService == null) {
            return "";
        }
        ParameterHandler parameterHandler = registryService.getParameterHandler("reddot.idea.generic.search_engine." + connectorName);
        return parameterHandler.getParameter("gen_quelle");
    }

    /**
     * Evaluates the defaultSearchEngine. If the node attribute reddot.idea.generic.search_engine is filled it will be returned,
     * otherwise the function looks for existing search engine connector node entries. The first found entry will be returned.
     * 
     * @return the name of the default search engine connector node. If no connector was found, the unchanged registry value is
     *         returned.
     */
    public static String getDefaultSearchEngine() {
        // An empty registry value falls back to the first active connector. If none exists, the
        // empty or null value itself is returned, so callers must handle that.
        String result = RegistryUtils.getValue("reddot.idea.generic.search_engine");
        if (BasicStringTool.isEmptyString(result)) {
            List<String> children = SearchEngineConfigurationUtils.getSearchEngines();
            if (!children.isEmpty()) {
                result = children.get(0);
            }
        }
        return result;
    }
}
