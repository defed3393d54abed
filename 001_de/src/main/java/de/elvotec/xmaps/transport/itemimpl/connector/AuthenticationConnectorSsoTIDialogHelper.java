/*
 * Supplies the transport dialog for SSO authentication connectors. It passes the SSO name
 * attribute and resource keys to the base helper and defines the dialog rows, including a section
 * for loose-end settings.
 */
package de.elvotec.xmaps.transport.itemimpl.connector;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Dialog helper for SSO authentication connectors.
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AuthenticationConnectorSsoTIDialogHelper extends ConnectorBaseTransportItemDialogHelper {

   private static final long serialVersionUID = 1L;

   /**
    * Constructor
    */
   public AuthenticationConnectorSsoTIDialogHelper(AuthenticationConnectorSSO authenticationConnector) {
      // The selection dialog opens only for the attribute named authenticationConnectorSSO, so
      // this value must stay the same as the attribute in the first two dialog rows.
      super(authenticationConnector,                                  // connectorSubType (e.g. portlet connector)
            "authenticationConnectorSSO",                          // nameAttr (e.g. portlet connector name)
            "selectCmsSsoConnector",                                   // selectEntryFromListResourceKey
            "hflCmsSSO-winTitleList"                          // selectionTitleResourceKey
      );
   }

   @Override
   public String[][] getDialogDefinition() {
      // Rows follow the seven-column header, and the fieldset row labelled lblLooseEndAssignment
      // pairs with the closing fieldset row whose attribute is null, so together they enclose the
      // loose-end settings; the two digestPatternAndKey rows share one select box attribute, each
      // adding an option with importValue or interactiveDialog in param1 and its text key in
      // param2.
      String[][] result = { 
            // attribute, methodName, GUI elementName, displayCondition, param1, param2, param3 
            {"authenticationConnectorSSO",               null, "cis-text",      "display-ever", null,           null,      null},
            {"authenticationConnectorSSO", "self::doTransportItemParamButtonAction",
                              "cis-param-button",   "display-ever", "select",      "Select",  null}, 
            {"transport_groups",                            null, "cis-text",       "display-ever", null,           null,      null},
            {"doNotImportIfObjectExists",                   null, "cis-checkbox",   "display-ever", null,           null,      null},
            {"attr_protected",                              null, "cis-checkbox",   "display-ever", null,           null,      null},
            {"lblLooseEndAssignment",                       null, "cis-fieldset", "display-ever", null,                null,      null},
            {"digestPatternAndKey",                         null, "cis-selectbox", "display-ever", "importValue",       "optImportSetting",      null}, 
            {"digestPatternAndKey",                         null, "cis-selectbox", "display-ever", "interactiveDialog", "optInteractiveDialog",      null}, 
            
            {null,                                         null, "cis-fieldset", "display-ever", null,                null,      null},
      };
      
      return result;
   }
   
  
   
}
