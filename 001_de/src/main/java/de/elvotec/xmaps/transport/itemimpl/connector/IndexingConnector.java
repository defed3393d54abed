package de.elvotec.xmaps.transport.itemimpl.connector;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.event.UserAttributeDbController;
import de.elvotec.xmaps.searchengine.indexingconnector.IndexingConnectorConstants;

/**
 * Connector type "indexingConnector": the indexing connectors of the search engine. They are kept
 * in the attribute tree "se-indexing-connector-RDEMASTER" of the master database, not in the
 * registry.
 */
public class IndexingConnector extends RegistryConnector {

    public static final String CONNECTOR_TYPE = "indexingConnector";

    public IndexingConnector() {
        super(CONNECTOR_TYPE, "trp-indexingConnector", null);
    }

    @Override
    public Attribute getConnectorsRootAttr(Session session) {
        Attribute result = UserAttributeDbController.readAttributeTree(DBIdent.RDEMASTER,
                IndexingConnectorConstants.SE_INDEXING_CONNECTOR_DB_BINDNAME);
        if (result == null) {
            result = BAO.Attribute().newAttribute(IndexingConnectorConstants.SE_INDEXING_CONNECTOR_ONS_BINDNAME);
        }
        return result;
    }

    /**
     * Replaces a connector of the same name and writes the attribute tree back to the master
     * database.
     */
    @Override
    public void importConnector(Session session, Attribute connectorAttr, ConnectorTransportItem connectorTransportItem) {
        Attribute rootAttr = getConnectorsRootAttr(session);
        Attribute oldChild = BAO.Attribute().getChildByNameNoEx(rootAttr, connectorAttr.getName());
        if (oldChild != null) {
            BAO.Attribute().removeChild(rootAttr, oldChild);
        }
        BAO.Attribute().appendChild(rootAttr, connectorAttr);
        UserAttributeDbController.writeAttributeTree(DBIdent.RDEMASTER,
                IndexingConnectorConstants.SE_INDEXING_CONNECTOR_DB_BINDNAME, rootAttr);
    }
}
