/*
 * Describes the import dialog for repository connectors. The constructor hands the connector, its
 * type name, a label key and a list-window title key to the base helper. getDialogDefinition
 * returns one seven-string row per dialog element. Compared with the reporting layout, it adds
 * four checkboxes for not exporting or importing user names and passwords, the data that
 * RepositoryConnector's deleteUserNameValue and deletePasswordValue blank. It also has five
 * loose-end selectboxes that decide which rows handleLooseEnds builds.
 */
package de.elvotec.xmaps.transport.itemimpl.connector;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RepositoryConnectorTIDialogHelper extends ConnectorBaseTransportItemDialogHelper {

    /** generated serial version UID for java.io.Serializable */
    private static final long serialVersionUID = 1L;

    public RepositoryConnectorTIDialogHelper(RepositoryConnector repositoryConnector) {
        // "wctSelectRepositoryConnector" and "hflListOfRepositoryConnectors" are resource keys
        // passed to the base helper together with the connector instance.
        super(repositoryConnector, RepositoryConnector.REPOSITORY_CONNECTOR_TYPE, "wctSelectRepositoryConnector", "hflListOfRepositoryConnectors");
    }

    @Override
    public String[][] getDialogDefinition() {
        // Each selectbox name appears twice, once per option, with value "importValue" or
        // "interactiveDialog" and a label key. These five names must match exactly the keys
        // RepositoryConnector reads through getDialogDataValue, and the value must be exactly
        // "interactiveDialog". A mismatch only makes the comparison false, so the setting is
        // silently never offered. Each of the three login selectboxes covers both a user name and
        // its password. Their order here differs from the order in which handleLooseEnds adds
        // rows, which follows its own if-sequence.
        String[][] result =
                { { RepositoryConnector.REPOSITORY_CONNECTOR_TYPE, null, "cis-text", "display-ever", null, null, null },
                        { RepositoryConnector.REPOSITORY_CONNECTOR_TYPE, "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever", "select", "Select", null },
                        { "transport_groups", null, "cis-text", "display-ever", null, null, null },
                        { "doNotImportIfObjectExists", null, "cis-checkbox", "display-ever", null, null, null },
                        { "attr_protected", null, "cis-checkbox", "display-ever", null, null, null },
                        { "doNotExportUserName", null, "cis-checkbox", "display-ever", null, null, null },
                        { "doNotExportPassword", null, "cis-checkbox", "display-ever", null, null, null },
                        { "doNotImportUserName", null, "cis-checkbox", "display-ever", null, null, null },
                        { "doNotImportPassword", null, "cis-checkbox", "display-ever", null, null, null },
                        { "lblLooseEndAssignment", null, "cis-fieldset", "display-ever", null, null, null },
                        { "url", null, "cis-selectbox", "display-ever", "importValue", "optImportSetting", null },
                        { "url", null, "cis-selectbox", "display-ever", "interactiveDialog", "optInteractiveDialog", null },
                        { "adminUsernameAndPasswordImportBehaviour", null, "cis-selectbox", "display-ever", "importValue", "optImportSetting",
                                null },
                        { "adminUsernameAndPasswordImportBehaviour", null, "cis-selectbox", "display-ever", "interactiveDialog",
                                "optInteractiveDialog", null },
                        { "httpUsernameAndPasswordImportBehaviour", null, "cis-selectbox", "display-ever", "importValue", "optImportSetting",
                                null },
                        { "httpUsernameAndPasswordImportBehaviour", null, "cis-selectbox", "display-ever", "interactiveDialog",
                                "optInteractiveDialog", null },
                        { "standardWorkspace", null, "cis-selectbox", "display-ever", "importValue", "optImportSetting", null },
                        { "standardWorkspace", null, "cis-selectbox", "display-ever", "interactiveDialog",
                                "optInteractiveDialog", null },
                        { "repoUserNameAndPasswordImportBehaviour", null, "cis-selectbox", "display-ever", "importValue", "optImportSetting",
                                null },
                        { "repoUserNameAndPasswordImportBehaviour", null, "cis-selectbox", "display-ever", "interactiveDialog",
                                "optInteractiveDialog", null }, { null, null, "cis-fieldset", "display-ever", null, null, null } };

        // A new array is built on each call, so a caller that changes it does not affect later
        // calls.
        return result;
    }
}
