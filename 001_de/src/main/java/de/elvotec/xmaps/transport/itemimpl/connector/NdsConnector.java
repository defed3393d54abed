package de.elvotec.xmaps.transport.itemimpl.connector;

/**
 * Connector type "ndsConnector": the directory services (LDAP) connections, kept below the registry attribute "reddot.idea.nds".
 */
public class NdsConnector extends RegistryConnector {

    public static final String CONNECTOR_TYPE = "ndsConnector";

    public NdsConnector() {
        super(CONNECTOR_TYPE, "trp-ndsConnector", "reddot.idea.nds");
    }
}
