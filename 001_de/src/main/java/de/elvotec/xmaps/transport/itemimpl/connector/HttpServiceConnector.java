package de.elvotec.xmaps.transport.itemimpl.connector;

/**
 * Connector type "httpServiceConnector": the HTTP service connections, kept below the registry attribute "reddot.idea.httpservice".
 */
public class HttpServiceConnector extends RegistryConnector {

    public static final String CONNECTOR_TYPE = "httpServiceConnector";

    public HttpServiceConnector() {
        super(CONNECTOR_TYPE, "trp-httpServiceConnector", "reddot.idea.httpservice");
    }
}
