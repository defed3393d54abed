/*
 * Describes the dialog fields for the database connector transport item as a table of seven-column
 * rows. Each row gives a field key, an optional action, a widget type and display mode; for select
 * boxes the following columns hold an option value and its label key, and consecutive rows with
 * the same key list that box's options. The "url" and "usernameAndPasswordImportBehaviour" boxes
 * offer "importValue" and "interactiveDialog", the values DatabaseConnector compares against.
 */
package de.elvotec.xmaps.transport.itemimpl.connector;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DatabaseConnectorTIDialogHelper extends ConnectorBaseTransportItemDialogHelper {

    private static final long serialVersionUID = 1L;
    
    public DatabaseConnectorTIDialogHelper(ConnectorBaseTransportItem databaseConnector) {
        // Passes the owning connector, its type name and two keys as they stand to the base dialog
        // helper.
        super(databaseConnector, "databaseConnector", "wctSelectDatabaseConnector", "hfl_rdb_winTitleList");
    }

    @Override
    public String[][] getDialogDefinition() {
        // Option values in the fifth column must match the strings tested in DatabaseConnector;
        // renaming one there or here makes the setting stop taking effect. The loose-end select
        // boxes are bracketed by a fieldset row with a label key and a fieldset row with a null
        // key.
        String[][] result = {
            {"databaseConnector", null, "cis-text", "display-ever", null, null, null},
            {"databaseConnector", "self::doTransportItemParamButtonAction",
                "cis-param-button", "display-ever", "select", "Select", null},
            {"transport_groups", null, "cis-text", "display-ever", null, null, null},
            {"doNotImportIfObjectExists", null, "cis-checkbox", "display-ever", null, null, null},
            {"attr_protected", null, "cis-checkbox", "display-ever", null, null, null},
            {"doNotExportUserName", null, "cis-checkbox", "display-ever", null, null, null},
            {"doNotExportPassword", null, "cis-checkbox", "display-ever", null, null, null},
            {"doNotImportUserName", null, "cis-checkbox", "display-ever", null, null, null},
            {"doNotImportPassword", null, "cis-checkbox", "display-ever", null, null, null},
            {"lblLooseEndAssignment", null, "cis-fieldset", "display-ever", null, null, null},
            {"url", null, "cis-selectbox", "display-ever", "importValue", "optImportSetting",
                null},
            {"url", null, "cis-selectbox", "display-ever", "interactiveDialog",
                "optInteractiveDialog", null},
            {"usernameAndPasswordImportBehaviour", null, "cis-selectbox", "display-ever",
                "importValue", "optImportSetting", null},
            {"usernameAndPasswordImportBehaviour", null, "cis-selectbox", "display-ever",
                "interactiveDialog", "optInteractiveDialog", null},
            {null, null, "cis-fieldset", "display-ever", null, null, null},};
        
        // A new array is built on every call, so callers may change it without affecting later
        // calls.
        return result;
    }

}
