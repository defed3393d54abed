package de.elvotec.xmaps.transport.itemimpl.connector;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

/**
 * A connector type whose connectors are the children of one registry attribute and are
 * transported as they are: importing replaces a connector of the same name; the user name and
 * password are the children "login" and "password" of a connector.
 */
public abstract class RegistryConnector extends ConnectorBaseTransportItem {

    private static final String PATH_LOGIN = "login";
    private static final String PATH_PASSWORD = "password";

    private final String registryPath;

    /**
     * @param connectorTypeName the connector type name (also the dialog key of the connector name)
     * @param typeResourceKey the resource key of the connector type's name
     * @param registryPath the registry attribute holding the connectors of the type
     */
    protected RegistryConnector(String connectorTypeName, String typeResourceKey, String registryPath) {
        super(connectorTypeName, typeResourceKey);
        this.registryPath = registryPath;
    }

    @Override
    public String getConnectorSubtypeName() {
        return getConnectorTypeName();
    }

    @Override
    public TransportItemDialogHelper getDialogHelper() {
        return new RegistryConnectorTIDialogHelper(this, "wctSelectConnector", getTypeResourceKey());
    }

    @Override
    public Attribute getConnectorsRootAttr(Session session) {
        return ConnectorTransportItemHelper.getAttributeFromRegistry(session, registryPath);
    }

    @Override
    public void deleteUserNameValue(Attribute connectorAttr) {
        setAttributeValue(connectorAttr, PATH_LOGIN, "");
    }

    @Override
    public void deletePasswordValue(Attribute connectorAttr) {
        setAttributeValue(connectorAttr, PATH_PASSWORD, "");
    }

    /**
     * @return null: these connectors have no loose ends
     */
    @Override
    public TransportItemImportResult handleLooseEnds(Session session, Attribute attr, ConnectorTransportItem connectorTransportItem) {
        return null;
    }

    /**
     * Replaces a connector of the same name in the registry and writes the registry attribute back.
     */
    @Override
    public void importConnector(Session session, Attribute connectorAttr, ConnectorTransportItem connectorTransportItem) {
        Attribute rootAttr = getConnectorsRootAttr(session);
        Attribute oldChild = BAO.Attribute().getChildByNameNoEx(rootAttr, connectorAttr.getName());
        if (oldChild != null) {
            BAO.Attribute().removeChild(rootAttr, oldChild);
        }
        BAO.Attribute().appendChild(rootAttr, connectorAttr);
        ConnectorTransportItemHelper.writeAttributeToRegistry(session, rootAttr);
    }
}
