/*
 * Supplies the transport dialog for socialAuth connectors. The constructor passes the connector
 * item and resource keys to the base helper, and getDialogDefinition returns the rows the dialog
 * renders.
 */
package de.elvotec.xmaps.transport.itemimpl.connector;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Dialog helper for socialAuth authentication connectors.
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AuthenticationConnectorSoauthTIDialogHelper extends ConnectorBaseTransportItemDialogHelper {

   private static final long serialVersionUID = 1L;

   /**
    * Constructor
    */
   public AuthenticationConnectorSoauthTIDialogHelper(AuthenticationConnectorSoauth authenticationConnector) {
      // The name attribute must equal the type name of AuthenticationConnectorSoauth, because the
      // base helper opens the selection dialog only for that attribute and getConnectorAttr reads
      // the chosen name under the same key.
      super(authenticationConnector,                                  // connectorSubType (e.g. portlet connector)
            "authenticationConnectorSoauth",                          // nameAttr (e.g. portlet connector name)
            "selectSoauthConnector",                                   // selectEntryFromListResourceKey
            "SsoSoauth-winTitleList"                          // selectionTitleResourceKey
      );
   }

   @Override
   public String[][] getDialogDefinition() {
      // Each row has the seven columns named in the header comment, and the button row's attribute
      // matches nameAttr so its Select button opens the connector list; unlike the SSO helper
      // there is no loose-end fieldset.
      String[][] result = { 
            // attribute, methodName, GUI elementName, displayCondition, param1, param2, param3 
            {"authenticationConnectorSoauth",               null, "cis-text",      "display-ever", null,           null,      null},
            {"authenticationConnectorSoauth", "self::doTransportItemParamButtonAction",
                                                              "cis-param-button",   "display-ever", "select",      "Select",  null}, 
            {"transport_groups",                            null, "cis-text",       "display-ever", null,           null,      null},
            {"doNotImportIfObjectExists",                   null, "cis-checkbox",   "display-ever", null,           null,      null},
            {"attr_protected",                              null, "cis-checkbox",   "display-ever", null,           null,      null},

      };
      
      return result;
   }
   
  
   
}
