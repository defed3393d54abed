package de.elvotec.xmaps.transport.itemimpl.connector;

/**
 * Dialog of the connector types that are transported as they are (no loose ends): the connector
 * chosen by its name, the transport groups and the options of every connector.
 */
public class RegistryConnectorTIDialogHelper extends ConnectorBaseTransportItemDialogHelper {

    private static final long serialVersionUID = 1L;

    private final String connectorType;

    /**
     * @param connector the connector type
     * @param selectEntryFromListResourceKey resource key of the selection dialog's prompt
     * @param selectionTitleResourceKey resource key of the selection dialog's title
     */
    public RegistryConnectorTIDialogHelper(ConnectorBaseTransportItem connector, String selectEntryFromListResourceKey,
            String selectionTitleResourceKey) {
        super(connector, connector.getConnectorTypeName(), selectEntryFromListResourceKey, selectionTitleResourceKey);
        this.connectorType = connector.getConnectorTypeName();
    }

    @Override
    public String[][] getDialogDefinition() {
        return new String[][] {
            {connectorType, null, "cis-text", "display-ever", null, null, null},
            {connectorType, "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever", "select", "Select", null},
            {"transport_groups", null, "cis-text", "display-ever", null, null, null},
            {"doNotImportIfObjectExists", null, "cis-checkbox", "display-ever", null, null, null},
            {"attr_protected", null, "cis-checkbox", "display-ever", null, null, null},
            {"doNotExportUserName", null, "cis-checkbox", "display-ever", null, null, null},
            {"doNotExportPassword", null, "cis-checkbox", "display-ever", null, null, null},
            {"doNotImportUserName", null, "cis-checkbox", "display-ever", null, null, null},
            {"doNotImportPassword", null, "cis-checkbox", "display-ever", null, null, null}};
    }
}
