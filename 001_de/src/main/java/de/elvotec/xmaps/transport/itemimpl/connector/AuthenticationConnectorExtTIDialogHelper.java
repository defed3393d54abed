/*
 * Defines the transport dialog for external authentication connectors: a connector selector with
 * its select button, the transport group, and two checkboxes. It has no loose-ends fieldset, which
 * fits AuthenticationConnectorExt, whose handleLooseEnds never asks for input.
 */
package de.elvotec.xmaps.transport.itemimpl.connector;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AuthenticationConnectorExtTIDialogHelper extends ConnectorBaseTransportItemDialogHelper {

  private static final long serialVersionUID = 1L;

  public AuthenticationConnectorExtTIDialogHelper(AuthenticationConnectorExt authenticationConnector) {
    // The subtype key comes from AuthenticationConnectorExt, so both classes share one string.
    super(authenticationConnector, AuthenticationConnectorExt.AUTHENTICATION_SSO_CONNECTOR_TYPE, "selectEXTConnector", "SsoExt-winTitleList");
  }
  
  
  @Override
  public String[][] getDialogDefinition() {
    String result[][] = {
        {"authenticationConnectorEXT", null, "cis-text", "display-ever", null, null, null},
        {"authenticationConnectorEXT", "self::doTransportItemParamButtonAction", "cis-param-button", "display-ever",
            "select", "Select", null},
        {"transport_groups", null, "cis-text", "display-ever", null, null, null},
        {"doNotImportIfObjectExists", null, "cis-checkbox", "display-ever", null, null, null},
        {"attr_protected", null, "cis-checkbox", "display-ever", null, null, null},
    };
    return result;
  }
}
