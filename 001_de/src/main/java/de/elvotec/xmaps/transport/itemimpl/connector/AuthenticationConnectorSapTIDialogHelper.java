/*
 * Defines the transport dialog for SAP authentication connectors: a connector selector with its
 * select button, the transport group, and two checkboxes. It has no loose-ends fieldset, which
 * fits AuthenticationConnectorSAP, whose handleLooseEnds always returns null.
 */
package de.elvotec.xmaps.transport.itemimpl.connector;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AuthenticationConnectorSapTIDialogHelper extends ConnectorBaseTransportItemDialogHelper {

  private static final long serialVersionUID = 1L;

  public AuthenticationConnectorSapTIDialogHelper(AuthenticationConnectorSAP authenticationConnector) {
    // The subtype key comes from AuthenticationConnectorSAP, so both classes share one string.
    super(authenticationConnector, AuthenticationConnectorSAP.AUTHENTICATION_SAP_CONNECTOR_TYPE, "selectSAPConnector", "SsoSap-winTitleList");
  }
  
  
  @Override
  public String[][] getDialogDefinition() {
    String result[][] = {
        {"authenticationConnectorSAP", null, "cis-text", "display-ever", null, null, null},
        {"authenticationConnectorSAP", "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever",
            "select", "Select", null},
        {"transport_groups", null, "cis-text", "display-ever", null, null, null},
        {"doNotImportIfObjectExists", null, "cis-checkbox", "display-ever", null, null, null},
        {"attr_protected", null, "cis-checkbox", "display-ever", null, null, null},
    };
    return result;
  }
}
