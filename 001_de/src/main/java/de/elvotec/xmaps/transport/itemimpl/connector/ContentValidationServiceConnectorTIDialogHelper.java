/*
 * Supplies the dialog layout for the content validation connector item as rows of seven strings.
 * The columns follow the order noted in SearchEngineConnectorTIDialogHelper: ID, click action,
 * component, display mode, radio button name, radio button label and static text.
 */
package de.elvotec.xmaps.transport.itemimpl.connector;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Dialog helper for transport items of type
 * {@link de.elvotec.xmaps.transport.itemimpl.connector.ContentValidationServiceConnector}.
 * 
 */
@RevisionInfo(
        revision = "$Revision: 1.4 $",
        name = "$Name: 11.0.0.329_201201102318 $"
)
public class ContentValidationServiceConnectorTIDialogHelper extends ConnectorBaseTransportItemDialogHelper {

    public ContentValidationServiceConnectorTIDialogHelper(ContentValidationServiceConnector contentValidationServiceConnector) {
        super(contentValidationServiceConnector, "contentvalidationserviceConnector", "wctSelectContentValidationServiceConnector", "hfl_cc-winTitleList");
    }

    @Override
    public String[][] getDialogDefinition() {
        // The first two rows share the connector ID: a text display and a Select button that calls
        // doTransportItemParamButtonAction. The remaining rows add transport groups and the
        // doNotImportIfObjectExists and attr_protected checkboxes.
        String[][] result = {
            {
                "contentvalidationserviceConnector", null, "cis-text", "display-ever", null, null, null
            }, {
                "contentvalidationserviceConnector", "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever", "select", "Select", null
            },
            {
                "transport_groups", null, "cis-text", "display-ever", null, null, null
            }, {
                "doNotImportIfObjectExists", null, "cis-checkbox", "display-ever", null, null, null
            }, {
                "attr_protected", null, "cis-checkbox", "display-ever", null, null, null
            }
        };
        return result;
    }
}
