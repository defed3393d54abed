package de.elvotec.xmaps.transport.itemimpl.connector;

/**
 * Connector type "externalSearchEngineConnector": the connections to external search engines, kept below the registry attribute "reddot.idea.generic.search_engine".
 */
public class ExternalSearchEngineConnector extends RegistryConnector {

    public static final String CONNECTOR_TYPE = "externalSearchEngineConnector";

    public ExternalSearchEngineConnector() {
        super(CONNECTOR_TYPE, "trp-externalSearchEngineConnector", "reddot.idea.generic.search_engine");
    }
}
