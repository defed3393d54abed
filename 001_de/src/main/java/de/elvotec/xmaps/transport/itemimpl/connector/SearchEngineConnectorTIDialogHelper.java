package de.elvotec.xmaps.transport.itemimpl.connector;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Dialog helper for transport items of type
 * {@link de.elvotec.xmaps.transport.itemimpl.connector.SearchEngineConnector}.
 * 
 */
@RevisionInfo(
        revision = "$Revision: 1.7 $",
        name = "$Name: 11.0.0.329_201201102318 $"
)
public class SearchEngineConnectorTIDialogHelper extends ConnectorBaseTransportItemDialogHelper {

    private static final long serialVersionUID = 1L;

    public SearchEngineConnectorTIDialogHelper(SearchEngineConnector seConnector) {
        // Empty select ids and window title are passed, as this dialog has no select button row.
        super(seConnector, SearchEngineConnector.SEARCH_ENGINE_CONNECTOR_TYPE, "", "");
    }

    @Override
    public String[][] getDialogDefinition() {
        // Rows sharing an id form one select box, one row per option in display order; the option
        // value in column five must match the strings compared in
        // SearchEngineConnector.handleLooseEnds and setExternConfiguration, including the
        // "veritry" spelling.
        String[][] result = {
            {
                // ID, action to perform when item is clicked, display component name, display mode, radio button name, radio button label, text (static text)
                "lblLooseEndAssignment", null, "cis-fieldset", "display-ever", null, null, null
            },
            {
                // content delivery host settings
                "contentDeliveryHost", null, "cis-selectbox", "display-ever", "importValue", "optImportSetting", null
            },
            {
                // content delivery host settings
                "contentDeliveryHost", null, "cis-selectbox", "display-ever", "interactiveDialog", "optInteractiveDialog", null
            },
            {
                // content delivery host settings
                "contentDeliveryHost", null, "cis-selectbox", "display-ever", "useCurrentHostName", "optUseCurrentHostName", null
            },
            {
                // verity index directory setting
                "verityIndexDirectoryPath", null, "cis-selectbox", "display-ever", "importValue", "optImportSetting", null
            },
            {
                // verity index directory setting
                "verityIndexDirectoryPath", null, "cis-selectbox", "display-ever", "interactiveDialog", "optInteractiveDialog", null
            },
            {
                // verity index directory setting
                "verityIndexDirectoryPath", null, "cis-selectbox", "display-ever", "useDefaultValue", "optDefaultValue", null
            },
            {
                // veritry config directory setting
                "veritryConfigDirectoryPath", null, "cis-selectbox", "display-ever", "importValue", "optImportSetting", null
            },
            {
                // veritry config directory setting
                "veritryConfigDirectoryPath", null, "cis-selectbox", "display-ever", "interactiveDialog", "optInteractiveDialog", null
            },
            {
                // veritry config directory setting
                "veritryConfigDirectoryPath", null, "cis-selectbox", "display-ever", "useDefaultValue", "optDefaultValue", null
            },
            {
                // additional veritry index directories setting
                "additionalVerityIndexDirectoryPath", null, "cis-selectbox", "display-ever", "importValue", "optImportSetting", null
            },
            {
                // additional veritry index directories setting
                "additionalVerityIndexDirectoryPath", null, "cis-selectbox", "display-ever", "interactiveDialog", "optInteractiveDialog", null
            },
            {
                null, null, "cis-fieldset", "display-ever", null, null, null
            },
            {
                "transport_groups", null, "cis-text", "display-ever", null, null, null
            },
            {
                "attr_protected", null, "cis-checkbox", "display-ever", null, null, null
            }
        };

        return result;
    }
}
