/*
 * Builds the table of known connector subtypes, keyed by each subtype's connector type name and
 * kept in insertion order. The built-in subtypes are instantiated directly; the portlet connector
 * is loaded by class name and is skipped with a warning when it cannot be loaded or created. The
 * class only offers this static factory and cannot be instantiated.
 */
package de.elvotec.xmaps.transport.itemimpl.connector;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import org.apache.commons.collections.map.ListOrderedMap;

/**
 * Utilities class for the {@link ConnectorTransportItem}.
 *
 */
@RevisionInfo(revision = "$Revision: 63216 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ConnectorTransportUtils {
    
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);
    
    /** Private constructor to enforce utility class **/
    private ConnectorTransportUtils(){}

    
    /**
     * Init the connector types.
     * @return a map with all available connectors
     */
    public static ListOrderedMap initConnectorTypes() {
        // Up to 16 built-in prototypes; their order here is the iteration order of the returned
        // map, and a repeated type name would replace the value while keeping the first position.
        ConnectorBaseTransportItem[] tempConnectorTypes = {new DatabaseConnector(), new ExternalSearchEngineConnector(),
            new IndexingConnector(), new NdsConnector(), new SmtpServiceConnector(),
            new ApplicationPortalConnector(), new WebServiceConnector(),
            new AuthenticationConnectorSAP(), new AuthenticationConnectorSSO(), new AuthenticationConnectorExt(),
            new AuthenticationConnectorSoauth(), new AuthenticationConnectorOtds(), new RepositoryConnector(),
            new ExternalRepositoryConnector(), new ReportingConnector(), new HttpServiceConnector()};

        ListOrderedMap connectorTypes = new ListOrderedMap();
        for (ConnectorBaseTransportItem tempConnectorType : tempConnectorTypes) {
            connectorTypes.put(tempConnectorType.getConnectorTypeName(), tempConnectorType);
        }

        try {
            Class<? extends ConnectorBaseTransportItem> portletConnectorClass;
            // Loading by name keeps the portlet connector optional; newInstance needs an
            // accessible no-argument constructor.
            portletConnectorClass = ReflectionHelper.forName("ConnectorTransportItem.initConnectorTypes",
                "de.elvotec.liveserver.portlet.transport.PortletConnector");
            ConnectorBaseTransportItem portletConnector = portletConnectorClass.newInstance();
            // When loading succeeds, the portlet connector is appended after all built-in types.
            connectorTypes.put(portletConnector.getConnectorTypeName(), portletConnector);
        } catch (ClassNotFoundException ex) {
            // portlet connector class is not available
            logger.warn("can not create transport item for portlet connector", ex);
        } catch (InstantiationException ex) {
            logger.warn("can not create transport item for portlet connector", ex);
        } catch (IllegalAccessException ex) {
            logger.warn("can not create transport item for portlet connector", ex);
        }
        // A new map is built on every call, so callers get their own instances.
        return connectorTypes;
        
    }
}
