/*
 * Describes the transport dialog for application portal connectors as rows of seven strings. The
 * rows cover the connector selector with its select button, the transport group, two checkboxes,
 * and a loose-ends fieldset with one select box per URL setting. The option values "importValue"
 * and "interactiveDialog" under loginUrl, logoutUrl and reloginUrl are the strings
 * ApplicationPortalConnector compares against. A key or value renamed here must be renamed there
 * too.
 */
package de.elvotec.xmaps.transport.itemimpl.connector;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ApplicationPortalConnectorTIDialogHelper extends ConnectorBaseTransportItemDialogHelper {

  private static final long serialVersionUID = 1L;

  public ApplicationPortalConnectorTIDialogHelper(ApplicationPortalConnector applicationPortalConnetor) {
    // The subtype key comes from ApplicationPortalConnector, so both classes share one string.
    super(applicationPortalConnetor, ApplicationPortalConnector.APPLICATION_PORTAL_CONNECTOR_TYPE, "wctPortalApplicationConnectorSelect", "app-winTitleList");
  }
  
  
  @Override
  public String[][] getDialogDefinition() {
    String result[][] = {
        {"applicationPortalConnector", null, "cis-text", "display-ever", null, null, null},
        {"applicationPortalConnector", "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever",
            "select", "Select", null},
        {"transport_groups", null, "cis-text", "display-ever", null, null, null},
        {"doNotImportIfObjectExists", null, "cis-checkbox", "display-ever", null, null, null},
        {"attr_protected", null, "cis-checkbox", "display-ever", null, null, null},
        
        // fieldset: Loose ends
        {"lblLooseEndAssignment", null, "cis-fieldset", "display-ever", null, null, null},

        // loginUrl
        {"loginUrl", null, "cis-selectbox", "display-ever", "importValue", "optImportSetting", null},
        {"loginUrl", null, "cis-selectbox", "display-ever", "interactiveDialog", "optInteractiveDialog", null},
        
        // logoutUrl
        {"logoutUrl", null, "cis-selectbox", "display-ever", "importValue", "optImportSetting", null},
        {"logoutUrl", null, "cis-selectbox", "display-ever", "interactiveDialog", "optInteractiveDialog", null},

        // reloginUrl
        {"reloginUrl", null, "cis-selectbox", "display-ever", "importValue", "optImportSetting", null},
        {"reloginUrl", null, "cis-selectbox", "display-ever", "interactiveDialog", "optInteractiveDialog", null},

        // end fieldset
        {null, null, "cis-fieldset", "display-ever", null, null, null},
    };
    return result;
  }
}
