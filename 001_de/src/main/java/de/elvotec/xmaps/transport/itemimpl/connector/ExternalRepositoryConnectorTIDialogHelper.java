/*
 * Describes the dialog fields for the external repository connector transport item in the same
 * seven-column row format as the other connector dialog helpers. It has no credential checkboxes,
 * which matches the no-op credential methods of ExternalRepositoryConnector, and a single
 * loose-end select box, "libNotInClasspathImportBehaviour", with the options "doNotImport" and
 * "interactiveDialog".
 */
package de.elvotec.xmaps.transport.itemimpl.connector;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ExternalRepositoryConnectorTIDialogHelper extends ConnectorBaseTransportItemDialogHelper {

    private static final long serialVersionUID = 1L;
    
    public ExternalRepositoryConnectorTIDialogHelper(ExternalRepositoryConnector externalRepositoryConnector) {
        // Passes the owning connector, its type name and two keys as they stand to the base dialog
        // helper.
        super(externalRepositoryConnector, "externalRepositoryConnector", "wctSelectExternalRepositoryConnectors",
            "extrepocon-winTitleList");
    }

    @Override
    public String[][] getDialogDefinition() {
        // The option values must match the strings ExternalRepositoryConnector compares in
        // handleLooseEnds and setExternConfiguration.
        String[][] result = {
            {"externalRepositoryConnector", null, "cis-text", "display-ever", null, null, null},
            {"externalRepositoryConnector", "self::doTransportItemParamButtonAction",
                "cis-param-button", "display-ever", "select", "Select", null},
            {"transport_groups", null, "cis-text", "display-ever", null, null, null},
            {"doNotImportIfObjectExists", null, "cis-checkbox", "display-ever", null, null, null},
            {"attr_protected", null, "cis-checkbox", "display-ever", null, null, null},
            {"lblLooseEndAssignment", null, "cis-fieldset", "display-ever", null, null, null},
            {"libNotInClasspathImportBehaviour", null, "cis-selectbox", "display-ever", "doNotImport",
                "optDoNotImport", null},
            {"libNotInClasspathImportBehaviour", null, "cis-selectbox", "display-ever",
                "interactiveDialog", "optInteractiveDialog", null},
            {null, null, "cis-fieldset", "display-ever", null, null, null},};

        return result;
    }

}
