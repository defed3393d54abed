package de.elvotec.xmaps.transport.itemimpl.connector;

/**
 * Connector type "webServiceConnector": the web service connections, kept below the registry attribute "reddot.idea.webservices".
 */
public class WebServiceConnector extends RegistryConnector {

    public static final String CONNECTOR_TYPE = "webServiceConnector";

    public WebServiceConnector() {
        super(CONNECTOR_TYPE, "trp-webServiceConnector", "reddot.idea.webservices");
    }
}
