/*
 * Gives each typed connector dialog a Select button for its name attribute.
 * prepareParamButtonAction lists the subtype's connectors through getConnectorEntries and runs
 * SelectConnectorPrepareAction, and processParamButtonResult runs
 * SelectConnectorProcessResultAction on the returned request. Both return null for any other
 * attribute, so subclasses only supply the connector item, name attribute, resource keys and
 * dialog definition.
 */
package de.elvotec.xmaps.transport.itemimpl.connector;

import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.xmaps.transport.AbstractDialogHelperAction;
import de.elvotec.xmaps.transport.SelectConnectorPrepareAction;
import de.elvotec.xmaps.transport.SelectConnectorProcessResultAction;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;
import de.elvotec.xmaps.transport.gui.WebletCallData;

import java.util.List;
import java.util.Map;

/**
 * Base class for typed connector dialog helpers. 
 *
 */
@RevisionInfo(revision = "$Revision: 68082 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class ConnectorBaseTransportItemDialogHelper extends TransportItemDialogHelper {

   private static final long serialVersionUID = 1L;
   /**
    * Connector item whose getConnectorEntries supplies the list, so its getConnectorsRootAttr
    * decides which registry node is read.
    */
   private ConnectorBaseTransportItem connectorSubtype;
   /**
    * Dialog attribute that holds the selected connector name; both button methods compare the
    * incoming attribute name against it.
    */
   private String nameAttr; 
   private String selectEntryFormListResourceKey;
   private String selectionTitleResourceKey;

   /**
    * Constructor
    * @param connectorSubType 
    * @param nameAttr  
    * @param selectEntryFromListResourceKey 
    * @param selectionTitleResourceKey
    */
   public ConnectorBaseTransportItemDialogHelper(
         ConnectorBaseTransportItem connectorSubType,
         String nameAttr,
         String selectEntryFromListResourceKey, 
         String selectionTitleResourceKey) {
     
      super();
      this.connectorSubtype = connectorSubType;
      this.nameAttr = nameAttr;
      this.selectEntryFormListResourceKey = selectEntryFromListResourceKey;
      this.selectionTitleResourceKey = selectionTitleResourceKey;
   }

   @Override
   public WebletCallData prepareParamButtonAction(WebletSession session, DSWebletRequest req, WebletResponse resp, String attrName,
            Attribute transportItemAttr, Map requestParams, Map requestParamsOfReturnUrl) {
      
      WebletCallData result = null;
      
      // Other attributes fall through and yield null.
      if (nameAttr.equals(attrName)) {
         Attribute connectorNameAttr = BAO.Attribute().getChildByNameNoEx(transportItemAttr, nameAttr);
         // The transport item attribute must already have a child named nameAttr; its value is the
         // connector chosen so far and is handed to the selection action.
         String oldValue = connectorNameAttr.getValue();
         // get the connectors of the selected type and show select dialog
         List<SelectConnectorPrepareAction.ConnectorEntry> connectorEntries = connectorSubtype.getConnectorEntries(session);
         AbstractDialogHelperAction action = new SelectConnectorPrepareAction(session, connectorEntries, oldValue, 
               selectEntryFormListResourceKey, selectionTitleResourceKey);
         // The action's generic result is cast to the weblet call data that opens the selection
         // dialog.
         result = (WebletCallData)action.execute();
      }
      return result;
   }

   @Override
   public String processParamButtonResult(WebletSession session, DSWebletRequest req, WebletResponse resp, String attrName,
         String oldAttrValue, Attribute transportItemAttr) {
      
      String result = null;
      
      if (nameAttr.equals(attrName)) {
         // Turns the selection dialog's request into the new connector name, with oldAttrValue
         // passed along as the previous choice.
         AbstractDialogHelperAction action = new SelectConnectorProcessResultAction(session, req, oldAttrValue);
         result = (String)action.execute();
      }
      return result;
   }

   public String getNameAttribute() {
      return nameAttr;
   }

   protected ConnectorBaseTransportItem getConnectorSubtype() {
      return connectorSubtype;
   }

}
