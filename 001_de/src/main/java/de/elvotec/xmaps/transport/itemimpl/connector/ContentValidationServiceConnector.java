/*
 * Transports the content validation settings kept in the registry under
 * reddot.idea.validation.content. importConnector swaps the incoming connector attribute in under
 * that root by name and writes the root back through connectorHelper. Deleting the user name or
 * password throws UnsupportedOperationException. handleLooseEnds returns null, which in the search
 * engine connector means there are no interactive actions.
 */
package de.elvotec.xmaps.transport.itemimpl.connector;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

/**
 * Connector which handles contentValidationService configuration settings and
 * related parameters.
 * 
 */
@RevisionInfo(
        revision = "$Revision: 1.3 $",
        name = "$Name: 11.0.0.329_201201102318 $"
)
public class ContentValidationServiceConnector extends ConnectorBaseTransportItem {

    /**
     * Returned by getConnectorSubtypeName and passed to the superclass as its type argument.
     */
    public static final String CONTENTVALIDATIONSERVICE_CONNECTOR_TYPE = "contentvalidationserviceConnector";

    public ContentValidationServiceConnector() {
        super(CONTENTVALIDATIONSERVICE_CONNECTOR_TYPE, "trp-contentvalidationserviceConnector");
    }

    @Override
    public TransportItemDialogHelper getDialogHelper() {
        return new ContentValidationServiceConnectorTIDialogHelper(this);
    }

    @Override
    public Attribute getConnectorsRootAttr(Session session) {
        // importConnector uses this attribute as the parent of every connector it imports.
        Attribute result = connectorHelper.getAttributeFromRegistry(session, "reddot.idea.validation.content");
        return result;
    }

    @Override
    public String getConnectorSubtypeName() {
        return CONTENTVALIDATIONSERVICE_CONNECTOR_TYPE;
    }

    @Override
    public void deleteUserNameValue(Attribute connectorAttr) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void deletePasswordValue(Attribute connectorAttr) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public TransportItemImportResult handleLooseEnds(Session session, Attribute connectorAttr, ConnectorTransportItem connectorTransportItem) {
        return null;
    }

    @Override
    public void importConnector(IoletSession session, Attribute connectorAttr, ConnectorTransportItem connectorTransportItem) {
        Attribute contentCheckerConnectorsAttr = getConnectorsRootAttr(session);
        // First, we check if there is already a connector with the same name.
        // In this case, we drop it and use the new one.
        Attribute oldChild = BAO.Attribute().getChildByNameNoEx(contentCheckerConnectorsAttr, connectorAttr.getName());
        // getChildByNameNoEx gives null when no child has that name, so a first import only
        // appends; otherwise the old child is removed first, so a connector of the same name is
        // replaced rather than duplicated.
        if (oldChild != null) {
            BAO.Attribute().removeChild(contentCheckerConnectorsAttr, oldChild);
        }
        // Now put new configuration into registry structure.
        BAO.Attribute().appendChild(contentCheckerConnectorsAttr, connectorAttr);
        // The whole root is written back to the registry, not just the new child.
        connectorHelper.writeAttributeToRegistry(session, contentCheckerConnectorsAttr);
    }
}
