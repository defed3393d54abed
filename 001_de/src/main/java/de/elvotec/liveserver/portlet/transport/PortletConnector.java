package de.elvotec.liveserver.portlet.transport;

import de.elvotec.xmaps.transport.itemimpl.connector.ConnectorTransportConstants;
import de.elvotec.xmaps.transport.itemimpl.connector.RegistryConnector;

/**
 * Connector type "portletConnector": the connections to portlet providers, kept below the registry attribute
 * "reddot.idea.portlet.connectors".
 */
public class PortletConnector extends RegistryConnector {

    public PortletConnector() {
        // The last argument is the registry attribute the connections are kept below.
        super(ConnectorTransportConstants.PORTLET_CONNECTOR_TYPE, "trp-portletConnector", "reddot.idea.portlet.connectors");
    }
}
